/*
 * Pairs two final ints, width and height; the constructor accepts any values, including zero or
 * negative ones.
 */
package com.norvabex.sspsdk.core.ad;

/** A size in pixels. */
public class AdSize {
    public final int width;
    public final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
