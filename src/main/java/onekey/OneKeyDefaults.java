package onekey;

import cn.m4399.operate.AppContext;

/** What the one-key page shows when its settings name nothing. */
public class OneKeyDefaults {
    private static final OneKeyDefaults instance = new OneKeyDefaults();

    public static OneKeyDefaults getInstance() {
        return instance;
    }

    /** The app's own icon. */
    public int appLogo() {
        // A resource id. It is 0 when the app's manifest declares no icon.
        return AppContext.getContext().getApplicationInfo().icon;
    }
}
