/*
 * Robolectric tests of the formatting the screens show: play times, byte sizes, progress units,
 * publication dates, and the episode screen's position and date lines. The first two tests call
 * TimeFormatter and DateParser directly. The third builds a playlist from the app's track resource
 * array, installs it as the current playlist, then opens the episode screen at its first and last
 * index and reads the text views.
 */
package com.mivorio.dev603083.app597129;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The rules the screens rest on: times, sizes and dates as shown, and the episode screen's lines.
 */
@RunWith(RobolectricTestRunner.class)
public class FormatRulesTest {

    @Test
    public void timesAndSizesFormatAsShown() {
        // Times in milliseconds truncate to whole seconds: 999 gives 0:00, 83000 is 83 s or 1:23,
        // and 3723000 is 3723 s, shown as 62:03 because minutes do not roll into hours.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:23", TimeFormatter.format(83000));
        assertEquals("62:03", TimeFormatter.format(3723000));
        assertEquals("1:35", TimeFormatter.formatSeconds(95));
        Context context = RuntimeEnvironment.getApplication();
        // Sizes scale by 1000 with two decimals: 1500 B reads 1.50 kB and 2,000,000 B reads 2.00
        // MB, while 500 stays in bytes.
        assertEquals("Downloading 1.50 kB of 2.00 MB",
                TimeFormatter.formatProgress(context, 1500, 2000000, context.getString(R.string.downloading_x_of_y_bytesize)));
        assertEquals("Downloading 500 B", TimeFormatter.formatSize(context, 500, context.getString(R.string.downloading_x_bytesize)));
        // Byte counts beyond an int still fit a progress bar.
        assertEquals(4882812, TimeFormatter.toProgressUnits(5000000000L));
    }

    @Test
    public void datesOfFeedsAndTagsParseAndAnythingElseIsNull() {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes every field, milliseconds included, so the expected instant is exactly
        // 2015-06-02 10:00:00 UTC.
        utc.clear();
        utc.set(2015, Calendar.JUNE, 2, 10, 0, 0);
        long expected = utc.getTimeInMillis();
        assertEquals(expected, DateParser.parse("Tue, 02 Jun 2015 10:00:00 GMT").getTime());
        // A one-digit day parses, and 12:00 at +0200 is the same instant as 10:00 GMT.
        assertEquals(expected, DateParser.parse("Tue, 2 Jun 2015 12:00:00 +0200").getTime());
        assertEquals(expected, DateParser.parse("2015-06-02T10:00:00Z").getTime());
        // ISO 8601 with an offset parses after the surrounding spaces are trimmed.
        assertEquals(expected, DateParser.parse(" 2015-06-02T12:00:00+02:00 ").getTime());
        Calendar local = Calendar.getInstance();
        // A year on its own parses as January of that year, checked in the local zone.
        local.setTime(DateParser.parse("2015"));
        assertEquals(2015, local.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, local.get(Calendar.MONTH));
        // Trailing text, an impossible month and day, a word, an empty string and null all give
        // null rather than a partial date.
        assertNull(DateParser.parse("2015-06-02 and more"));
        assertNull(DateParser.parse("2015-13-45"));
        assertNull(DateParser.parse("spring"));
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse(null));
    }

    @Test
    public void episodeScreenShowsPositionAndDateOfFirstAndLastEpisode() {
        // This test starts its own host and stops it at the end, since the class has no setUp.
        AppHost host = AppHost.start();
        Context context = host.app;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "com.mivorio.dev603083.app597129.Podcast34772_Episode";
        builder.items = new ArrayList<AudioItem>();
        String[] files = context.getResources().getStringArray(R.array.Podcast34772_track_files);
        // Each resource file name serves as both uri and title of its item.
        for (String file : files) {
            AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
            item.uri = file;
            item.title = file;
            builder.items.add(item.build());
        }
        Playlist playlist = builder.build();
        // The first item gets a date that parses and the last one a text that does not.
        playlist.getItem(0).pubDate = "Tue, 02 Jun 2015 10:00:00 GMT";
        playlist.getItem(files.length - 1).pubDate = "sometime in spring";
        // The playlist is installed before the screen opens, so the screen reads this one.
        Podcast34772_PlaylistManager.setCurrentPlaylist(playlist);

        Podcast34772_Episode first = host.launch(Podcast34772_Episode.class,
                new Intent(context, Podcast34772_Episode.class).putExtra("TRACK_INDEX", 0)).get();
        assertEquals("1 of " + files.length, text(first, R.id.track_text));
        // A date older than a week reads as the date itself.
        assertEquals("Jun 2, 2015", text(first, R.id.date_text));

        Podcast34772_Episode last = host.launch(Podcast34772_Episode.class,
                new Intent(context, Podcast34772_Episode.class).putExtra("TRACK_INDEX", files.length - 1)).get();
        assertEquals(files.length + " of " + files.length, text(last, R.id.track_text));
        // A date that does not parse is shown as it is.
        assertEquals("sometime in spring", text(last, R.id.date_text));
        host.stopAll();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
