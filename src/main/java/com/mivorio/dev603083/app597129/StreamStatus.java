package com.mivorio.dev603083.app597129;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream's status as its server's HTML status page shows it.
 *
 * The page is a table whose rows read "Label: value" once the tags are stripped. These rows are
 * read, other rows are ignored:
 *   Server Status:  anything (marks the page as a status page)
 *   Stream Status:  "Stream is up at 128 kbps with 3 of 100 listeners (2 unique)" gives online,
 *                   bitrate (kbps), current, max and unique listeners; any other text is offline
 *   Listener Peak:  a number
 *   Current Song:   the song title
 * A page with none of these rows is not a status page.
 */
final class StreamStatus
{
    /**
     * All counts zero and an empty title. Every caller gets this one object, so it must never be
     * changed.
     */
    private static final StreamStatus EMPTY = new StreamStatus();
    private static final Pattern STREAM_UP = Pattern.compile(
            "up at (\\d+) kbps with (\\d+) of (\\d+) listeners \\((\\d+) unique\\)");
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The one status that stands for "none": callers compare against it by identity.
     */
    static StreamStatus empty()
    {
        return EMPTY;
    }

    String getSongTitle()
    {
        return songTitle;
    }

    /**
     * Returns the status read from a status page, or null when the page has no status rows.
     */
    @SuppressWarnings("deprecation")
    static StreamStatus parse(String html)
    {
        StreamStatus status = new StreamStatus();
        boolean found = false;
        // Splits before each <tr opening tag (any case, followed by a space or >), one piece per
        // row. Text before the first row is a piece too and is read like any row.
        for (String row : html.split("(?i)<tr[\\s>]"))
        {
            // Html.fromHtml turns &nbsp; into U+00A0, which trim() does not strip. Mapping it to a
            // space lets labels and values trim cleanly.
            String text = Html.fromHtml(row).toString().replace('\u00a0', ' ');
            // Only the first colon splits, so a song title that holds colons is kept whole.
            int colon = text.indexOf(':');
            if (colon < 0)
            {
                continue;
            }
            String label = text.substring(0, colon).trim();
            String value = text.substring(colon + 1).trim();
            if (label.equalsIgnoreCase("Server Status"))
            {
                found = true;
            }
            else if (label.equalsIgnoreCase("Stream Status"))
            {
                found = true;
                // find(), not matches(): the value begins "Stream is" before "up at". A value that
                // does not match leaves online at 0, which means offline, but still marks a status
                // page.
                Matcher m = STREAM_UP.matcher(value);
                if (m.find())
                {
                    status.online = 1;
                    status.bitrate = Integer.parseInt(m.group(1));
                    status.currentListeners = Integer.parseInt(m.group(2));
                    status.maxListeners = Integer.parseInt(m.group(3));
                    status.uniqueListeners = Integer.parseInt(m.group(4));
                }
            }
            else if (label.equalsIgnoreCase("Listener Peak"))
            {
                found = true;
                // Takes the first run of digits only, for example 42 from "42 listeners".
                Matcher m = NUMBER.matcher(value);
                if (m.find())
                {
                    status.peakListeners = Integer.parseInt(m.group());
                }
            }
            else if (label.equalsIgnoreCase("Current Song"))
            {
                found = true;
                status.songTitle = value;
            }
        }
        // null rather than EMPTY lets the caller tell a page that is not a status page from one
        // whose counts are all zero.
        return found ? status : null;
    }
}
