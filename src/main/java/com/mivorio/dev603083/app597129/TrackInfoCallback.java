package com.mivorio.dev603083.app597129;

/**
 * Takes a track-info task's tags to Podcast34772's track-info dialog, or reports that the file
 * could not be read or carries no tags.
 */
class TrackInfoCallback
{
    private final Podcast34772 activity;
    private final AudioItem audioItem;

    TrackInfoCallback(Podcast34772 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * Runs on the main thread with title, artist, album and year, or null when reading failed. An
     * empty title is shown as the dialog's "no title" text.
     */
    void onTrackInfo(String[] tags)
    {
        // Cleared before any branch, so every outcome below leaves no running task or pending item
        // behind.
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;

        if (tags == null)
        {
            new TrackInfoErrorRunnable(activity, audioItem).run();
            return;
        }
        // readTags gives "" and never null for a missing tag, so four empty tags means the file
        // carries no tag info.
        if ((tags[0] + tags[1] + tags[2] + tags[3]).length() == 0)
        {
            new NoTrackInfoRunnable(activity).run();
            return;
        }

        // The progress dialog must be gone before the info dialog opens. TrackInfoErrorRunnable
        // removes it on its own path.
        activity.removeDialog(Podcast34772.DIALOG_ID_GETTING_TRACK_INFO);
        activity.trackInfoTitle = tags[0];
        activity.trackInfoArtist = tags[1];
        activity.trackInfoAlbum = tags[2];
        activity.trackInfoYear = tags[3];
        // Empty: a file's tags carry no stream status.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Podcast34772.DIALOG_ID_TRACK_INFO);
    }
}
