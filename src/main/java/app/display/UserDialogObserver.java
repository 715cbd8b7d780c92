/*
 * Keeps the user-centre panel in step with the login state and with which overlays are on screen.
 * The class registers itself on an Observable, and each UserModel pushed through update decides
 * whether the player logged out, logged in or switched accounts. That choice leads to
 * dismissDialog, to refresh, or to marking the page as not loaded. Overlays report opening and
 * closing through markEvent and clearEvent, which set and clear one visibility flag per event.
 * When the last overlay closes, ensureLoaded rebuilds the panel if none exists, a rebuild was
 * deferred, or the activity has changed. The activity comes from a weak reference when one is
 * held, and otherwise from the shared provider registry.
 */
package app.display;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.OperateConfig2;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.WindowHelper;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.AssistEvents;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class UserDialogObserver implements Observer {
    /**
     * Static, so every instance shares the last requested orientation seen; it starts at -1, so
     * the first check reports a change unless the activity requests -1.
     */
    private static int lastOrientation = -1;
    private WeakReference activityRef;
    private UserCenterDialog dialog;
    /**
     * The visibility flags below are set by markEvent and cleared by clearEvent; a close reloads
     * the panel only when the other flags are false.
     */
    private boolean fvVisible;
    private boolean userCenterVisible;
    private boolean assistHideVisible;

    private boolean recordVisible;
    /**
     * 记录当前uid
     */
    private String lastUid;
    /**
     * 标示 切换账号时 悬浮窗是否需要显示
     */
    private boolean accountSwitching;
    private boolean loaded = false;
    /**
     * Set when refresh is asked for while the panel is showing, so ensureLoaded rebuilds at its
     * next call; refresh clears it once a new panel exists.
     */
    private boolean pending = false;
    private boolean dismissed = false;
    private boolean showSphere = true;
    private static final String USER_CENTER_URL = "https://m.sdkapi.example/h5/user-center/index.html?game_key=";

    public UserDialogObserver(Observable observable) {
        observable.addObserver(this);
    }

    /**
     * Records the new orientation and rebuilds the panel only on a change, returning whether there
     * was one.
     */
    public boolean checkOrientationChanged() {
        int or = getActivity().getRequestedOrientation();
        if (lastOrientation != or) {
            lastOrientation = or;
            refresh(false);
            return true;
        }
        return false;
    }

    /**
     * Builds the user-centre panel afresh for the game's activity, in its orientation and for the
     * player now logged in. A panel on screen is kept until it closes, then rebuilt.
     */
    private synchronized void refresh(boolean assist) {
        OperateConfig2 config = getManager().getLegacyConfig();
        Activity activity = getActivity();
        // Without a config, a live activity and a valid user, nothing is built and pending keeps
        // its value.
        if (config == null || !AppUtils.isActivityAlive(activity) || !getManager().isUserValid()) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            pending = true;
            return;
        }
        // The outgoing panel loads a blank page before it is replaced.
        if (dialog != null) {
            dialog.loadBlank();
        }
        // The panel's address is the fixed user-centre page with the game key appended as a query
        // value.
        dialog = new UserCenterDialog(activity, USER_CENTER_URL + config.getGameKey());
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // A panel that was replaced meanwhile says nothing of the current one.
                if (d == dialog) {
                    clearEvent(DialogEvent.USER_CENTER);
                }
            }
        });
        pending = false;
    }

    private ProviderRegistry getManager() {
        return ProviderRegistry.getInstance();
    }

    public boolean isPortrait() {
        return getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || getActivity().getRequestedOrientation()
                == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    public boolean isLoading() {
        return false;
    }

    public boolean isDialogShowing() {
        return false;
    }

    /**
     * Drops the panel after closing and blanking it, so the next ensureLoaded builds a fresh one;
     * only the floating-entry and user-centre flags are reset.
     */
    private void dismissDialog() {
        if (null != dialog) {
            dialog.dismiss();
            dialog.loadBlank();
            dialog = null;
        }

        fvVisible = false;
        userCenterVisible = false;
    }

    /**
     * Makes sure a panel is ready for the next open: built once, rebuilt when one is due or the
     * game's activity is another.
     */
    private void ensureLoaded() {
        if (!isLoading()) {
            if (getManager().getLegacyConfig() != null
                    && (dialog == null || pending || dialog.getOwnerActivity() != getActivity())) {
                refresh(false);
            }
        }
    }

    /** A new player starts with no overlay on screen. */
    private void initState() {
        if (getManager().getLegacyConfig() == null) {
            return;
        }
        fvVisible = false;
        userCenterVisible = false;
        assistHideVisible = false;
        recordVisible = false;
        dismissed = false;
        // Here loaded records only whether a panel object exists.
        loaded = dialog != null;
    }

    public Activity getActivity() {
        return null == activityRef
                ? getManager().getActivity()
                : (Activity) activityRef.get();
    }

    @Override
    public void update(Observable observable, Object o) {
        if (o instanceof UserModel) {
            UserModel user = (UserModel) o;
            if (TextUtils.isEmpty(user.uid)) { // 退出了登录
                // The account-switch flag stops clearEvent for the user centre from reloading
                // until a later login clears it.
                markEvent(DialogEvent.ACCOUNT_SWITCH);
                lastUid = null;
                dismissDialog();
            } else if (null == lastUid) { // 登录了一个账号
                lastUid = user.uid;

                // On login the switch state ends and the panel is built for the new player before
                // the flags are reset.
                clearEvent(DialogEvent.ACCOUNT_SWITCH);
                refresh(false);

                loaded = false;
                pending = false;
                initState();
            } else if (!TextUtils.equals(user.uid, lastUid)) { // 切换了账号
                // Unlike logout, this path leaves every visibility flag as it was and builds
                // nothing new.
                lastUid = user.uid;
                if (null != dialog) {
                    // Keep dialog alive, but mark its page as not loaded.
                    dialog.setPageLoaded(false);
                }
            }
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void showMessage(boolean eventType, String message) {
        ToastUtils.show(message);
    }

    /**
     * 负责在各个事件中 UserDialogObserver 的状态更改逻辑
     *
     * @param event 事件
     */
    public void markEvent(DialogEvent event) {
        // Only sets flags and does no panel work; ANTI sets nothing, and both hide events share
        // one flag, but only ASSIST_HIDE_DIALOG posts assist event code 2.
        switch (event) {
            case FV:
                fvVisible = true;
                break;
            case USER_CENTER:
                userCenterVisible = true;
                break;
            case ASSIST_HIDE_DIALOG:
            case CENTER_SET_HIDE:
                assistHideVisible = true;
                if (event == DialogEvent.ASSIST_HIDE_DIALOG) {
                    AssistEvents.post(2);
                }
                break;
            case RECORD:
                recordVisible = true;
                break;
            case ACCOUNT_SWITCH:
                accountSwitching = true;
                break;
        }
    }

    public void clearEvent(DialogEvent event) {
        // With no valid user only the record flag can be cleared; every other event returns with
        // its flag left as it was.
        if (!ProviderRegistry.getInstance().isUserValid()) {
            if (event == DialogEvent.RECORD) {
                recordVisible = false;
            }
            return;
        }
        switch (event) {
            case FV:
                fvVisible = false;
                // Closing reloads only when no other overlay is still marked; for example, closing
                // the floating entry while the record overlay is up leaves the panel as it is.
                if (userCenterVisible || assistHideVisible || recordVisible) {
                    return;
                }
                ensureLoaded();
                break;
            case USER_CENTER:
                userCenterVisible = false;
                // An account switch in progress also holds back the reload.
                if (fvVisible || assistHideVisible || recordVisible || accountSwitching) {
                    return;
                }
                ensureLoaded();
                break;
            case ASSIST_HIDE_DIALOG:
                // Closing the assist-hide dialog never reloads the panel.
                assistHideVisible = false;
                return;
            case RECORD:
                recordVisible = false;
                if (fvVisible || userCenterVisible || assistHideVisible) {
                    return;
                }
                ensureLoaded();
                break;
            // The end of an account switch reloads unless an assist-hide dialog is still marked.
            case ACCOUNT_SWITCH:
                accountSwitching = false;
                if (assistHideVisible) {
                    return;
                }
                ensureLoaded();
                break;
            case ANTI:
                if (assistHideVisible) {
                    return;
                }
                // 如果当前界面是 RechargeActivity（充值界面）则直接返回
                ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                // The first entry of getRunningTasks(1) is taken as the foreground task; an empty
                // list would throw here.
                ActivityManager.RunningTaskInfo info = manager.getRunningTasks(1).get(0);
                String activityName = info.topActivity.getClassName();

                if (activityName.equals(RechargeActivity.class.getName())) {
                    return;
                }
                ensureLoaded();
                break;
        }
    }

    /** Whether the game is turned to landscape (any orientation but portrait). */
    public boolean isLandscape() {
        return !isPortrait();
    }

    /** Whether the game's orientation differs from the one last checked. */
    public boolean hasChanged() {
        // Unlike checkOrientationChanged, this neither records the orientation nor rebuilds the
        // panel.
        return getActivity().getRequestedOrientation() != lastOrientation;
    }

    /** The page's choice to show the floating entry. */
    public void setShowSphere(boolean show, String displayTime) {
        showSphere = show;
    }

    public boolean isShowSphere() {
        return showSphere;
    }

    /** Whether the user centre is open, so a page opened from it shows as a window beside it. */
    public boolean isWindowed() {
        return userCenterVisible;
    }

    /** A touch beside the panel closes the user centre. */
    public void onOutsideTouch() {
        WindowHelper.closeUserCenter(getActivity());
    }

    /** The coupon banner opens the user centre, where the player's coupons are. */
    public void onCouponBannerClicked() {
        // Ensures a panel exists where possible, then shows it only if it was built and is not
        // already on screen; USER_CENTER is marked first so the flag is set before showing.
        ensureLoaded();
        if (dialog != null && !dialog.isShowing()) {
            markEvent(DialogEvent.USER_CENTER);
            dialog.show();
        }
    }

    /**
     * The events overlays report; each one but ANTI has a flag that markEvent sets, and
     * CENTER_SET_HIDE shares the assist-hide flag.
     */
    public enum DialogEvent {
        ANTI, FV, USER_CENTER, ASSIST_HIDE_DIALOG,
        RECORD, CENTER_SET_HIDE, ACCOUNT_SWITCH
    }
}
