/*
 * Gives the cloud game's coupon page, loaded in a host WebView, a JavaScript bridge to the SDK.
 * Each bridge method answers the page with a JSON string built from device, SDK, user, game or
 * game-box data, or it carries out a page request. Requests include syncing coupons into the
 * registry's coupon tracker, replacing the registry's user, launching actions and reporting a
 * kick-out. bindPhone opens CouponVerifyDialog, whose confirm button reports to the caller's
 * verify listener.
 */
package cn.m4399.operate.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.Keep;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.AndroidVersion;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.AppUtils2;
import cn.m4399.operate.ContainerHelper;
import cn.m4399.operate.DelayCouponTracker;
import cn.m4399.operate.OperateConfig2;
import cn.m4399.operate.PayListener;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.extension.index.WindowHelper;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.BaseDialog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 云游戏代金券提供者，负责给 WebView 提供相比数据，和 H5 通信，展示代金券验证 UI
 */
public class CloudGameCouponViewProvider {

    /**
     * Gives the cloud game's coupon page, in the host's web view, its bridge to the SDK
     * ("opeNativeApi", as the user centre's page has it).
     *
     * @param gameBoxToken    the game box's token of the player, which the page reads as its user
     * @param kickOutListener hears the page's kick-out: its code and toast
     * @param verifyListener  hears that the player goes to verify (bind a phone) to use coupons
     */
    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public static void provide(Activity activity, WebView webView, String gameBoxToken,
                               PayListener kickOutListener, PayListener verifyListener) {
        // Each call adds a new bridge object under the same name, holding this activity, token and
        // listeners.
        webView.addJavascriptInterface(new JsInterface(activity, gameBoxToken, kickOutListener, verifyListener),
                "opeNativeApi");
    }

    /**
     * WebView calls these methods on its own background thread, not the UI thread. A JSONException
     * thrown here goes back to the page's call.
     */
    @Keep
    private static class JsInterface {
        private final Activity activity;
        private final PayListener kickOutListener;
        private final PayListener verifyListener;
        private final String gameBoxToken;

        public JsInterface(Activity activity, String gameBoxToken,
                           PayListener kickOutListener, PayListener verifyListener) {
            this.activity = activity;
            this.gameBoxToken = gameBoxToken;
            this.kickOutListener = kickOutListener;
            this.verifyListener = verifyListener;
        }

        @JavascriptInterface
        public String device() throws JSONException {
            // Reports model, SDK version name, API level and network type.
            return new JSONStringer().object()
                    .key("model").value(Build.MODEL)
                    .key("version").value(AndroidVersion.versionName)
                    .key("api").value(Build.VERSION.SDK_INT)
                    .key("network").value(AndroidVersion.networkType())
                    .endObject().toString();
        }

        @JavascriptInterface
        public String sdk() throws JSONException {
            // Only PORTRAIT and SENSOR_PORTRAIT count as portrait. For example, UNSPECIFIED (-1)
            // or SENSOR_LANDSCAPE gives isLandscape true, so isPortrait is sent as false.
            int activityOrientation = activity.getRequestedOrientation();
            boolean isLandscape = activityOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    && activityOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            final String source = ResUtils2.getString(ResUtils2.getStringId("m4399_ope_could_game_coupon_general"));
            JSONStringer sdk = new JSONStringer().object()
                    .key("isPortrait").value(!isLandscape)
                    .key("forCloud").value(ProviderRegistry.getInstance().getLegacyConfig().isForCloud())
                    .key("source").value(source)
                    .key("device").value(ProviderRegistry.getInstance().getUid())
                    .key("env").value(ProviderRegistry.getInstance().getEncryptedUid())
                    .key("versionName").value(AppUtils2.getCachedSerial())
                    .key("versionCode").value(AppUtils2.getCachedSdkInt())
                    .key("ua").value(AppContext.getInstance().getUserAgent())
                    .key("screenRecordSupport").value(ContainerHelper.isShowing())
                    .key("cid").value("");
            // Window geometry is added only on API 23 and up. Each dimension is doubled and then
            // scaled; "left" is sent as mainWidth, and the close size is always 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Window window = activity.getWindow();
                long width = ResUtils2.scalePixels(WindowHelper.getWindowDimension(window, "width") * 2);
                long height = ResUtils2.scalePixels(WindowHelper.getWindowDimension(window, "height") * 2);
                long mainWidth = ResUtils2.scalePixels(WindowHelper.getWindowDimension(window, "left") * 2);
                long viceWidth = ResUtils2.scalePixels(WindowHelper.getWindowDimension(window, "viceWidth") * 2);
                sdk.key("width").value(width)
                        .key("height").value(height)
                        .key("mainWidth").value(mainWidth)
                        .key("viceWidth").value(viceWidth)
                        .key("closeWidth").value(0L)
                        .key("closeHeight").value(0L);
            }
            // Closes the object opened above, whether or not the window keys were added.
            return sdk.endObject().toString();
        }

        @JavascriptInterface
        public String user() throws JSONException {
            return new JSONStringer().object()
                    .key("gameBoxToken").value(gameBoxToken)
                    .key("accountType").value("4399")
                    .endObject().toString();
        }

        @JavascriptInterface
        public String sync(String jData) throws JSONException {
            // Each coupon key is stored under the current user's uid. For example, with uid "42"
            // and jData {"c1":3}, the store gets "42-c1" mapped to 3 and resume is called. The
            // returned text removes every "42-" prefix, so the page sees "c1". getInt throws for a
            // value that is not a number.
            DelayCouponTracker hostInfo = ProviderRegistry.getInstance().getHostInfo();
            final JSONObject tickets = new JSONObject(jData);
            Iterator<String> ii = tickets.keys();
            while (ii.hasNext()) {
                String k = ii.next();
                hostInfo.getCoupons().put(ProviderRegistry.getInstance().getUserModel().uid + "-" + k, tickets.getInt(k));
                hostInfo.resume();
            }
            String coupons = hostInfo.getCoupons().toString();
            return coupons.replaceAll(ProviderRegistry.getInstance().getUserModel().uid + "-", "");
        }

        @JavascriptInterface
        public String game() throws JSONException {
            // Calling this also resets PayManager's pay state before the game key and name are
            // returned.
            PayManager.getInstance().resetPay();

            OperateConfig2 config = ProviderRegistry.getInstance().getLegacyConfig();
            return new JSONStringer().object()
                    .key("union").value("")
                    .key("key").value(config.getGameKey())
                    .key("gameName").value(config.getGameName())
                    .endObject().toString();
        }

        @JavascriptInterface
        public void performAction(String jData) throws JSONException {
            // The page's JSON is parsed into an ActionConfig and started from the bound activity.
            JSONObject act = new JSONObject(jData);
            ActionLauncher.ActionConfig config = new ActionLauncher.ActionConfig();
            config.parse(act);
            ActionLauncher.start(activity, config);
        }

        @JavascriptInterface
        public void kickOut(String jData) throws JSONException {
            // A missing code is sent as 0 and a missing toast as "".
            JSONObject kickoutData = new JSONObject(jData);
            kickOutListener.onResult(kickoutData.optInt("code"),
                    kickoutData.optString("toast"));
        }

        @JavascriptInterface
        public String gameBox() throws JSONException {
            // Reports whether the game center app is installed, the stored udid and the game box's
            // version.
            return new JSONStringer().object()
                    .key("installed").value(AppUtils.isGameCenterInstalled())
                    .key("udid").value(ProviderRegistry.getInstance().getStoredUdid())
                    .key("versionName").value(AppUtils2.getGameBoxVersionName())
                    .key("versionCode").value(AppUtils2.getGameBoxVersionCode())
                    .endObject().toString();
        }

        @JavascriptInterface
        public void bindPhone(String ignore) {
            // Dialogs must be shown on the UI thread, and bridge calls do not arrive there. The
            // argument is not used.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new CouponVerifyDialog(activity, verifyListener).show();
                }
            });
        }

        @JavascriptInterface
        public void refreshUser(String jData) throws JSONException {
            // Replaces the registry's current user with one parsed from the page's JSON.
            JSONObject act = new JSONObject(jData);
            UserModel lastUser = new UserModel();
            lastUser.parse(act);
            ProviderRegistry.getInstance().setUserModel(lastUser);
        }
    }

    /**
     * Back can cancel the dialog, but a touch outside does not. The close icon only dismisses.
     * Confirm reports code 0 with the content text to the listener, then dismisses.
     */
    private static class CouponVerifyDialog extends BaseDialog {
        private final PayListener listener;

        public CouponVerifyDialog(Activity activity, PayListener listener) {
            super(activity, new BaseDialog.BaseDialogBuilder()
                    .setLayoutRes(ResUtils2.getLayoutId("m4399_ope_coupon_verify_dialog"))
                    .setCancelable(true)
                    .setWidthRes(ResUtils2.getDimenId("m4399_ope_dialog_width_304")));
            this.setCanceledOnTouchOutside(false);
            this.setOwnerActivity(activity);
            this.listener = listener;
        }

        @Override
        protected void initViews() {
        }

        @Override
        protected void initData() {
            findViewById(ResUtils2.getId("m4399_ope_id_iv_close")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            AlignTextView title = findViewById(ResUtils2.getId("m4399_ope_id_atv_coupon_verify_title"));
            AlignTextView content = findViewById(ResUtils2.getId("m4399_ope_id_atv_coupon_verify_content"));
            Button confirm = findViewById(ResUtils2.getId("m4399_ope_id_btn_coupon_verify_confirm"));

            title.applyStyle(ResUtils2.getString(ResUtils2.getStringId("m4399_ope_could_game_coupon_verify_title")),
                    ResUtils2.getColorId("m4399_ope_color_333333"), 4.5f, 16);
            content.applyStyle(ResUtils2.getString(ResUtils2.getStringId("m4399_ope_could_game_coupon_verify_content")),
                    ResUtils2.getColorId("m4399_ope_color_666666"), 2f, 14);
            // Passes a string resource id, so the button reads the resource text.
            confirm.setText(ResUtils2.getStringId("m4399_ope_could_game_coupon_verify_button"));
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onResult(0,
                            ResUtils2.getString(ResUtils2.getStringId("m4399_ope_could_game_coupon_verify_content")));
                    dismiss();
                }
            });
        }
    }
}
