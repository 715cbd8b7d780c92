package onekey;

import android.app.Activity;

import java.lang.ref.WeakReference;

import cn.m4399.operate.AuthParams;

/** The one-key login in progress: the settings its page opened with, and that page. */
public class OneKeyContext {
    /**
     * There is one per process, so the settings and the page are shared by the whole flow.
     */
    private static final OneKeyContext instance = new OneKeyContext();
    private final PageTracker pageTracker = new PageTracker();
    /**
     * Null until setParams is called.
     */
    private AuthParams params;

    public static OneKeyContext getInstance() {
        return instance;
    }

    public AuthParams params() {
        return params;
    }

    public void setParams(AuthParams params) {
        this.params = params;
    }

    public PageTracker pageTracker() {
        return pageTracker;
    }

    /** The one-key page that shows. */
    public static class PageTracker {
        /**
         * Weak, so the tracker doesn't keep a closed page alive. It starts empty rather than null.
         */
        private WeakReference<Activity> page = new WeakReference<>(null);

        public void attach(Activity activity) {
            // Replaces any page attached before.
            page = new WeakReference<>(activity);
        }
    }
}
