/*
 * Shows the login agreement as a dialog and reports the player's choice through the callback it is
 * given. Agreeing yields ApiResult.SUCCESS and refusing yields a failed result. Each button
 * dismisses the dialog before calling back. The dialog is also the Callback for links in its three
 * text views, passing each clicked link's data to JumpDispatcher with the owner activity.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.result.ApiResult;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.JumpDispatcher;
import cn.m4399.operate.provider.OperateCode;
import cn.m4399.operate.support.app.ActionButtonDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.component.MaxHeightScrollView;

class AgreementDialog extends ActionButtonDialog implements Callback {
    /**
     * The label whose title, content and reading hint initData places into the three text views.
     */
    private final AccountCallbackBase data;

    /** Agreeing calls back SUCCESS; refusing, code 24 (the agreement denied). */
    AgreementDialog(Activity activity, AccountCallbackBase data, final Callback callback) {
        super(activity, new BaseDialog.BaseDialogBuilder()
                        .setLayoutRes(ResUtils2.layoutId("m4399_ope_account_agreement_dialog"))
                        .setWidthRes(ResUtils2.dimenId("m4399_dialog_width_medium"))
                        .setPositiveButtonRes(ResUtils2.stringId("m4399_ope_account_agree"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callback.onResult(ApiResult.SUCCESS);
                            }
                        })
                        .setNegativeButtonRes(ResUtils2.stringId("m4399_ope_account_disagree"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callback.onResult(new ApiResult(OperateCode.LOGIN_FAILED_DENY_AGREEMENT, false,
                                        ResUtils2.stringId("m4399_ope_account_agreement_denied")));
                            }
                        }));
        // Needed by onResult, which hands getOwnerActivity() to JumpDispatcher when a link is
        // clicked.
        setOwnerActivity(activity);
        this.data = data;
    }

    @Override
    protected void initData() {
        final MaxHeightScrollView scroll = findViewById(
                ResUtils2.viewId("m4399_ope_id_msv_read"));
        // Caps the scroll view at 70 dp converted to pixels for the screen density, for example
        // 140 px at density 2.0, so text beyond that height scrolls.
        int maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70.0F,
                ResUtils2.getResources().getDisplayMetrics());
        scroll.setMaxHeightIntValue(maxHeight);

        AlignTextView title = findViewById(ResUtils2.viewId("m4399_ope_id_atv_title"));
        AlignTextView content = findViewById(ResUtils2.viewId("m4399_ope_id_atv_content"));
        AlignTextView read = findViewById(ResUtils2.viewId("m4399_ope_id_atv_read"));
        int textColor = ResUtils2.colorId("m4399_ope_color_333333");
        title.applyStyle(data.title, textColor, 4, 16);
        content.applyStyle(data.content, ResUtils2.colorId("m4399_ope_color_666666"), 4, 14);
        read.applyStyle(data.read, textColor, 4, 14);
        // A link in the texts opens its page.
        title.setOnALabelClick(this);
        content.setOnALabelClick(this);
        read.setOnALabelClick(this);
    }

    @Override
    public void onResult(ApiResult result) {
        // Called for a link click in any of the three texts. The result's data is cast to a String
        // and dispatched together with this dialog.
        JumpDispatcher.dispatchJump(getOwnerActivity(), this, (String) result.getData());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Every focus change, gained or lost, hides the placeholder at once and shows it again 500
        // ms later through the view's message queue.
        final View placeholder = findViewById(ResUtils2.viewId("m4399_ope_id_agreement_placeholder"));
        placeholder.setVisibility(View.GONE);
        placeholder.postDelayed(new Runnable() {
            @Override
            public void run() {
                placeholder.setVisibility(View.VISIBLE);
            }
        }, 500);
    }
}
