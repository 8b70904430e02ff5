package com.mivorio.dev603083.app597129;

import android.widget.Toast;

/**
 * Closes the "getting track info" dialog and says that the episode's track info could not be read.
 */
class TrackInfoErrorRunnable implements Runnable
{
    private final Podcast34772 activity;
    private final AudioItem audioItem;

    TrackInfoErrorRunnable(Podcast34772 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void run()
    {
        // removeDialog also drops the dialog's saved state, so it is built anew next time.
        activity.removeDialog(Podcast34772.DIALOG_ID_GETTING_TRACK_INFO);
        // The string takes the episode title as its one format argument.
        Toast.makeText(activity, activity.getString(R.string.track_info_error, audioItem.title), Toast.LENGTH_LONG).show();
    }
}
