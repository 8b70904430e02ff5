package com.mivorio.dev603083.app597129;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * TrackInfoTask for an episode bundled as an asset: reads the tags from the open descriptor, which
 * is closed afterwards.
 */
class AssetTrackInfoTask extends ExpandTask<AssetFileDescriptor, String[]>
{
    private final TrackInfoCallback callback;

    AssetTrackInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... afds)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Offset and length limit reading to this asset's bytes within the descriptor's file.
            retriever.setDataSource(afds[0].getFileDescriptor(), afds[0].getStartOffset(), afds[0].getLength());
            return TrackInfoTask.readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // Any failure to read the tags yields null, which is passed to the callback as it is.
            return null;
        }
        finally
        {
            // The retriever is released and the descriptor closed on every path, including
            // failure.
            TrackInfoTask.release(retriever);
            try
            {
                afds[0].close();
            }
            catch (IOException e)
            {
                // Already read or failed; nothing more to do.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        callback.onTrackInfo(tags);
    }
}
