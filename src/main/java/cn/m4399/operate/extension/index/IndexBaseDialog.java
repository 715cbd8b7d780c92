/*
 * Hosts a web page in a dialog tied to its owner activity, using a shared general HTML layout.
 * Creation makes the system bars transparent. Showing applies notch styling and keeps it applied
 * through a display-change listener, which dismissal unregisters. Data setup exposes an
 * account-action JavaScript interface and makes taps on the root layout hide the soft keyboard.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.SoftInputHelper;
import cn.m4399.operate.support.app.WebDialog;

/**
 * Base web dialog of the index pages.
 */
public abstract class IndexBaseDialog extends WebDialog {
    private boolean adjustLayout;
    private WindowHelper.DisplayChangeListener displayListener;
    private BroadcastReceiver receiver;

    protected IndexBaseDialog(Activity activity, String url, BaseDialogBuilder builder) {
        super(activity, url, 0, builder.setLayoutRes(ResUtils2.layout("m4399_ope_uc_general_html")));
        // The owner activity has to be set here because show, dismiss, onRootClick and initData
        // all read it back through getOwnerActivity.
        setOwnerActivity(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowHelper.applyBarsTransparency(getWindow());
    }

    @Override
    public void show() {
        // Notch styling runs after super.show(), when the window is already showing. The listener
        // repeats it on every display change so the styling holds after such changes.
        super.show();

        WindowHelper.applyNotchStyle(getWindow());

        displayListener = new WindowHelper.DisplayChangeListener() {
            @Override
            public void onDisplayChanged(int displayId) {
                super.onDisplayChanged(displayId);
                WindowHelper.applyNotchStyle(getWindow());
            }
        };
        WindowHelper.registerDisplayListener(getOwnerActivity(), displayListener);
    }

    @Override
    public void dismiss() {
        super.dismiss();

        if (getOwnerActivity() != null && receiver != null) {
            getOwnerActivity().getApplication().unregisterReceiver(receiver);
            receiver = null;
        }
        // Removes the listener registered in show, using the same owner activity that was set in
        // the constructor.
        WindowHelper.unregisterDisplayListener(getOwnerActivity(), displayListener);
    }

    /**
     * Subclasses can override this to react to taps on the root layout. The base version only
     * hides the soft keyboard.
     */
    protected void onRootClick() {
        SoftInputHelper.hide(getOwnerActivity());
    }

    @Override
    protected void initData() {
        super.initData();

        // Register js interface to get account operations
        webView.addJsInterface(
                new BaseCornerFragment.AccountActionJsInterface(), "accountAction");

        RelativeLayout parentView = findViewById(ResUtils2.viewId("m4399_ope_id_rl_parent"));
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRootClick();
            }
        });
        SoftInputHelper.attach(getOwnerActivity(), parentView, adjustLayout);
    }
}
