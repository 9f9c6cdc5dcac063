/*
 * Hands out named JCache caches from one cache manager that belongs to this factory, and creates a
 * cache with Object keys and values the first time its name is asked for. Lookups, existence
 * checks and clearing all go through that manager. destroy closes it when the factory shuts down,
 * and after that no cache from it can be used.
 */
package org.cyrono.impl.context;

import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;
import javax.cache.spi.CachingProvider;

import org.cyrono.context.CacheFacade;

/**
 * Named caches through the JCache provider on the classpath. Each factory has its own cache
 * manager; values are stored by reference.
 */
public class CacheFacadeImpl implements CacheFacade {
    /**
     * Opened once in the constructor and shared by every method. It is closed only by destroy.
     */
    private final CacheManager cacheManager;

    public CacheFacadeImpl(ExecutionContextFactoryImpl ecfi) {
        ClassLoader loader = CacheFacadeImpl.class.getClassLoader();
        CachingProvider provider = Caching.getCachingProvider(loader);
        // the provider keeps one manager per URI and class loader, so a loader of its own keeps
        // this factory's caches apart from those of any other factory
        cacheManager = provider.getCacheManager(provider.getDefaultURI(), new ClassLoader(loader) { });
    }

    /** The cache of that name, created on first use. */
    @Override
    public synchronized Cache<Object, Object> getCache(String cacheName) {
        // getCache with key and value types returns null when no cache has that name, and that
        // null is the signal to create one. Because the method is synchronized, two threads asking
        // for the same new name cannot both reach createCache, which throws for a name that
        // already exists.
        Cache<Object, Object> cache = cacheManager.getCache(cacheName, Object.class, Object.class);
        if (cache == null) {
            MutableConfiguration<Object, Object> config = new MutableConfiguration<Object, Object>()
                    .setTypes(Object.class, Object.class).setStoreByValue(false);
            cache = cacheManager.createCache(cacheName, config);
        }
        return cache;
    }

    @Override
    public boolean cacheExists(String cacheName) {
        for (String name : cacheManager.getCacheNames()) if (name.equals(cacheName)) return true;
        return false;
    }

    @Override
    public void clearAllCaches() {
        for (String name : cacheManager.getCacheNames()) {
            Cache<Object, Object> cache = cacheManager.getCache(name, Object.class, Object.class);
            // A name that is listed but then no longer returned is skipped.
            if (cache != null) cache.clear();
        }
    }

    void destroy() {
        // The isClosed check lets destroy be called more than once.
        if (!cacheManager.isClosed()) cacheManager.close();
    }
}
