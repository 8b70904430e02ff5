package com.mivorio.dev603083.app597129;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad, and runs the follow-up of an interstitial at once.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
        loadAd(activity, layout, AdConfig.AdPlacement.CONTENT);
    }

    static void runAfterInterstitial(Activity activity, Runnable followUp) {
        followUp.run();
    }

    static void onActivityStopped(Activity activity) {
    }

    static void onActivityRestart() {
    }
}
