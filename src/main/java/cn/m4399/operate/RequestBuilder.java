package cn.m4399.operate;

import android.app.Activity;

/** Builds the dialog that asks the player to get the game box; the message tells what asked. */
class RequestBuilder {
    private String message;

    RequestBuilder message(String message) {
        this.message = message;
        return this;
    }

    SupportDialog show(Activity activity) {
        // The message is shown as given. The dialog shows at once and is returned so the caller
        // can dismiss it.
        SupportDialog dialog = new SupportDialog(activity, null, false, message);
        dialog.show();
        return dialog;
    }
}
