/*
 * Wraps one distributed sessionless cache, region imc, created once when the class loads and
 * shared by every caller, so all keys live in one namespace.
 */
package kd.imc.bdm.common.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 分布式缓存
 */
public class CacheHelper {
    private static final DistributeSessionlessCache CACHE =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("imc");

    public static String get(String key) {
        return CACHE.get(key);
    }

    public static void put(String key, String value) {
        CACHE.put(key, value);
    }

    /**
     * The timeout is in seconds and is passed on unchanged.
     */
    public static void put(String key, String value, int timeoutSeconds) {
        CACHE.put(key, value, timeoutSeconds);
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }
}
