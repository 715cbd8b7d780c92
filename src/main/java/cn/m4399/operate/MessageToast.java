package cn.m4399.operate;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import cn.m4399.operate.provider.ProviderRegistry;

/**
 * A banner over the game's activity, such as the login greeting: it fades in, stays for the time
 * given to {@link #show(long)}, then fades out.
 */
public class MessageToast {
    private View view;
    private int gravity;
    private int animation;
    /**
     * The width wraps its content unless width() sets it; the height always wraps.
     */
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private long duration;
    private PopupWindow popup;
    private int offset;
    private long stay;

    public static MessageToast create() {
        return new MessageToast();
    }

    public MessageToast view(View view) {
        this.view = view;
        return this;
    }

    public MessageToast gravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    /** The window animation style of the banner. */
    public MessageToast animation(int animation) {
        this.animation = animation;
        return this;
    }

    public MessageToast width(int width) {
        this.width = width;
        return this;
    }

    /** How long the fade in and the fade out take, in ms. */
    public MessageToast duration(long duration) {
        this.duration = duration;
        return this;
    }

    /** A banner that is an icon alone, such as the delayed-coupon banner; tapped, it runs its action. */
    public static MessageToast getInstance() {
        return create();
    }

    public MessageToast setIcon(Drawable icon) {
        ImageView image = new ImageView(AppContext.getContext());
        image.setImageDrawable(icon);
        return view(image);
    }

    public MessageToast setAction(View.OnClickListener action) {
        // A view must be set first, by view() or setIcon().
        view.setOnClickListener(action);
        return this;
    }

    /** Stays {@code stay} ms, fading in and out when {@code fade}. */
    public MessageToast setDuration(long stay, boolean fade) {
        this.stay = stay;
        // Fading takes 300 ms each way; 0 shows and hides the banner at once.
        return duration(fade ? 300 : 0);
    }

    /** The distance from the screen's edge, such as the navigation bar's height. */
    public MessageToast setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    /** Shows the banner at the bottom of the screen, or at its top. */
    public void show(boolean bottom) {
        gravity((bottom ? Gravity.BOTTOM : Gravity.TOP) | Gravity.CENTER_HORIZONTAL);
        show(stay);
    }

    /** Shows the banner over the SDK's current activity for {@code stay} ms; nothing without one. */
    public void show(long stay) {
        Activity activity = ProviderRegistry.getInstance().getActivity();
        // With no live activity nothing is shown, and popup keeps its earlier value.
        if (!AppUtils.isActivityAlive(activity)) {
            return;
        }
        popup = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setAnimationStyle(animation);
        // offset is the y distance from the edge that gravity picks, so the banner can clear a bar
        // there.
        popup.showAtLocation(activity.getWindow().getDecorView(), gravity, 0, offset);
        // Starts invisible, then fades in over duration ms.
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(duration);
        // The fade out starts once the fade in and the stay are over. With duration 300 and stay
        // 2000 it starts at 2300 ms, and the banner is gone by 2600 ms.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        popup.dismiss();
                    }
                });
            }
        }, duration + stay);
    }

    /** Takes the banner away at once. */
    public void dismiss() {
        // Before the first show there is no popup, and nothing happens.
        if (popup != null) {
            popup.dismiss();
        }
    }
}
