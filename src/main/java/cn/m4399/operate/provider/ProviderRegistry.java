package cn.m4399.operate.provider;

import android.app.Activity;

import cn.m4399.operate.UserRecorder;
import cn.m4399.operate.UserStore;

/** The SDK's session: the game's current activity and the logged-in player. */
public class ProviderRegistry {

    /** The SDK's name in logs. */
    public static String moduleName = "m4399_operate";

    private static final ProviderRegistry instance = new ProviderRegistry();
    private Activity activity;
    private UserModel userModel;

    public static ProviderRegistry getInstance() {
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** The logged-in player, read from the store the first time; never null. */
    public UserModel getUserModel() {
        if (userModel == null) {
            userModel = UserStore.load();
        }
        return userModel;
    }

    /** Whether the game has initialised the SDK in this process, so its pages can show. */
    public boolean isApplicationReady() {
        return UserRecorder.isInited();
    }
}
