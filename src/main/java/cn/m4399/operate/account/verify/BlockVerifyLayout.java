/*
 * Combines the block image and the seek bar into a slider captcha panel. Each progress value from
 * the seek bar becomes the container's offset. On release, the container's relative offset is
 * rescaled to 544 units across the container and sent to the VerifyListener. A three-second
 * countdown starts each time the layout is attached; when it ends, it swaps the countdown text for
 * a refresh view, and a click on that view asks the listener for a manual refresh. The title text
 * is loaded asynchronously by label key.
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

/**
 * Seeking captcha layout.
 */
public class BlockVerifyLayout extends RelativeLayout implements View.OnClickListener, BlockSeekBar.SeekListener {
    private final BlockSeekBar seekBar;
    private final BlockContainer container;
    private final View loadingView;
    private final LoadingView refreshView;
    private final TextView countdownText;
    private final int initialProgress;
    private VerifyListener listener;
    /**
     * Ticks once a second for 3 s and shows the whole seconds left, truncated; for example, 2999
     * ms shows 2.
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

    public BlockVerifyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlockVerifyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = LayoutInflater.from(getContext()).inflate(ResUtils2.layoutId("m4399_ope_verify_block_layout"), this);
        seekBar = view.findViewById(ResUtils2.viewId("m4399_seek_captcha_bar"));
        container = view.findViewById(ResUtils2.viewId("m4399_seek_captcha_view"));
        loadingView = view.findViewById(ResUtils2.viewId("m4399_seek_captcha_loading_view"));
        refreshView = view.findViewById(ResUtils2.viewId("m4399_seek_captcha_refresh_progress"));
        countdownText = view.findViewById(ResUtils2.viewId("m4399_seek_captcha_refresh_countdown"));
        refreshView.setOnClickListener(this);
        // The title view is looked up only when the result arrives, and LabelIndexLoader calls
        // back only on success.
        LabelIndexLoader.requestLabelIndex("sdk_captcha_captcha", new Callback() {
            @Override
            public void onResult(ApiResult result) {
                TextView title = view.findViewById(ResUtils2.viewId("m4399_seek_captcha_title"));
                title.setText((CharSequence) result.data());
            }
        });

        // Init the container and seek bar.
        int containerMinOffset = container.getW() / 12;
        // The minimum offset is a twelfth of the container width, the same 1/12 that setOffset
        // keeps free at the right end; a width of 240 gives 20.
        container.setMinOffset(containerMinOffset);
        int min = ResUtils2.dp2px(19);
        // The starting progress is that minimum minus 19dp in pixels, so it can be negative; for
        // example, a minimum of 20 and 19dp at 30 px give -10.
        initialProgress = containerMinOffset - min;
        // The range is the container width minus its minimum offset, so progress maps one to one
        // onto container pixels once scaled.
        seekBar.setMax(container.getW() - containerMinOffset);
        seekBar.setProgress(initialProgress);
        seekBar.setListener(this);
    }

    @Override
    public void onDragStart() {
    }

    @Override
    public void onDragEnd() {
        // Scales the relative offset to 544 units across the container, with integer truncation;
        // for example, offset 100 in a 272 px container sends 200.
        int targetOffset = container.getOffset() * 544 / container.getW();
        if (listener != null) {
            listener.onVerifySeek(targetOffset);
        }
    }

    @Override
    public void onProgressChanged(int progress) {
        // The progress is passed on unchanged, and the container clamps it to its own range.
        container.setOffset(progress);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResUtils2.viewId("m4399_seek_captcha_refresh_progress")) {
            if (listener != null) {
                listener.onRefresh(true);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The countdown restarts on every attach, and it is cancelled on detach so no tick touches
        // the views afterwards.
        countDownTimer.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        countDownTimer.cancel();
        super.onDetachedFromWindow();
    }

    public void setListener(VerifyListener listener) {
        this.listener = listener;
    }

    public interface VerifyListener {
        void onVerifySeek(int targetOffset);

        void onRefresh(boolean manual);
    }

}
