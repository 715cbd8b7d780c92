/*
 * Settles the download address for an apk. run sends a HEAD request to the given url and writes
 * the resolved address into args under "url". It then posts UiFinishTask to the UI thread, which
 * dismisses the dialog and starts the download.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.support.app.ProgressDialog;

import java.net.HttpURLConnection;

import net.HttpMethod;
import net.Request;

import org.json.JSONObject;

class DownloadCheckTask implements Runnable {
    final JSONObject args;
    final Activity activity;
    final ProgressDialog dialog;
    final boolean force;
    final String url;

    DownloadCheckTask(String str, JSONObject jSONObject, Activity activity, ProgressDialog progressDialog, boolean z) {
        this.url = str;
        this.args = jSONObject;
        this.activity = activity;
        this.dialog = progressDialog;
        this.force = z;
    }

    @Override
    public void run() {
        try {
            // resolve a redirect to the real apk address without following it
            HttpURLConnection execute = HttpMethod.HEAD.execute(Request.head().url(this.url));
            execute.setInstanceFollowRedirects(false);
            String headerField = execute.getHeaderField("Location");
            // The Location header is kept only when it is non-empty and contains ".apk"; a missing
            // header, or one without ".apk", leaves the original url.
            this.args.put("url", TextUtils.isEmpty(headerField) || !headerField.contains(".apk") ? this.url : headerField);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This sits in finally, so the dialog is closed and the download started even when the
            // request throws.
            this.activity.runOnUiThread(new UiFinishTask(this));
        }
    }
}
