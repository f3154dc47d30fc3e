/*
 * Keeps recent bitmaps in memory by URL for Volley's image loader, evicting the least recently
 * used first.
 */
package com.jalrenex.controller;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache for Volley's ImageLoader, sized to an eighth of the heap and counted in KB.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache() {
        // Example: a 256 MB heap gives 262144 KB, so the limit is 32768 KB.
        super((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Sizes are rounded up to whole KB, so 1500 bytes counts as 2.
        return (value.getByteCount() + 1023) / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
