/*
 * Adapts a JCS region to the Cache interface, keying each ModelObject by its getIdentityKey()
 * value. Each operation other than dispose catches failures, logs them and reports them through
 * its return value (false, or null for get) instead of throwing. put first calls remove on the
 * same key, so a stored entry is dropped before the new one is written. cleanUp runs after every
 * call on both success and failure paths.
 */
package com.ibm.mmms.cache.jcs;

import com.ibm.mmms.cache.Cache;
import com.ibm.mmms.models.objects.ModelObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jcs.JCS;
import org.apache.jcs.access.exception.CacheException;

public final class JCSCache implements Cache {  
    
    /**
     * Fixed type label returned by getCacheType for every instance.
     */
    static final String JCS_CACHE_TYPE = "JCS";
    
    static final String copyright() {
    	return "\n\nLicensed Materials - Property of Acme Software\nPackage: com.ibm.mmms\n(C) Copyright Acme Software 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Software.\n\n";
    }
    
    private static final transient Log log = LogFactory.getLog(JCSCache.class);
    /**
     * Read once when the class loads, so a log level changed later does not switch these debug
     * messages on or off.
     */
    private static transient boolean isDebug = log.isDebugEnabled();
    
    private String name;
    /**
     * The JCS region; every read and write goes through it, keyed by the object's identity key.
     */
    private JCS cache;
    
    public JCSCache(String name, JCS cache) {
        this.name = name;
        this.cache = cache;
    }

    public String getCacheName() {
        return name;
    }
    public String getCacheType() {
        return JCS_CACHE_TYPE;
    }
    
    /**
     * Empty body, so the calls to it after each operation have no effect.
     */
    private void cleanUp() {
        
    }
    
    public boolean clear() {
        try {
            cache.clear();
            
            cleanUp();
            
            return true;
        }
        catch(CacheException e) {
            cleanUp();
            
            log.error("cleanCache exception :" + e.getMessage());
            return false;
        }
        catch(Throwable t) {
            cleanUp();
            
            log.error("cleanCache exception :" + t.getMessage());
            return false;
        }
    }
    
    public boolean remove(ModelObject obj) {
        // The debug line is outside the try, so with debug on a null obj throws here; with debug
        // off a null reaches getIdentityKey inside the try and yields false.
        if(isDebug)
            log.debug("Removing " + obj.getClass().getSimpleName() + " : " + obj.getIdentityKey() + " from cache");
        
        try {
            cache.remove(obj.getIdentityKey());
            
            cleanUp();
            
            return true;
        }
        catch(CacheException ce) {
            cleanUp();
            
            log.error("remove exception", ce);
            return false;
        }
        catch(Exception e) {
            cleanUp();
            
            log.error("remove exception", e);
            return false;
        }
        catch(Throwable t) {
            cleanUp();
            
            log.error("remove exception", t);
            return false;
        }
    }
    
    public ModelObject get(ModelObject obj) {
        ModelObject model = null;
               
        if(isDebug)
            log.debug("Checking cache for " + obj.getClass().getSimpleName() + " : " + obj.getIdentityKey());
        
        try {                        
            // A stored value that is not a ModelObject fails this cast; the ClassCastException is
            // caught below and get returns null, the same as a miss.
            model = (ModelObject)cache.get(obj.getIdentityKey());
            
            cleanUp();
            
            if(model == null) {
                if(isDebug)
                    log.debug("Object not found in cache");
            }            
            else
                if(isDebug)
                    log.debug("Found " + obj.getIdentityKey());
            
            return model;
        }
        catch(Exception e) {
            cleanUp();
            
            log.error("get exception", e);
            return null;
        }
        catch(Throwable t) {
            cleanUp();
            
            log.error("get exception", t);
            return null;
        }
    }
    
    public boolean put(ModelObject obj) {
        // The return value is ignored, so the put goes ahead even if removing the old entry
        // failed.
        remove(obj);               
                    
        if(isDebug)
            log.debug("Attmpeting to cache " + obj.getClass().getSimpleName() + " for later");
        
        try {
            cache.put(obj.getIdentityKey(), obj);
            
            cleanUp();
            
            return true;
        }
        catch(CacheException e) {
            cleanUp();
            
            log.error("set exception", e);
            return false;
        }
        catch(Throwable t) {
            cleanUp();
            
            log.error("set exception", t);
            return false;
        }        
    }
    
    /**
     * Unlike the other methods this has no catch, so any exception from the JCS dispose reaches
     * the caller.
     */
    public void dispose() {
        cache.dispose();
    }
}
