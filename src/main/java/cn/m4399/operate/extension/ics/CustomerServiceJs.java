/*
 * Bridges the customer-service page to native code. Page script calls the @JavascriptInterface
 * methods on a WebView background thread, so the methods that touch views or start screens only
 * build a Message and send it to a main-looper Handler. The Handler dispatches on msg.what: 0
 * shows the keyboard, 1 opens feedback, 2 exits the activity, 3 opens a full-screen page and 4
 * opens the dialer. device, lookupUrl, reportDomain and forwardEvent run directly on the calling
 * thread, and the fragment calls the keyboard helpers itself.
 */
package cn.m4399.operate.extension.ics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.result.ApiResult;

import cn.m4399.operate.CastGuard;
import cn.m4399.operate.ActivityHelper;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Stats;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.support.app.HtmlFragment;

import net.HttpConfig;

/**
 * H5访问Android
 */
@Keep
public class CustomerServiceJs {

    /**
     * Holds only the most recently built message; each bridge call creates a new one, so no
     * Message is reused between sends.
     */
    private Message message;
    private final FragmentActivity fragmentActivity;
    private final EditText edtQuestion;

    /**
     * Bound to the main looper, so every case runs on the UI thread whichever thread sent the
     * message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // With no activity or input field, every message is dropped.
            if (fragmentActivity == null || edtQuestion == null) return;

            if (msg.what == 0) { // input
                showSoftInputFromWindow();
            } else if (msg.what == 1) { // feedback
                showFeedbackFullScreenDialog();
            } else if (msg.what == 2) { // close
                // prepareExit runs before finish, the same order FeedbackFragment uses.
                ActivityHelper.prepareExit(fragmentActivity);
                fragmentActivity.finish();
            } else if (msg.what == 3) { // start page
                HtmlFragment
                        .builder()
                        .setFragmentClass(HtmlFullScreenFragment.class)
                        .setEntryUrl((String) msg.obj)
                        .showFullscreen(fragmentActivity, OperateActivity.class);
            } else if (msg.what == 4) { // call phone
                String phone = (String) msg.obj;
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fragmentActivity.startActivity(intent);
            }
        }
    };

    public CustomerServiceJs(FragmentActivity activity, EditText editText) {
        this.fragmentActivity = activity;
        this.edtQuestion = editText;
    }

    /**
     * 反馈
     */
    private void showFeedbackFullScreenDialog() {
        // Resolves a URL for the "complaintAdd" key, then opens FeedbackFragment full screen on
        // the url field of the GameUrlResponse in the result.
        GameUrlLauncher.open(fragmentActivity, "complaintAdd", new Callback() {

            @Override
            public void onResult(ApiResult result) {
                HtmlFragment
                        .builder()
                        .setFragmentClass(FeedbackFragment.class)
                        .setEntryUrl(((GameUrlLauncher.GameUrlResponse) result.getData()).url)
                        .showFullscreen(fragmentActivity, OperateActivity.class);
            }
        });
    }

    @JavascriptInterface
    public String device() {
        // Returns the uid held by ProviderRegistry.
        return ProviderRegistry.getInstance().getUid();
    }

    @JavascriptInterface
    public String lookupUrl(String url) {
        // Runs on the bridge thread and returns the HTTP client's resolved form of url to the
        // page.
        return HttpConfig.getClient().resolveUrl(url);
    }

    @JavascriptInterface
    public void reportDomain(String url, int resultCode) {
        HttpConfig.getClient().reportNetworkError(url, resultCode);
    }

    @JavascriptInterface
    public void forwardEvent(int eventId, String eventObj) {
        Stats.trackEvent(eventId, eventObj);
    }

    @JavascriptInterface
    public void startPage(String url) {
        // This and the following bridge methods only queue work: the page gets no result, and the
        // action runs later on the main thread.
        message = new Message();
        message.what = 3;
        message.obj = url;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void inputQuestion() {
        message = new Message();
        message.what = 0;
        handler.sendMessage(message);
    }

    /**
     * 启动反馈界面
     */
    @JavascriptInterface
    public void startFeedback() {
        message = new Message();
        message.what = 1;
        handler.sendMessage(message);
    }

    /**
     * back to game
     */
    @JavascriptInterface
    public void backToGame() {
        message = new Message();
        message.what = 2;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void makePhone(String phoneNum) {
        message = new Message();
        message.what = 4;
        message.obj = phoneNum;
        handler.sendMessage(message);
    }

    void showSoftInputFromWindow() {
        if (edtQuestion == null) {
            return;
        }
        // The field is made focusable first, because requestFocus does nothing on a view that
        // cannot take focus.
        edtQuestion.setFocusable(true);
        edtQuestion.setFocusableInTouchMode(true);
        edtQuestion.requestFocus();
        // Puts the caret after the last character.
        edtQuestion.setSelection(edtQuestion.length());
        InputMethodManager imm = (InputMethodManager) edtQuestion
                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(edtQuestion, 0);
        }
    }

    void hideSoftInputFromWindow() {
        if (edtQuestion == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) edtQuestion
                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(edtQuestion.getWindowToken(), 0);
        }
        // Moves the caret back to the start once the keyboard has been asked to hide.
        edtQuestion.setSelection(0);
    }
}
