/*
 * Creates a JCSCache wrapper on each getCache call, bound to the JCS instance for the given region
 * name.
 */
package com.ibm.mmms.cache.jcs;

import com.ibm.mmms.cache.Cache;
import com.ibm.mmms.cache.CacheFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jcs.JCS;
import org.apache.jcs.access.exception.CacheException;

public final class JCSCacheFactory implements CacheFactory {
    /**
     * Fixed name returned by getName.
     */
    private static final String JCS_FACTORY_NAME = "JCS Cache Factory";
    
    static final String copyright() {
    	return "\n\nLicensed Materials - Property of Acme Software\nPackage: com.ibm.mmms\n(C) Copyright Acme Software 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Software.\n\n";
    }
    
    private static final transient Log log = LogFactory.getLog(JCSCacheFactory.class);

    public String getName() {
        return JCS_FACTORY_NAME;
    }
    
    public Cache getCache(String regionName) {
        Cache cache = null;
        
        try {
            // If JCS cannot provide the region, the CacheException is logged and getCache returns
            // null, so callers must check the result before use.
            JCS jcsCache = JCS.getInstance(regionName);
            cache = new JCSCache(regionName, jcsCache);
        } catch (CacheException ex) {
            log.error("Cache exception", ex);
        }
        
        return cache;
    }
}
