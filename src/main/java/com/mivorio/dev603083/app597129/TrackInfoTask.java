package com.mivorio.dev603083.app597129;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of an episode's file or URL on a worker thread and
 * hands them to the callback on the main thread: null when the source could not be read.
 */
class TrackInfoTask extends ExpandTask<String, String[]>
{
    private final TrackInfoCallback callback;

    TrackInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Network sources need the headers form of setDataSource.
            if (uris[0].startsWith("http"))
            {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(uris[0]);
            }
            // The tags are read before finally runs, so the release below cannot affect them.
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        // Runs on the main thread, so the callback may change the activity's fields and dialogs.
        callback.onTrackInfo(tags);
    }

    /**
     * Title, artist, album and year, each "" when the source has no such tag.
     */
    static String[] readTags(MediaMetadataRetriever retriever)
    {
        // This order is what TrackInfoCallback reads as tags[0] to tags[3].
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] tags = new String[keys.length];
        for (int i = 0; i < keys.length; i++)
        {
            String value = retriever.extractMetadata(keys[i]);
            // Trimmed so that a tag of only whitespace counts as empty in the all-empty check.
            tags[i] = value != null ? value.trim() : "";
        }
        return tags;
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (Exception e)
        {
            // Nothing is left to read from it either way.
        }
    }
}
