/*
 * Gives access to named JCache caches and lets all of them be cleared at once.
 */
package org.cyrono.context;

import javax.cache.Cache;

/**
 * Named caches (JCache), created on first use.
 */
public interface CacheFacade {
    Cache<Object, Object> getCache(String cacheName);
    boolean cacheExists(String cacheName);
    void clearAllCaches();
}
