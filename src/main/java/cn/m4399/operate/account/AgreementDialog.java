package cn.m4399.operate.account;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.result.ApiResult;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.JumpDispatcher;
import cn.m4399.operate.support.app.ActionButtonDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.component.MaxHeightScrollView;

class AgreementDialog extends ActionButtonDialog implements Callback {

    AgreementDialog(Activity activity, AccountCallbackBase data, Callback callback) {
        super(activity, new BaseDialog.BaseDialogBuilder()
                        .setLayoutRes(ResUtils2.layoutId("m4399_ope_account_agreement_dialog"))
                        .setWidthRes(ResUtils2.dimenId("m4399_dialog_width_medium")));
    }

    @Override
    protected void initData() {
        final MaxHeightScrollView scroll = findViewById(
                ResUtils2.viewId("m4399_ope_id_msv_read"));
        // 70dp converted to pixels caps the scroll height, e.g. 210px at density 3.
        int maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70.0F,
                ResUtils2.getResources().getDisplayMetrics());
        scroll.setMaxHeightIntValue(maxHeight);

        AlignTextView title = findViewById(ResUtils2.viewId("m4399_ope_id_atv_title"));
        AlignTextView content = findViewById(ResUtils2.viewId("m4399_ope_id_atv_content"));
        AlignTextView read = findViewById(ResUtils2.viewId("m4399_ope_id_atv_read"));
        throw null;
    }

    @Override
    public void onResult(ApiResult result) {
        // The result data must be a String jump target. Any other type fails the cast.
        JumpDispatcher.dispatchJump(getOwnerActivity(), this, (String) result.getData());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        final View placeholder = findViewById(ResUtils2.viewId("m4399_ope_id_agreement_placeholder"));
        placeholder.setVisibility(View.GONE);
        // The placeholder is hidden on every focus change and shown again 500 ms later.
        placeholder.postDelayed(new Runnable() {
            @Override
            public void run() {
                placeholder.setVisibility(View.VISIBLE);
            }
        }, 500);
    }
}
