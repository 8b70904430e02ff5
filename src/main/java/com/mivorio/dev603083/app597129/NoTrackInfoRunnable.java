package com.mivorio.dev603083.app597129;

import android.widget.Toast;

/**
 * Closes the "getting track info" dialog and says that there is no track info to show.
 */
class NoTrackInfoRunnable implements Runnable
{
    private final Podcast34772 activity;

    NoTrackInfoRunnable(Podcast34772 activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        // Removing the dialog, not just dismissing it, drops it, so the next showDialog builds it
        // again.
        activity.removeDialog(Podcast34772.DIALOG_ID_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.track_info_none, Toast.LENGTH_LONG).show();
    }
}
