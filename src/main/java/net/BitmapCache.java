/*
 * An LRU bitmap cache capped at 8 MiB, where each entry counts as its row bytes times its height.
 */
package net;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache extends LruCache<String, Bitmap> {

    public BitmapCache() {
        super(8 * 1024 * 1024);
    }

    protected int sizeOfBitmap(String key, Bitmap bitmap) {
        // Example: a 100x100 ARGB_8888 bitmap has 400 row bytes, so it counts as 40000 bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return sizeOfBitmap(key, value);
    }
}
