package com.mivorio.dev603083.app597129;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a file over HTTP into local storage, reporting progress to a callback that can stop it.
 */
public final class FileFetcher {

    /**
     * Receives the size of the download, then its progress every getChunkSize() bytes and at the
     * end. onProgress returns true to stop the download.
     */
    public interface FetchCallback {
        int getChunkSize();

        boolean onProgress(long bytesDownloaded);

        void setTotalBytes(long bytes);
    }

    private FileFetcher() {
    }

    /**
     * Opens and connects an HTTP connection. An answer of 400 or above is thrown as an IOException
     * that carries the status line.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        URLConnection c = new URL(url).openConnection();
        // A non-HTTP URL is refused before any request is sent.
        if (!(c instanceof HttpURLConnection))
            throw new IOException("Not an HTTP address: " + url);
        HttpURLConnection con = (HttpURLConnection) c;
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);
        if (accept != null)
            con.setRequestProperty("Accept", accept);
        if (userAgent != null)
            con.setRequestProperty("User-Agent", userAgent);
        // getResponseCode() sends the request, so every header must be set before this line.
        int code = con.getResponseCode();
        if (code >= 400) {
            String message = "HTTP " + code + " " + con.getResponseMessage();
            // Disconnected here because the caller gets no connection to close.
            con.disconnect();
            throw new IOException(message);
        }
        return con;
    }

    /**
     * True when the answer's media type (parameters left out) is one of the given types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection con, Collection<String> types) {
        String type = con.getContentType();
        // An answer without a Content-Type header is not refused.
        if (type == null)
            return false;
        int pos = type.indexOf(';');
        if (pos >= 0)
            type = type.substring(0, pos);
        // "Text/HTML; charset=UTF-8" becomes "text/html".
        type = type.trim().toLowerCase(Locale.US);
        for (String t : types) {
            if (type.equalsIgnoreCase(t))
                return true;
        }
        return false;
    }

    /**
     * Writes the answer's body to file. A download that is stopped by the callback or fails leaves
     * no partial file behind.
     */
    public static void download(HttpURLConnection con, File file, FetchCallback callback) throws IOException {
        boolean complete = false;
        try (InputStream in = con.getInputStream()) {
            long total = con.getContentLength();
            // getContentLength() gives -1 when the size is unknown; the callback then gets 0.
            callback.setTotalBytes(Math.max(total, 0));
            File folder = file.getParentFile();
            if (folder != null)
                folder.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                // With a chunk of 100000 and full 8192-byte reads, the first report comes at
                // 106496 bytes, the next at 212992: at least one chunk after the last report.
                long nextReport = callback.getChunkSize();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done >= nextReport) {
                        if (callback.onProgress(done))
                            return;
                        nextReport = done + callback.getChunkSize();
                    }
                }
                out.flush();
                // The final report sees the full count; true from it still discards the finished
                // file.
                complete = !callback.onProgress(done);
            }
        } finally {
            con.disconnect();
            // The output stream is already closed here, so the file can be deleted on failure and
            // on stop alike.
            if (!complete)
                file.delete();
        }
    }
}
