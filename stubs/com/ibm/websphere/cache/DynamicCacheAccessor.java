/*
 * Plain stand-in for WebSphere's com.ibm.websphere.cache.DynamicCacheAccessor. WebSphere is a
 * host program and is not rebuilt here; outside it there is no dynamic cache service, so
 * caching is never enabled.
 */
package com.ibm.websphere.cache;

public class DynamicCacheAccessor {

	public static boolean isCachingEnabled() {
		return false;
	}
}
