package cn.m4399.operate;

import android.app.Activity;

public class SupportDialogHelper {

    public static SupportDialog getDialog() {
        return null;
    }

    public void showDialog(Activity activity, String title, boolean quit, String clickName) {
    }

    /**
     * @param activity current activity
     * @param useless  not used
     * @param message  the message string id
     */
    public void showConfirmDialog(Activity activity, boolean useless, final int message) {
        new RequestBuilder()
                .message(ResUtils2.getMessageId(message))
                .show();
        throw null;
    }

    public void dismissDialog() {
        throw null;
    }
}
