/*
 * Adapts a WebSphere DistributedObjectCache to the application's Cache interface, storing each
 * ModelObject under its identity key. put wraps the object in a HashMap with a format version,
 * creation time and time-to-live, and get unwraps it, so only entries written by put can be read
 * by get. Every operation catches any exception, logs it and reports failure as false or null
 * instead of throwing.
 */
package com.ibm.mmms.cache.wscache;

import com.ibm.mmms.cache.Cache;
import com.ibm.mmms.models.objects.ModelObject;
import com.ibm.websphere.cache.DistributedObjectCache;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wrapper for cache instances in WebSphere.
 * 
 */
public class WSCache implements Cache
{
    /**
     * Cache type
     */
    static final String DMAP_CACHE_TYPE = "DMAP";

    /**
     * Returns the copyright notice.
     * 
     * @return - String representing the copyright.
     */
    static final String copyright()
    {
        return "\n\nLicensed Materials - Property of IBM\n"
               + "Package: com.ibm.mmms\n(C) Copyright IBM Corp. 2008. All Rights Reserved.\n"
               + "US Government Users Restricted Rights - Use, duplication or\n"
               + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
    }

    // Debugging components
    private static final transient Log log = LogFactory.getLog(WSCache.class);
    /**
     * Read once when the class loads, so changing the log level later does not switch the debug
     * messages on or off.
     */
    private static transient boolean isDebug = log.isDebugEnabled();

    private static final String PROP_CACHE_VERSION = "wscache.version";
    private static final String PROP_CACHE_CREATION_TIME = "wscache.creationTime";    
    private static final String PROP_CACHE_TTL = "wscache.ttl";
    /**
     * Key of the wrapped ModelObject inside the stored map; get relies on it to find the payload.
     */
    private static final String PROP_CACHE_DATA = "wscache.data";
    
    private static final String CACHE_VERSION = "1.0";
    
    // Instance variables
    private String name;
    private DistributedObjectCache cache;

    /**
     * Constructor that creates a wrapper instance for a cache instance
     * 
     * @param name - cache name
     * @param cache - cache instance
     */
    public WSCache(String name, DistributedObjectCache cache)
    {
        this.name = name;
        this.cache = cache;
    } //end WSCache

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    public boolean clear()
    {
        boolean bSucc = false;
        try
        {
            cache.clear();
            bSucc = true;
        }
        catch (Exception ex)
        {
            log.error(ex);
        }
        return bSucc;
    } //end clear

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    public ModelObject get(ModelObject obj)
    {
        ModelObject model = null;
        
        if (isDebug)
        {
            log.debug("Checking cache for " + obj.getClass().getSimpleName() + " : " + obj.getIdentityKey());
        } //end if     
        
        HashMap map = null;
        try
        {
            // A missing key yields null and no model; an entry that is not a HashMap raises
            // ClassCastException, which is logged and also yields null.
            map = (HashMap)cache.get(obj.getIdentityKey());
            if (map != null)
            {
                model = (ModelObject)map.get(PROP_CACHE_DATA);
            } //end if
        }
        catch (Exception ex)
        {
            log.error(ex);
        }

        return model;
    } //end get

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    public boolean put(ModelObject obj)
    {
        boolean bSucc = false;
        
        // Passed positionally to DistributedObjectCache.put as priority, time-to-live and sharing
        // policy; timeToLive is also copied into the entry map so the stored value records it.
        int priority = 1;
        int timeToLive = 64;
        int sharingPolicy = 4;

        HashMap map = new HashMap<Object, Object>();
        map.put(PROP_CACHE_VERSION, CACHE_VERSION);
        // The millisecond timestamp is held in its decimal String form, not as a Long.
        map.put(PROP_CACHE_CREATION_TIME, System.currentTimeMillis() + "");
        map.put(PROP_CACHE_TTL, timeToLive);
        map.put(PROP_CACHE_DATA, obj);

        try
        {
            // Same identity key as get and remove, so a second put for an equal key replaces the
            // earlier entry; no dependency ids are given.
            cache.put(obj.getIdentityKey(), map, priority, timeToLive, sharingPolicy, null);
            bSucc = true;
        }
        catch (Exception ex)
        {
            log.error(ex);
        }

        return bSucc;
    } //end put

    /** {@inheritDoc} */
    public String getCacheName()
    {
        return name;
    } //end getCacheName

    /** {@inheritDoc} */
    public String getCacheType()
    {
        return DMAP_CACHE_TYPE;
    } //end getCacheType

    /** {@inheritDoc} */
    public boolean remove(ModelObject obj)
    {
        if (isDebug)
        {
            log.debug("Removing " + obj.getClass().getSimpleName() + " : " + obj.getIdentityKey() + " from cache");
        } //end if  
                
         boolean bSucc = false;
        try
        {
            cache.remove(obj.getIdentityKey());
            // True whenever remove returns normally, including when nothing was stored under the
            // key.
            bSucc = true;
        }
        catch (Exception ex)
        {
            log.error(ex);
        }
        return bSucc;
    } //end remove

    /** {@inheritDoc} */
    public void dispose()
    {
        // Empties the whole underlying cache rather than only the entries this wrapper put, and
        // ignores the success flag from clear.
        clear();
    } //end dispose
} //end WSCache
