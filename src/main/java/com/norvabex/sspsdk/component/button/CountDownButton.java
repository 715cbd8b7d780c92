package com.norvabex.sspsdk.component.button;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

/** A countdown label: the seconds, then the prefix text ("15" + "s后可领取奖励"). */
public class CountDownButton extends TextView {
    private CharSequence prefixText = "";

    /** @param bold bold text */
    public CountDownButton(Context context, boolean bold) {
        super(context);
        getPaint().setFakeBoldText(bold);
    }

    public void setPrefixText(CharSequence text) {
        prefixText = text;
    }

    public void setSeconds(int seconds) {
        // The seconds come first. setPrefixText does not redraw, so set the prefix before the
        // first setSeconds.
        setText(new SpannableStringBuilder().append(String.valueOf(seconds)).append(prefixText));
    }
}
