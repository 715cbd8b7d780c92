/*
 * Connects the drag container to its card: drags resize the card within heightRange, and taps are
 * recorded for the double-tap check and, for DEFAULT click-type ads, dispatched at once.
 */
package com.norvabex.sspsdk.card;

import android.view.ViewGroup;

import com.norvabex.sspsdk.widget.drag.WebViewContainer;
import com.norvabex.sspsdk.constant.AdType;
import com.norvabex.sspsdk.constant.ClickArea;

class WebViewDragListener implements WebViewContainer.ContainerListener {
    final DownloadCardView cardView;

    WebViewDragListener(DownloadCardView cardView) {
        this.cardView = cardView;
    }

    @Override
    public void onDrag(float totalDistanceX, float totalDistanceY) {
        // update size
        int newHeight = cardView.getMeasuredHeight() - (int) totalDistanceY;
        // A positive total drag shrinks the card, and any excess past a limit is added back.
        // Example: measured 1000, range [904, 1653], total -800 gives 1800, adds 147, so the
        // height set is 1653.
        if (newHeight < cardView.heightRange[0]) {
            totalDistanceY += newHeight - cardView.heightRange[0];
        } else if (newHeight > cardView.heightRange[1]){
            totalDistanceY += newHeight - cardView.heightRange[1];
        }

        ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
        layoutParams.height = cardView.getMeasuredHeight() - (int) totalDistanceY;
        cardView.setLayoutParams(layoutParams);
    }

    @Override
    public void onTap() {
        // remembered so that a web view click right after it counts as a double tap
        cardView.clickTimestamps[0] = 1;
        cardView.clickTimestamps[1] = System.currentTimeMillis();

        if (cardView.adData.getClickType() == AdType.DEFAULT) {
            cardView.dispatchAction(ClickArea.HALF_WEBVIEW);
        }
    }

}
