package com.ibm.mmms.cache;

import com.ibm.mmms.models.objects.ModelObject;

/**
 * Implementations decide how a model object is turned into a lookup key.
 */
public abstract interface Cache {   
    
    /**
     * The argument serves as the lookup key; JCSCache returns null both on a miss and on a
     * failure.
     */
    public abstract ModelObject get(ModelObject invalidationKey);
    
    public abstract boolean put(ModelObject object);

    /**
     * Remove all items from Cache
     * 
     * @return true if success or false otherwise
     */
    public abstract boolean clear();
    
    public abstract boolean remove(ModelObject objectToRemove);

    /**
     * dispose of the cache
     */
    public abstract void dispose();
    
    /**
     * Get cache type
     * 
     * @return cache type
     */
    public abstract String getCacheType();
    
    /**
     * Get cache name
     * 
     * @return cache name
     */
    public abstract String getCacheName();   
}
