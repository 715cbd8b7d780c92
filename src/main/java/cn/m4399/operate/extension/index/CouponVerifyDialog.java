/*
 * Shows a prompt with a title, body text and an optional confirm button that opens a full-screen
 * phone-binding dialog for the given phone. When that dialog closes with result code 1 or 2, the
 * caller's callback receives ApiResult.SUCCESS and this prompt closes itself. initData registers
 * the prompt as an observer of ProviderRegistry, and dismiss removes it again. Any UserModel
 * update that arrives while the prompt is visible closes it.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.extension.person.BindPhoneFullScreenDialog;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.result.ApiResult;

import java.util.Observable;
import java.util.Observer;

public class CouponVerifyDialog extends BaseDialog implements Observer {
    private final String title;
    private final String content;
    private final String buttonText;
    private final String phone;
    private final boolean closable;
    private final Callback callback;
    /**
     * Time in milliseconds of the last accepted confirm click. It starts at 0, so the first click
     * always passes the 2000 ms gate.
     */
    private long lastClickTime;

    public CouponVerifyDialog(Activity activity,
                              String title,
                              String content,
                              String buttonText,
                              String phone,
                              boolean closable,
                              Callback callback) {
        // Touches outside the window are switched off just below, so the dialog is closed through
        // the close icon, the confirm flow, a user update or a cancel.
        super(activity, new BaseDialogBuilder()
                .setLayoutRes(ResUtils2.layout("m4399_ope_coupon_verify_dialog"))
                .setCancelable(true)
                .setWidthRes(ResUtils2.dimen("m4399_ope_dialog_width_304")));
        setCanceledOnTouchOutside(false);
        // getOwnerActivity() later supplies the activity that the phone-binding dialog is built
        // on.
        setOwnerActivity(activity);
        this.title = title;
        this.content = content;
        this.buttonText = buttonText;
        this.phone = phone;
        this.closable = closable;
        this.callback = callback;
    }

    @Override
    public void dismiss() {
        // This pairs with the registration at the end of initData, so a closed prompt no longer
        // reacts to user updates.
        super.dismiss();
        ProviderRegistry.getInstance().unregisterObserver(this);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {
        View ivClose = findViewById(ResUtils2.id("m4399_ope_id_iv_close"));
        // INVISIBLE rather than GONE keeps the icon's layout space when the prompt cannot be
        // closed.
        ivClose.setVisibility(closable ? View.VISIBLE : View.INVISIBLE);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        AlignTextView titleView = findViewById(ResUtils2.id("m4399_ope_id_atv_coupon_verify_title"));
        AlignTextView contentView = findViewById(ResUtils2.id("m4399_ope_id_atv_coupon_verify_content"));
        Button confirmButton = findViewById(ResUtils2.id("m4399_ope_id_btn_coupon_verify_confirm"));

        titleView.applyStyle(title, ResUtils2.color("m4399_ope_color_333333"), 4.5f, 16);
        contentView.applyStyle(content, ResUtils2.color("m4399_ope_color_666666"), 2f, 14);

        // Both the text and the phone are needed for the binding flow; if either is empty, the
        // button is removed and no binding dialog can be opened from here.
        if (TextUtils.isEmpty(buttonText) || TextUtils.isEmpty(phone)) {
            confirmButton.setVisibility(View.GONE);
        } else {
            confirmButton.setText(buttonText);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // 使用手机验证之前需要防止用户多次点击弹出多个验证弹窗
                    long intervals2BindPhone = System.currentTimeMillis() - lastClickTime;
                    // Only accepted clicks update lastClickTime. With clicks at 10000, 11500 and
                    // 12100 ms, the second is dropped (1500 < 2000) and the third passes (2100
                    // since the first).
                    if (intervals2BindPhone < 2000) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();

                    // 弹出手机绑定
                    final BindPhoneFullScreenDialog dialog = new BindPhoneFullScreenDialog(getOwnerActivity(), phone);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog1) {
                            // The result code is read after the binding dialog is gone. Any code
                            // other than 1 or 2 leaves this prompt open so the player can try
                            // again.
                            int resultCode = dialog.resultCode;
                            if (resultCode == 1 || resultCode == 2) {
                                callback.onResult(ApiResult.SUCCESS);
                                // The callback runs before dismiss, so the caller is told of
                                // success even though the prompt then closes and unregisters.
                                dismiss();
                            }
                        }
                    });
                    dialog.show();
                }
            });
        }
        // Registration happens on each initData; dismiss is the matching removal.
        ProviderRegistry.getInstance().registerObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only UserModel notifications matter, and the prompt is closed only while it is visible.
        if (arg instanceof UserModel) {
            if (isShowing()) {
                dismiss();
            }
        }
    }
}
