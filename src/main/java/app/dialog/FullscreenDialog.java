package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.FrameLayout;

/** A dialog over the whole screen: a frame that the subclass fills, and its own back handling. */
public abstract class FullscreenDialog extends Dialog {

    public FullscreenDialog(Activity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setOwnerActivity(activity);
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(getContext());
        setContentView(root);
        // The root is the content view before addContent runs, so subclasses add to a frame
        // already set on the dialog.
        addContent(root);
    }

    @Override
    public void onBackPressed() {
        onBackClicked();
    }

    protected abstract void addContent(FrameLayout root);

    protected abstract void onBackClicked();
}
