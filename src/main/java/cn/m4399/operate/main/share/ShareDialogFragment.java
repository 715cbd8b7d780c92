/*
 * Hosts a share flow. It reads a ShareEntity from its arguments, turns its host window into a
 * portrait dialog with no transition animation, and hands the entity to a SharePresenter. The
 * presenter calls back showTitle and startActivityForResult through ShareView. Any result from the
 * share chooser closes the host, and the configured orientation is restored on destroy.
 */
package cn.m4399.operate.main.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * Dialog fragment for sharing.
 */
public class ShareDialogFragment extends AbsFragment implements ShareView {
    /**
     * Argument key of the Serializable ShareEntity.
     */
    static String shareEntityKey = "key_share_entity";
    private SharePresenter presenter;
    private ShareEntity shareEntity;

    @Override
    protected int getLayoutId() {
        return ResUtils2.layoutId("m4399_ope_share_layout");
    }

    @Override
    protected boolean isReady() {
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments shareEntity stays null, and the check below then fails.
            shareEntity = (ShareEntity) args.getSerializable(shareEntityKey);
        }

        // Nothing to share closes the dialog.
        return shareEntity != null && super.isReady();
    }

    @Override
    protected void initViews() {
        final Activity activity = getActivity();
        if (activity != null) {
            // Passing 0, 0 removes the host's transition animation.
            activity.overridePendingTransition(0, 0);
            activity.getWindow().setBackgroundDrawableResource(
                    ResUtils2.drawableId("m4399_ope_share_dialog_bg"));
            // Adjust the orientation.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        presenter = new SharePresenter(this);

        // Opens the chooser immediately, using the entity read in isReady.
        presenter.share(shareEntity);
    }

    @Override
    public void showTitle(String title) {
        // The title view is looked up by its resource name.
        TextView shareTitle = (TextView) findView(ResUtils2.viewId("m4399_ope_id_tv_share_title"));
        shareTitle.setText(title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code or result finishes the host, so cancelling the chooser closes the
        // dialog too.
        finishActivity2();
    }

    @Override
    public void onHostFinishing() {
        super.onHostFinishing();
        // Exit animation of dialog.
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onDestroy() {
        // restore orientation
        if (AppUtils.isActivityAlive(getActivity())) {
            getActivity().setRequestedOrientation(DeviceInfo.getInstance().getConfig().getOrientation());
        }

        super.onDestroy();
    }
}
