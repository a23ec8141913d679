package org.prinevik.apps.app.service;

import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Holds the Spring context, handed over when the context creates this bean, and the named caches.
 */
public class AppUtil implements ApplicationContextAware {

    private static ApplicationContext appContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        appContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return appContext;
    }

    /**
     * The cache of that name, made on first use.
     */
    public static synchronized Cache getCache(String name) {
        CacheManager cacheManager = Caching.getCachingProvider().getCacheManager();
        Cache cache = cacheManager.getCache(name);
        if (cache == null) {
            cache = cacheManager.createCache(name, new MutableConfiguration<Object, Object>().setStoreByValue(false));
        }
        return cache;
    }
}
