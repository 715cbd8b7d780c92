/*
 * Full-screen web page fragment that gives its scripts an operateSDK object. Its getUser returns
 * the current user's uid and access token, plus the game key as clientId, as a JSON string.
 */
package cn.m4399.operate.playtime.anti;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import cn.m4399.operate.Logger2;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * 防沉迷BBS界面
 */
public class BBSFragment extends HtmlFullScreenFragment {

  @Override
  public void onViewCreated(View rootView, Bundle savedInstanceState) {
    webView.addJsInterface(new BBSJsInterface(), "operateSDK");

    super.onViewCreated(rootView, savedInstanceState);
  }

  @Keep
  private static class BBSJsInterface {
    /**
     * WebView calls this on its own background thread, not on the UI thread.
     */
    @JavascriptInterface
    public String getUser() {
      UserModel user = ProviderRegistry.getInstance().getUserModel();

      try {
        return new JSONStringer()
            .object()
            .key("uid").value(user.uid)
            .key("accessToken").value(user.accessToken)
            .key("clientId").value(ProviderRegistry.getInstance().getLegacyConfig().getGameKey())
            .endObject().toString();
      } catch (JSONException e) {
        e.printStackTrace();
        Logger2.error("");
      }

      // If building the JSON fails, the page gets an empty string rather than a JSON object.
      return "";
    }
  }
}
