package com.norvabex.sspsdk;

import android.app.Activity;
import android.view.View;

/** A loaded ad. */
public interface IQyAd {
    /**
     * Shows the ad in the activity: reward, full-screen and interstitial ads over it, splash ads
     * added to its content full screen, banner and native ads (banner orders) at its bottom.
     */
    void show(Activity activity);

    /** The ad's view, for a place of the app's own choosing; null for the full-screen kinds. */
    View getAdView();

    void setAdInteractionListener(IQYNative.AdInteractionListener listener);
}
