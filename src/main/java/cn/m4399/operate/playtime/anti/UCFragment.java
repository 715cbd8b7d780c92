/*
 * Full-screen web page fragment that gives its scripts a clientNegotiation object. Its getClient
 * describes the client as JSON: platform, device model, Android release, SDK name and version, and
 * app id.
 */
package cn.m4399.operate.playtime.anti;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.ProviderRegistry;

import org.json.JSONException;
import org.json.JSONStringer;

public class UCFragment extends HtmlFullScreenFragment {

  @Override
  public void onViewCreated(View rootView, Bundle savedInstanceState) {
    webView.addJsInterface(new Negotiation(), "clientNegotiation");

    super.onViewCreated(rootView, savedInstanceState);
  }

  @Keep
  private static class Negotiation {
    /**
     * Called by WebView on its background thread.
     */
    @JavascriptInterface
    public String getClient() {
      JSONStringer json = new JSONStringer();

      try {
        return json.object()
            .key("platform").value("Android")
            .key("model").value(Build.MODEL)
            .key("version").value(Build.VERSION.RELEASE)
            .key("sdkName").value("op")
            .key("sdkVersion").value(ProviderRegistry.getSdkVersion())
            .key("appId").value(ProviderRegistry.getInstance().getLegacyConfig().getAppId())
            .endObject().toString();
      } catch (JSONException e) {
        e.printStackTrace();
      }

      // If building the JSON fails, the page still gets an empty JSON object.
      return "{}";
    }
  }
}
