/*
 * Holds one lazily created CacheManager, whose constructor picks a cache factory class by name and
 * asks it for the cache of the configured memory region. onLoad, getInstance and getCache each
 * create the instance when it is missing, and they log failures rather than throwing them.
 * getCache refuses to run when caching is off in Config. shutdown disposes of the cache and clears
 * the instance, so a later call builds a new one. A separate static table holds one pending record
 * id per string key.
 */
package com.ibm.mmms.managers;

import com.ibm.mmms.cache.Cache;
import com.ibm.mmms.cache.CacheFactory;
import com.ibm.mmms.data.Config;
import com.ibm.mmms.models.exception.ServiceException;

import java.lang.reflect.Method;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CacheManager {

	static final String copyright() { return com.ibm.mmms.annotations.Copyright.NOTICE; }

	private static final transient Log log = LogFactory.getLog(CacheManager.class);
	private static transient boolean isDebug = log.isDebugEnabled();
	
	/**
	 * Shared by every instance and kept across shutdown, because shutdown clears only the
	 * instance.
	 */
	private static Hashtable<String, Long> _offeringRecordIdCount = null;
	private static CacheManager instance = null;

	// static block initializer
	static {
		_offeringRecordIdCount = new Hashtable<String, Long>();
	}
	
	/**
	 * invoked when MMMS is started, 
	 * Sets up the individual manager that handle caching 
	 */
	public static void onLoad() {		
	  if (isDebug) log.debug("MMMS Cache Manager Startup");
	  
	  // With caching off, no instance is built here, although getInstance still builds one on
	  // demand.
	  if (Config.cache) {
	    if (isDebug) log.debug("Caching is turned on");
	    if (instance == null) {
	      try {
	        instance = new CacheManager();
	      }
	      catch(InstantiationException e) {
	        log.error("Failed to create an instance of CacheManager.", e);
	      }
	      catch(IllegalAccessException e) {
	        log.error("Failed to create an instance of CacheManager.", e);
	      }
	      catch(ClassNotFoundException e) {
	        log.error("Failed to create an instance of CacheManager.", e);
	      }
	      catch(Exception e) {
	        log.error("Failed to create an instance of CacheManager.", e);
	      }
	    }
	  }
	  else {
	    if (isDebug) log.debug("Caching is turned off");
	  }
	} 
	
	/**
	 * Get the instance of the cache manager
	 */
	public static synchronized CacheManager getInstance() {
	  if (instance == null) {
	    try {
	      instance = new CacheManager();
	    }
	    catch(InstantiationException e) {
	      log.error("Failed to create an instance of CacheManager.", e);
	    }
	    catch(IllegalAccessException e) {
	      log.error("Failed to create an instance of CacheManager.", e);
	    }
	    catch(ClassNotFoundException e) {
	      log.error("Failed to create an instance of CacheManager.", e);
	    }
	    catch(Exception e) {
	      log.error("Failed to create an instance of CacheManager.", e);
	    }
	  }
	  return instance;
	}
	
	/**
	 * Throws ServiceException when caching is disabled, or when construction failed and left no
	 * cache.
	 */
	public static synchronized Cache getCache() throws ServiceException {
	  if (!Config.cache) {
		  throw new ServiceException("Caching is not enabled for MMMS");
	  }
	  if (instance == null) {
	    try {
	      instance = new CacheManager();
	    }
	    catch(InstantiationException e) {
	      log.error("Failed to create an instance of CacheManager.", e);
	    }
	    catch(IllegalAccessException e) {
	      log.error("Failed to create an instance of CacheManager.", e);
	    }
	    catch(ClassNotFoundException e) {
	      log.error("Failed to create an instance of CacheManager.", e);
	    }
	    catch(Exception e) {
	      log.error("Failed to create an instance of CacheManager.", e);
	    }
	  }
	  // If construction above failed, getInstance tries once more; it re-enters the same class
	  // lock, so the call does not block.
	  if (getInstance() != null && instance.cache != null) {
			return instance.cache;
		}
		throw new ServiceException("Trying to execute on null cache");
	}

	private Cache cache = null;
	
	private CacheManager() throws IllegalAccessException, InstantiationException, ClassNotFoundException
	{
	  //Will default to JCS unless explicitly telling to use another cache other than JCS
	  String factoryImpl = "com.ibm.mmms.cache.jcs.JCSCacheFactory";
	    
	  if (!Config.env.equals("was")) {
      if (Config.env.equals("mashuphub")) {
        try {
          String mhubConfigHelper = "com.ibm.mashuphub.helper.ConfigFileHelper";
          Class<?> hubObj = Class.forName(mhubConfigHelper);  
          Method[] methods = hubObj.getMethods();
          
          for (Method m : methods) {
        	if ("isWAS".equals(m.getName())) {
	          // Only the first method named isWAS is used; any exception, including a missing
	          // helper class or a non-Boolean result, is logged and the default factory stays.
	          Object obj = m.invoke(hubObj, new Object[0]);
	          boolean isWas = ((Boolean) obj).booleanValue();
	          //use reflection to check if running in WAS or not
	          if (isWas) {
	        	factoryImpl = "com.ibm.mmms.cache.wscache.WSCacheFactory";
	        	Config.memregion = "mmmsRegion";
	          }
	          break;
        	}
          }
        }
        catch (Exception e) {
          log.error("Couldn't check mhub for cache type", e);
        }
      }
	  }
	  
	  // Reflection failures here propagate to the callers, which log them and leave instance null.
	  CacheFactory cachefactory = (CacheFactory)Class.forName(factoryImpl).newInstance();
	  this.cache = cachefactory.getCache(Config.memregion);
	}
	
	/**
	 * Returns and removes the stored id, so each value is handed out once; a key with no stored id
	 * yields -1.
	 */
	public synchronized Long getNextRecordId(String sid) {
		if (_offeringRecordIdCount.containsKey(sid)) {
			return _offeringRecordIdCount.remove(sid);
		}
		return -1l;
	}
	
	/**
	 * A later put for the same key replaces an id that has not been taken yet.
	 */
	public synchronized void putNextRecordId(String sid, long id) {
		_offeringRecordIdCount.put(sid, id);
	}
	
	 /**
   * invoked when MMMS is shutdown, 
   * Shuts off all the cache instances 
   */
	public static void shutdown() {
		if (isDebug) log.debug("MMMS Cache Manager Shutdown");
		try {
		  if (instance != null && instance.cache != null) instance.cache.dispose();
		}
		catch(Exception e) {
			log.error("Problem shutting down", e);
		}
		finally {
			// Runs even when dispose throws, so the next getCache or getInstance builds a fresh
			// manager.
			instance = null;
		}
	}
}
