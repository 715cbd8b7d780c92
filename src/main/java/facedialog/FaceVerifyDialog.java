/*
 * Shows a face-verification status dialog from a FaceVerifyInfo. The two action buttons go to the
 * base builder in the constructor, while initData fills the icon, title, narrative, optional
 * account row, close icon and link from the same info. Account, link and close listeners are set
 * through chainable setters and are read in initData, so they must be set before it runs. Links
 * tapped inside the title or narrative come back through onResult and are forwarded to
 * JumpDispatcher.
 */
package facedialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.JumpDispatcher;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.support.app.ActionButtonDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.result.ApiResult;

/** 人脸识别提示对话框 */
public class FaceVerifyDialog extends ActionButtonDialog implements Callback {

    private final FaceVerifyInfo info;
    private View.OnClickListener accountListener;
    private View.OnClickListener doubtListener;
    private View.OnClickListener closeListener;

    public FaceVerifyDialog(
            Activity activity,
            FaceVerifyInfo info,
            DialogInterface.OnClickListener firstButtonListener,
            DialogInterface.OnClickListener secondButtonListener) {
        // The dialog width uses the 304 dimension in landscape and the 404 dimension otherwise.
        // The first button becomes the negative button and the second becomes the positive one.
        super(
                activity,
                new BaseDialog.BaseDialogBuilder()
                        .setLayoutRes(ResUtils2.getLayoutId("m4399_ope_face_verify_status"))
                        .setWidthRes(
                                ResUtils2.getDimenId(
                                        ProviderRegistry.getInstance().getPayProvider().isLandscape()
                                                ? "m4399_ope_dialog_width_304"
                                                : "m4399_ope_dialog_width_404"))
                        .setNegativeButtonText(info.firstButton.name, firstButtonListener)
                        .setPositiveButtonText(info.secondButton.name, secondButtonListener));
        this.info = info;
        // Sets the owner so that getOwnerActivity in onResult returns this activity.
        setOwnerActivity(activity);
    }

    @Override
    public void onResult(ApiResult result) {
        // The result data must be a String, because it is cast directly before dispatch.
        JumpDispatcher.dispatchJump(getOwnerActivity(), this, (String) result.getData());
    }

    @Override
    protected void initData() {

        View accountView = findViewById(ResUtils2.getViewId("m4399_ope_id_fv_ll_account"));
        TextView tvAccount = (TextView) findViewById(ResUtils2.getViewId("m4399_ope_id_fv_tv_account"));
        View closeView = findViewById(ResUtils2.getViewId("m4399_ope_id_fv_iv_close"));
        View placeHolder = findViewById(ResUtils2.getViewId("m4399_ope_id_fv_view_placeholder"));
        ImageView ivStatus = (ImageView) findViewById(ResUtils2.getViewId("m4399_ope_id_fv_iv_status"));

        // Codes 1, 2 and 0 choose the success, failure and maintenance icons. Any other code, such
        // as limit (3) or the default 4, leaves the icon the layout already shows.
        if (info.status == FaceVerifyHelper.FaceStatus.success.getCode()) {
            String icon = "m4399_ope_face_verify_success";
            ivStatus.setImageResource(ResUtils2.getDrawableId(icon));
        } else if (info.status == FaceVerifyHelper.FaceStatus.fail.getCode()) {
            String icon = "m4399_ope_face_verify_failure";
            ivStatus.setImageResource(ResUtils2.getDrawableId(icon));
        } else if (info.status == FaceVerifyHelper.FaceStatus.maintain.getCode()) {
            String icon = "m4399_ope_face_verify_maintenance";
            ivStatus.setImageResource(ResUtils2.getDrawableId(icon));
        }
        AlignTextView tvStatus = (AlignTextView) findViewById(ResUtils2.getViewId("m4399_ope_id_fv_atv_status"));
        AlignTextView tvNarrative =
                (AlignTextView) findViewById(ResUtils2.getViewId("m4399_ope_id_fv_atv_narrative"));
        TextView tvDoubt = (TextView) findViewById(ResUtils2.getViewId("m4399_ope_id_fv_tv_doubt"));

        // The account row is shown only when the account button has a name.
        accountView.setVisibility(TextUtils.isEmpty(info.accountButton.name) ? View.GONE : View.VISIBLE);
        tvAccount.setText(info.accountButton.name);
        accountView.setOnClickListener(accountListener);

        // If there is no close action, the close icon stays INVISIBLE when the account row is
        // visible, which keeps its space, and becomes GONE otherwise. Any close func makes it
        // VISIBLE.
        if (TextUtils.isEmpty(info.closeButton.func)) {
            closeView.setVisibility(accountView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.GONE);
        } else {
            closeView.setVisibility(View.VISIBLE);
        }
        // The placeholder appears only when the close icon is GONE. For example, with no account
        // name and no close func, the close icon is GONE and the placeholder is VISIBLE.
        placeHolder.setVisibility(closeView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        closeView.setOnClickListener(closeListener);

        tvStatus.applyStyle(info.title, ResUtils2.getColorId("m4399_ope_color_333333"), 4.5f, 16);
        tvNarrative.applyStyle(info.content, ResUtils2.getColorId("m4399_ope_color_333333"), 4.0f, 14);

        if (TextUtils.isEmpty(info.link.name)) {
            tvDoubt.setVisibility(View.GONE);
        } else {
            tvDoubt.setVisibility(View.VISIBLE);
            // The link name is rendered as HTML markup.
            tvDoubt.setText(Html.fromHtml(info.link.name));
            tvDoubt.setOnClickListener(doubtListener);
        }

        // Link taps in both styled texts are routed to this dialog's onResult.
        tvStatus.setOnALabelClick(this);
        tvNarrative.setOnALabelClick(this);
    }

    public FaceVerifyDialog setDoubtListener(View.OnClickListener doubtListener) {
        this.doubtListener = doubtListener;
        return this;
    }

    public FaceVerifyDialog setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    public FaceVerifyDialog setAccountListener(View.OnClickListener accountListener) {
        this.accountListener = accountListener;
        return this;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This is a separate placeholder id from the one used in initData. On every focus change
        // it is hidden, then shown again 500 ms later.
        final View placeHolderView = findViewById(ResUtils2.getViewId("m4399_ope_id_fv_placeholder"));
        placeHolderView.setVisibility(View.GONE);
        placeHolderView.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        placeHolderView.setVisibility(View.VISIBLE);
                    }
                },
                500);
    }
}
