package cn.m4399.operate.provider;

import android.app.Activity;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import app.display.UserDialogObserver;

import cn.m4399.operate.AppUtils2;
import cn.m4399.operate.Callback;
import cn.m4399.operate.DelayCouponTracker;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.LoadingHelper;
import cn.m4399.operate.Md5Utils;
import cn.m4399.operate.OperateConfig2;
import cn.m4399.operate.PayListener;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.UserRecorder;
import cn.m4399.operate.UserStore;
import cn.m4399.operate.main.comment.CommentChecker;
import cn.m4399.operate.playtime.anti.AntiAddictionController;
import cn.m4399.operate.account.AccountResultBase;
import cn.m4399.operate.result.ApiResult;
import net.Request;

/**
 * The SDK's session: the game's current activity and the logged-in player. Observers hear of
 * each change of player with the new {@link UserModel}.
 */
public class ProviderRegistry extends Observable {

    /** The SDK's name in logs. */
    public static String moduleName = "m4399_operate";

    /**
     * Built when the class loads, so every caller shares one session.
     */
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
        // Loaded once; checkCache sets it back to null so that the next read loads from the store
        // again.
        if (userModel == null) {
            userModel = UserStore.load();
        }
        return userModel;
    }

    /** Whether the game has initialised the SDK in this process, so its pages can show. */
    public boolean isApplicationReady() {
        return UserRecorder.isInited();
    }

    public UserModel currentUser() {
        return getUserModel();
    }

    /** Stores the player and tells the observers. */
    public void setUserModel(UserModel user) {
        // Memory first, then store, then observers, so an observer that reads getUserModel sees
        // the new player. The user must not be null: persist is called on it.
        userModel = user;
        user.persist();
        // Observable only notifies after setChanged; without it notifyObservers does nothing.
        setChanged();
        notifyObservers(user);
    }

    /** Forgets the player, in store too, and tells the observers. */
    public void clearUser() {
        // The cleared model goes through setUserModel, so it is stored and announced just like a
        // login.
        setUserModel(getUserModel().clear());
    }

    public void registerObserver(Observer observer) {
        // Observable skips an observer that is already added, and throws on null.
        addObserver(observer);
    }

    public void unregisterObserver(Observer observer) {
        deleteObserver(observer);
    }

    /** This device's id, which the SDK's requests send as "device". */
    public String getUid() {
        return AppUtils2.getCachedDeviceId();
    }

    /** The parameters every request to the SDK's servers carries; a new map each call. */
    public SdkInfo getSdkInfo() {
        // A fresh map each call, so keys added with with() never reach other requests.
        SdkInfo info = new SdkInfo();
        info.put("device", getUid());
        info.put("game_key", DeviceInfo.getInstance().getConfig().getGameKey());
        info.put("sdk_version", SDK_VERSION);
        info.put("platform", "android");
        return info;
    }

    public HashMap<String, String> commonParams() {
        return getSdkInfo();
    }

    public HashMap<String, String> userParams(String uid) {
        return getSdkInfo().with("uid", uid);
    }

    public static final String SDK_VERSION = "3.0.0";

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /** Request parameters, with a chained {@link #with}. */
    public static class SdkInfo extends HashMap<String, String> {
        public SdkInfo with(String key, String value) {
            put(key, value);
            return this;
        }
    }

    /** Keeps the device id that the game box's login reply carries. */
    public void saveUdid(String udid) {
        Prefs.putString("key_udid", udid);
    }

    /**
     * The player of a game box login: the account server trades the box's refresh token for the
     * player (an {@link AccountResultBase}).
     */
    public void requestAccount(String refreshToken, String uid, String cloudExt, Callback callback) {
        Request.post().url("https://m.oauth-api.example/openapi/oauth-refresh.html")
                .setBodyParams(getSdkInfo().with("refresh_token", refreshToken).with("uid", uid).with("cloud_ext", cloudExt))
                .enqueueAs(AccountResultBase.class, callback);
    }

    private PayListener operationListener;

    /** The caller waiting on the out-of-app page (login or real name), told when it closes verified. */
    public Callback getPendingCallback() {
        return pendingCallback;
    }

    public void setPendingCallback(Callback callback) {
        pendingCallback = callback;
    }

    /** The listener of the SDK page in progress for the game (the bind-phone page's result). */
    public PayListener getSdkConfig() {
        return operationListener;
    }

    public void setSdkConfig(PayListener listener) {
        operationListener = listener;
    }

    /** The game's config, which the login gates read. */
    public OperateConfig2 getLegacyConfig() {
        return DeviceInfo.getInstance().getConfig();
    }

    /** Drops the player held in memory, so the next read takes the stored one. */
    public void checkCache() {
        // Only the copy in memory is dropped: the store is untouched and no observer is told.
        userModel = null;
    }

    /** The comment check, which the SDK's start launches; its page reports to pendingCallback. */
    public final CommentChecker commentProvider = new CommentChecker();
    /** The caller waiting on an SDK page's result (the comment page, the out-of-app page). */
    public Callback pendingCallback;

    /**
     * One LoadingHelper serves both loginUi and accountUi.
     */
    private final LoadingHelper loginUi = new LoadingHelper();

    /** The loading that a login shows over the game while it checks the player's session. */
    public LoadingHelper loginUi() {
        return loginUi;
    }

    public LoadingHelper accountUi() {
        return loginUi;
    }

    /** The player's online session, which a logout closes. */
    public interface OnlineSession {
        void close();
    }

    /** The anti-addiction guard, which checks a player that logged in again. */
    public interface AntiAddictionGuard {
        void refresh(UserModel user, boolean closable, boolean selfTrigger, Callback callback);

        void update();

        void check(UserModel user, boolean closable, boolean selfTrigger, Callback callback);

        void onVerified();
    }

    // The anti-addiction controller is the guard and the online session: a login starts it,
    // a logout closes it.
    private final AntiAddictionController antiAddiction = new AntiAddictionController();

    public OnlineSession onlineSession() {
        // The same controller is returned as the guard by getAntiAddictionGuard.
        return antiAddiction;
    }

    public AntiAddictionGuard getAntiAddictionGuard() {
        return antiAddiction;
    }

    /** Whether the play session is off: no player, or the game not in the foreground. */
    public boolean isSessionInvalid() {
        return !getUserModel().isValid() || !AppUtils2.isAppForeground();
    }

    /**
     * Calls back once, at the next change of player: SUCCESS with the player who logged in, or a
     * failure when the player was logged out. The player is asked of the server again at once (a
     * page may have changed the account, e.g. its real-name state); a session the server no longer
     * holds, or no answer, is the failure.
     */
    public void addLoginCallback(final Callback callback) {
        // Shared by the observer and the request's callback; once the observer has reported, the
        // failure path stays quiet.
        final boolean[] heard = new boolean[1];
        final Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Removed first, so this observer reports at most one change of player.
                deleteObserver(this);
                heard[0] = true;
                UserModel user = (UserModel) arg;
                // An invalid user, as after clearUser, becomes a failure with the not-logged-in
                // message.
                callback.onResult(user.isValid() ? new ApiResult(ApiResult.SUCCESS, user)
                        : new ApiResult(OperateCode.FAILED, false, ResUtils2.getString("m4399_ope_account_not_login")));
            }
        };
        addObserver(observer);
        // The uid and state held now are what the server checks.
        UserModel user = getUserModel();
        Request.post().url("https://m.sdkapi.example/openapiv2/oauth-session.html")
                .setBodyParams(getSdkInfo().with("uid", user.uid).with("state", user.state))
                .enqueueAs(UserModel.class, new Callback() {
                    @Override
                    public void onResult(ApiResult result) {
                        // isSuccess is tested first, so fresh is only touched on a successful
                        // answer.
                        UserModel fresh = (UserModel) result.getData();
                        if (result.isSuccess() && fresh.isValid()) {
                            // Storing the fresh player notifies the observers, and the observer
                            // above then reports SUCCESS.
                            setUserModel(fresh);
                        } else if (!heard[0]) {
                            deleteObserver(observer);
                            callback.onResult(new ApiResult(result.getCode(), false, result.getMessage()));
                        }
                    }
                });
    }

    // The display-state tracker of the SDK's overlays (user centre, face verify, recording): it
    // follows the player from the start, as an observer of this registry.
    private final UserDialogObserver payProvider = new UserDialogObserver(this);

    /**
     * getConfig returns this same instance.
     */
    public UserDialogObserver getPayProvider() {
        return payProvider;
    }

    public UserDialogObserver getConfig() {
        return payProvider;
    }

    public boolean isUserValid() {
        return getUserModel().isValid();
    }

    /** The game box's device id that its login handed over, or "". */
    public String getStoredUdid() {
        return Prefs.getString("key_udid", "");
    }

    /** This device's id as the pages get it: its MD5. */
    public String getEncryptedUid() {
        // The MD5 of the device id; requests send the raw id as "device".
        return Md5Utils.md5Of(getUid());
    }

    // The player's coupons that a delay still holds back: the coupon pages sync them, and a
    // banner tells when one is ready.
    private final DelayCouponTracker hostInfo = new DelayCouponTracker();

    public DelayCouponTracker getHostInfo() {
        return hostInfo;
    }
}
