/*
 * Adds file picking to the web view's chrome client by starting a chooser activity from an
 * HtmlFragment. The request code then routes the result back in onActivityResult. Both the
 * single-Uri openFileChooser entry points and onShowFileChooser keep their pending callback in a
 * field until the result arrives. onActivityResult calls that callback once and clears it.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.Keep;

import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.app.HtmlFragment;

@Keep
public class FileChooseWebChromeClient extends AlWebView.AlWebChromeClient {

    /**
     * Request code for onShowFileChooser results, which are delivered as a Uri array.
     */
    private final static int REQUEST_SELECT_FILE = 100;
    /**
     * Request code for the single-Uri openFileChooser results.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 2;
    private final HtmlFragment htmlFragment;
    private ValueCallback<Uri[]> uploadMessageArray;

    /**
     * Keeps the callback and opens a chooser limited to openable images. The result is routed back
     * under FILE_CHOOSER_RESULT_CODE.
     */
    protected void openFileChooser(ValueCallback<Uri> valueCallback) {
        uploadMessage = valueCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        htmlFragment.startActivityForResult(
                Intent.createChooser(intent, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    public void openFileChooser(ValueCallback<Uri> valueCallback, String imageMimeType, String imageCaptureType) {
        uploadMessage = valueCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        htmlFragment.startActivityForResult(
                Intent.createChooser(intent, "File Browser"), FILE_CHOOSER_RESULT_CODE);
    }

    private ValueCallback<Uri> uploadMessage;

    public FileChooseWebChromeClient(HtmlFragment fragment, AlWebView webView) {
        super(webView);
        htmlFragment = fragment;
    }

    private boolean tryMiuiFileChooser(Intent intent) {
        try {
            intent.setPackage("com.android.fileexplorer");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            htmlFragment.startActivityForResult(intent, REQUEST_SELECT_FILE);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Each pending callback is answered once and cleared. A request code with no pending callback
     * is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_SELECT_FILE && uploadMessageArray != null) {
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
            uploadMessageArray.onReceiveValue(results);
            uploadMessageArray = null;
        } else if (requestCode == FILE_CHOOSER_RESULT_CODE && uploadMessage != null) {
            // A cancelled pick or one without data reports null, so the page still gets an answer.
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onShowFileChooser(WebView view,
                                     ValueCallback<Uri[]> callback,
                                     FileChooserParams params) {
        // Any earlier request still waiting is answered with null before being replaced, so it is
        // not left pending.
        if (uploadMessageArray != null) {
            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;
        }

        uploadMessageArray = callback;
        try {
            htmlFragment.startActivityForResult(params.createIntent(), REQUEST_SELECT_FILE);
            return true;
        } catch (ActivityNotFoundException ignored) {
            uploadMessageArray = null;
            ToastUtils.showToast(ResUtils2.stringId("m4399_webview_show_file_chooser_failed"));
            return false;
        }
    }
}
