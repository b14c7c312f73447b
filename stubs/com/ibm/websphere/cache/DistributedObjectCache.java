/*
 * Plain stand-in for WebSphere's com.ibm.websphere.cache.DistributedObjectCache, so that
 * cache/wscache compiles. WebSphere is a host program and is not rebuilt here: outside
 * WebSphere nothing hands out an instance (DynamicCacheAccessor says caching is off).
 * Only the members cache/wscache calls.
 */
package com.ibm.websphere.cache;

public interface DistributedObjectCache {

	void clear();

	Object get(Object key);

	Object put(Object key, Object value, int priority, int timeToLive, int sharingPolicy, Object[] dependencyIds);

	Object remove(Object key);

	int getMapType();

	void setDRSBootstrap(boolean drsBootstrap);
}
