/*
 * Shows one episode of the current podcast playlist: its title, position in the list, date and
 * description, plus a player bar with play and pause buttons, a seek bar and elapsed and total
 * time. The activity binds to AudioService for playback and to AudioCacheService for download
 * status and saved positions. Three local broadcast receivers, one each for the audio service, the
 * file downloader and the cache service, keep the views and the download, cancel, delete and
 * go-to-track menu entries in step with those services. onStart resolves the playlist and track,
 * binds both services and registers the receivers, and onStop saves the cache and undoes all of
 * it, so service references and receivers are only live between those two callbacks. Most actions
 * call the bound service directly and otherwise fall back to starting the service with an action
 * intent. trackIndex picks the episode, and getCurrentFile turns it into the URI that keys every
 * cache call.
 */
package com.mivorio.dev603083.app597129;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev603083.app597129.AudioService.PlaybackState;
import com.mivorio.dev603083.app597129.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast34772_Episode extends MivorioActivity {

    /**
     * Position of this screen's parent class name in R.array.activity_000_classes. It stays -1
     * until onCreate finds a match and is later passed to NavigationIndexProvider when loadTrack
     * builds its category string.
     */
    int parentIndex = -1;
    /**
     * Index of the shown episode in playlist, or -1 before any track is loaded. Only loadTrack
     * assigns it, and only after getItem returned an item, so a non -1 value always refers to an
     * index that resolved at the time. It is saved under the "Track" key in onSaveInstanceState.
     */
    private int trackIndex = -1;
    /**
     * Taken from Podcast34772_PlaylistManager in onStart and onNewIntent. audioConnection may swap
     * it for the service's own instance when both describe the same playlist, or adopt the
     * service's last playlist when this field is still null.
     */
    private Playlist playlist;
    /**
     * Not reassigned anywhere in this class, so onCreateOptionsMenu takes the branch that promotes
     * the share item to an always-shown action with its own icon.
     */
    private boolean showShareOption = true;

    /**
     * Last player bar colour received from the toolbar swatch. It is only written when the swatch
     * supplies a real colour, not -1.
     */
    private int toolbarColor;

    /**
     * Lazy lookup of the seek bar. Callers test the result for null and then use the seekBar field
     * directly, which works because this method has just stored the view there.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Options menu items kept from onCreateOptionsMenu so their visibility can be changed later
     * without a Menu reference. They stay null until the menu is created, which is why every use
     * checks for null.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Looked up lazily by hideDownloadProgress and by the downloader's PROGRESS handler.
     */
    private ProgressBar downloadProgress;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Looked up lazily by setStatusMessage and showCacheState. onStop clears it together with
     * seekBar, so the next use after a restart finds the view again.
     */
    private TextView statusView;

    /**
     * Resolves the effective CacheStatus for a file, consulting the cache service
     * when available and falling back to a caller-supplied default otherwise.
     */
    private CacheStatus resolveCacheState(String file, CacheStatus fallback) {
        // A service report of NONE counts as no information, the same as an unbound service. For
        // example, with fallback PLAYING, a service status of DOWNLOADED is returned as
        // DOWNLOADED, while NONE or a null cacheService gives PLAYING.
        CacheStatus status = cacheService != null
                ? cacheService.getStatus(file)
                : CacheStatus.NONE;
        return status != CacheStatus.NONE ? status : fallback;
    }

    /**
     * Each receiver is non-null only while it is registered: onStart creates and registers it, and
     * onStop unregisters it and sets it back to null.
     */
    private BroadcastReceiver audioReceiver;
    private BroadcastReceiver downloadReceiver;
    private BroadcastReceiver cacheReceiver;

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * The connecting flags are set just before bindService so that onStart does not bind a second
     * time while a connection is pending. The bound flags are set in onServiceConnected. onStop
     * clears both pairs and calls unbind when either flag of a pair is set.
     */
    private boolean audioBound;
    private boolean cacheBound;
    private boolean audioConnecting;
    private boolean cacheConnecting;

    private LocalBroadcastManager broadcastManager;
    /**
     * Gates the download related options and context menu entries. It is not changed in this
     * class.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Applies the given colour to the player icons and texts.
     * Pass -1 to use the colour of the toolbar theme.
     */
    private void applyToolbarColor(int color) {
        // -1 asks for the toolbar theme's primary text colour. If the theme does not define
        // toolbar_theme, resolveAttribute yields 0 and iconTint keeps whatever value it already
        // had.
        if (color == -1) {
            int attr = ScreenUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                iconTint = ScreenUtils.getPrimaryTextColor(ScreenUtils.createThemedContext(this, attr));
            }
        } else {
            iconTint = color;
        }

        // Each control is looked up and null-checked on its own because the player bar comes from
        // a ViewStub that onCreate may have hidden when inflation returned nothing.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN replaces the icon's colour with the tint while keeping the icon's own alpha,
            // so only the glyph shape is recoloured.
            playIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconTint);
        }
        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(iconTint);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconTint);
        }

        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(iconTint);
        }
        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(iconTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int playerBarColor, int toolbarTextColor) {
        // A swatch colour of -1 leaves both backgrounds at their theme colour. The text tint is
        // still applied, and a toolbarTextColor of -1 falls back to the theme colour inside
        // applyToolbarColor.
        if (playerBarColor != -1) {
            toolbarColor = playerBarColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(toolbarTextColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34772_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything else because onStart registers all three receivers with this
        // manager and onStop unregisters them from it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast34772_activity_title);

        // Inflate the episode controls into the stub
        ViewStub audioControls = findViewById(R.id.music_controls);
        // The stub is replaced by episode_controls. An inflated id of View.NO_ID keeps the id
        // from that layout. If inflation yields nothing, the stub is hidden.
        if (audioControls != null) {
            audioControls.setLayoutResource(R.layout.episode_controls);
            audioControls.setInflatedId(View.NO_ID);
            View inflated = audioControls.inflate();
            if (inflated == null) {
                audioControls.setVisibility(View.GONE);
            }
        }

        // The view fields may already be set, so each lookup only happens when the field is still
        // null. The same fallback is repeated in updatePlayPauseButtons.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing the play button, the pause button or the buttons area opens the menu
            // that onCreateContextMenu builds and onContextItemSelected handles.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The array holds class names relative to the application package. Each entry is prefixed
        // with getPackageName() plus a dot and compared with the fully qualified parent name. For
        // example, an entry "Podcast34772" matches only when the application package is
        // com.mivorio.dev603083.app597129. The outer loop runs over a single array and stops once
        // an index is found; with no match the index stays -1.
        if (parentIndex == -1) {
            for (int activityArrayId : new int[] { R.array.activity_000_classes }) {
                parentIndex = -1;
                String[] parentNames = getResources().getStringArray(activityArrayId);
                String packagePrefix = getPackageName() + ".";
                String parentName = "com.mivorio.dev603083.app597129.Podcast34772";
                for (int i = 0; i < parentNames.length; i++) {
                    if (parentName.equals(packagePrefix + parentNames[i])) {
                        parentIndex = i;
                        break;
                    }
                }

                if (parentIndex != -1) {
                    break;
                }
            }
        }

        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing, so a saved state without "Track"
            // selects the first episode rather than -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast34772_PlaylistManager.getCurrentPlaylist();
                loadTrack(requestedTrackIndex);
            }
        }

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys on this screen adjust the music stream that playback
        // uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Applies the theme tint right away. onToolbarSwatchReady can override it later with a
        // colour taken from the swatch.
        applyToolbarColor(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These four items are cached here so that onPrepareOptionsMenu, updateGotoTrackItem and
        // updateCacheMenuItems can toggle them. Any item missing from the menu resource stays null
        // and is skipped by those methods.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The up or parent navigation is offered only when ThemeHelper reports the "material"
        // theme.
        return themeHelper.isTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array that onCreate searches to work out parentIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
                finish();
                super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Cases that return handle their action in place. Only preferences and share break out of
        // the switch to reach the shared startActivity call at the end.
        switch (item.getItemId()) {
            case R.id.cancel_download:
                // Cancel works only through the bound service. Unlike delete and download, it has
                // no intent fallback, so with the cache service unbound the selection does
                // nothing.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    // Without a bound cache service, the delete request is sent as an action
                    // intent that carries the episode URI in the FROM_URI extra. The cache
                    // service's DELETED broadcast later updates this screen.
                    Intent deleteIntent = new Intent("com.mivorio.dev603083.app597129.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev603083.app597129.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;

            case R.id.download:
                if (cacheService != null) {
                    // The false here matches the AUTOPLAY=false extra of the intent fallback
                    // below, so both routes request the same download.
                    cacheService.downloadAndPlay(getCurrentFile(), false);
                }
                else {
                    Intent downloadIntent = new Intent("com.mivorio.dev603083.app597129.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev603083.app597129.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev603083.app597129.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            case R.id.goto_current_track:
                {
                    int messageId;
                    // Jumps the view to the playlist's current index. A toast explains why nothing
                    // happened when that index is -1 or there is no playlist.
                    if (playlist != null) {
                        int currentTrackIndex = playlist.getCurrentIndex();
                        if (currentTrackIndex != -1) {
                            loadTrack(currentTrackIndex);
                            return true;
                        }
                        messageId = R.string.no_current_track;
                    }
                    else {
                        messageId = R.string.error_no_playlist;
                    }
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    return true;
                }

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.rewind:
                // Rewind only acts while the audio service plays this playlist. It resets the
                // service position and the stored progress of the playlist's current item, which
                // need not be the episode on screen. The seek bar is reset only when the shown
                // episode is the one playing.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.share:
                {
                    // Builds "title (artist, album, date)" from whichever metadata exists,
                    // followed by a space and the URI. For example, title T, artist A, no album
                    // and no date gives "T (A) uri". A date that DateParser cannot parse adds
                    // nothing, so an item whose only extra field is an unparseable date yields "T
                    // ()".
                    String shareText = "";
                    String subject = getTitle().toString();
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String title = shareItem.title;
                            String artist = shareItem.artist;
                            String album = shareItem.album;
                            String pubDate = shareItem.pubDate;
                            boolean hasArtist = (artist != null) && (artist.length() > 0);
                            boolean hasAlbum = (album != null) && (album.length() > 0);
                            boolean hasDate = (pubDate != null) && (pubDate.length() > 0);

                            if (hasArtist || hasAlbum || hasDate) {
                                String details = title + " (";
                                if (hasArtist) {
                                    details = details + artist;
                                    if (hasAlbum) {
                                        details = details + ", " + album;
                                    }
                                    if (hasDate) {
                                        Date date = DateParser.parse(pubDate);
                                        if (date != null) {
                                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                                else if (hasAlbum) {
                                    details = details + album;
                                    if (hasDate) {
                                        Date date = DateParser.parse(pubDate);
                                        if (date != null) {
                                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                                else if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                                title = details + ")";
                            }
                            shareText = title + " " + shareItem.uri;
                        }
                        // Once a playlist exists, the subject becomes the built share text, which
                        // is an empty string when the track has no item. Without a playlist the
                        // subject stays the activity title. The result is wrapped by the
                        // listening_to string resource.
                        subject = shareText;
                    }
                    // A plain text ACTION_SEND that the shared startActivity call after the switch
                    // launches directly, with no chooser.
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                    break;
                }

            case R.id.stop:
                // Stop is sent as a STOP action intent even when the service is bound, and only
                // while the service plays this playlist.
                if (isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev603083.app597129.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-track is offered only when the service holds this playlist, that playlist has a
        // current track, and that track is not the one already shown.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean correctPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(correctPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // The download and cancel items are considered only for remote items not yet cached, and
        // the delete item only for cached remote items, while downloads are enabled and the cache
        // service is bound. Otherwise all three are hidden.
        if (downloadsEnabled && (cacheService != null) && (playlist != null)) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel are only candidates for a remote episode that is not cached yet.
            // canDownload and isDownloadPending then split those two by the cache status.
            boolean showItems = ((item != null) && (item.isRemote()) && (!cacheService.isCached(file)));

            if (downloadItem != null) {
                downloadItem.setVisible(showItems && canDownload(file));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showItems && isDownloadPending(file));
            }

            if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isRemote() && cacheService.isCached(file));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // These ids match the entries added in onCreateContextMenu: 11 download and play, 12
        // download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19
        // delete.
        switch (item.getItemId()) {
            case 15:
                // Play uses the default mode read from the preferences in onStart, while the
                // stream entry below forces PlayMode.STREAM whatever that preference says.
                playEpisode(playerMode);
                getActivityTitleForAnalytics();
                return true;

            case 14:
                playEpisode(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause acts only when the service is playing this very track of this playlist.
                if (isCurrentTrack()) {
                pausePlayback();
                }

            return true;

            case 17:
                // Same condition and stop intent as the options menu's stop item.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev603083.app597129.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
            }
            return true;

            case 18:
                if (isPlaylistActive()) {
                    // Same rewind steps as the options menu: service position, stored progress of
                    // the playlist's current item, and the seek bar only when the shown track is
                    // current.
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                cacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev603083.app597129.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app597129.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
            return true;

            case 12:
                if (cacheService != null) {
                    cacheService.downloadAndPlay(getCurrentFile(), false);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev603083.app597129.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app597129.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev603083.app597129.extra.AUTOPLAY", false);
                    startService(intent);
                }
            return true;

            case 11:
                {
                    if (playlist != null) {
                        AudioItem episodeItem = playlist.getItem(trackIndex);
                        if (episodeItem != null) {
                            // Download and play gets a request code from RequestCodes.next() for
                            // the PendingIntent that should play this episode. The PendingIntent
                            // is handed to the cache service's download call, or put into the
                            // fallback intent together with AUTOPLAY=true.
                            int requestCode = RequestCodes.next();
                            PendingIntent autoplayIntent = Podcast34772.createPlayPendingIntent(this, playlist, trackIndex, episodeItem.title, requestCode);
                            if (cacheService != null) {
                                cacheService.download(getCurrentFile(), false, true, autoplayIntent);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev603083.app597129.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev603083.app597129.extra.FROM_URI", getCurrentFile());
                                intent.putExtra("com.mivorio.dev603083.app597129.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev603083.app597129.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getActivityTitleForAnalytics();
                        }
                    }
                }
            return true;

            case 13:
                // As in the options menu, cancel only works through the bound service.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Returns true when the audio service's playlist and current track are the
     * ones shown by this episode view.
     */
    private boolean isCurrentTrack() {
        // False whenever the service or the playlist is missing. Otherwise both the playlist
        // identity and the service's currentTrack index must match the shown episode.
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.currentTrack == trackIndex);
    }

    /**
     * Pauses the audio service when the currently-running playlist contains
     * the episode tracked by this view.  Saves the current media URI as
     * PAUSED in the cache service.
     */
    private void pausePlayback() {
        // Same test as isCurrentTrack, written out in full. The file is marked PAUSED in the cache
        // before the PAUSE intent goes out, so a later cache status lookup already reports PAUSED.
        if ((audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (audioService.currentTrack == trackIndex)) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev603083.app597129.audio.action.PAUSE",
                    null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * False without a cache service. Otherwise it is true for every status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING; for example, NONE, CANCELLED, ERROR and STREAMING all
     * allow a download.
     */
    private boolean canDownload(String file) {
        if (cacheService == null) {
            return false;
        }
        CacheStatus status = cacheService.getStatus(file);
        return (status != CacheStatus.QUEUED) &&
                (status != CacheStatus.DOWNLOADING) &&
                (status != CacheStatus.DOWNLOADED) &&
                (status != CacheStatus.PLAYING);
    }

    /**
     * Returns true when the cache service reports that a download for the
     * given file is pending (queued or actively downloading).
     */
    private boolean isDownloadPending(String file) {
        if (cacheService == null) {
            return false;
        }
        CacheStatus status = cacheService.getStatus(file);
        return (status == CacheStatus.QUEUED) ||
                (status == CacheStatus.DOWNLOADING);
    }

    /**
     * Starts as STREAM and is replaced in every onStart by the default mode from
     * PodcastPreferences. Play clicks and the play context entry use it.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * Adds an item to group 0 at order 0 only if its id is not in the menu yet, so a menu that
     * already holds an entry, for example from the superclass, gets no duplicate.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a bound cache service or a playlist, only the header is set and the menu has no
        // entries.
        if (cacheService != null && playlist != null) {
            AudioItem mediaItem = playlist.getItem(trackIndex);

            // First branch: a remote episode that is not cached gets download, cancel, stream,
            // pause and stop entries. The else branch covers local or cached episodes and the case
            // of no item, and offers play, pause and stop.
            if (mediaItem != null && mediaItem.isRemote() && !cacheService.isCached(getCurrentFile())) {
                if (downloadsEnabled) {
                    if (canDownload(getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }

                if (isDownloadPending(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String file = getCurrentFile();
                // The stream entry starts enabled and is dropped when the file is already
                // streaming, downloading, downloaded, playing or paused. For example, a QUEUED or
                // NONE status keeps it.
                boolean showStreamOption = cacheService != null;

                if (cacheService != null) {
                    CacheStatus cacheState = cacheService.getStatus(file);

                    if (cacheState == CacheStatus.STREAMING ||
                        cacheState == CacheStatus.DOWNLOADING ||
                        cacheState == CacheStatus.DOWNLOADED ||
                        cacheState == CacheStatus.PLAYING ||
                        cacheState == CacheStatus.PAUSED) {
                        showStreamOption = false;
                    }
                }

                if (showStreamOption) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause needs the service to be playing this track. Stop also accepts a paused
                // state.
                if (isCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrack() &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                if (audioService == null) {
                    if (!isCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered once the seek bar has moved past zero. The field can be null after
            // onStop, in which case the entry is left out.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }

            // Delete is offered for any cached file, whether or not it is remote.
            if (cacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Writes a free text status such as a buffering, progress or error message into the same view
     * that showCacheState uses.
     */
    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    private void showCacheState(CacheStatus status) {
        if (statusView == null) {
            statusView = findViewById(R.id.status_text);
        }

        if (statusView != null) {
            // STOPPED and READY clear the status line. Every other status shows the text from
            // CacheStatus.getMessage.
            if ((status == CacheStatus.STOPPED) ||
                (status == CacheStatus.READY)) {
                statusView.setText("");
            }
            else {
                String statusMessage = status.getMessage(this);
                statusView.setText(statusMessage);
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Like isCurrentTrack but ignores which track is playing: true whenever the service holds this
     * screen's playlist.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shown when the service is bound, a track is loaded, the service plays this playlist, and its
     * current index differs from the shown track. The menu is invalidated only when the visibility
     * actually changes, so repeated calls cost nothing.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean isVisible = gotoTrackItem.isVisible();

            boolean showGotoTrackItem = ((audioService != null) && (trackIndex != -1)
                    && isPlaylistActive() &&
                    ((playlist == null) || (playlist.getCurrentIndex() != trackIndex)));

            if (isVisible != showGotoTrackItem) {
                gotoTrackItem.setVisible(showGotoTrackItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateCacheMenuItems() {
        // Without the cache service or a playlist, all three cache items are hidden, and the menu
        // is invalidated only if one of them was visible.
        if ((cacheService == null) || (playlist == null)) {
            boolean invalidateMenu = false;
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidateMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidateMenu = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidateMenu = true;
                }
            }

            if (invalidateMenu) {
                supportInvalidateOptionsMenu();
            }

            return;
        }

        boolean invalidateMenu = false;
        String file = getCurrentFile();
        AudioItem item = playlist.getItem(trackIndex);
        // Same visibility rules as onPrepareOptionsMenu. Each item records whether it changed, so
        // the menu is rebuilt at most once per call.
        boolean showItems = ((item != null) && (item.isRemote()) && (!cacheService.isCached(file)));

        if (downloadItem != null) {
            boolean isVisible = downloadItem.isVisible();
            boolean showDownloadItem = (showItems && (canDownload(file)));

            if (isVisible != showDownloadItem) {
                downloadItem.setVisible(showDownloadItem);
                invalidateMenu = true;
            }
        }

        if (cancelDownloadItem != null) {
            boolean isVisible = cancelDownloadItem.isVisible();
            boolean showCancelDownloadItem = (showItems && isDownloadPending(file));

            if (isVisible != showCancelDownloadItem) {
                cancelDownloadItem.setVisible(showCancelDownloadItem);
                invalidateMenu = true;
            }
        }

        if (deleteItem != null) {
            boolean isVisible = deleteItem.isVisible();
            boolean showDeleteItem = ((item != null) && item.isRemote() && cacheService.isCached(file));

            if (isVisible != showDeleteItem) {
                deleteItem.setVisible(showDeleteItem);
                invalidateMenu = true;
            }
        }

        // A single invalidate after all three checks, instead of one per changed item.
        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Hides the download progress bar, looking it up lazily. It is called once a download ends, is
     * cancelled or fails, or when loadTrack finds the file is not downloading.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(ProgressBar.GONE);
        }
    }

    /**
     * One ThemeHelper shared by all instances. It is only used for the theme check in
     * isParentReachable.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * Tint for player icons and texts until applyToolbarColor replaces it.
     */
    private int iconTint = 0xDFFFFFFF;

    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created with the thread that constructs the activity, so posted runnables run there. Its
     * only use is the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Serves both the play button and, while nothing plays, the whole buttons area, as set by
     * updatePlayPauseButtons.
     */
    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            playEpisode(playerMode);
                getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Null or empty never matches, so while no track is loaded (getCurrentFile returns "")
     * broadcasts that carry an empty file are ignored.
     */
    private boolean isCurrentFile(String file) {
        return ((file != null) && (file.length() > 0) &&
                file.equals(getCurrentFile()));
    }

    /**
     * URI of the shown episode, used as the key for every cache call and broadcast match. It is ""
     * when there is no playlist or trackIndex does not resolve to an item.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * Position handed to the service as SEEK_TO when playback starts, or 0 when the seek bar is
     * unavailable.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * Looks up the persisted seek progress for the given media URI from the
     * cache service and applies it to the seek bar.
     */
    private void restoreCachedProgress(String fileUri) {
        // Only a positive saved position is applied. Zero or a missing entry leaves the seek bar
        // and time text as they were.
        if (cacheService != null) {
            int progress = cacheService.getProgress(fileUri);
            if ((progress > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(progress);
                String timeString = TimeFormatter.format(progress);
                setCurrentTime(timeString);
            }
        }
    }

    /**
     * Shows the cache service's status for the file. Without a bound service the status line is
     * left unchanged.
     */
    private void updateCacheState(String file) {
        if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(file);
            showCacheState(status);
        }
    }

    /**
     * Reads the cache state for the given file and hides the download progress
     * indicator when no download is in progress.
     */
    private void updateCachedStateIfNotDownloading(String fileUri) {
        // The progress bar stays visible only while the cache service reports DOWNLOADING for this
        // file. An unbound service hides it as well.
        if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(fileUri);
            if (status != CacheStatus.DOWNLOADING) {
                hideDownloadProgress();
            }
        }
        else {
            hideDownloadProgress();
        }
    }

    /**
     * Resets the seek bar, looking it up first if needed, and the elapsed time text to the start.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * An index that does not resolve to an item is ignored and the previous track stays shown.
     * Otherwise the method fills the texts, then the cache state and saved position, then duration
     * and menus, and finally mirrors the audio service's playback state.
     */
    private void loadTrack(int index) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        trackIndex = index;

        String name = item.title;
        String description = item.description;
        String date = "";

        // A parseable date becomes a relative span measured against now with minute resolution and
        // abbreviated units and months. A date that cannot be parsed is shown as the raw string,
        // and an empty one hides the date view.
        if (item.pubDate != null && item.pubDate.length() > 0) {
            Date theDate = DateParser.parse(item.pubDate);
            final Date now = new Date();

            if (theDate != null) {
                date = DateUtils.getRelativeTimeSpanString(theDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else {
                date = item.pubDate;
            }
        }

        TextView title = findViewById(R.id.title_text);
        if (title != null) {
            title.setText(name);
        }

        TextView positionText = findViewById(R.id.track_text);
        if ((trackIndex != -1) && (playlist != null)) {
            // The position is shown 1-based: trackIndex 0 in a 12-item playlist is formatted with
            // 1 and 12.
            String positionString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (positionText != null) {
                positionText.setText(positionString);
                positionText.setVisibility(View.VISIBLE);
            }
        } else {
            if (positionText != null) {
                positionText.setVisibility(View.GONE);
            }
        }

        TextView dateText = findViewById(R.id.date_text);

        if ((date != null) && (date.length() > 0)) {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = findViewById(R.id.description_text);
        if (descriptionText != null) {
            // Only a null description falls back to the no_description string. An empty one is
            // shown empty.
            descriptionText.setText((description == null) ? getString(R.string.no_description) : (description));
        }

        TextView artistHeading = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = findViewById(R.id.artist_text);

        if ("".length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }

            if (artistText != null) {
                artistText.setText("");
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }

            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // Update cached state in case it's already downloaded.
        updateCacheState(item.uri);
        // Hides any leftover download progress unless the cache reports an active download for
        // this file.
        updateCachedStateIfNotDownloading(item.uri);
        restoreCachedProgress(item.uri);

        // The duration is in seconds and the seek bar works in milliseconds; for example, 90
        // seconds gives a maximum of 90000. A duration of 0 or less leaves the total time and
        // maximum as they were.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        updateGotoTrackItem();
        updateCacheMenuItems();

        // Mirrors the service's current state with the same mapping as the STATE_CHANGED receiver,
        // so a freshly loaded track matches what is already playing.
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            PlaybackState state = audioService.getPlaybackState();

            if (state == PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();

                // While playing, the cache's status wins when it has one, such as STREAMING or
                // DOWNLOADED, and PLAYING is only the fallback.
                CacheStatus status = resolveCacheState(
                        getCurrentFile(), CacheStatus.PLAYING);
                showCacheState(status);
            }
            else if (state == PlaybackState.Paused) {
                startBlinking();
                showCacheState(CacheStatus.PAUSED);
            }
            else if (state == PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();

                CacheStatus status = resolveCacheState(
                        getCurrentFile(), CacheStatus.STOPPED);
                showCacheState(status);
            }
            else if (state == PlaybackState.Preparing) {
                stopBlinking();

                // Preparing shows "buffering" only for a remote episode that is not cached, since
                // local or cached files have nothing to buffer.
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(trackIndex);

                    if (mediaItem != null && mediaItem.isRemote()) {
                        if (cacheService == null || !cacheService.isCached(mediaItem.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }

        String analyticsTitle = getActivityTitleForAnalytics();
        String category = "Podcast (" + NavigationIndexProvider.getParentTitle(this, parentIndex) + ")";

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout that onCreate filled.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs on the seek bar's thread. It reposts itself every 1000 ms only while the service is
     * playing, so pausing or stopping ends the loop. It reads the seekBar field each time, so
     * onStop nulling that field also stops it. updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {

                    // Only show the position if the audio is this item of this playlist
                    boolean playlistActive = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean itemActive = (playlistActive &&
                            (audioService.currentTrack == trackIndex));

                    // The position is applied only when the service plays this item of this
                    // playlist. Zero or a negative position is shown as 0:00.
                    if (itemActive) {
                        final int position = audioService.getCurrentPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            String timeString = TimeFormatter.format(position);
                            setCurrentTime(timeString);
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Starts the audio service with the given intent and binds to it if not
     * bound yet.
     */
    private void startAndBindAudio(Intent intent) {
        // The service is started before binding so that it keeps running after this activity
        // unbinds in onStop. The binding is what supplies the audioService reference. When already
        // bound, only the seek bar is refreshed.
        startService(intent);
        if (!audioBound) {
            audioConnecting = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder carries a reference to the service. If that reference has already been
            // cleared, the method returns without marking the service as bound.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }

            audioBound = true;

            updateSeekBar();

            if (playlist != null) {
                Playlist lastServicePlaylist = audioService.getPlaylist();

                // Three cases: the service holds no playlist, so it takes ours; it holds the same
                // playlist, so we adopt its instance to share state; it holds another one, which
                // is replaced only when that playlist is not preparing, playing or paused.
                if (lastServicePlaylist == null || lastServicePlaylist.size() == 0) {
                    // The service has no playlist: give it ours
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value the STATE_CHANGED receiver and the reconnect
                    // branch below test for, and the value playEpisode puts into every PLAY
                    // intent.
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(lastServicePlaylist)) {
                    // Same playlist: use the service's instance
                    playlist = lastServicePlaylist;
                }
                else {
                    // The service has another playlist.  Is it playing or paused?
                    PlaybackState state = lastServicePlaylist.playbackState;
                    if ((state != PlaybackState.Preparing) &&
                        (state != PlaybackState.Playing) &&
                        (state != PlaybackState.Paused)	) {
                        // The other playlist is not active, use ours.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                supportInvalidateOptionsMenu();

                // Resumes the paused blink only when the service's current item is the shown
                // episode, so the time text of a different paused track does not blink.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
                    if (audioService.playbackState == PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if ((item != null) && item.isSameItem(audioService.getCurrentItem())) {
                        // Only start blinking if the current item is the one we
                        // were observing, too.
                        startBlinking();
                        }
                    }
                }
            }
            else {
                // With no playlist of our own, the service's last playlist is adopted when it has
                // items, was used with player type 2, and either names this activity class or has
                // an id contained in the class name. The view then jumps to its current track.
                Playlist lastServicePlaylist = audioService.getPlaylist();
                if ((lastServicePlaylist != null) && (lastServicePlaylist.size() > 0)) {
                    // Take the last playlist used by the service where the activity is part of the playlist ID
                    if ((audioService.getPlayerType() == 2)) {

                        String activityClassName = Podcast34772_Episode.this.getClass().getName();

                        if (activityClassName.equals(lastServicePlaylist.activityClassName)	||
                            (activityClassName.contains(lastServicePlaylist.id))) {
                            playlist = lastServicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                   }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binder dropped without an unbind; clearing the reference makes every
            // audioService check treat the service as unavailable.
            audioBound = false;
            audioService = null;
        }
    };

    // Updates the playlist from the state of the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev603083.app597129.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev603083.app597129.extra.PLAYER_TYPE", 0);
                AudioItem mediaItem = intent.getParcelableExtra("com.mivorio.dev603083.app597129.extra.CURRENT_ITEM");

                // A state change is applied only for player type 2, when the broadcast item equals
                // the playlist's current item and that item is the shown track. Any other change
                // resets this view to idle: zero progress, play button, no blink.
                if ((playerType == 2) &&
                        (playlist != null) && (mediaItem != null) &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                        (mediaItem.isSameItem(playlist.getCurrentItem()))) {
                    // Enum.valueOf throws for a state name that PlaybackState does not define, and
                    // for a null extra.
                    PlaybackState state = PlaybackState.valueOf(stateString);

                    updatePlayPauseButtons((state == PlaybackState.Playing));

                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();

                        String file = getCurrentFile();
                        CacheStatus status = resolveCacheState(
                                file, CacheStatus.PLAYING);
                        showCacheState(status);
                    } else if (state == PlaybackState.Paused) {
                        startBlinking();
                        showCacheState(CacheStatus.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();

                        String file = getCurrentFile();
                        CacheStatus status = resolveCacheState(
                                file, CacheStatus.STOPPED);
                        showCacheState(status);
                    } else if (state == PlaybackState.Preparing) {
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            if (item != null && item.isRemote()) {
                                if (cacheService == null || !cacheService.isCached(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Go-to-track can only change once playback starts, so it is refreshed just
                    // for the Playing state.
                    if (state == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
                else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev603083.app597129.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only to the shown file. Each one moves the seek bar and
                // is also stored as that file's progress, so the saved position follows live
                // playback.
                String file = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev603083.app597129.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        setCurrentTime(timeString);
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(file, position);
                    }
                }
            }
            else if ("com.mivorio.dev603083.app597129.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not shown on this screen.
            }
            else if ("com.mivorio.dev603083.app597129.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the player to its new track only while it plays this screen's playlist
                // and the index actually changed. A -1 index is passed on, and loadTrack ignores
                // it.
                final int newTrackIndex = intent.getIntExtra("com.mivorio.dev603083.app597129.extra.TRACK_INDEX", -1);

                // Follow the player to its new track when it plays this screen's playlist.
                if ((newTrackIndex != trackIndex) && isPlaylistActive()) {
                    loadTrack(newTrackIndex);
                }
            }
            else if ("com.mivorio.dev603083.app597129.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheState(CacheStatus.ERROR);
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Progress for the shown file. With a known total, the text reads x of y, and both
            // byte counts go through toProgressUnits before setting the bar, which hides itself
            // once progress reaches the maximum. An unknown total (0) gives only a downloaded size
            // text.
            if ("com.mivorio.dev603083.app597129.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FROM_URI");
                if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
                    long bytesDownloaded = intent.getLongExtra("com.mivorio.dev603083.app597129.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev603083.app597129.extra.TOTAL_BYTES", 0);
                    String msg;
                    if (totalBytes > 0) {
                        msg = TimeFormatter.formatProgress(context, bytesDownloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));

                        int progress = TimeFormatter.toProgressUnits(bytesDownloaded);
                        int maximum = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(maximum);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility((progress < maximum) ? ProgressBar.VISIBLE : ProgressBar.GONE);
                        }
                    }
                    else {
                        msg = TimeFormatter.formatSize(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize));
                    }

                    setStatusMessage(msg);
                    // Download and cancel visibility depend on the current status, so the menu is
                    // refreshed on every progress tick.
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev603083.app597129.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FROM_URI");
                if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
                    // Shows the cancelled state, hides progress and refreshes the menu, since
                    // download becomes possible again.
                    showCacheState(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev603083.app597129.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FROM_URI");
                if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
                    // A non-empty error message is wrapped in the error_message format. Otherwise
                    // the generic ERROR status text is shown.
                    String msg = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.ERROR_MESSAGE");

                    if (msg != null && msg.length() > 0) {
                        msg = context.getString(R.string.error_message, msg);
                        setStatusMessage(msg);
                    }
                    else {
                        showCacheState(CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Reacts only to the two cache files this screen loads, the shared audio_cache.dat and
            // the podcast file merged into it, as requested in cacheConnection and onStart.
            if ("com.mivorio.dev603083.app597129.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FILENAME");
                if (filename != null) {
                    if ((filename.equals("audio_cache.dat") || (filename.equals("Podcast34772_cache.dat")))) {
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev603083.app597129.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FROM_URI");

                if ((file != null) && (file.length() > 0) && (file.equals(getCurrentFile()))) {
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev603083.app597129.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev603083.app597129.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FROM_URI");
                if ((file != null) && (file.length() > 0) && (file.equals(getCurrentFile()))) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    showCacheState(CacheStatus.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        // With the audio service bound, its current position is stored along with
                        // DOWNLOADED; for example, a position of 120000 gives
                        // setProgressStatus(file, 120000, DOWNLOADED). Without the service only
                        // the status is set.
                        int position = (audioService != null) ? audioService.getCurrentPosition() : -1;
                        if (position != -1) {
                            cacheService.setProgressStatus(file, position, CacheStatus.DOWNLOADED);
                        }
                        else {
                            cacheService.setStatus(file, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev603083.app597129.AudioCache.broadcast.DELETED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FROM_URI");
                if ((file != null) && (file.length() > 0) && (file.equals(getCurrentFile()))) {
                    // "Deleted" shows at once. After 4500 ms the status line reverts to PLAYING or
                    // PAUSED from the audio service, or to the cache's status, and the menu is
                    // refreshed. The posted runnable reads the service fields when it runs, not
                    // when it was posted.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheState(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheState(CacheStatus.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            CacheStatus status = cacheService.getStatus(getCurrentFile());
                                            showCacheState(status);
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        CacheStatus status = cacheService.getStatus(getCurrentFile());
                                        showCacheState(status);
                                    }
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast34772_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev603083.app597129.AudioCache.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FILENAME");
                if ((file != null) && (file.length() > 0) && (file.equals(getCurrentFile()))) {
                    // Shows the cancelled state and refreshes the menu for the shown file.
                    showCacheState(CacheStatus.CANCELLED);
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev603083.app597129.AudioCache.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FILE");
                if ((file != null) && (file.length() > 0) && (file.equals(getCurrentFile()))) {
                    String msg = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        msg = context.getString(R.string.error_message, msg);
                        setStatusMessage(msg);
                    }
                    else {
                        showCacheState(CacheStatus.ERROR);
                    }
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev603083.app597129.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FILE");
                if ((file != null) && (file.length() > 0) && (file.equals(getCurrentFile()))) {
                    String statusString = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.STATUS");
                    if (statusString != null) {
                        // valueOf throws for a status name that CacheStatus does not define.
                        CacheStatus status = CacheStatus.valueOf(statusString);
                        showCacheState(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Whether the next blink tick shows or hides the elapsed time. It flips on every tick.
     */
    private boolean blinkOn;

    // Toggles the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The running flag keeps a second call from posting the runnable again while a blink is
     * already scheduled.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Removes pending ticks and forces the time visible, so stopping mid-blink does not leave it
     * hidden. With currentTimeView still null it does nothing, including leaving the running flag
     * as it was.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            BlinkTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again on every call. With the service prepared on this track, the
     * live position and duration are shown. Otherwise the position saved in the cache is used.
     * Nothing beyond the lookup happens while the audio service is unbound.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService != null) {
            boolean playlistActive = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean itemActive = (playlistActive &&
                    (audioService.currentTrack == trackIndex));

            if (audioService.isPrepared() && itemActive) {
                // The service reports duration and position in the same milliseconds unit that
                // TimeFormatter.format receives.
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTime(timeString);
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                String durationString = (duration > 0) ? TimeFormatter.format(duration) : "0:00";
                setTotalTime(durationString);

                // Starts the once-a-second progress loop only while audio is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Use the position saved in the cache
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

                if ((cacheService != null) && (item != null)) {
                    int position = cacheService.getProgress(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        setCurrentTime(timeString);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // Reacts only to user drags. It seeks the service only when this track is the active
            // one, but always updates the time text and stores the position in the cache, so a
            // later play resumes from it.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        boolean playlistActive = ((playlist != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean itemActive = (playlistActive &&
                                (audioService.currentTrack == trackIndex));

                        // Only move the playback position if this track is the active
                        // file in the active playlist.
                        if (itemActive) {
                            audioService.seekTo(position);
                        }
                        String timeString = TimeFormatter.format(position);
                        setCurrentTime(timeString);

                        // But regardless of that, do remember the value for this item
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFile(), position);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            final boolean playing = audioService.isPlaying();
            // The pause button is shown only when the service is playing this very track.
            updatePlayPauseButtons(playing && itemActive);
        }
    }

    /**
     * Swaps the play and pause buttons and points the click on the buttons area at the matching
     * listener.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Nothing happens unless the playlist accepts this track as current. The playlist is then
     * handed to a bound service, and the item kind decides: local or asset files play directly,
     * embedded items do nothing, remote cached files play, and remote uncached files either stream
     * or download and then play, depending on the mode.
     */
    private void playEpisode(PlayMode mode) {
        if ((playlist != null) &&
            playlist.selectTrack(trackIndex)) {
            AudioItem item;
            Intent intent;

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistActive(true);
            }

            item = playlist.getItem(trackIndex);

            if (item == null) {
                return;
            }

            // Each PLAY intent carries the track index, player type 2 and the seek bar position as
            // SEEK_TO. The same position is stored in the cache so the saved progress matches
            // where playback starts.
            if ((item.isLocal()) || item.isAsset()) {
                intent = new Intent("com.mivorio.dev603083.app597129.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev603083.app597129.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev603083.app597129.extra.PLAYER_TYPE", 2);

                int seekPosition = getSeekPosition();
                intent.putExtra("com.mivorio.dev603083.app597129.extra.SEEK_TO", seekPosition);
                if (cacheService != null) {
                    cacheService.setProgress(item.uri, seekPosition);
                }

                showCacheState(CacheStatus.PLAYING);
                startAndBindAudio(intent);
            }
            else if (!item.isEmbedded()) {
                if (!item.isRemote()) {
                    return;
                }

                // A remote episode needs the cache service to decide between cached playback,
                // streaming and download, so without it a toast reports the problem and nothing
                // plays.
                if (cacheService == null) {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }

                if (cacheService.isCached(item.uri)) {
                    intent = new Intent("com.mivorio.dev603083.app597129.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev603083.app597129.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev603083.app597129.extra.PLAYER_TYPE", 2);

                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev603083.app597129.extra.SEEK_TO", seekPosition);
                    cacheService.setProgress(item.uri, seekPosition);

                    CacheStatus status;

                    // The status line says STREAMING when the service is already streaming this
                    // same file, and PLAYING otherwise.
                    if ((audioService != null) &&
                            isCurrentFile(audioService.getCurrentItem().uri) &&
                            audioService.isStreaming()) {
                        status = CacheStatus.STREAMING;
                    }
                    else {
                        status = CacheStatus.PLAYING;
                    }
                    showCacheState(status);
                    startAndBindAudio(intent);
                }
                else {
                    if (mode == PlayMode.STREAM) {
                        intent = new Intent("com.mivorio.dev603083.app597129.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev603083.app597129.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev603083.app597129.extra.PLAYER_TYPE", 2);

                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev603083.app597129.extra.SEEK_TO", seekPosition);
                        cacheService.setProgress(item.uri, seekPosition);

                        CacheStatus status;

                    // The inverse case for streaming: PLAYING if the service already plays this
                    // file from local storage, else STREAMING.
                    if ((audioService != null) &&
                            isCurrentFile(audioService.getCurrentItem().uri) &&
                            audioService.isPlayingLocal()) {
                        status = CacheStatus.PLAYING;
                    }
                    else {
                        status = CacheStatus.STREAMING;
                    }
                        showCacheState(status);
                        startAndBindAudio(intent);
                    }
                    else {
                        String file;
                        // A download starts only when canDownload allows it and the URI is
                        // non-empty. It also needs storage to be available. The seek position is
                        // stored first so playback after the download resumes there.
                        if (canDownload(item.uri) &&
                            (file = item.uri) != null &&
                            file.length() > 0) {
                            if (!StorageChecker.isAvailable()) {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                return;
                            }

                            cacheService.setProgress(item.uri, getSeekPosition());

                            if (!cacheService.downloadAndPlay(file, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * On connect, the cache switches to the shared audio_cache.dat and merges the podcast file
     * before anything reads a status.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            ServiceBinder serviceBinder = (ServiceBinder) binder;

            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            // Marked bound as soon as the connection exists, even if the service reference turned
            // out to be null.
            cacheBound = true;
            if (cacheService != null) {
                cacheService.switchFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast34772_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheState(item.uri);

                        boolean usingMediaService = false;

                        if (audioService != null) {
                            Playlist lastServicePlaylist = audioService.getPlaylist();
                            usingMediaService = ((playlist.isSamePlaylist(lastServicePlaylist)) &&
                                (audioService.currentTrack == trackIndex));
                        }

                        // Restore the saved position unless the audio service is on this track.
                        if (!usingMediaService) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // Keeps a playlist that an earlier start or the service binding already set.
        if (playlist == null) {
            playlist = Podcast34772_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A track that is already known, for example after a stop and restart, is reloaded.
            // Otherwise the TRACK_INDEX extra of the launching intent is used, and -1 loads
            // nothing.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (requestedTrackIndex != -1) {
                        loadTrack(requestedTrackIndex);
                    }
                }
            }
        }

        // Read on every start so that a change made in the preferences applies when this screen
        // returns.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, with BIND_AUTO_CREATE creating it. It is started
        // explicitly later, by startAndBindAudio, when playback is requested.
        if (!audioBound && !audioConnecting) {
            audioConnecting = true;
            Intent intent = new Intent("com.mivorio.dev603083.app597129.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev603083.app597129.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, and BIND_IMPORTANT is added. When it is
        // already bound, its files are only switched and merged again.
        if (!cacheBound && !cacheConnecting) {
            cacheConnecting = true;
            Intent intent = new Intent("com.mivorio.dev603083.app597129.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else {
            if (cacheBound && (cacheService != null)) {
                cacheService.switchFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast34772_cache.dat");
            }
        }

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // reach these receivers.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app597129.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev603083.app597129.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev603083.app597129.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev603083.app597129.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev603083.app597129.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app597129.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev603083.app597129.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev603083.app597129.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app597129.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app597129.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Refreshes the seek bar with whatever service state exists at this point.
        // onServiceConnected refreshes it again once the audio binding completes.
        updateSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        // Read back by onCreate as the "Track" value.
        saveInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            // The playlist is replaced only when the manager has one. A TRACK_INDEX of -1 keeps
            // the current episode.
            Playlist newPlaylist = Podcast34772_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Runs before the unbinds below, while cacheService still refers to the bound service or
        // is null if the binding never completed.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Each bind made in onStart is matched by one unbind here, connected or still connecting.
        // The connecting flags are reset as well, so the next onStart binds again.
        if (audioBound || audioConnecting) {
            unbindService(audioConnection);
            audioBound = false;
            audioConnecting = false;
            audioService = null;
        }
        if (cacheBound || cacheConnecting) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheConnecting = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these view references makes the lazy lookups find them again after a restart,
        // and the null seekBar ends a running progressUpdater loop.
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
