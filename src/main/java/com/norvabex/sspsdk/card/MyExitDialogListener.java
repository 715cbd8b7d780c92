package com.norvabex.sspsdk.card;

import com.norvabex.sspsdk.component.dialog.QYExitDialog;
import com.norvabex.sspsdk.ssp.activity.QyTrueViewActivity;

/** Leaving through the exit dialog closes the ad, without its reward. */
class MyExitDialogListener implements QYExitDialog.Listener {
    private final TrueViewLayout layout;

    MyExitDialogListener(TrueViewLayout layout) {
        this.layout = layout;
    }

    /**
     * layout.callback must be a QyTrueViewActivity. Exiting takes the same path as its close
     * button.
     */
    @Override
    public void onExit() {
        ((QyTrueViewActivity) layout.callback).onCloseClicked();
    }
}
