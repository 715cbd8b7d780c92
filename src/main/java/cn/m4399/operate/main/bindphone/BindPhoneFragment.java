/*
 * A full-screen web page for binding a phone. It takes results through a bindPhoneCallback bridge
 * and delivers the last one to the SDK config listener when the fragment is destroyed. It forces
 * portrait while open and restores the configured orientation afterwards.
 */
package cn.m4399.operate.main.bindphone;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.PayListener;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.OperateCode;
import cn.m4399.operate.provider.ProviderRegistry;

public class BindPhoneFragment extends HtmlFullScreenFragment {
    // -2 means the page reported no result.
    private int resultCode = -2;
    private String resultMessage = ResUtils2.getString(ResUtils2.stringId("m4399_ope_bind_phone_cancel_bind"));

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The fragment itself is the bridge object, so both result and onResult are callable from
        // the page.
        webView.addJsInterface(this, "bindPhoneCallback");
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Deliver result to callback.
        PayListener l = ProviderRegistry.getInstance().getSdkConfig();
        // -2, meaning no report, becomes CANCELLED, and 1 or 2 become SUCCESS; for example, page
        // code 5 reaches the listener as 5.
        if (resultCode == -2) {
            l.onResult(OperateCode.CANCELLED, resultMessage);
        } else if (resultCode == 1 || resultCode == 2) {
            l.onResult(OperateCode.SUCCESS, resultMessage);
        } else {
            // Other codes are passed through.
            l.onResult(resultCode, resultMessage);
        }

        // Reset orientation.
        setOrientation(DeviceInfo.getInstance().getConfig().getOrientation());

        super.onDestroy();
    }

    @JavascriptInterface
    @Keep
    public void result(int code, String message) {
        // Stores the result without closing; a later call to result or onResult overwrites it.
        resultCode = code;
        resultMessage = message;
    }

    @JavascriptInterface
    @Keep
    public void onResult(int code, String message) {
        resultCode = code;
        resultMessage = message;
        // Stores the result like result() and then closes the host through finishActivity2.
        finishActivity2();
    }
}
