package com.norvabex.sspsdk.card;

import com.norvabex.sspsdk.core.ad.AdOrder;

import org.json.JSONObject;

/**
 * How the reward screen of an order behaves, from its uiConfig: displayMode (0 card over the
 * video, 1 beside it, 2 page open under it), the guide over the video (guideType 1 tap hint,
 * 2 limited countdown, 5 the card's download animation, at second guideSecond; endGuideType
 * after play), backDisabled, and the download button's animations (3 pulse, 4 shake,
 * 5 particles) fullScreenAnim, halfScreenAnim, rewardAnim, stateAnim.
 */
class AdViewState {
    private final JSONObject ui;

    AdViewState(AdOrder order) {
        // Without a uiConfig every value takes its default: mode 0, no guides, back allowed and no
        // animations.
        ui = order.getUiConfig() != null ? order.getUiConfig() : new JSONObject();
    }

    int getDisplayMode() {
        return ui.optInt("displayMode");
    }

    /** The guide for this second of play (-1: after it); 0 for none. */
    int resolveState(int second) {
        if (second < 0) {
            return ui.optInt("endGuideType");
        }
        // A guide shows only at exactly guideSecond. Without guideSecond the default -1 matches no
        // second from 0 up.
        return second == ui.optInt("guideSecond", -1) ? ui.optInt("guideType") : 0;
    }

    boolean isBackAllowed() {
        // Only 1 disables back; a missing or any other value allows it.
        return ui.optInt("backDisabled") != 1;
    }

    int getFullScreenAnimType() {
        return ui.optInt("fullScreenAnim");
    }

    int getHalfScreenAnimType() {
        return ui.optInt("halfScreenAnim");
    }

    int getRewardAnimation() {
        return ui.optInt("rewardAnim");
    }

    int getStateAnimation() {
        return ui.optInt("stateAnim");
    }
}
