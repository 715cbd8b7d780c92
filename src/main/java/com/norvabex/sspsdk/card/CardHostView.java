package com.norvabex.sspsdk.card;

import android.app.Activity;

import com.norvabex.sspsdk.core.event.ClickEvent;

/** How an end card and the guides over the video reach the TrueViewLayout that shows them. */
class CardHostView {
    final Activity activity;
    private final TrueViewLayout layout;

    CardHostView(Activity activity, TrueViewLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    /** A click on the ad, handled like any other on the layout. */
    void onAdClick(ClickEvent event) {
        // Goes through the layout's onAction, so clicks from a card or a guide share the layout's
        // handling.
        layout.onAction(event);
    }

    /** The end card's listener. */
    static class CardHostListener implements BaseCardView.ActionListener {
        final CardHostView host;

        CardHostListener(CardHostView host) {
            this.host = host;
        }
    }

    /** A guide's listener. */
    static class TapHintListener implements CountDownTimer2.TapListener {
        final CardHostView host;

        TapHintListener(CardHostView host) {
            this.host = host;
        }
    }
}
