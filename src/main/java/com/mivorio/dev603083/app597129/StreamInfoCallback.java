package com.mivorio.dev603083.app597129;

/**
 * Takes a live stream's status to Podcast34772's track-info dialog. A stream whose status page
 * could not be read is remembered in lastBadUri and shown with empty status.
 */
class StreamInfoCallback
{
    private final Podcast34772 activity;
    private final AudioItem audioItem;

    StreamInfoCallback(Podcast34772 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * Runs on the main thread; status is null when the page could not be fetched or read.
     */
    void onStreamStatus(StreamStatus status)
    {
        // A failed fetch still opens the dialog. The stream is remembered as bad and shown with
        // the shared empty status.
        if (status == null)
        {
            activity.lastBadUri = audioItem.uri;
            status = StreamStatus.empty();
        }
        activity.showTrackInfo(audioItem, status);
    }
}
