package app.display;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;

import cn.m4399.operate.extension.index.UserCenterDialog;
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
     * Static, so the last seen orientation is shared by every instance; -1 guarantees the first
     * check reports a change.
     */
    private static int lastOrientation = -1;
    private WeakReference activityRef;
    private UserCenterDialog dialog;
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
    private boolean pending = false;
    private boolean dismissed = false;

    public UserDialogObserver(Observable observable) {
        observable.addObserver(this);
    }

    /**
     * Returns true only when the requested orientation differs from the last recorded one; the new
     * value is stored before refresh runs.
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

    private synchronized void refresh(boolean assist) {
        getManager().getLegacyConfig();
        // always ends in a NullPointerException
        throw null;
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
     * Clears the page before dropping the reference; the floating and user-centre flags reset even
     * when no dialog exists.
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

    private void ensureLoaded() {
        if (!isLoading()) {
            getManager().getLegacyConfig();
            // always ends in a NullPointerException
            throw null;
        }
    }

    private void initState() {
        getManager().getLegacyConfig();
        // always ends in a NullPointerException
        throw null;
    }

    /**
     * Falls back to the registry's activity only when no reference was ever set; a set but
     * collected reference yields null.
     */
    public Activity getActivity() {
        return null == activityRef
                ? getManager().getActivity()
                : (Activity) activityRef.get();
    }

    @Override
    public void update(Observable observable, Object o) {
        // Only UserModel notifications matter. An empty uid means logout, a first uid means login,
        // and a different uid means a switch.
        if (o instanceof UserModel) {
            UserModel user = (UserModel) o;
            if (TextUtils.isEmpty(user.uid)) { // 退出了登录
                // Marked before lastUid is cleared, so the logout is flagged while the old account
                // is still recorded.
                markEvent(DialogEvent.ACCOUNT_SWITCH);
                lastUid = null;
                dismissDialog();
            } else if (null == lastUid) { // 登录了一个账号
                lastUid = user.uid;

                // The switch flag is cleared before refresh, so a login ends any switch started by
                // a logout.
                clearEvent(DialogEvent.ACCOUNT_SWITCH);
                refresh(false);

                loaded = false;
                pending = false;
                initState();
            } else if (!TextUtils.equals(user.uid, lastUid)) { // 切换了账号
                lastUid = user.uid;
                // On a switch the dialog is kept and only its page is marked unloaded, avoiding a
                // full dismiss.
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
        // Only sets flags to true; clearEvent resets them. ANTI has no visibility flag and does
        // nothing here.
        switch (event) {
            case FV:
                fvVisible = true;
                break;
            case USER_CENTER:
                userCenterVisible = true;
                break;
            case ASSIST_HIDE_DIALOG:
            // Both hide events share one flag, but only ASSIST_HIDE_DIALOG posts the assist event.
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
        // With no valid user, only RECORD is cleared and nothing is loaded.
        if (!ProviderRegistry.getInstance().isUserValid()) {
            if (event == DialogEvent.RECORD) {
                recordVisible = false;
            }
            return;
        }
        switch (event) {
            case FV:
                fvVisible = false;
                // Each case clears its own flag and loads only when no other overlay is still
                // visible.
                if (userCenterVisible || assistHideVisible || recordVisible) {
                    return;
                }
                ensureLoaded();
                break;
            case USER_CENTER:
                userCenterVisible = false;
                // Only USER_CENTER also waits on an account switch in progress.
                if (fvVisible || assistHideVisible || recordVisible || accountSwitching) {
                    return;
                }
                ensureLoaded();
                break;
            case ASSIST_HIDE_DIALOG:
                assistHideVisible = false;
                // Clearing the hide flag never triggers a load.
                return;
            case RECORD:
                recordVisible = false;
                if (fvVisible || userCenterVisible || assistHideVisible) {
                    return;
                }
                ensureLoaded();
                break;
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
                // Assumes at least one running task; an empty list throws here.
                ActivityManager.RunningTaskInfo info = manager.getRunningTasks(1).get(0);
                String activityName = info.topActivity.getClassName();

                if (activityName.equals(RechargeActivity.class.getName())) {
                    return;
                }
                ensureLoaded();
                break;
        }
    }

    public enum DialogEvent {
        ANTI, FV, USER_CENTER, ASSIST_HIDE_DIALOG,
        RECORD, CENTER_SET_HIDE, ACCOUNT_SWITCH
    }
}
