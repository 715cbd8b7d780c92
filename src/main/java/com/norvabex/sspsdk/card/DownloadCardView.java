/*
 * Download card whose layout is built in stages: the constructor only reads the apk name, click
 * URL, click type and button text from the ad order, and onStateChanged builds the rest. State 4
 * adds a drag container holding a half-screen web view, plus a download button below it for
 * direct-download ads, sets the drag height range and plays the half-screen effect; state 8 grows
 * the card to full screen and plays the full-screen effect. Button clicks, web view clicks and
 * double taps all end in dispatchAction, which sends a ClickEvent to the host. WebViewDragListener
 * writes container taps into clickTimestamps for the double-tap check.
 */
package com.norvabex.sspsdk.card;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.component.button.DownloadButtonView;
import com.norvabex.sspsdk.component.webview.CardWebView;
import com.norvabex.sspsdk.component.webview.QyWebViewDataBean;
import com.norvabex.sspsdk.constant.AdType;
import com.norvabex.sspsdk.constant.CardState;
import com.norvabex.sspsdk.constant.ClickArea;
import com.norvabex.sspsdk.core.download.DownloadClickListener;
import com.norvabex.sspsdk.core.ad.AdOrder;
import com.norvabex.sspsdk.core.event.ClickEvent;
import com.norvabex.sspsdk.util.DataUtils;
import com.norvabex.sspsdk.util.ViewUtils;
import com.norvabex.sspsdk.widget.drag.WebViewContainer;

/**
 * 下载卡片控件.
 */
@SuppressLint("ViewConstructor")
public class DownloadCardView extends BaseCardView implements CardWebView.WebViewEventListener {

    final AdOrder adData;
    private final String apkName;
    private final String adSource;
    private final AdType adType;
    private final String buttonText;
    CardWebView webView;
    /** [min, max] height range of the card while dragging. */
    int[] heightRange;
    /**
     * Slot 0 is 1 while a container tap waits for a second tap, slot 1 holds that tap's time in
     * ms; WebViewDragListener.onTap writes both and a successful double tap clears them.
     */
    final long[] clickTimestamps = new long[2];
    private ActionListener actionListener;

    @SuppressLint("ClickableViewAccessibility")
    public DownloadCardView(@NonNull Context context, AdOrder adData, AdViewState cardConfig) {
        super(context, cardConfig);
        setId(R.id.qy_card_view);

        this.adData = adData;
        apkName = adData.getCreativeObject().optString("apkName");
        adSource = adData.getClickThroughUrl();
        adType = adData.getClickType();
        buttonText = adData.getButtonTitle();
    }

    @Override
    public void onVisibilityChanged(boolean isPlaying) {
    }

    @Override
    public void onClick(View v) {
        // Only the download button registers this card as its click listener in the code shown.
        if (v == downloadButton) {
            dispatchAction(ClickArea.DIRECT_ACTION_BTN);
        }
    }

    public void handleDoubleTap() {
        // only counts within 500 ms of a tap on the container
        if (clickTimestamps[0] == 1) {
            long current = System.currentTimeMillis();
            // Example: container tap at 1000 ms, call at 1400 ms gives 400 <= 500 and dispatches;
            // a call at 1600 ms does nothing and leaves the tap pending. Both slots are cleared on
            // success, so a third tap cannot fire again.
            if (current - clickTimestamps[1] <= 500) {
                clickTimestamps[1] = 0;
                clickTimestamps[0] = 0;

                dispatchAction(ClickArea.HALF_WEBVIEW);
            }
        }
    }

    @Override
    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void handleDoubleTapFromUrl(String url) {
        // Applies the same 500 ms double-tap check as handleDoubleTap.
        if (clickTimestamps[0] == 1) {
            long current = System.currentTimeMillis();
            if (current - clickTimestamps[1] <= 500) {
                clickTimestamps[1] = 0;
                clickTimestamps[0] = 0;

                dispatchAction(ClickArea.HALF_WEBVIEW);
            }
        }
    }

    public void handleWebViewClick() {
        // A single web view click, dispatched with no double-tap check.
        dispatchAction(ClickArea.HALF_WEBVIEW);
    }

    @Override
    protected void onStateChanged(int state, CardState cardState) {
        int animType;
        switch (state) {
            case 8:
                // Full screen: the height animates from the current measured height to the real
                // screen height minus the status bar over 500 ms, each frame going to
                // HeightUpdateListener.
                ValueAnimator anim = ValueAnimator.ofFloat(
                        getMeasuredHeight(), ViewUtils.getRealScreenHeight(context) - (int)ViewUtils.getStatusBarHeight(context));
                anim.setDuration(500);
                anim.addUpdateListener(new HeightUpdateListener(this));
                anim.start();
                animType = cardConfig.getFullScreenAnimType();
                break;
            case 4:
                WebViewContainer container = new WebViewContainer(context);
                container.setId(R.id.qy_web_view_container);
                // Height 0 lets the constraints size the container: from the card top to the
                // button top for direct-download ads, otherwise to the card bottom.
                ConstraintLayout.LayoutParams conParams = new ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
                conParams.topToTop = R.id.qy_card_view;
                if (adType == AdType.DIRECT_DOWNLOAD) {
                    conParams.bottomToTop = R.id.qy_card_download_btn;
                } else {
                    conParams.bottomToBottom = R.id.qy_card_view;
                }
                addView(container, conParams);

                // The web view runs in half-screen mode without a title bar or close button, loads
                // the ad's auto-open URL, and reports its events to this card.
                QyWebViewDataBean dataBean = QyWebViewDataBean.create(adData.getAutoOpenUrl(), adData);
                dataBean.setHalfScreen(true);
                dataBean.setShowTitleBar(false);
                dataBean.setShowCloseButton(false);
                webView = new CardWebView(context, dataBean);
                webView.setEventListener(this);
                container.addView(webView);

                if (adType == AdType.DIRECT_DOWNLOAD) {
                    // Width is the shorter screen side minus 20 dp, so the button fits in portrait
                    // and landscape alike; height is 42 dp.
                    int width = Math.min(ViewUtils.getScreenWidth(context), ViewUtils.getScreenHeight(context));
                    width -= ViewUtils.dp2px(context, 20);
                    int height = ViewUtils.dp2px(context, 42);
                    downloadButton = new DownloadButtonView(getContext());
                    downloadButton.setId(R.id.qy_card_download_btn);
                    downloadButton.setButtonText(buttonText);
                    downloadButton.setWidth(width);
                    downloadButton.setHeight(height);
                    downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    downloadButton.setCornerRadius(ViewUtils.dp2px(getContext(), 4f));
                    if (adType == AdType.DIRECT_DOWNLOAD) {
                        DownloadClickListener downloadClickListener =
                                new DownloadClickListener(downloadButton, null);
                        downloadClickListener.setDownloadInfo(adSource, apkName);
                        downloadButton.setDownloadListener(downloadClickListener);
                    }
                    downloadButton.setOnClickListener(this);
                    downloadButton.setButtonColor(ContextCompat.getColor(
                            getContext(),R.color.qy_trueview_dw_btn_color));
                    downloadButton.setDownloadingColor(ContextCompat.getColor(
                            getContext(), R.color.qy_trueview_downloading_btn_color));
                    // Placed between the container bottom and the card bottom, centred
                    // horizontally, with 10 dp above it and 20 dp below it.
                    ConstraintLayout.LayoutParams buttonParams = new ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                    buttonParams.bottomToBottom = R.id.qy_card_view;
                    buttonParams.topToBottom = R.id.qy_web_view_container;
                    buttonParams.rightToRight = R.id.qy_card_view;
                    buttonParams.leftToLeft = R.id.qy_card_view;
                    buttonParams.bottomMargin = ViewUtils.dp2px(context, 20);
                    buttonParams.topMargin = ViewUtils.dp2px(context, 10);
                    addView(downloadButton, buttonParams);
                }

                // scrWidth ends up as the usable height minus a 16:9 strip of the screen width.
                // Example: real height 2340 and status bar 80 give defaultHeight 2260; width 1080
                // gives 1080 * 9 / 16 = 607, so the maximum is 1653.
                int scrWidth = ViewUtils.getRealScreenHeight(context);
                int defaultHeight = scrWidth - (int)ViewUtils.getStatusBarHeight(context);
                scrWidth = defaultHeight - ViewUtils.getScreenWidth(context) * 9 / 16;
                // Only the portrait auto-open state can be dragged, from 40 % of the usable height
                // (904 in the example) up to that maximum; other states set min and max to the
                // same value, so dragging cannot resize the card.
                if (cardState == CardState.QY_REWARD_PORTRAIT_IN_PORTRAIT_AUTO_OPEN) {
                    heightRange = new int[]{ defaultHeight * 4 / 10, scrWidth };
                    container.setDragEnabled(true);
                    container.addListener(new ButtonTouchListener(this));
                } else {
                    heightRange = new int[]{ scrWidth, scrWidth };
                }

                container.addListener(new WebViewDragListener(this));
                animType = cardConfig.getHalfScreenAnimType();
                break;
            default:
                // Other states change nothing and play no effect.
                return;
        }

        // Runs after state 4 has added the button, which the effects need.
        playDownloadAnimation(animType);
    }

    @Override
    boolean isBackHandled() {
        // Consumes the back press only while the web view has a page to go back to; otherwise
        // returns false.
        if (webView != null && webView.canNavigateBack()) {
            webView.navigateBack();
            return true;
        }
        return false;
    }

    void dispatchAction(ClickArea area) {
        // View info comes from the download button for button clicks and from the web view for
        // every other area, while the event's view is always the web view. The listener given to
        // setActionListener must be a CardHostView.CardHostListener; its host receives the event.
        ClickEvent.ClickEventBuilder eventBuilder = new ClickEvent.ClickEventBuilder()
                .setClickArea(area)
                .setView(webView)
                .setViewInfo(DataUtils.collectViewInfo(area == ClickArea.DIRECT_ACTION_BTN ? downloadButton : webView));
        ClickEvent event = eventBuilder.build();

        ActionListener actionListener = this.actionListener;
        ((CardHostView.CardHostListener)actionListener).host.onAdClick(event);
    }

    @Override
    protected void release() {
        // Stops the effects first, then destroys the web view, which exists only once state 4 has
        // run.
        super.release();
        if (webView != null) {
            webView.destroyWebView();
        }
    }

}
