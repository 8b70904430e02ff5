/*
 * Checks the episode list's track-info dialog in three cases: tags read from an episode through
 * ShadowMediaMetadataRetriever, toasts when there are no tags or reading throws, and a live
 * stream's status page. The status page is served by a local HttpServer and becomes the stream's
 * status lines. The fetch runs off the main thread, so awaitFetch pumps until the screen clears
 * pendingTrackInfoItem and then pumps once more to show what it posted. A stream whose page is not
 * HTML is fetched only once; statusRequests counts the server's hits to show that the second
 * request makes no new fetch.
 */
package com.mivorio.dev603083.app597129;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The track-info dialog of the episode list: tags read from an episode's file, a live stream's
 * status page, and the messages when there is nothing to show or reading fails.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The first episode's URI on the host's server, used as the key for the fake tags and the fake
     * failure.
     */
    private static final String URI = "http://localhost:" + AppHost.PORT + "/episode1.mp3";

    private AppHost host;
    private Podcast34772 list;
    private HttpServer statusServer;
    /**
     * Counts requests to the status server; it is atomic because the server's handler runs on its
     * own thread.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        list = (Podcast34772) host.launchLauncher().get();
    }

    @After
    public void tearDown() {
        if (statusServer != null) {
            statusServer.stop(0);
        }
        host.stopAll();
    }

    /** Chooses Track info in the row's long-press menu and waits for the fetch to end. */
    private void chooseTrackInfo(int index) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        // Finds the row by adapter position and builds its long-press menu.
        recycler.getLayoutManager().findViewByPosition(index).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            // Matches on the title text; if two items share it, the last one is kept.
            if (menu.getItem(i).getTitle().toString().equals(list.getString(R.string.track_info_dialog_title))) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("no Track info in the row menu", chosen);
        // onContextItemSelected must return true, meaning the screen handled the choice.
        assertTrue(list.onContextItemSelected(chosen));
        awaitFetch();
    }

    private void awaitFetch() {
        // The host stops pumping when the main looper is quiet; the fetch runs on a worker thread.
        long end = System.currentTimeMillis() + 20_000;
        // Loops in slices of at most 1 s, up to 20 s, until the worker clears the pending item.
        while (list.pendingTrackInfoItem != null && System.currentTimeMillis() < end) {
            host.pumpUntil(() -> list.pendingTrackInfoItem == null, 1_000);
        }
        // One more pump shows whatever the finished fetch posted to the main thread.
        host.pump();
    }

    /** Robolectric's removeDialog forgets the dialog without dismissing it, so that is what is checked. */
    private void assertGettingInfoClosed() {
        // A null dialog for this id means the getting-info dialog was removed.
        assertEquals(null, shadowOf(list).getDialogById(Podcast34772.DIALOG_ID_GETTING_TRACK_INFO));
    }

    private TextView shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The most recent dialog must be showing before its fields are read.
        assertTrue(dialog.isShowing());
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null for a field that is INVISIBLE or GONE, so tests can assert that a field was
        // left out.
        return view.getVisibility() == View.VISIBLE ? view : null;
    }

    private void serveStatusPage(String contentType, String body) throws Exception {
        // Port 0 takes any free port; streamInfo reads back the one chosen.
        statusServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        statusServer.createContext("/", exchange -> {
            statusRequests.incrementAndGet();
            // Encoded as ISO-8859-1, and the byte length is sent as the Content-Length.
            byte[] bytes = body.getBytes("ISO-8859-1");
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        statusServer.start();
    }

    /** Asks for the track info of a live stream served by the local status server. */
    private void streamInfo() {
        AudioItem radio = new AudioItem("http://localhost:" + statusServer.getAddress().getPort() + "/",
                "Radio", "Live all day", null, null, null, null, 0, AudioItem.ItemType.LIVE_STREAM);
        // Sets the pending item and opens the getting-info dialog directly, the state that
        // choosing Track info leads to, without going through a row.
        list.pendingTrackInfoItem = radio;
        list.showDialog(Podcast34772.DIALOG_ID_GETTING_TRACK_INFO);
        awaitFetch();
    }

    @Test
    public void rowMenuShowsTheTagsOfTheEpisode() {
        ShadowMediaMetadataRetriever.addMetadata(URI, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        ShadowMediaMetadataRetriever.addMetadata(URI, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Artist");

        chooseTrackInfo(0);

        assertGettingInfoClosed();
        assertEquals("Tagged Title", shown(R.id.title_text).getText().toString());
        assertEquals("Tagged Artist", shown(R.id.artist_text).getText().toString());
        // Album and status fields stay hidden: no album tag was given and the item is not a
        // stream.
        assertEquals(null, shown(R.id.album_text));
        assertEquals(null, shown(R.id.shoutcast_text));
        assertEquals("A first look at the show and what is coming up.", shown(R.id.description_text).getText().toString());
    }

    @Test
    public void noTagsOrAnUnreadableFileGiveAMessageAndNoDialog() {
        // Row 1 has no tags registered, so the screen shows the track_info_none toast and no
        // dialog.
        chooseTrackInfo(1);
        assertEquals(list.getString(R.string.track_info_none), ShadowToast.getTextOfLatestToast());
        assertGettingInfoClosed();
        assertEquals(null, shadowOf(list).getDialogById(Podcast34772.DIALOG_ID_TRACK_INFO));

        // Makes reading the first episode's data source throw; the error toast names that
        // episode's title.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(URI), new IllegalArgumentException("bad file"));
        chooseTrackInfo(0);
        assertEquals(list.getString(R.string.track_info_error, "Episode 1: Getting Started"),
                ShadowToast.getTextOfLatestToast());
        assertGettingInfoClosed();
        assertEquals(null, shadowOf(list).getDialogById(Podcast34772.DIALOG_ID_TRACK_INFO));
    }

    @Test
    public void streamStatusPageGivesListenersBitrateAndSong() throws Exception {
        serveStatusPage("text/html", "<html><body><table>"
                + "<tr><td><font class=default>Server Status: </font></td><td><font class=default><b>Server is currently up and public.</b></td></tr>"
                + "<tr><td><font class=default>Stream Status: </font></td><td><font class=default><b>Stream is up at 128 kbps with <B>3 of 100 listeners (2 unique)</b></b></td></tr>"
                + "<tr><td><font class=default>Listener Peak: </font></td><td><font class=default><b>17</b></td></tr>"
                + "<tr><td><font class=default>Current Song: </font></td><td><font class=default><b>Artist &amp; Band - Song</b></td></tr>"
                + "</table></body></html>");

        streamInfo();

        String sep = System.getProperty("line.separator");
        // The title is the stream's name, a blank line, then the current song, with &amp; decoded
        // to &.
        assertEquals("Radio" + sep + sep + "Artist & Band - Song", shown(R.id.title_text).getText().toString());
        // Traced from the page: up gives online, "3 of 100 listeners (2 unique)" gives current 3
        // and unique 2, the peak is 17, the maximum 100 and the bitrate 128.
        assertEquals(list.getString(R.string.metadata_status_online) + sep
                + list.getString(R.string.metadata_current_listeners, 3, 2) + sep
                + list.getString(R.string.metadata_peak_listeners, 17) + sep
                + list.getString(R.string.metadata_max_listeners, 100) + sep
                + list.getString(R.string.metadata_bitrate, 128), shown(R.id.shoutcast_text).getText().toString());
        // A page that reads correctly leaves lastBadUri unset.
        assertEquals(null, list.lastBadUri);
    }

    @Test
    public void streamWithoutStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
        // The audio/mpeg content type marks the response as not a status page.
        serveStatusPage("audio/mpeg", "not a page");

        streamInfo();
        assertEquals("Radio", shown(R.id.title_text).getText().toString());
        assertEquals(null, shown(R.id.shoutcast_text));
        // The first request reaches the server once and shows only the name.
        assertEquals(1, statusRequests.get());

        streamInfo();
        assertEquals("Radio", shown(R.id.title_text).getText().toString());
        // The count is still 1: the second request did not contact the server.
        assertEquals(1, statusRequests.get());
    }
}
