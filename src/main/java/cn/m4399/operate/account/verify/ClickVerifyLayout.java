/*
 * Hosts the click-points captcha. The image view collects taps, and this layout forwards the
 * selected points to its ClickVerifyListener. resetState runs at construction: it shows the
 * loading view, hides the captcha image while keeping its space, and clears the tip bar. A
 * three-second countdown begins on each attach and then reveals a refresh control, and a click on
 * it requests a manual refresh. The title text is loaded asynchronously by label key.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.result.ApiResult;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils2;

import java.util.List;

public class ClickVerifyLayout extends RelativeLayout implements View.OnClickListener, ClickVerifyView.PointsListener {
    private final View loadingView;
    private final LoadingView refreshView;
    private final ClickVerifyView captchaView;
    private final TextView countdownText;
    private final TextView tipText;
    private ClickVerifyListener listener;
    /**
     * Counts down over 3 s in 1 s ticks and shows truncated whole seconds. When it finishes, the
     * refresh view replaces the number.
     */
    private final CountDownTimer countDownTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            String text = String.valueOf(millisUntilFinished / 1000);
            countdownText.setText(text);
        }

        @Override
        public void onFinish() {
            countdownText.setVisibility(GONE);
            refreshView.setVisibility(VISIBLE);
        }
    };

    public ClickVerifyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickVerifyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = LayoutInflater.from(getContext()).inflate(ResUtils2.layoutId("m4399_ope_verify_click_layout"), this);
        loadingView = view.findViewById(ResUtils2.viewId("m4399_click_captcha_loading_view"));
        refreshView = view.findViewById(ResUtils2.viewId("m4399_seek_captcha_refresh_progress"));
        captchaView = view.findViewById(ResUtils2.viewId("m4399_click_captcha_view"));
        countdownText = view.findViewById(ResUtils2.viewId("m4399_seek_captcha_refresh_countdown"));
        tipText = view.findViewById(ResUtils2.viewId("m4399_click_captcha_bar"));

        captchaView.setListener(this);
        refreshView.setOnClickListener(this);
        LabelIndexLoader.requestLabelIndex("sdk_captcha_captcha", new Callback() {
            @Override
            public void onResult(ApiResult result) {
                TextView title = view.findViewById(ResUtils2.viewId("m4399_seek_captcha_title"));
                title.setText((CharSequence) result.data());
            }
        });
        resetState();
    }

    /**
     * The points arrive already scaled to the 544 by 306 grid as Pair(x, y). They are passed on
     * unchanged, or dropped if no listener is set.
     */
    @Override
    public void onPointsSelected(List points) {
        if (listener != null) {
            listener.onPointsSelected(points);
        }
    }

    /**
     * INVISIBLE keeps the captcha view's layout space while loading, unlike GONE.
     */
    public void resetState() {
        loadingView.setVisibility(VISIBLE);
        captchaView.setVisibility(INVISIBLE);
        tipText.setText("");
        tipText.setBackgroundResource(ResUtils2.drawableId("m4399_ope_shape_r4_gray"));
    }

    @Override
    public void onClick(View v) {
        // Matches the clicked view against the refresh view's resource id; a refresh from here is
        // always reported as manual.
        if (v.getId() == ResUtils2.viewId("m4399_seek_captcha_refresh_progress")) {
            if (listener != null) {
                listener.onRefresh(true);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts on every attach and is cancelled on detach, so no tick or finish runs on a
        // detached layout.
        countDownTimer.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        countDownTimer.cancel();
        super.onDetachedFromWindow();
    }

    public void setListener(ClickVerifyListener listener) {
        this.listener = listener;
    }

    public interface ClickVerifyListener {

        void onPointsSelected(List points);

        void onRefresh(boolean manual);
    }
}
