package com.ibm.mmms.models.objects;

/**
 * <pre>
 * This interface defines exposed methods used when caching and retrieving the objects.
 * All model objects must be able to retrieve the key used to store the object within the cache.
 * </pre>
 */
public interface ModelObject
{

  /**
   * Service and Vendor prefix theirs with "sid_" and "vpk_", which keeps the two kinds apart.
   */
  String getIdentityKey();
  
}
