package com.norvabex.sspsdk.card;

import com.norvabex.sspsdk.widget.drag.WebViewContainer;

/** Stops the download button's animation once the user handles the page above it. */
class ButtonTouchListener implements WebViewContainer.ContainerListener {
    private final DownloadCardView card;

    ButtonTouchListener(DownloadCardView card) {
        this.card = card;
    }

    @Override
    public void onDrag(float totalDistanceX, float totalDistanceY) {
        // Any drag, whatever its distance, counts the same as a tap.
        card.clearAnimations();
    }

    @Override
    public void onTap() {
        card.clearAnimations();
    }
}
