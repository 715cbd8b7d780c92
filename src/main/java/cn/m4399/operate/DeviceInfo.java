package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.ChannelResolver;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.ApiResult;

/**
 * The SDK's entry for the game: its config and the listener that hears of login and logout.
 */
public class DeviceInfo {

    /** What the game hears from the SDK about the player's account. */
    public interface LoginEventListener {
        /** The SDK has started; tells whether a player is logged in, and who. */
        void onFinished(boolean isLogin, UserInfo user);

        void onCancel(boolean cancel);

        void onChanged(boolean login, UserInfo user);

        void onAccountChanged(boolean switched, UserInfo user);

        void onLogout(boolean force);
    }

    /**
     * One instance for the process; getInstance and getInfo both return it.
     */
    private static final DeviceInfo instance = new DeviceInfo();
    /**
     * Null until setConfig. AnimationConfig reads null as no notch fitting.
     */
    private OperateConfig2 config;
    private LoginEventListener loginListener;

    public static DeviceInfo getInstance() {
        return instance;
    }

    public static DeviceInfo getInfo() {
        return instance;
    }

    /** The game's screen, as its config sets it (orientation). */
    public OperateConfig2 getScreen() {
        return config;
    }

    public OperateConfig2 getConfig() {
        return config;
    }

    public void setConfig(OperateConfig2 config) {
        this.config = config;
    }

    public LoginEventListener loginListener() {
        return loginListener;
    }

    /** The SDK lets go of the game as it exits: the game's listener hears nothing more. */
    public void release() {
        loginListener = null;
    }

    /**
     * Starts the SDK for the game's activity and tells the listener whether the stored player is
     * still logged in.
     */
    public void start(Activity activity, LoginEventListener listener) {
        // AppContext is set before anything else here, so the later steps can read the context.
        AppContext.init(activity);
        ProviderRegistry.getInstance().setActivity(activity);
        new ChannelResolver().resolve();
        // Measures the notch and the navigation bar that the SDK's screens fit themselves to.
        new StatusBarHelper().fetchNavBarHeight();
        // Stored before the session check starts.
        loginListener = listener;
        UserModel user = ProviderRegistry.getInstance().getUserModel();
        // A player who is not logged in skips all of this, but the listener still hears onFinished
        // with false.
        if (user.isValid()) {
            // The comment check runs for the player who is logged in.
            ProviderRegistry.getInstance().commentProvider.launch();
            // As after a login, the player's play time counts once the session check confirms it.
            InitGate.getInstance().runWhenReady(activity, new Callback() {
                @Override
                public void onResult(ApiResult result) {
                    if (result.isSuccess()) {
                        // Any login page still showing closes once the session is confirmed.
                        ProviderRegistry.getInstance().loginUi().dismiss();
                        // The refresh's result is not used.
                        ProviderRegistry.getInstance().getAntiAddictionGuard().refresh(
                                ProviderRegistry.getInstance().currentUser(), false, false, r -> { });
                    }
                }
            });
        }
        // Called right away with the stored player's state, without waiting for the session check;
        // a failed check does not call it again.
        listener.onFinished(user.isValid(), user.toUser());
    }
}
