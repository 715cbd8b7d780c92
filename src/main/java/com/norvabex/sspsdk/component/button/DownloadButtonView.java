/*
 * Draws an ad's action button as a rounded, colored label whose text and color follow a download's
 * state. setState picks downloadingColor for states 1 and 2 and buttonColor for the rest, then
 * swaps the label. A click goes first to the download listener, if one is set, and then to the
 * normal click handling.
 */
package com.norvabex.sspsdk.component.button;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

import com.norvabex.sspsdk.core.download.DownloadClickListener;

import java.util.Locale;

/**
 * An ad's action button. With a download listener it is also the download's control and
 * shows its state: 0 idle, 1 downloading (with the percent), 2 paused, 3 failed, 5 done.
 */
public class DownloadButtonView extends TextView {
    /**
     * The one drawable this view owns; setCornerRadius and the color setters change it in place
     * rather than replacing it.
     */
    private final GradientDrawable background = new GradientDrawable();
    private String buttonText = "";
    private int buttonColor;
    private int downloadingColor;
    private int state;
    private DownloadClickListener downloadListener;

    public DownloadButtonView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(0xFFFFFFFF);
        setBackground(background);
    }

    public void setButtonText(String text) {
        // Kept so that state 0, and any state without its own text such as 4, can return to this
        // label.
        buttonText = text;
        setText(text);
    }

    public void setCornerRadius(float radius) {
        background.setCornerRadius(radius);
    }

    public void setButtonColor(int color) {
        buttonColor = color;
        background.setColor(color);
    }

    public void setDownloadingColor(int color) {
        // Only stored here, and applied on the next setState with 1 or 2, so set it before the
        // download starts.
        downloadingColor = color;
    }

    public void setDownloadListener(DownloadClickListener listener) {
        downloadListener = listener;
    }

    public int getState() {
        return state;
    }

    /** Shows the download's state and percent. */
    public void setState(int state, float percent) {
        this.state = state;
        // For example, going from 1 to 3 (failed) switches back to buttonColor and shows "重新下载".
        background.setColor(state == 1 || state == 2 ? downloadingColor : buttonColor);
        switch (state) {
            case 1:
                // Locale.US keeps the decimal point a dot, and %% prints the sign; a percent of
                // 42.56 shows "下载中 42.6%".
                setText(String.format(Locale.US, "下载中 %.1f%%", percent));
                break;
            case 2:
                setText("继续下载");
                break;
            case 3:
                setText("重新下载");
                break;
            case 5:
                setText("立即安装");
                break;
            default:
                setText(buttonText);
        }
    }

    /** The download goes first, so the click that follows sees its state. */
    @Override
    public boolean performClick() {
        // Without a download listener, only the ordinary click runs.
        if (downloadListener != null) {
            downloadListener.onClick(this);
        }
        return super.performClick();
    }
}
