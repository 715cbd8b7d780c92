package com.norvabex.sspsdk.constant;

/**
 * Layouts of the reward screen; TrueViewLayout and AppCardView switch on the ordinals. The names
 * read "video in screen": the video's orientation, then the screen's.
 */
public enum CardState {
    QY_REWARD_PORTRAIT_IN_PORTRAIT,
    QY_REWARD_LANDSCAPE_IN_PORTRAIT,
    QY_REWARD_LANDSCAPE_IN_LANDSCAPE,
    QY_REWARD_PORTRAIT_IN_LANDSCAPE,
    QY_REWARD_LANDSCAPE_IN_PORTRAIT_HALF,
    QY_REWARD_PORTRAIT_IN_PORTRAIT_HALF,
    QY_REWARD_LANDSCAPE_IN_LANDSCAPE_HALF,
    QY_REWARD_PORTRAIT_IN_LANDSCAPE_HALF,
    QY_REWARD_LANDSCAPE_IN_PORTRAIT_AUTO_OPEN,
    QY_REWARD_PORTRAIT_IN_PORTRAIT_AUTO_OPEN;

    /**
     * @param styleType   the screen: 2 for landscape, anything else portrait
     * @param orientation the creative: 2 for a portrait video, anything else landscape
     * @param displayMode 0 the card over the video, 1 the card beside it, 2 the page opened under
     *                    it (portrait screens only)
     */
    public static CardState resolve(int styleType, int orientation, int displayMode) {
        boolean portraitVideo = orientation == 2;
        if (styleType == 2) {
            // Landscape screen: base 2 or 3 by the video, plus 4 for any mode but 0. A portrait
            // video in mode 1 gives index 7.
            return values()[(portraitVideo ? 3 : 2) + (displayMode == 0 ? 0 : 4)];
        }
        if (displayMode == 2) {
            return portraitVideo ? QY_REWARD_PORTRAIT_IN_PORTRAIT_AUTO_OPEN : QY_REWARD_LANDSCAPE_IN_PORTRAIT_AUTO_OPEN;
        }
        // Portrait screen: mode 1 gives 4 or 5, and the other modes give 0 or 1. A landscape video
        // in mode 0 gives index 1.
        return values()[displayMode == 1 ? (portraitVideo ? 5 : 4) : (portraitVideo ? 0 : 1)];
    }
}
