/*
 * Stand-in for VLC's BitmapCache (org.videolan.vlc): the process-wide cache of decoded thumbnails.
 * The plain player decodes none, and the app only empties it when memory runs low.
 */
package org.videolan.vlc;

import android.graphics.Bitmap;

import java.util.HashMap;

public class BitmapCache {
    private static final BitmapCache instance = new BitmapCache();

    private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

    public static BitmapCache getInstance() {
        return instance;
    }

    public synchronized void clear() {
        cache.clear();
    }
}
