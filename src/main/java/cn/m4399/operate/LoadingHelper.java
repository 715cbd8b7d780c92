package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.support.app.ProgressDialog;

/**
 * The loading dialog that the login shows over the game while it checks the player's session
 * ({@code ProviderRegistry.loginUi()}); a login that completes, a logout or a bind error closes it.
 */
public class LoadingHelper {
    private ProgressDialog dialog;

    public void show(Activity activity) {
        // A dialog that is already up is closed first, so only one loading shows at a time.
        dismiss();
        dialog = ProgressDialog.showProgress(activity, ResUtils2.stringId("m4399_ope_loading"));
        // The owner lets dismiss(Activity) close only the loading that is over that activity.
        dialog.setOwnerActivity(activity);
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void reset() {
        dismiss();
    }

    /** Closes the login's loading when it is over this activity. */
    public static void dismiss(Activity activity) {
        LoadingHelper loading = ProviderRegistry.getInstance().loginUi();
        // A loading over another activity stays open.
        if (loading.dialog != null && loading.dialog.getOwnerActivity() == activity) {
            loading.dismiss();
        }
    }
}
