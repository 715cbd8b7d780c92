/*
 * Shows the carrier one-key login page: the masked number, a login button, the privacy text and
 * checkbox, and an entry for another login way. onCreate reads the masked number and access code
 * from the intent, and the UI config and callback from the CuLoginParams that CuLoginParams.open
 * puts into OneKeyContext before starting this activity. Every outcome goes through
 * finishWithResult, which resets the button, passes the callback either the access code or the
 * page's code, and finishes the page for codes 0, 80200 and 80201, or when autoFinish is set and
 * no other login way is shown.
 */
package cn.m4399.operate.account.onekey.cu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ClickBinder;
import cn.m4399.operate.ClickItems;
import cn.m4399.operate.Privacy;
import cn.m4399.operate.PrivacyText;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.HtmlFragment;

import onekey.OneKeyContext;
import onekey.OneKeyDefaults;
import onekey.PrivacyDialog;
import cn.m4399.operate.result.ApiResult;

/**
 * 一键登录界面
 *
 * 该界面主要显示：手机号码（脱敏）、一键登录按钮、隐私协议、返回键、登陆品牌信息、手机号码登陆等选项。
 */
public class CuLoginActivity extends FragmentActivity {
    private String phoneNo;
    private String accessCode;
    private ClickItems uiConfig;
    private Callback callback;
    private long lastClickTime;

    /**
     * Views the configured layout lacks are skipped, so a layout may leave out any of these ids.
     */
    private void bindClick(int id, View.OnClickListener listener) {
        View v = findViewById(id);
        if (v != null) {
            v.setClickable(true);
            v.setFocusable(true);
            v.setOnClickListener(listener);
        }
    }

    private void setupPrivacyText() {
        TextView tv = (TextView) findViewById(ResUtils2.id("ct_auth_privacy_text"));
        // Taps on a protocol link inside the text open that protocol's page, with this activity as
        // host.
        tv.setText(new PrivacyText() {
            @Override
            public Activity hostActivity(View v) {
                return CuLoginActivity.this;
            }

            @Override
            protected void onProtocolClick(Activity host, Privacy.Protocol privacy) {
                openPrivacyPage(privacy);
            }
        }.build(uiConfig));
        // Without a movement method the clickable spans in the text would not react to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        //保证在按下TextView之后,背景色不会变
        tv.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    //设置一键登陆界面UI
    private void initViews() {
        bindClick(ResUtils2.id("ct_account_nav_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        //处理切换其它账户点击事件
        bindClick(ResUtils2.id("ct_account_other_login_way"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 80201 tells the caller the player wants another login way; finishWithResult
                // closes the page for it.
                finishWithResult(new ApiResult(80201, false, ResUtils2.string
                        ("unicom_message_80201")));
            }
        });
        //初始化应用Logo
        ImageView logo = (ImageView) findViewById(ResUtils2.id("ct_account_app_logo"));
        // Logo order: a nonzero configured resource first, else whatever the layout already draws,
        // else the default app logo.
        if (uiConfig.logoResId() != 0) {
            logo.setImageResource(uiConfig.logoResId());
        } else if (logo.getDrawable() == null) {
            logo.setImageResource(OneKeyDefaults.getInstance().appLogo());
        }
        //初始化脱敏手机号码
        ((TextView) findViewById(ResUtils2.id("ct_account_insensitive_phone"))).setText(phoneNo);
        //初始化服务提供方提示
        TextView tv = (TextView) findViewById(ResUtils2.id("ct_account_brand_view"));
        tv.setText(ResUtils2.string("unicom_label_service_provider"));
        //初始化号码认证品牌图标
        tv.setCompoundDrawablesWithIntrinsicBounds(
                getResources().getDrawable(ResUtils2.drawable("unicom_account_brand_logo")),
                null,
                null,
                null);

        //初始化一键登录按钮
        bindClick(ResUtils2.id("ct_account_login_btn"), new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final CheckBox checkBox = (CheckBox) findViewById(ResUtils2.id("ct_auth_privacy_checkbox"));
                // Login only goes ahead with the box ticked; otherwise the dialog asks, and
                // agreeing logs in and ticks the box.
                if (checkBox.isChecked()) {
                    onLoginClick();
                } else {
                    new PrivacyDialog(CuLoginActivity.this, uiConfig) {
                        @Override
                        public void onAgree() {
                            onLoginClick();
                            checkBox.setChecked(true);
                        }

                        @Override
                        public void onProtocolClick(Activity host, Privacy.Protocol privacy) {
                            openPrivacyPage(privacy);
                        }
                    }.show();
                }
            }
        });
        //设置隐私协议
        setupPrivacyText();

        //绑定自定义视图
        ClickBinder.bindClicks((ViewGroup) getWindow().getDecorView(), uiConfig.customViews());

        //初始化隐私协议检查框选中状态
        CheckBox check = (CheckBox) findViewById(ResUtils2.id("ct_auth_privacy_checkbox"));
        // The box starts in the state the config gives, so an unticked start always routes the
        // first login tap through the dialog.
        check.setChecked(uiConfig.privacyChecked());
        OneKeyContext.getInstance().pageTracker().attach(this);
    }

    //显示登录中状态
    private void showLoading() {
        // Disabling the button keeps a second tap from landing while loading; finishWithResult
        // enables it again.
        findViewById(ResUtils2.id("ct_account_login_btn")).setEnabled(false);
        findViewById(ResUtils2.id("ct_account_login_text")).setVisibility(View.GONE);
        ImageView loading = (ImageView) findViewById(ResUtils2.id("ct_account_login_loading"));
        loading.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(this, ResUtils2.anim("ct_account_rotate_anim_iv"));
        loading.startAnimation(anim);
    }

    //一键登录点击处理
    private void onLoginClick() {
        long current = System.currentTimeMillis();
        //防止快速点击
        if (current - lastClickTime > 2000) {
            lastClickTime = current;
            showLoading();
            // finishWithResult runs right away and undoes the loading state just shown.
            finishWithResult(ApiResult.SUCCESS);
        }
    }

    //读取Intent中的脱敏手机号码和访问码，并获取界面设置和回调
    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            //初始化界面要显示的脱敏手机号码和密钥
            phoneNo = intent.getStringExtra("UcLoginActivity.KEY_DESENSITISED_PHONE_NO");
            accessCode = intent.getStringExtra("UcLoginActivity.KEY_DESENSITISED_ACCESS_CODE");
        }

        // A missing or empty number falls back to the default label text.
        if (TextUtils.isEmpty(phoneNo)) {
            phoneNo = getString(ResUtils2.string("ct_account_label_desensitise_phone_no_default"));
        }

        // The cast throws ClassCastException if OneKeyContext holds another kind of params.
        CuLoginParams params = (CuLoginParams) OneKeyContext.getInstance().params();
        uiConfig = params.getUiConfig();
        callback = params.getCallback();
    }

    private void openPrivacyPage(Privacy.Protocol privacy) {
        //打开隐私协议页面
        HtmlFragment.builder()
                .setEntryUrl(privacy.url())
                .setTitleText(privacy.title())
                .showFullscreen(this, OperateActivity.class);
    }

    //恢复登录按钮状态并回调结果
    private void finishWithResult(ApiResult result) {
        findViewById(ResUtils2.id("ct_account_login_btn")).setEnabled(true);
        findViewById(ResUtils2.id("ct_account_login_text")).setVisibility(View.VISIBLE);
        ImageView loading = (ImageView) findViewById(ResUtils2.id("ct_account_login_loading"));
        loading.clearAnimation();
        loading.setVisibility(View.GONE);

        long status = result.code();
        // With no callback the player only sees a toast; the finish rule below still applies.
        if (callback == null) {
            Toast.makeText(this, ResUtils2.string("m4399_login_error_no_login_listener"),
                    Toast.LENGTH_SHORT).show();
        } else if (status == 0) {
            // On success the callback gets the access code from the intent as data, not the
            // result's own data; failures carry an empty string.
            callback.onResult(new ApiResult(result.code(), true, "success", accessCode));
        } else {
            callback.onResult(new ApiResult(result.code(), false, result.message(), ""));
        }

        // Example: a failure with code 1, autoFinish on and the other login way visible keeps the
        // page open for a retry.
        if (status == 0
                || status == 80201
                || status == 80200
                || (uiConfig.autoFinish() && !hasOtherLoginWay())) {
            finish();
        }
    }

    private boolean hasOtherLoginWay() {
        View v = findViewById(ResUtils2.id("ct_account_other_login_way"));
        // Only VISIBLE counts; a view set to INVISIBLE or GONE means no other login way.
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    @Override
    public void finish() {
        super.finish();
        // The page's own config animations replace the default transition.
        overridePendingTransition(uiConfig.enterAnim(), uiConfig.exitAnim());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back reports code 80200 to the callback, and finishWithResult calls finish for it.
        finishWithResult(new ApiResult(
                80200, false, ResUtils2.string("unicom_message_80200")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // readIntent must run first, since the layout id and views come from the uiConfig it
        // loads.
        super.onCreate(savedInstanceState);

        //读取界面设置和回调
        readIntent();
        //初始化当前界面布局
        setContentView(uiConfig.loginLayout());
        //初始化界面
        initViews();
    }
}
