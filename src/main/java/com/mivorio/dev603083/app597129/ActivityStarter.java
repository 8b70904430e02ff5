package com.mivorio.dev603083.app597129;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, for example after an interstitial ad.
 */
final class ActivityStarter implements Runnable {
    private final Activity activity;
    private final Intent intent;

    ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Runs on whichever thread calls run; the activity and intent are held until then.
        activity.startActivity(intent);
    }
}
