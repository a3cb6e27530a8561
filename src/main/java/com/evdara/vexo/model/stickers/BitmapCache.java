package com.evdara.vexo.model.stickers;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * idea behind this is that sizeof is what it uses to allot the cache size
 */
public class BitmapCache <K> extends LruCache<K, Bitmap> {
    /**
     * The limit is measured in the units sizeOf returns, which is pixels rather than bytes.
     */
    public BitmapCache(int maxSize) {
       super(maxSize);
    }

    @Override
    protected int sizeOf(K key, Bitmap value) {
        // One unit per pixel. A 256x256 bitmap costs 65,536 units whatever its pixel format.
        return value.getWidth() * value.getHeight();
    }
}
