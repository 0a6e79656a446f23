/*
 * Produces a Typeface for a font request. It first checks a 16-entry LRU cache keyed by the
 * caller's key, and otherwise asks FontProvider for fonts, maps the result to a status and builds
 * the typeface from those fonts. Each outcome is wrapped in TypefaceResult as either a typeface or
 * a non-zero status. Only successfully built typefaces are cached.
 */
package app.support;

import app.collection.LruMap;
import app.collection.SimpleMap;
import app.graphics.TypefaceCompat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class FontLoader {
    public static final LruMap typefaceCache = new LruMap(16);
    public static final ThreadPoolExecutor fontExecutor;
    public static final Object lock;
    public static final SimpleMap pendingRequests;

    static {
        NamedThreadFactory threadFactory = new NamedThreadFactory();
        threadFactory.threadName = "fonts-androidx";
        threadFactory.priority = 10;
        // At most one worker thread; because core timeout is allowed, it exits after 10 seconds
        // idle and none lingers between loads.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 10000L, TimeUnit.MILLISECONDS, new LinkedBlockingDeque(), threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        fontExecutor = threadPoolExecutor;
        lock = new Object();
        pendingRequests = new SimpleMap(0);
    }

    public static TypefaceResult fetchTypeface(String cacheKey, Context context, RequestHolder requestHolder, int style) {
        LruMap cache = typefaceCache;
        Typeface typeface = (Typeface) cache.get(cacheKey);
        if (typeface != null) {
            return new TypefaceResult(typeface);
        }
        AlertBuilder fontsResult;
        try {
            fontsResult = FontProvider.fetchFonts(context, requestHolder);
        } catch (PackageManager.NameNotFoundException unused) {
            // A missing provider package gives status -1 and leaves the cache untouched.
            return new TypefaceResult(-1);
        }
        int status = 1;
        FontInfo[] fonts = (FontInfo[]) fontsResult.data;
        int resultCode = fontsResult.size;
        // Provider code 0 with fonts gives 0 unless some font has a non-zero code. The first such
        // code wins, and any negative code becomes -3. Code 0 with no fonts keeps 1, code 1 gives
        // -2, and any other code gives -3. For example, font codes [0, 2] give 2 and [0, -5] give
        // -3.
        if (resultCode == 0) {
            if (fonts != null && fonts.length != 0) {
                status = 0;
                for (FontInfo font : fonts) {
                    int fontCode = font.resultCode;
                    if (fontCode != 0) {
                        status = fontCode < 0 ? -3 : fontCode;
                        break;
                    }
                }
            }
        } else if (resultCode == 1) {
            status = -2;
        } else {
            status = -3;
        }
        if (status != 0) {
            return new TypefaceResult(status);
        }
        Typeface created = TypefaceCompat.impl.createFromFonts(context, fonts, style);
        if (created != null) {
            cache.put(cacheKey, created);
            return new TypefaceResult(created);
        }
        // Fonts that cannot be combined into a typeface give -3 and are not cached.
        return new TypefaceResult(-3);
    }
}
