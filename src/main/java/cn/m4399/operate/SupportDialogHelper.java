/*
 * Opens support dialogs and keeps the most recent one in a static field shared by all helper
 * instances, so getDialog and dismissDialog act on whichever dialog was shown last from anywhere.
 */
package cn.m4399.operate;

import android.app.Activity;

public class SupportDialogHelper {
    private static SupportDialog dialog;

    public static SupportDialog getDialog() {
        return dialog;
    }

    public void showDialog(Activity activity, String title, boolean quit, String clickName) {
        // The stored reference is replaced without dismissing any dialog shown before.
        dialog = new SupportDialog(activity, title, quit, clickName);
        dialog.show();
    }

    /**
     * @param activity current activity
     * @param useless  not used
     * @param message  the message string id
     */
    public void showConfirmDialog(Activity activity, boolean useless, final int message) {
        dialog = new RequestBuilder()
                .message(ResUtils2.getMessageId(message))
                .show(activity);
    }

    public void dismissDialog() {
        // Does nothing if no dialog has been shown yet.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
