/*
 * Keeps three in-memory caches, info, settings and execute, each mapping an integer key to a
 * Result plus the time it was stored. The isCached methods treat an entry as valid while it is
 * younger than maxCacheTime and remove it once it has expired. The getCached methods return
 * whatever is stored, or an empty Result, without checking age, so an expired entry is dropped
 * only when an isCached method sees it. getCachedValue searches the caches in info, settings,
 * execute order, and one shared instance is reached through GetInstance.
 */
package com.dortatix.framework.internals;

import androidx.core.util.Pair;

import com.dortatix.framework.services.device.Result;
import com.dortatix.logger.Logger;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

/** This class handles all the caching and where and what to cache */
public class CacheManager {

    // maxCacheTime - time a cached record stays valid, in milliseconds.
    public static final int maxCacheTime = 300000;

    /**
     * Private, so instances come only from GetInstance.
     */
    private CacheManager() {}

    private static CacheManager mInstance = null;

    // Info Cache
    private ConcurrentHashMap<Integer, Pair<Long, Result>> mMapInfoCache = new ConcurrentHashMap<>();

    // Settings Cache
    private ConcurrentHashMap<Integer, Pair<Long, Result>> mMapSettingsCache = new ConcurrentHashMap<>();

    // Execute Cache
    private ConcurrentHashMap<Integer, Pair<Long, Result>> mMapExecuteCache = new ConcurrentHashMap<>();

    // Cachable Values
    private HashSet<Integer> mSetCacheableVals = new HashSet<Integer>();


    private void initCacheableValues() {
    }

    /**
     * Creates the instance on the first call and fills the cacheable set once; later calls return
     * the same object.
     */
    public static CacheManager GetInstance() {
        // lazy instantiation
        if (mInstance == null) {
            mInstance = new CacheManager();
            mInstance.initCacheableValues();
        }
        return mInstance;
    }

    /**
     * True only for ids that initCacheableValues placed in mSetCacheableVals.
     */
    public boolean isCacheable(int id) {
        return mSetCacheableVals.contains(id);
    }

    /**
     * Checks the caches in order and stops at the first hit, and each check evicts an expired
     * entry in the cache it examines. A key found in info therefore leaves settings and execute
     * unchecked.
     */
    public boolean isCached(int key) {
        return isCachedInInfoCache(key) ||
                isCachedInSettingsCache(key) ||
                isCachedInExecuteCache(key);
    }

    public boolean isCachedInInfoCache(int key) {
        boolean bStatus = false;
        try {
            // Example: an entry stored at 1,000,000 ms is valid through 1,299,999 and is removed
            // at 1,300,000, when its age reaches 300,000. If another thread removes the key
            // between containsKey and get, the resulting exception is logged and false is
            // returned.
            if (this.mMapInfoCache != null && this.mMapInfoCache.containsKey(key)) {
                // Check if its in cache in maximum allowed time
                if ((System.currentTimeMillis() - this.mMapInfoCache.get(key).first) < maxCacheTime) {
                    bStatus = true;
                }
                else {
                    this.mMapInfoCache.remove(key);
                }
            }
        }
        catch (Exception ex) {
            Logger.error("[isCachedInSettingsCache] Exception " + ex);
        }

        return bStatus;
    }

    public boolean isCachedInSettingsCache(int key) {
        boolean bStatus = false;
        try {
            // Applies the same expiry rule and eviction as the info cache.
            if (this.mMapSettingsCache != null && this.mMapSettingsCache.containsKey(key)) {
                // Check if its in cache in maximum allowed time
                if ((System.currentTimeMillis() - this.mMapSettingsCache.get(key).first) < maxCacheTime) {
                    bStatus = true;
                }
                else {
                    this.mMapSettingsCache.remove(key);
                }
            }
        }
        catch (Exception ex) {
            Logger.error("[isCachedInSettingsCache] Exception " + ex);
        }

        return bStatus;

    }

    /**
     * Applies the same expiry check and eviction as the other two caches.
     */
    public boolean isCachedInExecuteCache(int key) {
        boolean bStatus = false;

        try {
            if (this.mMapExecuteCache != null && this.mMapExecuteCache.containsKey(key)) {
                // Check if its in cache in maximum allowed time
                if ((System.currentTimeMillis() - this.mMapExecuteCache.get(key).first) < maxCacheTime) {
                    bStatus = true;
                }
                else {
                    this.mMapExecuteCache.remove(key);
                }
            }
        }
        catch (Exception ex) {
            Logger.error("[isCachedInExecuteCache] Exception " + ex);
        }
        return bStatus;
    }

    /**
     * A Result whose getAnswer is null counts as a miss. The execute cache's Result is returned
     * even when it is a miss, so a key absent everywhere yields an empty Result.
     */
    public Result getCachedValue(int key) {
        Result resCached = getCachedInfoValue(key);
        if (resCached.getAnswer() != null) {
            return resCached;
        }
        else {
            resCached = getCachedSettingsValue(key);
            if (resCached.getAnswer() != null) {
                return resCached;
            }
            else {
                resCached = getCachedExecuteValue(key);
                if (resCached.getAnswer() != null) {

                }
                return resCached;
            }
        }
    }

    /**
     * Returns the stored Result even if it has expired, or a new empty Result when the key is
     * absent.
     */
    public Result getCachedInfoValue(int key) {
        Result resCached = new Result();
        if (this.mMapInfoCache != null) {
            Pair<Long, Result> entry = this.mMapInfoCache.get(key);
            if (entry != null) {
                resCached = entry.second;
            }
        }
        return resCached;
    }

    public Result getCachedSettingsValue(int key) {
        Result resCached = new Result();
        if (this.mMapSettingsCache != null) {
            Pair<Long, Result> entry = this.mMapSettingsCache.get(key);
            if (entry != null) {
                resCached = entry.second;
            }
        }
        return resCached;

    }

    public Result getCachedExecuteValue(int key) {
        Result resCached = new Result();
        if (this.mMapExecuteCache != null) {
            Pair<Long, Result> entry = this.mMapExecuteCache.get(key);
            if (entry != null) {
                resCached = entry.second;
            }
        }
        return resCached;
    }

    public void addCacheInfoValue(int key, Result value) {
        // Add information to the cache
        if (this.mMapInfoCache != null) {
            // The stored time is the insertion time, so putting an existing key again replaces its
            // value and restarts its 300,000 ms lifetime.
            Pair novo = new Pair(System.currentTimeMillis(), value);
            this.mMapInfoCache.put(key, novo);
        }
    }

    public void addCacheSettingsValue(int key, Result value) {
        // Add information to the cache
        if (this.mMapSettingsCache != null) {
            Pair novo = new Pair(System.currentTimeMillis(), value);
            this.mMapSettingsCache.put(key, novo);
        }
    }

    public void addCacheExecuteValue(int key, Result value) {
        // Add information to the cache
        if (this.mMapExecuteCache != null) {
            Pair novo = new Pair(System.currentTimeMillis(), value);
            this.mMapExecuteCache.put(key, novo);
        }
    }

    /**
     * Empties all three caches and leaves the cacheable set untouched.
     */
    public void clearCache() {
        this.clearInfoCache();
        this.clearSettingsCache();
        this.clearExecuteCache();
    }

    public void clearInfoCache() {
        if (this.mMapInfoCache != null) {
            this.mMapInfoCache.clear();
        }
    }

    public void clearSettingsCache() {
        if (this.mMapSettingsCache != null) {
            this.mMapSettingsCache.clear();
        }
    }

    public void clearExecuteCache() {
        if (this.mMapExecuteCache != null) {
            this.mMapExecuteCache.clear();
        }
    }
}
