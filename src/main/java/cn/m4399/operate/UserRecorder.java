/*
 * Keeps two pieces of static state: whether init has run, and the uid last recorded. init sets up
 * the app context, the download receiver, the HTTP layer, the device config and logging, in that
 * order, then raises the flag. record compares each uid with the last one, so the game's listener
 * hears only of changes.
 */
package cn.m4399.operate;

import android.app.Activity;

/** Records that the SDK is initialised for the game. */
public abstract class UserRecorder {

    private static boolean inited;

    public static void init(Activity activity, OperateConfig2 config) {
        AppContext.init(activity);
        DownloadHelper.registerCompletionReceiver(activity);
        net.HttpConfig.initWithParams(AppContext.getContext(), net.HttpConfig.domains(), new String[0], activity.getCacheDir().getPath(), (domain, safe) -> Logger2.info("Domain %s -> %s", domain, safe));
        DeviceInfo.getInstance().setConfig(config);
        Logger2.setEnabled(config.isDebugEnabled());
        // The flag is set only after every step before it returns; if one throws, the SDK stays
        // not inited.
        inited = true;
        Logger2.info("SDK inited: %s", config);
    }

    public static boolean isInited() {
        return inited;
    }

    private static String recordedUid;

    /** Records who is logged in ("" for no one) and tells the game's listener when that changed. */
    public static void record(boolean login, UserInfo user) {
        String uid = login ? user.getUid() : "";
        // On the first call recordedUid is null. So even a logout, with uid "", counts as a change
        // and is reported once.
        if (uid.equals(recordedUid)) {
            return;
        }
        recordedUid = uid;
        if (login) {
            // The comment provider starts only on a login that changed the player.
            cn.m4399.operate.provider.ProviderRegistry.getInstance().commentProvider.launch();
        }
        DeviceInfo.LoginEventListener listener = DeviceInfo.getInstance().loginListener();
        if (listener != null) {
            listener.onChanged(login, user);
        }
    }
}
