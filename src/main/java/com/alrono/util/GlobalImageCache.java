/*
 * Keeps bitmaps in one process-wide LruCache under keys the caller chooses, wrapped in ImageCache
 * holders, and evicts the least recently used entries once their total bytes pass the limit.
 */
package com.alrono.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide bitmap cache, bounded by the bitmaps' bytes.
 */
public class GlobalImageCache {
    public static class ImageCache {
        public Bitmap bitmap;

        public ImageCache(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    private static final GlobalImageCache instance = new GlobalImageCache();

    /**
     * The default limit is an eighth of the VM's maximum heap in bytes; a 64 MB heap gives
     * 8388608.
     */
    private final LruCache<Object, ImageCache> cache = new LruCache<Object, ImageCache>(
            (int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(Object key, ImageCache value) {
            // A holder without a bitmap counts as one byte.
            return value.bitmap == null ? 1 : value.bitmap.getByteCount();
        }
    };

    public static GlobalImageCache getInstance() {
        return instance;
    }

    /**
     * Limits the cache to 1/fraction of the app's memory class.
     */
    public static void setMaxCacheFraction(Context c, int fraction) {
        int memoryMb = ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // fraction must be non-zero; a 64 MB memory class with fraction 4 gives 16777216 bytes,
        // and shrinking evicts at once.
        instance.cache.resize(memoryMb * 1024 * 1024 / fraction);
    }

    public static void purge() {
        instance.cache.evictAll();
    }

    public ImageCache get(Object key) {
        return cache.get(key);
    }

    public void put(Object key, ImageCache value) {
        cache.put(key, value);
    }
}
