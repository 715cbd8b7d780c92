package cn.m4399.operate;

import android.widget.ImageView;

/** Frame animation helpers for {@link ImageView}. */
public abstract class ImageAnimHelper {
    /**
     * Start playing a frame animation on an imageView.
     *
     * @param imageView The {@link ImageView} where the animation plays.
     * @param count The repeat count.
     * @param duration The duration of one playback.
     */

    public static void startFrameAnimation(ImageView imageView, int count, int duration) {
        // The drawable is started before it is attached to the view.
        FrameDrawable drawable = new FrameDrawable(imageView);
        drawable.setDuration(duration);
        drawable.setRepeatCount(count);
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
