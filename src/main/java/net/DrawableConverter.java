/*
 * Turns a bitmap drawable into another drawable through one transform method.
 */
package net;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public interface DrawableConverter {
    Drawable transform(BitmapDrawable src);
}
