/*
 * Hosts a customer-service web page with a native question box under it. The page calls into
 * native code through a CustomerServiceJs bridge, and native code drives the page by loading
 * javascript: URLs that report input changes, send the typed question and scroll to the bottom. A
 * global layout listener on the window's decor view compares the visible frame with the parent's
 * height, scrolls the content up by the hidden amount, and marks the keyboard as shown so that
 * touches on the page hide it. onDestroy removes that listener and restores the configured
 * orientation.
 */
package cn.m4399.operate.extension.ics;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.TextWatcherAdapter;
import cn.m4399.operate.component.HtmlFullScreenBackGameFragment;
import cn.m4399.operate.provider.ProviderRegistry;

import org.json.JSONObject;

/**
 * 客服界面，需要结合h5实现。
 */
public class CustomerServiceFragment extends HtmlFullScreenBackGameFragment
        implements View.OnTouchListener {

    /**
     * Only ever set to true, by the layout listener; once set, every touch on the web view asks to
     * hide the keyboard.
     */
    private boolean keyboardShown;

    private CustomerServiceJs js;
    private EditText questionEdit;

    /**
     * The activity's decor view that the layout listener watches; cleared in onDestroy so the
     * listener returns early after that.
     */
    private View rootView2;
    /**
     * Kept so onDestroy can remove the exact listener that was registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private ViewTreeObserver.OnGlobalLayoutListener createLayoutListener(final View parentView, final View contentView) {
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (rootView2 == null) {
                    return;
                }

                Rect r = new Rect();
                // r will be populated with the coordinates of your view that area still visible.
                rootView2.getWindowVisibleDisplayFrame(r);

                // Scroll the content by the height that is no longer visible
                int parentHeight = parentView.getMeasuredHeight();
                int rootHeight = r.height();
                // E.g. a parent of 2000 px with 1200 px visible gives 800, so the content scrolls
                // up 800 px to keep the input above the keyboard; when the visible height equals
                // the parent height the content scrolls back to the top.
                int margin = parentHeight - rootHeight;
                contentView.scrollTo(0, margin);

                if (margin > 0) {
                    keyboardShown = true;
                }

                // Scroll to bottom after margin have been changed.
                contentView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:window.editorScrollToBottom(0);");
                    }
                });
            }
        };

        return layoutListener;
    }

    @Override
    protected int getLayoutId() {
        return ResUtils2.getLayout("m4399_ope_customer_service_fragment");
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Locks portrait while open; onDestroy switches back to the orientation from the device
        // config.
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        questionEdit = rootView.findViewById(ResUtils2.getId("m4399_ope_id_edt_question"));

        // The bridge is exposed to the page as window.android and kept in js so the touch and send
        // handlers can hide the keyboard.
        webView.addJsInterface(js = new CustomerServiceJs(getActivity(), questionEdit), "android");
        webView.appendUserAgent(
                "State/" + ProviderRegistry.getInstance().getUserModel().state +
                        " GameKey/" + DeviceInfo.getInstance().getConfig().getGameKey());

        // Touches on the page reach onTouch first.
        webView.setOnTouchListener(this);

        setupInput();
    }

    private void setupInput() {
        final TextView sendBtn = rootView.findViewById(ResUtils2.getId("m4399_ope_id_tv_send"));

        questionEdit.setMovementMethod(ScrollingMovementMethod.getInstance());
        questionEdit.addTextChangedListener(new TextWatcherAdapter() {

            @Override
            public void afterTextChanged(Editable s) {
                String trimmed = questionEdit.getText().toString().trim();
                // Whitespace-only text leaves send disabled; e.g. "  hi " enables it and "   "
                // does not.
                sendBtn.setEnabled(!TextUtils.isEmpty(trimmed));
                // The page is notified after every change, including the clear that follows a
                // send.
                webView.loadUrl("javascript:window.editorInputStatus();");
            }
        });

        // If the activity is already gone, no keyboard listener is added and rootView2 stays null.
        if (AppUtils.isActivityAlive(getActivity())) {
            Window window = getActivity().getWindow();
            rootView2 = window.getDecorView();
            ViewTreeObserver observer = rootView2.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(createLayoutListener(
                    rootView.findViewById(ResUtils2.getId("m4399_ope_id_ll_parent")),
                    rootView.findViewById(ResUtils2.getId("m4399_ope_id_ll_content")))
            );
        }

        sendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pass the text as a quoted JS string literal
                webView.loadUrl("javascript:window.editorRenderData("
                        + JSONObject.quote(questionEdit.getText().toString()) + ");");
                // Clearing the field fires afterTextChanged, which disables the send button again.
                questionEdit.setText("");
                js.hideSoftInputFromWindow();
            }
        });


    }

    @Override
    public void onDestroy() {
        int orientation = DeviceInfo.getInstance().getConfig().getOrientation();
        setOrientation(orientation);

        // Removed before super so the listener cannot run against a destroyed fragment;
        // layoutListener is only set if the listener was created.
        if (rootView2 != null && layoutListener != null) {
            rootView2.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            rootView2 = null;
        }

        super.onDestroy();
    }


    @Override
    public void onLoadError(String url, String title) {
        super.onLoadError(url, title);
        // The native input bar is hidden while the error view shows; the retry handler below
        // shows it again.
        findView(ResUtils2.getId("m4399_ope_ll_question")).setVisibility(View.GONE);

        // Tapping the error container hides the error view and reloads entryUrl with the web view
        // and the input bar visible.
        errorView.findViewById(ResUtils2.getId("m4399_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        findView(ResUtils2.getId("m4399_ope_ll_question")).setVisibility(View.VISIBLE);
                        webView.loadUrl(entryUrl);
                    }
                });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (keyboardShown) {
            js.hideSoftInputFromWindow();
        }
        // Returning false leaves the touch unconsumed, so the web view still scrolls and handles
        // clicks.
        return false;
    }
}
