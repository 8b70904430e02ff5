package com.mivorio.dev603083.app597129;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page on a worker thread and hands the StreamStatus read from it
 * to the callback on the main thread: null when the page could not be fetched or read.
 */
class HtmlFetchTask extends ExpandTask<String, StreamStatus>
{
    private final StreamInfoCallback callback;

    HtmlFetchTask(StreamInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected StreamStatus doInBackground(String... urls)
    {
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection)new URL(urls[0]).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // A stream server answers a browser with its status page rather than with the audio.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setRequestProperty("Accept", "text/html");

            // Anything but an HTML page (the audio itself, an error) is not read: a live stream
            // would never end.
            String type = conn.getContentType();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK || type == null || !type.startsWith("text/html"))
            {
                return null;
            }
            int at = type.indexOf("charset=");
            // Without a charset parameter the body is decoded as ISO-8859-1.
            String charset = at >= 0 ? type.substring(at + 8).trim() : "ISO-8859-1";

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Checked before each read so a cancelled task stops within one 8 KB chunk; after
            // cancel, AsyncTask calls onCancelled instead of onPostExecute.
            while (!isCancelled() && (n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
            }
            in.close();
            return StreamStatus.parse(out.toString(charset));
        }
        catch (IOException e)
        {
            // Network failures and an unknown charset name from toString both end up here and
            // reach the callback as null.
            return null;
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamStatus status)
    {
        // Runs on the main thread; status may be null.
        callback.onStreamStatus(status);
    }
}
