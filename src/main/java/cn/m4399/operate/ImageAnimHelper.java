package cn.m4399.operate;

import android.widget.ImageView;

/** Frame animation helpers for {@link ImageView}. */
public abstract class ImageAnimHelper {
    /**
     * Start playing the circular progress on an imageView.
     *
     * @param imageView The {@link ImageView} where the animation plays.
     * @param color The colour of the arc.
     * @param style 0: the arc alone, 1: the arc over a faint ring.
     */

    public static void startFrameAnimation(ImageView imageView, int color, int style) {
        // The drawable is started before it is attached to the view.
        FrameDrawable drawable = new FrameDrawable(imageView);
        drawable.setColor(color);
        drawable.setStyle(style);
        drawable.start();

        imageView.setImageDrawable(drawable);
    }

    /**
     * Stop playing the frame.
     *
     * @param imageView The {@link ImageView}.
     */
    public static void clearFrameAnimation(ImageView imageView) {
        // Clearing the drawable is how playback stops; no explicit stop is called on the frame
        // drawable.
        imageView.setImageDrawable(null);
    }
}
