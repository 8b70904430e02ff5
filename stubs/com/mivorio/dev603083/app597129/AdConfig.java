package com.mivorio.dev603083.app597129;

/**
 * Stand-in for the ad service's settings: it shows no ad, and runs the follow-up of an
 * interstitial at once.
 */
final class AdConfig {
    private AdConfig() {
    }

    enum AdPlacement {
        CONTENT
    }
}
