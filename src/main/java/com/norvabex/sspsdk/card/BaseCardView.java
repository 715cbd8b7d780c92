/*
 * Base for ad cards that draws attention to a download button with one of three effects chosen by
 * number: a particle layer over the button (5), an endless swing of the button (4), or a circle
 * that grows and fades behind a pulsing button (3). Subclasses create downloadButton and then call
 * playDownloadAnimation, which does nothing until the button exists. Every effect first runs
 * clearAnimations, which cancels the tracked animator and detaches heartView and the particle
 * views, so a new effect replaces the previous one. release uses the same cleanup.
 */
package com.norvabex.sspsdk.card;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.component.button.DownloadButtonView;
import com.norvabex.sspsdk.constant.CardState;
import com.norvabex.sspsdk.core.ad.AdSize;
import com.norvabex.sspsdk.util.ViewUtils;

import java.util.List;

/**
 * 基类.
 */
abstract class BaseCardView extends ConstraintLayout implements View.OnClickListener {

  protected final Context context;
  protected final AdViewState cardConfig;
  /**
   * Stays null until a subclass builds it; playDownloadAnimation returns at once while it is null,
   * and every effect anchors to it through the id R.id.qy_card_download_btn.
   */
  protected DownloadButtonView downloadButton;
  /**
   * View added by effect 3 or 5 so that clearAnimations can detach it; clearAnimations also sets
   * it back to null.
   */
  private View heartView;
  /**
   * Views returned by ViewUtils.addGuideViews for effect 5, removed again by clearAnimations.
   */
  private List<View> particles;
  /**
   * The one animator clearAnimations can cancel; effects 3 and 4 store their top-level set here,
   * effect 5 stores nothing.
   */
  private Animator currentAnimator;

  public BaseCardView(@NonNull Context context, AdViewState cardConfig) {
    super(context);
    this.context = context;
    setBackgroundColor(Color.WHITE);
    this.cardConfig = cardConfig;
  }

  protected abstract void onVisibilityChanged(boolean isPlaying);

  interface ActionListener {

  }

  protected abstract void setActionListener(BaseCardView.ActionListener actionListener);

  protected abstract void onStateChanged(int state, CardState cardState);

  protected void release() {
    clearAnimations();
  }

  protected void clearAnimations() {
    if (currentAnimator != null && currentAnimator.isRunning()) {
      currentAnimator.cancel();
    }
    if (heartView != null) {
      removeView(heartView);
      heartView = null;
    }
    ViewUtils.removeViews(particles, true);
  }

  /**
   * type picks the effect; any value other than 3, 4 or 5 only clears the current one.
   * DownloadCardView passes the half-screen or full-screen type from cardConfig.
   */
  void playDownloadAnimation(int type) {
    if (downloadButton == null) {
      return;
    }

    clearAnimations();

    switch (type) {
      case 5: // particles over the download button
        if (downloadButton != null) {
          ViewUtils.removeViews(particles, true);
          // Holder for the particle views, given the circle's id; it becomes heartView so
          // clearAnimations removes it together with the particles.
          FrameLayout particleParent = new FrameLayout(context);
          particleParent.setId(R.id.qy_card_download_cycle_heart_img);
          // Same size as the button and pinned to all four of its edges, so it lies exactly over
          // it. getWidth and getHeight give the laid-out size, both 0 before the first layout
          // pass.
          ConstraintLayout.LayoutParams heartParam = new ConstraintLayout.LayoutParams(
                  downloadButton.getWidth(), downloadButton.getHeight());
          heartParam.topToTop = R.id.qy_card_download_btn;
          heartParam.leftToLeft = R.id.qy_card_download_btn;
          heartParam.rightToRight = R.id.qy_card_download_btn;
          heartParam.bottomToBottom = R.id.qy_card_download_btn;
          addView(particleParent, heartParam);
          heartView = particleParent;

          // Guide anchor at three quarters of the button width and half its height, in holder
          // coordinates: a 400 by 84 px button gives (300, 42). The two sizes are 21 dp and 48 dp,
          // converted to px.
          particles = ViewUtils.addGuideViews(particleParent,
                  new Point(downloadButton.getWidth() * 3 / 4, downloadButton.getHeight() / 2),
                  new AdSize(
                          ViewUtils.dp2px(getContext(), 21f),
                          ViewUtils.dp2px(getContext(), 21f)),
                  new AdSize(
                          ViewUtils.dp2px(getContext(), 48f),
                          ViewUtils.dp2px(getContext(), 48f)),
                  Color.TRANSPARENT,
                  null,
                  -1);
        }

        break;
      case 4: // shaking download button
        final DownloadButtonView button = downloadButton;
        // Rotates from 0 to 5 degrees in 300 ms and back in REVERSE mode, endlessly, so one full
        // swing takes 600 ms.
        ObjectAnimator reverseAnimator = ObjectAnimator.ofFloat(button, View.ROTATION, 0f, 5f);
        reverseAnimator.setDuration(300);
        reverseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        reverseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        reverseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        reverseAnimator.addListener(new HeartAnimListener(button));

        AnimatorSet reverseSet = new AnimatorSet();
        reverseSet.play(reverseAnimator);
        currentAnimator = reverseSet;
        reverseSet.start();
        break;
      case 3: // pulsing circle behind a pulsing download button
        if (heartView == null) {
          ImageView newHeart = new ImageView(context);
          newHeart.setImageResource(R.drawable.qy_trueview_cycle);
          newHeart.setId(R.id.qy_card_download_cycle_heart_img);
          newHeart.setScaleType(ImageView.ScaleType.FIT_CENTER);
          heartView = newHeart;
        }

        // The circle is attached only when no view with its id is in the card, which keeps it from
        // being added twice.
        if (findViewById(R.id.qy_card_download_cycle_heart_img) == null) {
          ConstraintLayout.LayoutParams heartParam = new ConstraintLayout.LayoutParams(
                  ViewUtils.dp2px(context, 14f),
                  ViewUtils.dp2px(context, 14f));
          // Constraints to all four button edges centre the 14 dp circle on the button; the H,1:1
          // ratio keeps it square.
          heartParam.topToTop = R.id.qy_card_download_btn;
          heartParam.leftToLeft = R.id.qy_card_download_btn;
          heartParam.rightToRight = R.id.qy_card_download_btn;
          heartParam.bottomToBottom = R.id.qy_card_download_btn;
          heartParam.dimensionRatio = "H,1:1";
          addView(heartView, heartParam);
        }

        // Three keyframes: scale climbs from 1 to 2.5 over the first 500 ms, then holds at 2.5
        // until the 1000 ms cycle restarts at 1.
        ObjectAnimator animHeartScaleX = ObjectAnimator.ofFloat(heartView, "scaleX",
                1f, 2.5f, 2.5f);
        animHeartScaleX.setRepeatMode(ValueAnimator.RESTART);
        animHeartScaleX.setRepeatCount(ValueAnimator.INFINITE);
        animHeartScaleX.setDuration(1000);

        ObjectAnimator animHeartScaleY = ObjectAnimator.ofFloat(heartView, "scaleY",
                1f, 2.5f, 2.5f);
        animHeartScaleY.setRepeatMode(ValueAnimator.RESTART);
        animHeartScaleY.setRepeatCount(ValueAnimator.INFINITE);
        animHeartScaleY.setDuration(1000);

        // Fades from opaque to clear across each full second, so the circle disappears while it
        // holds its largest size.
        ObjectAnimator animHeartAlpha = ObjectAnimator.ofFloat(heartView, "alpha",
                1f, 0f);
        animHeartAlpha.setDuration(1000);
        animHeartAlpha.setRepeatMode(ValueAnimator.RESTART);
        animHeartAlpha.setRepeatCount(ValueAnimator.INFINITE);
        animHeartAlpha.setTarget(heartView);

        AnimatorSet heartSet = new AnimatorSet();
        heartSet.playTogether(animHeartScaleX, animHeartScaleY, animHeartAlpha);

        // The button grows to 1.1 at the midpoint and is back at 1.0 at the end; because each pass
        // ends where it began, REVERSE replays the same pulse without a jump.
        ObjectAnimator animButtonScaleX = ObjectAnimator.ofFloat(downloadButton, "scaleX",
                1f, 1.1f, 1.0f);
        animButtonScaleX.setRepeatMode(ValueAnimator.REVERSE);
        animButtonScaleX.setRepeatCount(ValueAnimator.INFINITE);
        animButtonScaleX.setDuration(1000);

        ObjectAnimator animButtonScaleY = ObjectAnimator.ofFloat(downloadButton, "scaleY",
                1f, 1.1f, 1.0f);
        animButtonScaleY.setRepeatMode(ValueAnimator.REVERSE);
        animButtonScaleY.setRepeatCount(ValueAnimator.INFINITE);
        animButtonScaleY.setDuration(1000);

        AnimatorSet downloadBtnSet = new AnimatorSet();
        downloadBtnSet.playTogether(animButtonScaleX, animButtonScaleY, heartSet);
        // The heart set runs inside this set, so clearAnimations cancels both the circle and the
        // button pulse.
        currentAnimator = downloadBtnSet;
        downloadBtnSet.start();
        break;
      default:
    }
  }

  /**
   * False means the card does not consume the back press; DownloadCardView overrides this to step
   * back in its web view.
   */
  boolean isBackHandled() {
    return false;
  }
}
