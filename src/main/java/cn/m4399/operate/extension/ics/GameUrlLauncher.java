/*
 * Fetches the address of a web page of a requested type from the SDK server, with a loading dialog
 * shown while the request runs. open builds the request body from the shared SDK info plus the
 * type, the user state and a top-bar flag, then posts it asynchronously. GameUrlResponse turns the
 * JSON reply into a url. The caller's callback runs only on success; on failure a toast shows the
 * server message instead.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;

import cn.m4399.operate.result.ApiResult;
import cn.m4399.operate.Callback;
import cn.m4399.operate.JsonParsable;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.HashMap;

import net.Request;

import org.json.JSONObject;

public abstract class GameUrlLauncher {

  // Requests the page url of the given type from the server.
  public static void open(final Activity activity,
                          final String type,
                          final Callback callback) {
    final ProgressDialog progressDialog =
        new ProgressDialog(activity, ResUtils2.string("m4399_ope_loading"));
    progressDialog.show();

    HashMap<String, String> map = ProviderRegistry.getInstance().getSdkInfo();
    map.put("type", type);
    map.put("state", ProviderRegistry.getInstance().getUserModel().state);
    map.put("top_bar", "1");

    Request.post().url("https://m.sdk-api.example/openapiv2/game-geturl.html")
        .setBodyParams(map)
        .enqueueAs(GameUrlResponse.class, new Callback() {
          @Override
          public void onResult(ApiResult result) {
            // Dismissed before branching, so the dialog closes whether the request succeeds or
            // fails.
            progressDialog.dismiss();
            if (result.isSuccess()) {
              callback.onResult(result);
            } else {
              ToastUtils.show(result.message());
            }
          }
        });
  }

  /** The page's address: the result's "url". */
  public static class GameUrlResponse implements JsonParsable {
    public String url;

    @Override
    public boolean isSuccess(int status, JSONObject json) {
      // Success depends on the body's "code" field being 200, not on the status argument.
      return json.optInt("code") == 200;
    }

    @Override
    public void parse(JSONObject json) {
      url = json.optString("url");
    }
  }
}
