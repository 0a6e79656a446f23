/*
 * Keeps three concurrent maps from boxed int ids to Pairs whose first element is a Long
 * millisecond timestamp, and reports whether an id's entry is still fresh. Each isCachedIn check
 * removes an entry that is 300000 ms old or older. getResult returns the Result stored as the
 * second element of a result-map pair, or a newly constructed Result.
 */
package promise;

import android.util.Log;
import android.util.Pair;

import strings.StringJoins;
import com.dortatix.framework.services.device.Result;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import logging.MessageFormatter;


public final class ResultCache {
    public static ResultCache instance;
    public final HashSet cacheableIds;
    public final ConcurrentHashMap executeCache;
    public final ConcurrentHashMap resultCache;
    public final ConcurrentHashMap settingsCache;

    public ResultCache() {
        this.resultCache = new ConcurrentHashMap();
        this.settingsCache = new ConcurrentHashMap();
        this.executeCache = new ConcurrentHashMap();
        this.cacheableIds = new HashSet();
    }

    /**
     * Age is not checked here, so call isCachedInResultCache first to drop stale entries; a new
     * Result is built even when a cached one is returned.
     */
    public final Result getResult(int id) {
        Result result = new Result();
        ConcurrentHashMap cache = this.resultCache;
        Pair entry = cache == null ? null : (Pair) cache.get(id);
        return entry == null ? result : (Result) entry.second;
    }

    public final boolean isCachedInExecuteCache(int id) {
        ConcurrentHashMap cache = this.executeCache;
        if (cache != null) {
            try {
                // Example: an entry stored at 1,000,000 and checked at 1,250,000 has age 250,000,
                // under the limit; at 1,300,000 its age equals 300,000, fails the test and the
                // entry is removed.
                if(cache.containsKey(id)) {
                    // Entries stay valid for five minutes.
                    if(System.currentTimeMillis() - (Long) ((Pair)cache.get(id)).first < 300000L) {
                        return true;
                    }

                    cache.remove(id);
                }
            }
            catch(Exception e) {
                // Any exception while reading the entry, such as a first element that is not a
                // Long, is logged and treated as not cached.
                Log.e("mce", MessageFormatter.format(StringJoins.join("[isCachedInExecuteCache] Exception ", e)));
            }
        }

        return false;
    }

    public final boolean isCachedInResultCache(int id) {
        ConcurrentHashMap cache = this.resultCache;
        if (cache != null) {
            try {
                if(cache.containsKey(id)) {
                    if(System.currentTimeMillis() - (Long) ((Pair)cache.get(id)).first < 300000L) {
                        return true;
                    }

                    cache.remove(id);
                }
            }
            catch(Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[isCachedInSettingsCache] Exception ", e)));
            }
        }

        return false;
    }

    public final boolean isCachedInSettingsCache(int id) {
        ConcurrentHashMap cache = this.settingsCache;
        if (cache != null) {
            try {
                if(cache.containsKey(id)) {
                    if(System.currentTimeMillis() - (Long) ((Pair)cache.get(id)).first < 300000L) {
                        return true;
                    }

                    cache.remove(id);
                }
            }
            catch(Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[isCachedInSettingsCache] Exception ", e)));
            }
        }

        return false;
    }
}
