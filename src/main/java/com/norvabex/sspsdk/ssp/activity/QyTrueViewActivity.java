package com.norvabex.sspsdk.ssp.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyAd;
import com.norvabex.sspsdk.ad.AdLoaderImpl;
import com.norvabex.sspsdk.card.RewardVideoAdData;
import com.norvabex.sspsdk.card.TrueViewLayout;
import com.norvabex.sspsdk.constant.AdEvent;
import com.norvabex.sspsdk.core.ad.AdOrder;
import com.norvabex.sspsdk.core.event.ClickEvent;
import com.norvabex.sspsdk.ssp.callback.AdCloseCallback;
import com.norvabex.sspsdk.tracking.AdEventReporter;

/**
 * The reward video screen: plays the ad RewardVideoAdData.show handed over in a TrueViewLayout
 * and tells the ad's listener what happens. The reward comes once, when the video reaches its
 * reward time (or the server-verified task reports ahead of it); closing earlier gives none.
 */
public class QyTrueViewActivity extends Activity implements AdCloseCallback {
    private RewardVideoAdData data;
    private AdOrder ad;
    private TrueViewLayout layout;
    private boolean shown;
    private boolean rewarded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no ad handed over there is nothing to play, so the screen closes at once. layout
        // then stays null, which the lifecycle methods check.
        data = RewardVideoAdData.takeShowing();
        if (data == null) {
            finish();
            return;
        }
        ad = data.getOrder();
        // Orientation 2 plays in landscape; any other value plays in portrait.
        setRequestedOrientation(data.getOrientation() == 2
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        layout = TrueViewLayout.builder().setActivity(this).setAd(ad).setStyleType(data.getOrientation())
                .setCallback(this).build();
        // the exit dialog lets the user leave early only when the ad may be skipped
        layout.setExitEnabled(ad.getSkipTime() >= 0);
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // layout is null when onCreate closed the screen early for lack of an ad.
        if (layout != null) {
            layout.resumeCountDown();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (layout != null) {
            layout.pauseCountDown();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (layout != null) {
            layout.release();
        }
    }

    private IQYNative.AdInteractionListener listener() {
        return data.getListener();
    }

    /** The video started or gave way to the end card; the first time is the impression. */
    public void onCardChanged() {
        // Only the first change counts, so the impression is reported and onAdShow called once per
        // screen.
        if (!shown) {
            shown = true;
            AdEventReporter.getInstance().reportAdEvent(ad, AdEvent.AD_EVENT_IMPRESSION, null);
            if (listener() != null) {
                listener().onAdShow();
            }
        }
    }

    public void onPlayError(int code, String msg) {
        if (listener() != null) {
            listener().onError(code, msg);
        }
    }

    /** The video reached its reward time. */
    public void onAdCompleted() {
        reward();
    }

    /** The server-verified reward task was reported. */
    public void onIncentiveTask() {
        reward();
    }

    /**
     * Both the reward time and the server task end here. The flag sends one reward event and one
     * onRewardVerify, whichever comes first.
     */
    private void reward() {
        if (!rewarded) {
            rewarded = true;
            AdEventReporter.getInstance().reportAdEvent(ad, AdEvent.AD_EVENT_INCENTIVETASK, null);
            if (listener() != null) {
                listener().onRewardVerify();
            }
        }
    }

    public void onPlayEnded() {
        if (listener() != null) {
            listener().onVideoComplete();
        }
    }

    public void onAdClick(ClickEvent event) {
        if (listener() != null) {
            listener().onAdClick();
        }
    }

    public void onCloseClicked() {
        // A second close tap while finishing would report the close and call onAdClose again.
        if (isFinishing()) {
            return;
        }
        AdEventReporter.getInstance().reportAdEvent(ad, AdEvent.AD_EVENT_CLOSE, null);
        finish();
        if (listener() != null) {
            listener().onAdClose();
        }
    }

    /** "Watch one more": loads another reward video of the slot and shows it in this one's place. */
    public void loadMore(int count) {
        // The next ad reports to this screen's listener, so the app hears one listener across ads.
        // This screen finishes only after the next one is shown.
        new AdLoaderImpl(this).loadRewardVideoAd(data.getSlot(), new IQYNative.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoad(IQyAd next) {
                next.setAdInteractionListener(listener());
                next.show(QyTrueViewActivity.this);
                finish();
            }

            @Override
            public void onError(int code, String message) {
                // A failed load reaches the listener as onError, like a play error, and this
                // screen stays open.
                onPlayError(code, message);
            }
        });
    }
}
