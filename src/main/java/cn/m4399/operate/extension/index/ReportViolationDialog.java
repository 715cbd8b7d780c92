/*
 * Shows the game-report web page in a dialog with a navigation bar and exposes the dialog to the
 * page's JavaScript under two names. initData registers those interfaces, starts the
 * customer-service request, and builds the bar with back, customer-service and return-to-game
 * tools. The page reads its parameters through arg() and signals a finished report through
 * onCommitSuccess, which acts like the return-to-game tool. The service tool's visibility flag is
 * set false at the end of initData and set true by the request's success callback.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import cn.m4399.operate.result.ApiResult;
import cn.m4399.operate.AbstractRequestHandler;
import cn.m4399.operate.Callback;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.support.app.NavigationBar;

import java.util.Map;

import net.Request;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 游戏举报页
 */
public class ReportViolationDialog extends IndexBaseDialog {

  private String title;
  /**
   * Raw map whose keys must be Strings, because arg() casts each one.
   */
  private Map extraParams;
  /** The customer service the server names for this page; the service tool shows once it is known. */
  private JSONObject customerService;

  public ReportViolationDialog(Activity activity, String url, String title, Map extraParams) {
    super(activity, url, new BaseDialogBuilder());
    this.title = title;
    this.extraParams = extraParams;
  }

  private void loadCustomerService() {
    Map map = ProviderRegistry.getInstance().getSdkInfo();
    map.put("func", "customer");
    map.put("state", ProviderRegistry.getInstance().getUserModel().state);
    Request.post().url("https://m.sdk-api.example/openapiv2/conf.html")
        .setBodyParams(map)
        .enqueueAs(AbstractRequestHandler.class, new Callback() {
          @Override
          public void onResult(ApiResult result) {
            // Requires both a successful result and code 200.
            if (result.isSuccess() && result.code() == 200) {
              customerService = ((AbstractRequestHandler) result.data()).result;
              setInvisibleById(ResUtils2.id("m4399_ope_id_iv_service"), true);
            }
          }
        });
  }

  @JavascriptInterface
  @Keep
  public String arg() {
    try {
      // Example: extraParams {"type":"chat"} gives {"game_key":…,"state":…,"type":"chat"}. A null
      // key or a non-finite number makes JSONStringer throw, and the page then gets an empty
      // string.
      JSONStringer jsonObj = new JSONStringer().object()
          .key("game_key").value(DeviceInfo.getInstance().getConfig().getGameKey())
          .key("state").value(ProviderRegistry.getInstance().getUserModel().state);
      if (this.extraParams != null) {
        for (Object s : this.extraParams.keySet()) {
          jsonObj.key((String) s).value(this.extraParams.get(s));
        }
      }
      return jsonObj.endObject().toString();
    } catch (JSONException e) {
      return "";
    }
  }

  @Override
  protected void initData() {
    super.initData();
    // The same object is registered under two names, so scripts using either name reach arg and
    // onCommitSuccess.
    webView.addJsInterface(this, "reportViolationNatives");
    webView.addJsInterface(this, "CommitComplaintsSuccess");

    loadCustomerService();

    new NavigationBar(findViewById(ResUtils2.id("m4399_ope_id_ll_container")))
        .setReturnListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onBackPressed();
          }
        }).setTitle(title)
        .addTools(
            ResUtils2.layout("m4399_ope_extension_nav_tools_iv_text"),
            new NavigationBar.ToolSpec(
                ResUtils2.id("m4399_ope_id_iv_service"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  ProviderRegistry.getInstance().getLegacyConfig();
                  // customerService is assigned only in the request's success branch, the same
                  // branch that sets the tool's flag to true.
                  new HtmlFullScreenFragment54().openCustomerService(getOwnerActivity(),
                      customerService.optString("url"), customerService.optJSONObject("config"));
                }
              }
            ),
            new NavigationBar.ToolSpec(
                ResUtils2.id("m4399_ope_id_tv_to_game"), new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                onRootClick();
              }
            }
            )
        );

    setInvisibleById(ResUtils2.id("m4399_ope_id_iv_service"), false);
  }

  @JavascriptInterface
  @Keep
  public void onCommitSuccess() {
    // A commit from the page is handled the same way as a tap on the return-to-game tool.
    onRootClick();
  }

}
