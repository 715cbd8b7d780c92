/*
 * A full-screen rewarded video ad: a ConstraintLayout that holds a video player, an ad card, a
 * countdown pill, mute and close buttons, and an ad badge, all built through TrueViewBuilder. The
 * constructor creates the views, picks the card type and places everything according to a
 * CardState style. Player callbacks (onPlayStateChanged, onProgress) then drive the countdown
 * text, the point at which the close link appears, reward and incentive reporting, and closeCard.
 * closeCard releases the player and moves the card into its end state. Clicks, key presses and
 * touch coordinates are turned into ClickEvents or playback changes, and every outcome is sent to
 * the callback, which is cast to QyTrueViewActivity.
 */
package com.norvabex.sspsdk.card;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.component.button.CountDownButton;
import com.norvabex.sspsdk.component.dialog.QYExitDialog;
import com.norvabex.sspsdk.constant.AdEvent;
import com.norvabex.sspsdk.constant.CardState;
import com.norvabex.sspsdk.constant.ClickArea;
import com.norvabex.sspsdk.core.action.ClickHandler;
import com.norvabex.sspsdk.core.event.ClickEvent;
import com.norvabex.sspsdk.core.ad.AdOrder;
import com.norvabex.sspsdk.tracking.AdEventReporter;
import com.norvabex.sspsdk.player.PlayerController;
import com.norvabex.sspsdk.player.PlayerView;
import com.norvabex.sspsdk.ssp.activity.QyTrueViewActivity;
import com.norvabex.sspsdk.ssp.callback.AdCallback;
import com.norvabex.sspsdk.ssp.callback.AdCloseCallback;
import com.norvabex.sspsdk.util.DataUtils;
import com.norvabex.sspsdk.util.Logger2;
import com.norvabex.sspsdk.util.ViewUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/** TrueViewLayout 是全屏 SDK 陪伴视频广告类 */
@SuppressLint("ViewConstructor")
public class TrueViewLayout extends ConstraintLayout
        implements AdCallback, View.OnClickListener {

    private final Activity activity;

    private final AdOrder ad;
    /**
     * Cast to QyTrueViewActivity wherever it is used, so the callback given to the builder must be
     * that activity or every notification throws ClassCastException.
     */
    final AdCloseCallback callback;

    private final AdViewState viewState;
    /**
     * Its ordinal picks the branch in both layoutViews and closeCard, so a new style needs
     * matching cases in both switches.
     */
    private final CardState style; // 陪伴视频样式
    /**
     * adDurationMs is the creative's full length; closeTimeMs is the smaller of the reward time in
     * milliseconds and the ad's skip time, and it is the progress point at which the close link
     * appears.
     */
    private final int adDurationMs, closeTimeMs;
    private QYExitDialog exitDialog; // 退出页
    private BaseCardView card; // 卡片视图
    private ImageView closeImage; // 关闭按钮
    private CountDownButton countDownButton; // 右上角按钮

    /**
     * Replaced each time startCountDown resolves state 1 or 2, and destroyed on click, on close
     * and on release.
     */
    private CountDownTimer2 countDownTimer;
    /**
     * Shared text of the countdown button: the prefix message plus gift icon, followed by the
     * close link once showCloseLink has run; onProgress rewrites its head after completion.
     */
    private SpannableStringBuilder countDownText;
    private TextView badgeView;
    private ImageView voiceImage;

    /** 视频背景底图 */
    private String backgroundUrl = "";
    private PlayerView player;
    private PlayerController playerController;
    /**
     * Reward time in seconds, clamped to at least 0; reaching it in playback counts as completion
     * in onProgress.
     */
    private final int durationSeconds;
    private boolean muted = false;

    private boolean released = false;
    /**
     * Flipped by closeCard's compareAndSet so the closing transition runs one time; while true,
     * the back key forwards to onCloseClicked instead of showing the exit dialog.
     */
    public AtomicBoolean closing = new AtomicBoolean(false);
    /**
     * Set by showCloseLink and checked in onProgress so the threshold branch does not fire again
     * after the link is shown.
     */
    private boolean closeShown = false;
    /**
     * Set when playback state 4 arrives; focus changes and the back key only pause, resume or
     * prompt after this.
     */
    private boolean started = false;
    private boolean cardAutoOpen = false;
    private boolean exitEnabled = false;
    /**
     * Ensures the incentive-task event and callback fire once per layout.
     */
    private boolean incentiveTaskDone = false;
    /**
     * Both onProgress and play-state 8 use compareAndSet on this flag, so onAdCompleted is
     * delivered only once, whichever path gets there first.
     */
    private final AtomicBoolean completed = new AtomicBoolean(false);
    /**
     * Once true, onProgress stops calling startCountDown, so a clicked ad gets no new countdown
     * timer.
     */
    private boolean adClicked = false;

    /**
     * Copied into the countdown button's clickable flag during initViews.
     */
    boolean clickable = false;

    // 用于传递点击坐标
    private float touchDownX = -999, touchDownY = -999;
    /**
     * Only ACTION_DOWN is recorded, so these always equal the down coordinates when they are sent.
     */
    private float touchX = -999, touchY = -999;
    private int rawTouchX = 0, rawTouchY = 0;
    /**
     * Marks that a fresh ACTION_DOWN is waiting; onAction attaches the coordinates and clears the
     * flag, so each touch is reported with at most one click.
     */
    private boolean touchRecorded = false;

    private TrueViewLayout(TrueViewBuilder builder) {
        super(builder.activity);
        setId(R.id.qy_trueview_view);
        activity = builder.activity;
        ad = builder.ad;
        muted = builder.muted;

        callback = builder.callback;
        backgroundUrl = ad.getCreativeObject().optString("background");
        adDurationMs = ad.getDuration();
        // A negative reward timing becomes 0. With 0, closeTimeMs becomes min(0, skipTime), which
        // is 0 unless the skip time is negative, and initViews then shows the close link at once.
        durationSeconds = Math.max(ad.getRewardTiming(), 0);
        // Example: reward 15 s and skip time 5000 ms give min(15000, 5000) = 5000, so the close
        // link appears 5 s into playback.
        closeTimeMs = Math.min(durationSeconds * 1000, ad.getSkipTime());
        viewState = new AdViewState(builder.ad);

        // Resolved from the builder's style type, the creative orientation and the display mode
        // reported by viewState.
        style =
                CardState.resolve(
                        builder.styleType, ad.getCreativeOrientation(), viewState.getDisplayMode());
        // The order matters: initViews creates the player and controls, initCard needs style to
        // choose the card class, and layoutViews adds the player and card, whose constraints refer
        // to each other's ids.
        initViews();
        initCard();
        layoutViews(style);

        // Focus is requested so this view receives the key events handled in onKeyDown, such as
        // back and volume keys.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        requestFocusFromTouch();
    }

    /**
     * Appends a close link to the countdown text and makes the last two characters tappable. A
     * second call appends the separator and label again.
     */
    private void showCloseLink() {
        closeShown = true;
        countDownText.append("  |  ");
        countDownText.append("关闭");
        // The separator "  |  " is 5 characters and the label is 2, so the range length-7 to
        // length-2 colours only the separator grey.
        countDownText.setSpan(
                new ForegroundColorSpan(Color.GRAY),
                countDownText.length() - 7,
                countDownText.length() - 2,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The clickable span covers the last two characters, the close label; updateDrawState
        // drops the underline and draws it white.
        countDownText.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        // Before completion, a tap opens the exit dialog; after completion it goes
                        // straight to closeCard.
                        if (exitDialog != null) {
                            if (completed.get()) { // 播放完成，关闭广告
                                closeCard();
                            } else {
                                exitDialog.show();
                            }
                        }
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        ds.setColor(Color.WHITE);
                    }
                },
                countDownText.length() - 2,
                countDownText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // ClickableSpan only gets taps when the TextView has LinkMovementMethod; without it the
        // close label would not respond.
        countDownButton.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Moves the layout into its closed state. Only the first call does the work, guarded by
     * closing: it stops the card animations and the countdown, re-lays out the card per style,
     * releases the player, swaps the countdown and voice buttons for the close button, and runs a
     * final countdown check. onCardChanged is sent on every call, including repeated ones.
     */
    private void closeCard() {
        if (closing.compareAndSet(false, true)) {
            card.clearAnimations();

            if (countDownTimer != null) {
                countDownTimer.destroy();
            }

            card.setBackgroundColor(Color.WHITE);
            ConstraintSet mConstraintSet = new ConstraintSet();
            // Switches on the style ordinal, as layoutViews does, so the end state matches how the
            // card was first placed.
            switch (style.ordinal()) {
                case 0:
                case 5: {
                    LayoutParams params =
                            new LayoutParams(LayoutParams.MATCH_PARENT, 0);
                    params.topToBottom = R.id.qy_trueview_view;
                    params.leftToLeft = R.id.qy_trueview_view;
                    params.rightToRight = R.id.qy_trueview_view;
                    // The card starts just below the layout, and its height follows the width at
                    // 375:457; for example, width 1080 gives a height of about 1316 px.
                    params.dimensionRatio = "H,375:457";
                    card.setLayoutParams(params);
                    ViewUtils.setRoundCorner(card, ViewUtils.dp2px(activity, 0));
                    card.getBackground().setAlpha(240);
                    card.onStateChanged(View.GONE, style);
                    card.setTranslationY(0);
                    CardAnimator.animate(
                            card,
                            "translationY",
                            0,
                            -(ViewUtils.getRealScreenHeight(getContext()) + getWidth() / 0.82f) / 2,
                            500);

                    break;
                }
                case 1: {
                    ConstraintLayout.LayoutParams layoutParams =
                            new ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
                    layoutParams.topToBottom = R.id.qy_trueview_player;
                    layoutParams.bottomToBottom = R.id.qy_trueview_view;
                    card.setLayoutParams(layoutParams);
                    card.onStateChanged(View.GONE, style);
                    // Clones the current constraints, pins the player to the top at full screen
                    // width with height width * 9 / 16 (1080 → 607), then applies them; the card
                    // is set to fill from the player's bottom to the layout's bottom.
                    mConstraintSet.clone(this);
                    mConstraintSet.clear(R.id.qy_trueview_player);
                    mConstraintSet.constrainWidth(
                            R.id.qy_trueview_player, ViewUtils.getScreenWidth(activity));
                    mConstraintSet.constrainHeight(
                            R.id.qy_trueview_player, ViewUtils.getScreenWidth(activity) * 9 / 16);
                    mConstraintSet.connect(R.id.qy_trueview_player, ConstraintSet.TOP, getId(), ConstraintSet.TOP);
                    mConstraintSet.connect(R.id.qy_trueview_player, ConstraintSet.LEFT, getId(), ConstraintSet.LEFT);
                    mConstraintSet.connect(R.id.qy_trueview_player, ConstraintSet.RIGHT, getId(), ConstraintSet.RIGHT);
                    mConstraintSet.setDimensionRatio(R.id.qy_trueview_player, "H,16:9");
                    mConstraintSet.applyTo(this);
                    TransitionSet transitionSet = new AutoTransition();
                    transitionSet.setDuration(500);
                    transitionSet.addTarget(R.id.qy_trueview_player);
                    transitionSet.addListener(
                            new Transition.TransitionListener() {
                                @Override
                                public void onTransitionStart(Transition transition) {
                                    // When the player's 500 ms transition starts, the card fades
                                    // from alpha 0 to 1 over the same time; setAlpha(0) below
                                    // keeps it hidden until then.
                                    ObjectAnimator flipAnimator =
                                            ObjectAnimator.ofFloat(card, "alpha", 0, 1);
                                    flipAnimator.setDuration(500);
                                    flipAnimator.setTarget(card);
                                    flipAnimator.start();
                                }

                                @Override
                                public void onTransitionEnd(Transition transition) {
                                }

                                @Override
                                public void onTransitionCancel(Transition transition) {
                                }

                                @Override
                                public void onTransitionPause(Transition transition) {
                                }

                                @Override
                                public void onTransitionResume(Transition transition) {
                                }
                            });
                    card.setAlpha(0);
                    TransitionManager.beginDelayedTransition(this, transitionSet);
                    break;
                }
                case 2:
                case 3: {
                    ConstraintLayout.LayoutParams params1 =
                            new ConstraintLayout.LayoutParams(ViewUtils.dp2px(activity, 307),
                                    ViewUtils.dp2px(activity, 375));
                    // A 307 × 375 dp card anchored just past the layout's right edge, then
                    // translated left by its own width so it slides fully into view.
                    params1.leftToRight = R.id.qy_trueview_view;
                    params1.topToTop = R.id.qy_trueview_view;
                    params1.bottomToBottom = R.id.qy_trueview_view;
                    card.getBackground().setAlpha(240);
                    card.setLayoutParams(params1);
                    card.onStateChanged(View.GONE, style);
                    card.setTranslationY(0);
                    CardAnimator.animate(
                            card, "translationX", 0, -ViewUtils.dp2px(activity, 307), 500);
                    break;
                }
                case 4:
                case 6:
                case 7:
                case 8:
                case 9:
                    // These styles only change the card state; their position stays as layoutViews
                    // set it.
                    card.onStateChanged(View.GONE, style);
                    break;
                default:
                    break;
            }

            player.release(); // release video
            countDownButton.setVisibility(View.GONE);
            voiceImage.setVisibility(View.GONE);
            closeImage.setVisibility(View.VISIBLE);
            // Passing -1 lets viewState decide whether a closing countdown or animation runs; in
            // state 2 the LimitedCountDown gets -1 instead of 4000.
            startCountDown(-1);
            closeImage.bringToFront();
        }

        ((QyTrueViewActivity) callback).onCardChanged();
    }

    private void initCard() {
        card =
                style == CardState.QY_REWARD_LANDSCAPE_IN_PORTRAIT_AUTO_OPEN
                        || style == CardState.QY_REWARD_PORTRAIT_IN_PORTRAIT_AUTO_OPEN
                        ? new DownloadCardView(activity, ad, viewState)
                        : new AppCardView(activity, ad, viewState);
        card.setId(R.id.qy_card_view);
        card.onVisibilityChanged(cardAutoOpen); // 开关卡

        card.setActionListener(new CardHostView.CardHostListener(new CardHostView(activity, this)));
    }

    /**
     * Dispatches player state codes; codes not listed are ignored.
     */
    @Override
    public void onPlayStateChanged(int state) {
        switch (state) {
            case -1: // 播放出错
                // On error the card is closed first, then the activity gets onPlayError with code
                // 4.
                closeCard();
                ((QyTrueViewActivity) callback).onPlayError(4, "play error");
                break;
            case 3: {
                // State 3 reapplies the stored mute choice to the player before resuming it.
                if (muted) {
                    mute();
                } else {
                    unmute();
                }
                if (player != null) {
                    player.resume();
                }
                break;
            }
            case 4: { // 开始播放
                started = true;
                ((QyTrueViewActivity) callback).onCardChanged();
                voiceImage.setVisibility(VISIBLE);
                countDownButton.setVisibility(VISIBLE);
                AdEventReporter.getInstance().reportAdEvent(ad, AdEvent.AD_EVENT_START, null);
                // If the window lost focus before playback began, the video is paused right away;
                // onWindowFocusChanged resumes it later because started is now true.
                if (!hasWindowFocus()) {
                    playerController.pause();
                }
                break;
            }
            case 8: { // 播放完成
                // Completion may already have been reported by onProgress reaching the reward
                // time; compareAndSet avoids a second onAdCompleted.
                if (completed.compareAndSet(false, true)) {
                    ((QyTrueViewActivity) callback).onAdCompleted();
                }
                // closeCard runs before the complete and stop events and before onPlayEnded.
                closeCard();
                AdEventReporter.getInstance().reportAdEvent(ad, AdEvent.AD_EVENT_COMPLETE, null);
                AdEventReporter.getInstance().reportAdEvent(ad, AdEvent.AD_EVENT_STOP, null);
                ((QyTrueViewActivity) callback).onPlayEnded();
                break;
            }
            default:
        }
    }

    /**
     * Tears down the dialog, player controller, countdown and card, each guarded against null. The
     * player controller is released at most once via released; any exception is logged instead of
     * thrown.
     */
    public void release() {
        try {
            if (exitDialog != null) {
                exitDialog.dismiss();
            }
            if (!released) {
                if (playerController != null) {
                    playerController.release();
                }
                released = true;
            }
            if (countDownTimer != null) {
                countDownTimer.destroy();
            }
            if (card != null) {
                card.release();
            }
        } catch (Exception e) {
            Logger2.error("ssp_sdk", "card destroy error", e);
        }
    }

    /**
     * Builds the views but does not add them; layoutViews attaches them. The exit dialog is
     * created here, and showCloseLink's tap handler depends on it.
     */
    public void initViews() {
        playerController = new PlayerController(activity, backgroundUrl);
        player = new PlayerView(activity, null);
        player.setAdCallback(this);
        player.setRenderView(playerController);
        // The player is given the full ad duration and the close time as limits.
        player.prepareWithLimits(ad, adDurationMs, closeTimeMs);
        player.setId(R.id.qy_trueview_player);
        player.setOnClickListener(this);

        voiceImage = new ImageView(activity);
        voiceImage.setId(R.id.qy_video_voice_img);
        voiceImage.setImageResource( // 根据当前状态设置图标
                muted ? R.drawable.qy_ic_player_mute : R.drawable.qy_ic_player_unmute);
        voiceImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        voiceImage.setOnClickListener(this);
        // View.setForeground exists only from API 23, so older devices show the icon without the
        // white ring.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            voiceImage.setForeground(
                    ContextCompat.getDrawable(
                            activity, R.drawable.qy_fg_2dp_stroke_round_white));
        }
        voiceImage.setVisibility(GONE);

        countDownButton = new CountDownButton(activity, false);
        countDownButton.setId(R.id.qy_count_down_btn);

        countDownText = new SpannableStringBuilder();

        // An empty title from the ad falls back to a default reward message.
        String countDownMessage = ad.getCountDownTitle();
        if (TextUtils.isEmpty(countDownMessage)) {
            countDownMessage = "s后可领取奖励";
        }
        if (!TextUtils.isEmpty(countDownMessage)) {
            countDownText.append(countDownMessage + " ");
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.qy_gift_for_countdown);
            drawable.setBounds(0, 0, ViewUtils.dp2px(getContext(), 17), ViewUtils.dp2px(getContext(), 17));
            ImageSpan imageSpan = new ImageSpan(drawable);
            // The trailing space added above is replaced on screen by the 17 dp gift icon, through
            // an ImageSpan on the last character.
            countDownText.setSpan(imageSpan, countDownText.length() - 1, countDownText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // With a close time of 0 the close link is added before the text goes to the button, so it
        // shows from the start.
        if (closeTimeMs == 0) {
            showCloseLink();
        }
        countDownButton.setHighlightColor(getResources().getColor(android.R.color.transparent));
        countDownButton.setPrefixText(countDownText);
        // Starting seconds are the smaller of the ad length and the reward time; for example,
        // 30000 ms and 15 s give min(30, 15) = 15.
        countDownButton.setSeconds(Math.min(adDurationMs / 1000, durationSeconds));
        countDownButton.setTextColor(Color.WHITE);
        countDownButton.setGravity(Gravity.CENTER);
        countDownButton.setBackgroundColor(
                ContextCompat.getColor(getContext(), R.color.qy_trueview_countdown_color));
        countDownButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewUtils.scaleTextSize(getContext(), 13));
        countDownButton.setClickable(clickable);

        countDownButton.setOnClickListener(this);

        closeImage = new ImageView(activity);
        closeImage.setId(R.id.qy_trueview_close_img);
        closeImage.setImageResource(R.drawable.qy_trueview_close_2x);
        closeImage.setScaleType(ImageView.ScaleType.CENTER);
        closeImage.setOnClickListener(this);
        closeImage.setVisibility(View.GONE);

        badgeView = new TextView(activity);
        badgeView.setId(R.id.qy_ad_badge);
        badgeView.setTextColor(Color.WHITE);
        badgeView.setTextSize(ViewUtils.dp2px(activity, 3));
        badgeView.setBackgroundResource(R.drawable.qy_bg_1dp_corner_grey_bg);
        badgeView.setPadding(4, 2, 4, 2);
        // Shows the DSP name followed by "广告", or just "广告" when the name is null.
        badgeView.setText(ad.getDspName() != null ? ad.getDspName() + "广告" : "广告");
        badgeView.setClickable(false);

        exitDialog = new QYExitDialog(activity);
        exitDialog.setAd(ad);
        // Uses the exitEnabled value at construction time; setExitEnabled forwards later changes.
        exitDialog.setExitEnabled(exitEnabled);
        exitDialog.setTitle(ad.getExitDialogTitle());
        exitDialog.setListener(new MyExitDialogListener(this));
    }

    /**
     * Adds the player first and the card second, so the card draws above the player, and then adds
     * the voice, close, countdown and badge views on top of both. Player and card constraints
     * refer to each other by id, which ConstraintLayout resolves once both are added.
     */
    private void layoutViews(CardState style) {
        setBackgroundColor(Color.BLACK);

        LayoutParams closeParams;
        LayoutParams layoutParams;
        LayoutParams playParams;
        LayoutParams countParams;
        LayoutParams voiceParams;

        // First switch: player constraints per style ordinal.
        switch (style.ordinal()) {
            case 1:
                playParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
                playParams.topToTop = R.id.qy_trueview_view;
                playParams.bottomToBottom = R.id.qy_trueview_view;
                playParams.leftToLeft = R.id.qy_trueview_view;
                playParams.rightToRight = R.id.qy_trueview_view;
                playParams.dimensionRatio = "H,16:9";
                player.setLayoutParams(playParams);
                break;
            case 4:
                playParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
                playParams.dimensionRatio = "H,16:9";
                playParams.leftToLeft = R.id.qy_trueview_view;
                playParams.topToTop = R.id.qy_trueview_view;
                // The player's bottom is tied to the card's top, and the card's top to the
                // player's bottom (second switch), which stacks video over card.
                playParams.bottomToTop = R.id.qy_card_view;
                playParams.rightToRight = R.id.qy_trueview_view;
                player.setLayoutParams(playParams);
                break;
            case 5:
            case 8:
            case 9:
                playParams = new LayoutParams(0, 0);
                playParams.leftToLeft = R.id.qy_trueview_view;
                playParams.topToTop = R.id.qy_trueview_view;
                playParams.bottomToTop = R.id.qy_card_view;
                playParams.rightToRight = R.id.qy_trueview_view;
                player.setLayoutParams(playParams);
                break;
            case 6:
                playParams = new LayoutParams(0, 0);
                playParams.leftToLeft = R.id.qy_trueview_view;
                playParams.topToTop = R.id.qy_trueview_view;
                playParams.bottomToBottom = R.id.qy_trueview_view;
                playParams.rightToLeft = R.id.qy_card_view;
                player.setLayoutParams(playParams);
                break;
            case 7:
                playParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
                // Height fills the parent and the width follows at 9:16; for example, height 2340
                // gives width 1316, with the card taking the space to the right.
                playParams.dimensionRatio = "W,9:16";
                playParams.leftToLeft = R.id.qy_trueview_view;
                playParams.topToTop = R.id.qy_trueview_view;
                playParams.bottomToBottom = R.id.qy_trueview_view;
                playParams.rightToLeft = R.id.qy_card_view;
                player.setLayoutParams(playParams);
                break;
            // Video fills the layout; the card overlays it.
            default: // 视频全屏
                playParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                playParams.topToTop = R.id.qy_trueview_view;
                playParams.leftToLeft = R.id.qy_trueview_view;
                break;
        }
        // In the default branch these params go to the player only through addView.
        addView(player, playParams);

        // Second switch: card constraints per style ordinal, plus any entry animation.
        switch (style.ordinal()) {
            case 1:
                card.setBackgroundColor(Color.BLACK);
                layoutParams =
                        new LayoutParams(
                                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                break;
            case 2:
            case 3:
                layoutParams =
                        new LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                ViewUtils.dp2px(activity, 77));
                layoutParams.topToBottom = R.id.qy_trueview_view;

                card.getBackground().setAlpha(240);
                // The 77 dp card starts just below the layout and slides up by its own height over
                // 500 ms.
                CardAnimator.animate(
                        card, "translationY", 0, -ViewUtils.dp2px(activity, 77), 500);
                break;
            case 4:
            case 5: // 视频上 | 卡片下
                layoutParams =
                        new LayoutParams(0, 0);
                layoutParams.leftToLeft = R.id.qy_trueview_view;
                layoutParams.rightToRight = R.id.qy_trueview_view;
                layoutParams.topToBottom = R.id.qy_trueview_player;
                layoutParams.bottomToBottom = R.id.qy_trueview_view;
                break;
            case 6:
            case 7: // 卡片对齐视频右侧
                layoutParams =
                        new LayoutParams(0, 0);
                layoutParams.leftToRight = R.id.qy_trueview_player;
                layoutParams.rightToRight = R.id.qy_trueview_view;
                layoutParams.topToTop = R.id.qy_trueview_view;
                layoutParams.bottomToBottom = R.id.qy_trueview_view;
                break;
            case 8:
                // Card height is what is left under a 16:9 full-width video; for example, 2340 −
                // 80 status bar − 1080 * 9 / 16 (607) = 1653 px.
                layoutParams = new LayoutParams(0, ViewUtils.getScreenHeight(activity)
                        - (int) ViewUtils.getStatusBarHeight(activity)
                        - ViewUtils.getScreenWidth(activity) * 9 / 16);
                layoutParams.leftToLeft = R.id.qy_trueview_view;
                layoutParams.rightToRight = R.id.qy_trueview_view;
                layoutParams.topToBottom = R.id.qy_trueview_player;
                layoutParams.bottomToBottom = R.id.qy_trueview_view;
                break;
            case 9:
                layoutParams =
                        new LayoutParams(0, ViewUtils.getScreenHeight(activity) * 4 / 10);
                layoutParams.leftToLeft = R.id.qy_trueview_view;
                layoutParams.rightToRight = R.id.qy_trueview_view;
                layoutParams.topToBottom = R.id.qy_trueview_player;
                layoutParams.bottomToBottom = R.id.qy_trueview_view;
                break;
            default:
                layoutParams =
                        new LayoutParams(0, LayoutParams.WRAP_CONTENT);
                layoutParams.leftToLeft = R.id.qy_trueview_view;
                layoutParams.rightToRight = R.id.qy_trueview_view;
                layoutParams.bottomToBottom = R.id.qy_trueview_view;
                layoutParams.leftMargin = ViewUtils.dp2px(activity, 16);
                layoutParams.rightMargin = ViewUtils.dp2px(activity, 16);
                layoutParams.bottomMargin = ViewUtils.dp2px(activity, 26);
                ViewUtils.setRoundCorner(card, ViewUtils.dp2px(activity, 8));

                // The floating card starts a full screen width to the left and slides in over 700
                // ms, with 16 dp side margins and 26 dp from the bottom.
                card.setTranslationX(-ViewUtils.getScreenWidth(activity));
                CardAnimator.animate(
                        card, "translationX", -ViewUtils.getScreenWidth(activity), 0, 700);
                break;
        }
        // The card starts INVISIBLE; its later visibility is driven by the card's own state
        // handling.
        card.onStateChanged(View.INVISIBLE, style);
        addView(card, layoutParams);

        // Only this style raises the player above the card that was added after it.
        if (style == CardState.QY_REWARD_LANDSCAPE_IN_PORTRAIT) {
            player.bringToFront();
        }

        voiceParams =
                new LayoutParams(
                        ViewUtils.dp2px(activity, 30), ViewUtils.dp2px(activity, 30));
        voiceParams.topToTop = R.id.qy_trueview_view;
        voiceParams.leftToLeft = R.id.qy_trueview_view;
        voiceParams.leftMargin = ViewUtils.dp2px(activity, 12);
        voiceParams.topMargin = ViewUtils.dp2px(activity, 12);
        addView(voiceImage, voiceParams);

        closeParams =
                new LayoutParams(
                        ViewUtils.dp2px(activity, 30), ViewUtils.dp2px(activity, 30));
        closeParams.topToTop = R.id.qy_trueview_view;
        closeParams.rightToRight = R.id.qy_trueview_view;
        closeParams.rightMargin = ViewUtils.dp2px(activity, 8.5f);
        closeParams.topMargin = ViewUtils.dp2px(activity, 8.5f);
        addView(closeImage, closeParams);

        // A 30 dp corner radius on a wrap-content button gives a pill shape.
        ViewUtils.setRoundCorner(countDownButton, ViewUtils.dp2px(activity, 30));
        countParams =
                new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        countParams.topToTop = R.id.qy_trueview_view;
        countParams.rightToRight = R.id.qy_trueview_view;
        countParams.rightMargin = ViewUtils.dp2px(activity, 12);
        countParams.topMargin = ViewUtils.dp2px(activity, 12);

        countDownButton.setPadding(ViewUtils.dp2px(activity, 12), ViewUtils.dp2px(activity, 6),
                ViewUtils.dp2px(activity, 12), ViewUtils.dp2px(activity, 6));

        // The countdown sits top-right, in the same corner as the close button; closeCard hides
        // the countdown when the close button appears.
        addView(countDownButton, countParams);

        ConstraintLayout.LayoutParams badgeParam =
                new ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT);
        badgeParam.bottomToBottom = R.id.qy_trueview_view;
        badgeParam.leftToLeft = R.id.qy_trueview_view;
        badgeParam.leftMargin = ViewUtils.dp2px(activity, 6);
        badgeParam.bottomMargin = ViewUtils.dp2px(activity, 6);
        addView(badgeView, badgeParam);
    }

    /**
     * Asks viewState what to show at the given second. States 1 and 2 build a new timer (a tap
     * hint or a limited countdown, with a 4000 or -1 limit), start it and raise the controls above
     * it. State 5 plays the card's download animation. Other states do nothing.
     */
    private void startCountDown(int time) {
        int state = viewState.resolveState(time);
        if (state == 1 || state == 2) {
            if (state == 2) {
                countDownTimer = new LimitedCountDown(this, ad, time == -1 ? -1 : 4000);
            } else {
                countDownTimer = new ScreenTapHintView(this, ad);
            }
            // The timer reports through a new CardHostView bound to this layout.
            countDownTimer.setListener(new CardHostView.TapHintListener(new CardHostView(activity, this)));
            countDownTimer.start();
            // Timer views are added after the controls, so the controls are brought to the front
            // again to stay visible and tappable.
            countDownButton.bringToFront();
            closeImage.bringToFront();
            voiceImage.bringToFront();
        } else if (state == 5) {
            if (card != null) {
                card.playDownloadAnimation(state);
            }
        }
    }

    /**
     * Runs on each progress tick with the position in milliseconds. In order it handles reward
     * completion, the incentive task, the close link, the countdown text, progress reporting and
     * the next countdown check.
     */
    @Override
    public void onProgress(int position) {
        if (position >= durationSeconds * 1000 && completed.compareAndSet(false, true)) {
            ((QyTrueViewActivity) callback).onAdCompleted();
        }
        if (ad.getVerifyByServer() == 1 && !incentiveTaskDone) {
            // With server verification on, the incentive fires early by the advance time; for
            // example, 15000 − 2000 means at 13000 ms.
            if (position
                    >= durationSeconds * 1000 - ad.getVerifyAdvanceTime()) { // 激励时长 - 提前更新时间
                incentiveTaskDone = true;
                AdEventReporter.getInstance()
                        .reportAdEvent(ad, AdEvent.AD_EVENT_INCENTIVETASK, null);
                ((QyTrueViewActivity) callback).onIncentiveTask();
            }
        }

        // Because && binds tighter than ||, the link is added once the close time is reached if it
        // is not shown yet, or on every tick once completed.
        if (closeTimeMs >= 0 && position >= closeTimeMs && !closeShown || completed.get()) {
            showCloseLink();
        }
        if (completed.get()) {
            String s = TextUtils.isEmpty(ad.getRewardedCountDownTitle()) ? ""
                    : (ad.getRewardedCountDownTitle() + "  |  ");
            // Keeps the last two characters (the close label) and replaces everything before them
            // with the rewarded title plus separator, or with nothing; the grey span then covers
            // that new separator.
            countDownText.replace(0, countDownText.length() - 2, s);
            if (!TextUtils.isEmpty(s)) {
                countDownText.setSpan(
                        new ForegroundColorSpan(Color.GRAY),
                        countDownText.length() - 7,
                        countDownText.length() - 2,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            countDownButton.setText(countDownText);
        } else {
            // Remaining seconds count down to the smaller of ad length and reward time. For
            // example, min(30000, 15000) = 15000 at position 6200 gives 8800 / 1000 = 8, and past
            // the limit it shows 0.
            countDownButton.setSeconds(
                    Math.min(adDurationMs, durationSeconds * 1000) < position ? 0
                            : (Math.min(adDurationMs, durationSeconds * 1000) - position) / 1000);
        }
        AdEventReporter.getInstance().reportProgress(ad, position);
        // Checks every tick whether a countdown should start, until the ad is clicked.
        if (!adClicked) startCountDown(position / 1000);
    }

    /**
     * Stores the flag and forwards it to the exit dialog.
     */
    public void setExitEnabled(boolean enabled) {
        exitEnabled = enabled;
        if (exitDialog != null) {
            exitDialog.setExitEnabled(enabled);
        }
    }

    /**
     * Central click path for player, card and timer clicks. It fills in the card's download button
     * state and text, stops the countdown, attaches the last touch, reports click and trueview
     * events, and then runs the click action. A result of -1 ends here without onAdClick.
     */
    @Override
    public void onAction(@NonNull ClickEvent event) {
        // 获取按钮状态和文字
        if (card != null) {
            event.setDownloadState(card.downloadButton != null ? card.downloadButton.getState() : 0);
            event.setDownloadInfo(card.downloadButton != null ? card.downloadButton.getText() : null);
        }
        // Setting this stops onProgress from starting new countdowns.
        adClicked = true;
        if (countDownTimer != null) {
            countDownTimer.destroy(); // 广告被点击后销毁倒计时
        }
        // 传递触摸坐标
        if (touchRecorded) {
            // The touch is cleared once used, so a later click without a new ACTION_DOWN carries
            // no coordinates.
            touchRecorded = false;
            event.setTouchCoords(touchDownX, touchDownY, touchX, touchY);
            event.setRawTouchCoords(rawTouchX, rawTouchY);
        }

        AdEventReporter.getInstance()
                .reportAdEvent(ad, AdEvent.AD_EVENT_CLICK, DataUtils.buildClickParams(event, this));
        AdEventReporter.getInstance()
                .reportAdEvent(
                        ad, AdEvent.AD_EVENT_TRUEVIEW, DataUtils.buildClickParams(event, this));
        // Result 4 also reports a deeplink event before onAdClick.
        int result = ClickHandler.handleClick(activity, ad, event);

        if (result == -1) { // 错误
            return;
        }
        if (result == 4) { // deeplink success
            AdEventReporter.getInstance().reportAdEvent(ad, AdEvent.AD_EVENT_DEEPLINK, null);
        }
        ((QyTrueViewActivity) callback).onAdClick(event);
    }

    /**
     * The card is built with cardAutoOpen false, so auto-opening takes effect only through this
     * setter after construction.
     */
    public void setCardAutoOpen(boolean autoOpen) {
        cardAutoOpen = autoOpen;
        if (card != null) {
            card.onVisibilityChanged(autoOpen); // 开关卡
        }
    }

    /**
     * 使用builder构造TrueViewLayout
     *
     * @return builder
     */
    public static TrueViewBuilder builder() {
        return new TrueViewBuilder();
    }

    /**
     * Records each ACTION_DOWN position, in view and raw screen coordinates, before passing the
     * event on unchanged, so onAction can attach where the user touched.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchRecorded = true;
            touchDownX = event.getX();
            touchDownY = event.getY();
            touchX = event.getX();
            touchY = event.getY();
            rawTouchX = (int) event.getRawX();
            rawTouchY = (int) event.getRawY();
        }
        return super.dispatchTouchEvent(event);
    }

    public void pauseCountDown() {
        if (countDownTimer != null) {
            countDownTimer.pause();
        }
    }

    /**
     * Restarts the current timer with start(), the same call startCountDown uses.
     */
    public void resumeCountDown() {
        if (countDownTimer != null) {
            countDownTimer.start();
        }
    }

    /**
     * Mutes the player, swaps the icon and stores the choice, which play state 3 reapplies.
     */
    public void mute() {
        playerController.mute();
        voiceImage.setImageResource(R.drawable.qy_ic_player_mute);
        muted = true;
    }

    public void unmute() {
        playerController.unmute();
        voiceImage.setImageResource(R.drawable.qy_ic_player_unmute);
        muted = false;
    }

    /**
     * A player tap becomes an ad click only when the creative's interactiveStyle is 0; when the
     * key is missing it defaults to 1, which toggles play and pause. The close image goes to the
     * activity, and the voice image toggles mute.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.qy_trueview_player) {
            if (ad.getCreativeObject().optInt("interactiveStyle", 1) == 0) {
                ClickEvent event = new ClickEvent.ClickEventBuilder()
                        .setView(view)
                        .setClickArea(ClickArea.CLICK_AREA_PLAYER)
                        .setPosition(DataUtils.getViewPosition(view)).build();
                onAction(event);
            } else {
                playerController.togglePlayback();
            }
        } else if (viewId == R.id.qy_trueview_close_img) {
            ((QyTrueViewActivity) callback).onCloseClicked();
        } else if (viewId == R.id.qy_video_voice_img) {
            if (muted) {
                unmute();
            } else {
                mute();
            }
        }

    }

    /**
     * The back key is always consumed, whichever branch runs; volume keys adjust the mute state
     * and then go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Checked in order: the card may take the back key, viewState may block it, a
                // closing layout asks the activity to close, and otherwise the user is prompted or
                // the card is closed.
                if (card != null && card.isBackHandled()) {
                    // 卡片优先处理返回键
                } else if (!viewState.isBackAllowed()) {
                    // 不允许返回
                } else if (closing.get()) {
                    ((QyTrueViewActivity) callback).onCloseClicked();
                } else {
                    // 播放中且未完成时弹退出对话框
                    if (started && !completed.get()) {
                        // During unfinished playback, back opens the exit dialog instead of
                        // closing.
                        exitDialog.show();
                    } else {
                        // Reached before playback starts or after completion.
                        closeCard();
                    }
                }
                break;
            }
            case KeyEvent.KEYCODE_VOLUME_MUTE: {
                if (!muted) {
                    mute();
                } else {
                    unmute();
                }
                break;
            }
            case KeyEvent.KEYCODE_VOLUME_UP: {
                unmute();
                break;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                // Predicts the volume after this press: current music volume minus 1. For example,
                // 1 − 1 = 0 mutes, and 5 − 1 = 4 unmutes.
                int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1;
                if (streamVolume <= 0) {
                    mute();
                } else {
                    unmute();
                }
                break;
            }
            default:
                break;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pauses when focus is lost and resumes when it returns, but only after playback has started.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (started && hasWindowFocus) {
            playerController.resume();
        } else if (started) {
            playerController.pause();
        }
    }

    /**
     * Collects the constructor inputs; unset fields keep Java defaults (false, null or 0).
     */
    public static final class TrueViewBuilder {
        private boolean muted;
        private Activity activity;
        private AdOrder ad;
        private int styleType;
        private AdCloseCallback callback;

        private TrueViewBuilder() {
        }

        public TrueViewBuilder setStyleType(int styleType) {
            this.styleType = styleType;
            return this;
        }

        public TrueViewBuilder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public TrueViewBuilder setAd(AdOrder ad) {
            this.ad = ad;
            return this;
        }

        public TrueViewBuilder setCallback(AdCloseCallback callback) {
            this.callback = callback;
            return this;
        }

        public TrueViewBuilder setMuted(boolean muted) {
            this.muted = muted;
            return this;
        }

        /**
         * Each call builds a new layout from the current values; the constructor reads ad right
         * away, so a null ad throws here.
         */
        public TrueViewLayout build() {
            return new TrueViewLayout(this);
        }
    }
}
