package com.ibm.mmms.cache.wscache;

import com.ibm.mmms.cache.Cache;
import com.ibm.mmms.cache.CacheFactory;
import com.ibm.mmms.data.Config;
import com.ibm.websphere.cache.DistributedObjectCache;
import com.ibm.websphere.cache.DynamicCacheAccessor;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory that looks up WebSphere dynamic cache instances and wraps them in WSCache.
 * 
 */
public class WSCacheFactory implements CacheFactory
{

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
    } //end copyright

    // Debugging components
    private static final transient Log log = LogFactory.getLog(WSCacheFactory.class);
    private static transient boolean isDebug = log.isDebugEnabled();

    private static final String DMAP_FACTORY_NAME = "WAS Dynamic Cache Factory";

    /** {@inheritDoc} */
    public String getName()
    {
        return DMAP_FACTORY_NAME;
    } //end getName

    /** {@inheritDoc} */
    public Cache getCache(String name)
    {
        DistributedObjectCache objCache = null;

        //
        //  Dynamic cache of type Distributed Map (DMAP)
        //
        InitialContext ic = null;
        if (isDebug)
        {
            log.debug("getCache for " + name);
        }

        try
        {
            // When dynamic caching is off, this returns null before any JNDI lookup, so callers
            // must handle a null cache.
            if (!DynamicCacheAccessor.isCachingEnabled())
            {
                log.error("Dynamic Cache Service is not enabled");
                return null;
            } //end if
            ic = new InitialContext();
            // JNDI name is the prefix plus the cache name, e.g. "users" becomes
            // "services/cache/users".
            objCache = (DistributedObjectCache) ic.lookup("services/cache/" + name);
            // For a cache of map type 1 (DMAP), enable DRS bootstrapping
            if (objCache != null)
            {
                // Per determineMapType, type 1 is DMAP. DRS bootstrap is enabled only for that
                // type, and is left unchanged for DMAP NIO or anything else.
                if (objCache.getMapType() == 1)
                {
                    objCache.setDRSBootstrap(true);
                } //end if
                if (isDebug)
                {
                    determineMapType(name, objCache.getMapType());
                } //end if
            } //end if
        }
        catch (NamingException e)
        {
            log.error("Cache not found, most likely not configured correctly.  Turning cache off to avoid errors.", e);
            // A failed lookup turns caching off process-wide through Config. Other failures below
            // are only logged and leave it on.
            Config.cache = false;
        }
        catch (ClassCastException e)
        {
            log.error(e);
        }
        catch (Throwable t)
        {
            log.error(t);
        }
        finally
        {
            // The context is closed on every path. A close failure is swallowed so it cannot
            // replace the lookup outcome.
            if (ic != null)
                try
                {
                    ic.close();
                    ic = null;
                } //end try
                catch (NamingException e)
                {
                    // ignored while closing the context
                } //end catch
        }

        // Null on any failure. A wrapper is built only when a cache object was actually found.
        if (objCache != null)
        {
            return new WSCache(name, objCache);
        }

        return null;
    } //end getCache

    /**
     * Logs the map type of the named cache.
     * 
     * @param name - cache name.
     * @param mapType - map type of the cache (1 = DMAP, 3 = DMAP NIO).
     */
    private void determineMapType(String name, int mapType)
    {
        // Only logs, and only with debug on. The map type has no effect on behaviour here.
        switch (mapType)
        {
            case 1:
                if (isDebug)
                {
                    log.debug("Dynamic Cache is of type DMAP for " + name);
                }
                break;
            case 3:
                if (isDebug)
                {
                    log.debug("Dynamic Cache is of type DMAP NIO for " + name);
                }
                break;
            default:
                if (isDebug)
                {
                    log.debug("Dynamic Cache is of type UNKNOWN for " + name);
                }
                break;
        }
    } //end determineMapType
} //end WSCacheFactory
