/*
 * A Volley NetworkImageView that, when converters are present, shows the drawable a
 * DrawableConverter builds from each non-null bitmap, and otherwise behaves as the Volley view
 * does.
 */
package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import net.DrawableConverter;

public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {
    private DrawableConverter[] converters;

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap != null && converters != null) {
            Drawable drawable = null;
            // each converter works on the original bitmap; the last result is used
            for (DrawableConverter converter : converters) {
                drawable = converter.transform(new BitmapDrawable(bitmap));
            }
            // With an empty converter array, or a last converter that returns null, the bitmap is
            // passed to the Volley view unchanged.
            if (drawable != null) {
                super.setImageDrawable(drawable);
                return;
            }
        }
        super.setImageBitmap(bitmap);
    }
}
