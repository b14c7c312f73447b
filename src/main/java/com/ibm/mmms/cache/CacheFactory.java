/*
 * Declares a named factory returning a Cache for a region name.
 */
package com.ibm.mmms.cache;

public interface CacheFactory {    
    public String getName();
    public Cache getCache(String regionName);
}
