/*
 * An ImageView that stores a default and an error image, each as a bitmap, drawable or resource
 * id, and cancels its pending Volley image request when it leaves the window. When converters are
 * present, each non-null bitmap it is given is shown as the drawable a DrawableConverter builds
 * from it.
 */
package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import net.DrawableConverter;

import com.android.volley.toolbox.ImageLoader;

public class AllowSameURLNetworkImageView extends ImageView {

    private Bitmap defaultImageBitmap;
    private Drawable defaultImageDrawable;
    private int defaultImageResId;
    private Bitmap errorImageBitmap;
    private Drawable errorImageDrawable;
    private int errorImageResId;
    /**
     * Pending Volley load; detaching the view cancels it and drops the reference.
     */
    private ImageLoader.ImageContainer imageRequest;
    /**
     * Read only in setImageBitmap; while null, bitmaps are shown unchanged.
     */
    private DrawableConverter[] converters;

    public AllowSameURLNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AllowSameURLNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (imageRequest != null) {
            // Cancel before clearing, so the stopped load is not left tied to the view; the
            // following setImageBitmap(null) skips the converters because the bitmap is null.
            imageRequest.cancelRequest();
            setImageBitmap(null);
            imageRequest = null;
        }
        super.onDetachedFromWindow();
    }

    public void setDefaultImageBitmap(Bitmap bitmap) {
        // Each default setter clears the other two kinds, so at most one form of default image is
        // kept.
        defaultImageResId = 0;
        defaultImageDrawable = null;
        defaultImageBitmap = bitmap;
    }

    public void setDefaultImageDrawable(@Nullable Drawable drawable) {
        defaultImageResId = 0;
        defaultImageBitmap = null;
        defaultImageDrawable = drawable;
    }

    public void setDefaultImageResId(int resId) {
        defaultImageBitmap = null;
        defaultImageDrawable = null;
        defaultImageResId = resId;
    }

    public void setErrorImageBitmap(Bitmap bitmap) {
        // Same rule as the default setters: at most one form of error image is kept.
        errorImageResId = 0;
        errorImageDrawable = null;
        errorImageBitmap = bitmap;
    }

    public void setErrorImageDrawable(@Nullable Drawable drawable) {
        errorImageResId = 0;
        errorImageBitmap = null;
        errorImageDrawable = drawable;
    }

    public void setErrorImageResId(int resId) {
        errorImageBitmap = null;
        errorImageDrawable = null;
        errorImageResId = resId;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap or a null converter array takes the plain ImageView path below.
        if (bitmap != null && converters != null) {
            Drawable drawable = null;

            // each converter works on the original bitmap; the last result is used
            for (DrawableConverter converter : converters) {

                drawable = converter.transform(new BitmapDrawable(bitmap));
            }

            // Only the last converter's result decides: with converters A and B, if B returns null
            // the raw bitmap is shown even when A returned a drawable.
            if (drawable != null) {
                super.setImageDrawable(drawable);
                return;
            }
        }
        super.setImageBitmap(bitmap);
    }
}
