/*
 * Runs the podcast episode list: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback, downloads and ringtone setting through services. onCreate either builds the
 * list at once from four string-array resources or asks Podcast34772_PlaylistManager to load or
 * expand it. When the manager reports back, PlaylistManagerReceiver swaps in the result and hands
 * it to the player. onStart binds AudioService and AudioCacheService and registers four local
 * broadcast receivers, and onStop undoes all of this. The playlist object is shared: a static slot
 * in the manager carries it to the episode screen and to the save step, and when the player
 * already plays the same list this screen adopts the player's instance. A background
 * CacheStatusTask compares cache records with files on storage and with the player's state, and
 * redraws the list when anything changed.
 */
package com.mivorio.dev603083.app597129;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class Podcast34772 extends MivorioActivity
       implements View.OnClickListener,
PlaylistAdapter.OnItemClickListener,
PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * -1 means not yet resolved. onCreate fills it from NavigationIndexProvider, and both share
     * paths pass it to getAppName to build the fallback share text.
     */
    int appNameId = -1;

    /**
     * A ringtone request held across the permission dialogs and the system write-settings screen.
     * The type is one of the three REQUEST_*_PERMISSION codes and the index is a playlist
     * position; -1 in both means nothing is pending. The OK path of each dialog keeps them, while
     * the negative, default and cancel paths and onRequestPermissionsResult reset both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences each time onStart runs.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * audioServiceBinding turns true when bindService is called, and audioServiceBound turns true
     * when the connection arrives. onStart binds only when both are false, so a second start does
     * not bind twice. onStop unbinds when either is true and then clears both.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Most handlers check it
     * for null because clicks and broadcasts can arrive before the connection does.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private AudioCacheApi cacheSource;
    /**
     * Same bound and binding pair as for the audio service. onStop also nulls audioCacheService
     * after unbinding, so code that runs later sees no cache service.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * The one sweep that may be running. startCacheStatusTask replaces it and onStop cancels it.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * The list shown and played. It is replaced by a freshly built list in onCreate, by the
     * manager's loaded or expanded list in PlaylistManagerReceiver, or by the player's own
     * instance when both describe the same playlist.
     */
    private Playlist playlist;

    private SeekBar seekBar;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Gates for the three "set as" actions. onContextItemSelected acts on a ringtone, alarm or
     * notification request only when the matching flag is true.
     */
    private boolean writeStorageRingtoneAllowed = false;
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;

    /**
     * needRefresh decides whether the refresh action stays in the options menu. playlistExpandable
     * records whether the list comes from the manager, which also controls saving in onStop and
     * reloading in onRestart. Both survive recreation through the saved instance state.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * progressWhenReady records a spinner request made before the options menu existed, so that
     * onCreateOptionsMenu can show it later. retainedInstance is set by
     * onRetainCustomNonConfigurationInstance and reset by onPause.
     */
    private boolean progressWhenReady;
    private boolean retainedInstance;

    private MenuItem refreshMenuItem;

    /**
     * shareEnabled controls the share entry in the per-track context menu and its handler.
     * shareShown controls whether the toolbar share action is kept.
     */
    private boolean shareEnabled = true;
    private boolean shareShown = true;

    // Set this to false to disable the *Download and Play* and *Download* context menu items
    private static boolean downloadEnabled = true;

    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last text shown in the status line, kept so that onSaveInstanceState can restore it after
     * recreation.
     */
    private String statusText;

    /**
     * Flip state used by blinkTimer; each tick shows or hides the time view and then inverts this
     * value.
     */
    private boolean blinkVisible = false;

    /**
     * One Toast reused by setRepeatMode, so repeated taps replace the text of the visible toast
     * instead of queuing new ones.
     */
    private Toast toast = null;

    /**
     * Created when the activity is constructed, so runnables posted to it run on the main thread's
     * looper; showTrackInfo relies on this to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Static and so shared by every instance of this screen; isParentReachable asks it which theme
     * is active.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    // Automatically play a track
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and updateList first has both a player and a list consumes it together
     * with autoPlayTrack.
     */
    private boolean autoPlayPending;

    // Track info
    String trackInfoTitle;
    /**
     * Text fields of the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into the views, and onSaveInstanceState and onCreate carry them across recreation under the
     * TrackInfo* keys.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. Context menu group 6 sets it before the progress
     * dialog opens, and onPrepareDialog reads it to start the fetch. It is saved as a Parcelable
     * so a recreated screen can fetch again.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * These three codes serve twice: as context-menu group ids for the set-as actions, and as the
     * requestCode of the storage permission request. onRequestPermissionsResult maps them back to
     * RingtoneManager types.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    /**
     * requestCode of the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids of the managed dialogs. onCreateDialog builds them and onPrepareDialog fills or starts
     * them each time showDialog runs.
     */
    static final int DIALOG_ID_TRACK_INFO = 2;
    static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * True while the info dialog is up. Its OK and cancel handlers clear it, and it is saved so
     * the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The running info fetch. The progress dialog's cancel handler and onDestroy cancel it;
     * showTrackInfo clears it once results arrive.
     */
    ExpandTask trackInfoTask;
    /**
     * A uri for which isNotLastBadUri answers false, so a live stream with this uri skips the
     * status fetch. It is volatile so a value written on another thread is seen here, and it is
     * saved under the key "LastBad7Html".
     */
    volatile String lastBadUri;
    /**
     * Vertical scroll offset of the info dialog. It is captured in onSaveInstanceState and applied
     * after layout in onPrepareDialog, so a rotation keeps the reading position.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Set by onToolbarSwatchReady, which ignores a color of -1.
     */
    private int toolbarColor;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast34772_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    private int unsetIntMarker2 = -1 ^ (1 << 29);
    private int unsetIntMarker = -1 ^ (1 << 29);
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Up navigation to the parent counts as reachable only when ThemeHelper reports the "material"
     * theme.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isTheme(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

    }

    @Override
    public void onItemClick(int position)
    {
        // RecyclerView can report a negative adapter position for a row that is being removed;
        // such clicks are ignored.
        if (position < 0)
        {
            return;
        }

        // Launch the Episode activity
        Intent intent = new Intent(this, Podcast34772_Episode.class);

        // With CLEAR_TOP, an Episode screen already in the task is brought forward and the
        // activities above it are finished, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // Store the playlist where the detail activity can find it
        Podcast34772_PlaylistManager.setCurrentPlaylist(playlist);

        // The start goes through AdLoader so an interstitial may show first; ActivityStarter then
        // launches the intent.
        AdLoader.runAfterInterstitial(this,
                new ActivityStarter(this, intent));
    }

    /**
     * Applies a repeat mode in three places, so the player, the in-memory list and the next launch
     * agree, then toasts msg when it is non-empty. Callers from the options menu pass null and so
     * get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Stored in the same preferences file and under the same key that getRepeatMode reads, so
        // the two must change together.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev603083.app597129.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is on disk before a toast appears.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            if (msg != null && msg.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Relays AudioService broadcasts to this screen. onStart registers it with the local broadcast
     * manager and onStop unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts arriving while the player is on a different playlist are dropped, so
            // another list's position or errors do not show here.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev603083.app597129.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev603083.app597129.extra.PLAYER_TYPE", 0);

                // A state change redraws every row, because each row shows its own playing or
                // paused marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev603083.app597129.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev603083.app597129.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    // Without a seek bar, updateControls writes the time text straight from the
                    // player's current position.
                    updateControls();
                }
            }
            else if ("com.mivorio.dev603083.app597129.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                updateNowPlayingText();
            }
            else if ("com.mivorio.dev603083.app597129.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev603083.app597129.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.ERROR_MESSAGE");
                // Player errors replace the now-playing line; a missing message leaves the line
                // unchanged.
                if (errorMessage != null) setStatusText(errorMessage);

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev603083.app597129.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.mivorio.dev603083.app597129.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Reacts to the playlist manager's load, expand, save and error broadcasts and swaps the
     * resulting list into this screen and, when appropriate, into the player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is reassigned, so it compares the player's list with
                // the list this screen had been showing. It is also true when the player has no
                // list yet.
                boolean handToService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved repeat mode and the play order override whatever the loaded file
                // carried, so a reload keeps the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist loadedPlaylist = Podcast34772_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // setCurrentPlaylistInternal may carry the player's current track over to the
                    // new instance before the player receives it.
                    setCurrentPlaylistInternal(playlist);

                    updateList();
                    // Writes the loaded list back through the manager, which also refreshes the
                    // manager's static slot with this instance.
                    savePlaylist();

                    // Hand the loaded playlist to the audio service
                    if (handToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    updatePlayModeControls();
                    updateControls();
                    isCachingEnabled();

                    // Rebuilds the options menu, so goto_current_track visibility and the refresh
                    // item reflect the new list.
                    supportInvalidateOptionsMenu();
                }

            }
            else if ("com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist because no saved version was loaded
                expandPlaylist();
            }
            else if ("com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as for a loaded list, except that it does not save (the expand request
                // already asks the manager to save afterwards) and it does not update play-mode
                // controls.
                boolean handToService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist loadedPlaylist = Podcast34772_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylistInternal(playlist);

                    updateList();

                    // Hand the expanded playlist to the audio service
                    if (handToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isCachingEnabled();

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops here whether or not the manager supplied a list.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev603083.app597129.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException for any other string. Only expansion failures stop
                    // the spinner; save and load errors are ignored here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to AudioCacheService broadcasts. isCachingEnabled is called first for every action,
     * and the list is redrawn for status changes and reloaded cache files.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCachingEnabled();

            String action = intent.getAction();

            if ("com.mivorio.dev603083.app597129.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev603083.app597129.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev603083.app597129.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    playlist.indexOf(fromUri);
                }
            }
            else if ("com.mivorio.dev603083.app597129.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && playlist != null
                        && playlist.indexOf(fromUri) != -1)
                {
                    // Only deletions of files that belong to a track in this list produce the
                    // toast.
                    Toast.makeText(Podcast34772.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev603083.app597129.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FILENAME");
                // Accepts the shared cache file and this screen's own file, the two that the cache
                // connection and onStart load. Restarting the sweep checks statuses against the
                // newly loaded records.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                                || filename.equals("Podcast34772_cache.dat")))
                {
                    startCacheStatusTask();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev603083.app597129.AudioCache.broadcast.CANCELLED".equals(action))
            {

            }
            else if ("com.mivorio.dev603083.app597129.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    // Empty error messages are not shown.
                    Toast.makeText(Podcast34772.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Binds this screen to AudioService. On connection it decides which playlist the player uses
     * and then applies any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder exposes the service through serviceReference; the cast assumes the binder
            // comes from AudioService.
            audioService = (AudioService)binder.serviceReference.get();
            audioServiceBound = true;

            updateControls();

            // Three cases. A player with no list or an empty list takes this screen's list. A
            // player on the same playlist keeps its own instance, which this screen adopts so
            // index and state are shared. A player on a different playlist is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist playingList = audioService.getPlaylist();
                if (playingList == null || playingList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(isCachingEnabled());
                }
                else if (playlist.isSamePlaylist(playingList))
                {
                    // Playing the same playlist so play the version that the
                    // service is using.
                    playlist = playingList;
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(isCachingEnabled());
                    isCachingEnabled();

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        // The adapter must show the adopted instance too, or rows would read a
                        // list the player no longer updates.
                        adapter.setPlaylist(playingList);
                    }
                }

                isCachingEnabled();
                // The sweep restarts now that a player is attached, so playing and paused statuses
                // can be stamped onto the cache records.
                startCacheStatusTask();

                // A track index requested by the launching intent wins over the plain auto-play
                // flag. Both are cleared once used so a later reconnect does not start playback
                // again. As in updateList, either plays only when the player is stopped, or paused
                // on another playlist.
                boolean idle = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0)
                {
                    if (idle) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (idle) playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu, whose goto_current_track item depends on the player.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioServiceBound = false;
        }
    };

    /**
     * Binds this screen to AudioCacheService, loads the cache records, and gives the adapter its
     * cache source.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            // Switches to the shared cache file, then merges this screen's own file into it. The
            // LOADED branch of AudioCacheServiceReceiver accepts both file names.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast34772_cache.dat");

            isCachingEnabled();

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                // When the player is already on this playlist, it is marked active as soon as the
                // cache is available.
                audioService.setPlaylistActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                // The adapter reads per-row download state from the cache service.
                adapter.setCacheSource(audioCacheService);
            }

            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // On an unexpected disconnect the adapter loses its cache source, so rows stop reading
            // from the lost service.
            cacheServiceBound = false;

            cacheSource = null;

            isCachingEnabled();

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; BlinkTimer decides when ticks
     * happen.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // A position of -1 shows "0:00". The runnable reposts itself every 1000 ms only while
            // the player is playing, so a pause or stop ends the loop until it is posted again.
            // With no seek bar it falls back to updateControls once.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                updateControls();
            }
        }
    };

    /**
     * True only when the player and this screen have a list and the two describe the same
     * playlist. Most player-facing handlers use it to decide whether the player's state belongs to
     * this screen.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService == null || playlist == null)
        {
            return false;
        }

        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Background sweep over the playlist. It corrects cache records whose download flag or status
     * no longer match the files on storage, starts queued downloads, and stamps the player's
     * current state onto the current track. The result tells onPostExecute whether to redraw.
     */
    final class CacheStatusTask extends AsyncTask
    {
        public CacheStatusTask(){}

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // onStop and onDestroy null the fields while this runs, so the sweep keeps its own.
            final AudioCacheService audioCacheService = Podcast34772.this.audioCacheService;
            final AudioService audioService = Podcast34772.this.audioService;
            boolean dataChanged = false;

            // Without a playlist or a cache service the sweep changes nothing and reports false.
            if (playlist != null && audioCacheService != null)
            {
                String storageState = Environment.getExternalStorageState();
                // A read-only mount still counts, because the check only needs the files to exist.
                boolean externalStorageOk = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);

                // Read once per sweep, so a policy change applies to the next sweep.
                boolean automaticDownload = DownloadPolicy.isAutoDownloadAllowed();

                if (audioService != null)
                {
                    // When the player is on another list, currentItem is AudioItem.empty(), so
                    // isCurrent stays false for every row and no row counts as current.
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    AudioItem currentItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);

                            // Only tracks that already have a cache record are corrected.
                            if (audioCacheService.contains(uri))
                            {
                                // Check whether the file still exists
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Two mismatches are corrected. A record marked downloaded whose
                                // file is gone is reset to not downloaded. A record with status
                                // DOWNLOADED but without the downloaded flag is promoted when its
                                // file exists, or dropped to NONE when it does not.
                                if (cacheItem.downloaded)
                                {
                                    boolean validFile = externalStorageOk
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(audioCacheService.getFilePath(uri)).exists());

                                    if (!validFile)
                                    {
                                        // No valid file, so update status
                                        audioCacheService.setDownloaded(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean validFile = externalStorageOk
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(audioCacheService.getFilePath(uri)).exists());

                                    if (validFile)
                                    {
                                        // Valid file, so mark it as downloaded
                                        audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    dataChanged = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued downloads start only when the download policy allows it
                                // and the track is remote and not a live stream.
                                if (automaticDownload
                                        && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        // Start the queued download
                                        audioCacheService.downloadAndPlay(item.uri, false);
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                {
                                    // If the cache item is still playing or streaming but
                                    // we're not playing this item, set its cache item
                                    // to stopped
                                    if (!isPlayingThisPlaylist || !isCurrent)
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // This runs after the stale check, so the current track ends the sweep
                            // with the player's actual state. A stopped player leaves the status
                            // as the earlier steps set it.
                            if (isPlayingThisPlaylist && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    CacheItem.CacheStatus playingStatus
                                            = audioService.isStreaming()
                                            ? CacheItem.CacheStatus.STREAMING
                                            : CacheItem.CacheStatus.PLAYING;

                                    audioCacheService.setStatus(uri, playingStatus);
                                    dataChanged = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player, only file existence is corrected; queued downloads
                    // and playing markers are left untouched.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (audioCacheService.contains(uri))
                            {
                                // Check whether the file still exists
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    boolean validFile = externalStorageOk
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(audioCacheService.getFilePath(uri)).exists());

                                    if (!validFile)
                                    {
                                        // No valid file, so update status
                                        audioCacheService.setDownloaded(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean validFile = externalStorageOk
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(audioCacheService.getFilePath(uri)).exists());

                                    if (validFile)
                                    {
                                        // Valid file, so mark it as downloaded
                                        audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService cacheService = audioCacheService;
            }

            // Boxed so onPostExecute can unbox it.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread. A cancelled sweep or one that changed nothing skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean dataChanged = (Boolean)result;
            if (!isCancelled()
                    && dataChanged
                    && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A new task is created on every call, and the previous one is cancelled, so onStop's cancel
     * reaches the only running sweep.
     */
    private void startCacheStatusTask()
    {
        if (cacheStatusTask != null)
        {
            // cancel(true) may interrupt the worker; the sweep checks isCancelled before each row,
            // so it stops at the next row.
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null)
        {
            cacheStatusTask.execute(new Void[0]);
        }
    }

    /**
     * Asks the playlist manager service to load the saved list file, passing how old the saved
     * copy may be. PlaylistManagerReceiver reacts to the manager's PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent(
                "com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast34772_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev603083.app597129.PlaylistManager.extra.FILENAME", "Podcast34772_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app597129.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Fills the info dialog's text from an item and an optional stream status, then shows the
     * dialog. The work is posted to the main-thread handler, so a fetch callback on another thread
     * can call this.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamStatus status)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // builds a fresh one.
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    if (status != null
                            && status != StreamStatus.empty())
                    {
                        // The platform line separator is used between the lines of the info text.
                        String sep = System.getProperty("line.separator");
                        StringBuilder sb = new StringBuilder();

                        if (status.getSongTitle().length() > 0)
                        {
                            // The title gains the stream's current song after a blank line. For
                            // example, item "Radio" with song "Tune" gives "Radio", two
                            // separators, then "Tune".
                            trackInfoTitle = audioItem.title + sep + sep + status.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // One line each: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each formatted through a
                        // string resource.
                        sb.append(getString(status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(sep)
                                .append(getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners))
                                .append(sep)
                                .append(getString(R.string.metadata_peak_listeners, status.peakListeners))
                                .append(sep)
                                .append(getString(R.string.metadata_max_listeners, status.maxListeners))
                                .append(sep)
                                .append(getString(R.string.metadata_bitrate, status.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    // Set before showDialog, because onPrepareDialog returns early while it is
                    // false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    isNotLastBadUri(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shows a yes/no prompt. OK and Cancel share the same listener, which switches on the button
     * id, and a back press reaches cancelListener instead.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns true for a non-null uri other than the one last remembered in lastBadUri. For live
     * streams this decides whether a status fetch is attempted again.
     */
    private boolean isNotLastBadUri(String uri)
    {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Remembers the pending ringtone request, then asks the user to grant write-settings access.
     * OK opens the system screen, whose result comes back in onActivityResult; Cancel or back
     * clears the request.
     */
    private void requestWriteSettingsPermission(final int pendingRingtoneType,
                                                final int pendingTrackIndex)
    {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens this app's own entry on the
                                // write-settings screen.
                                intent.setData(Uri.parse("package:com.mivorio.dev603083.app597129"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                Podcast34772.this.pendingRingtoneType = -1;
                                Podcast34772.this.pendingTrackIndex = -1;
                                break;
                            }
                            default:
                            {
                                Podcast34772.this.pendingRingtoneType = -1;
                                Podcast34772.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Podcast34772.this.pendingRingtoneType = -1;
                        Podcast34772.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * From API 23 on, writing system settings needs a per-app grant checked by
     * Settings.System.canWrite; older versions need no such grant, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: when access was granted, the pending request
        // continues to the storage permission step. Otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    // requestRingtonePermission stores the request again and may finish by calling
                    // setAsRingtone at once.
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the text so it can be saved, then writes it to the title view. The view is looked up
     * lazily because playTrack and onStop drop the cached reference.
     */
    private void setStatusText(String msg)
    {
        statusText = msg;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(msg);
        }
    }

    /**
     * Same lazy lookup for the elapsed-time view.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Second step of setting a ringtone: it makes sure storage can be written, then calls
     * setAsRingtone. When permission is missing it either explains first or asks directly, and the
     * answer returns to onRequestPermissionsResult under the type as request code.
     */
    private void requestRingtonePermission(final int type, final int trackIndex)
    {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED)
        {
            // True when the user denied the permission before without choosing not to be asked
            // again.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale)
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // pendingRingtoneType equals the type passed in, so the
                                        // request code still tells onRequestPermissionsResult
                                        // which sound to set.
                                        ActivityCompat.requestPermissions(Podcast34772.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Podcast34772.this.pendingRingtoneType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        Podcast34772.this.pendingRingtoneType = -1;
                                        Podcast34772.this.pendingTrackIndex = -1;
                                        break;
                                    }
                                    default:
                                    {
                                        Podcast34772.this.pendingRingtoneType = -1;
                                        Podcast34772.this.pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Podcast34772.this.pendingRingtoneType = -1;
                                Podcast34772.this.pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Already granted: each type maps to a RingtoneManager type. Any other type sets
            // nothing, but the pending request is still cleared below.
            switch (type)
            {
                case REQUEST_RINGTONE_PERMISSION:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_ALARM_PERMISSION:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                case REQUEST_NOTIFICATION_PERMISSION:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
            }

            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Expands the refresh item's action view. Before onCreateOptionsMenu has stored the item,
     * progressWhenReady keeps the request so the menu can apply it later.
     */
    private void showRefreshProgress()
    {
        progressWhenReady = true;

        if (refreshMenuItem != null)
        {
            progressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the refresh item's action view and drops any remembered request, so a later menu
     * rebuild shows no spinner.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Sends a SAVE request for the list file. The static slot is set just before startService, so
     * it holds the list being saved when the intent leaves.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast34772_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev603083.app597129.PlaylistManager.extra.FILENAME", "Podcast34772_playlist.json");
        Podcast34772_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Starts a track by index. It moves the list's cursor, gives the player this list, and sends a
     * play intent; the item is looked up in the adapter's list and nothing plays when that lookup
     * fails.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null)
                : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            // The player receives the index, not the item, so it plays whatever its list holds at
            // that position.
            playIntent.putExtra("com.mivorio.dev603083.app597129.extra.TRACK_INDEX", index);

            // Resume from the stored position, if any
            if (audioCacheService != null)
            {
                // A stored progress of 0 or more is sent as the seek position, so playback resumes
                // where it stopped; a negative value sends none.
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0)
                {
                    playIntent.putExtra("com.mivorio.dev603083.app597129.extra.SEEK_TO", seekTo);
                }
            }

            startService(playIntent);

            // Dropped so the next setStatusText looks the view up again.
            trackTitleView = null;

            // When not yet bound, the play intent is also used to bind, so onServiceConnected
            // follows.
            if (!audioServiceBound)
            {
                audioServiceBinding = true;

                bindService(playIntent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Builds the share text for an item: the title with artist, album and date in parentheses,
     * followed by the uri, all wrapped in the listening_to string. Without a title the uri alone
     * is used; a null item gives empty text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear)
                {
                    // Parts are joined with ", " in the order artist, album, date, and only
                    // present parts are written.
                    String details = title + " (";
                    if (haveArtist)
                    {
                        // Format: Title (<artist>, <album>, <date>)
                        details = details + artist;
                        if (haveAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (haveYear)
                        {
                            Date date = DateParser.parse(year);
                            // The year string is parsed by DateParser and shown as an abbreviated
                            // date in the device's locale.
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (!haveAlbum)
                    {
                        // Format: Title (<date>)
                        if (haveYear)
                        {
                            Date date = DateParser.parse(year);
                            details = details + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else
                    {
                        // Format: Title (<album>, <date>)
                        details = details + album;
                        if (haveYear)
                        {
                            Date date = DateParser.parse(year);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    title = details + ")";
                }

                // For example, title "Ep 1" with artist "Ann" and album "Live" but no year gives
                // "Ep 1 (Ann, Live)", a space, and then the uri.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Checks the conditions for using a track as a sound and hands the work to SetRingtoneService.
     * Each failing check shows a toast: storage not mounted for writing, no list, no item at the
     * index, a live stream, or a ringtone request on a device without a phone radio.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem audioItem = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    TelephonyManager telephonyManager
                            = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    // A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE
                    // blocks, and only for TYPE_RINGTONE, so alarm and notification sounds still
                    // proceed.
                    boolean hasPhoneRadio = telephonyManager == null
                            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

                    if (!hasPhoneRadio && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Set the ringtone as a background task
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The folder travels with the item because the item's uri can be relative to
                    // it.
                    intent.putExtra("com.mivorio.dev603083.app597129.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev603083.app597129.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev603083.app597129.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Readable name for toasts. Any type other than the three RingtoneManager types throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_ALARM:
            {
                return getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return getString(R.string.notification_sound);
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    private static String getAnalyticsEvent()
    {
        // Gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Shows the player's position and now-playing text while it plays this list.
     */
    private boolean updateControls()
    {
        if (!isPlayingThisPlaylist())
        {
            return false;
        }

        int position = audioService.getCurrentPosition();
        // A position of 0 or less shows "0:00".
        setTimeText(position > 0 ? TimeFormatter.format(position) : "0:00");
        return updateNowPlayingText();
    }

    /**
     * True when the status line was set from the player's now-playing text; false when the player
     * is not on this list.
     */
    private boolean updateNowPlayingText()
    {
        if (!isPlayingThisPlaylist())
        {
            return false;
        }

        setStatusText(audioService.getNowPlayingText());
        return true;
    }

    /**
     * Returns true. onServiceConnected passes the result to setPlaylistActive.
     */
    private static boolean isCachingEnabled()
    {
        return true;
    }

    private static boolean updatePlayModeControls()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {return true;}

    /**
     * Asks the playlist manager to rebuild the list from resources and save it afterwards. An
     * empty list with the identity fields is put in the static slot first, and the spinner starts
     * until PlaylistManagerReceiver receives the result.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast34772_PlaylistManager.class);

        // Source and id must match the list built in onCreate, or isSamePlaylist checks against
        // the player would fail for an expanded list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.source = "Podcast34772/" + "podcast_playlist_597129_603083_34772";
        builder.sourceType = Playlist.SourceType.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = "com.mivorio.dev603083.app597129.Podcast34772_Episode";
        Podcast34772_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager receives resource ids, not the strings, and reads the four arrays itself.
        intent.putExtra("com.mivorio.dev603083.app597129.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast34772_track_files);
        intent.putExtra("com.mivorio.dev603083.app597129.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast34772_track_titles);
        intent.putExtra("com.mivorio.dev603083.app597129.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast34772_track_descriptions);
        intent.putExtra("com.mivorio.dev603083.app597129.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast34772_track_types);

        intent.putExtra("com.mivorio.dev603083.app597129.PlaylistManager.extra.FILENAME", "Podcast34772_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app597129.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Stores the list scroll position, the playback state and the current track in this activity's
     * preferences. Nothing is saved while layoutManager is null.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example an empty list or no fully visible row, is stored as 0.
            if (firstVisibleItem == RecyclerView.NO_POSITION)
            {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the current list. It creates the adapter on first use or points the existing one at
     * the list, restores the saved scroll position, and starts any pending auto-play once a player
     * is attached.
     */
    private void updateList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter
                    = new PlaylistAdapter(this, this, this, playlist, audioCacheService);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null)
                {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        // Reads the value savePreferences stored; 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            // For example, a launch with AutoPlayTrack 3 while the player is stopped plays track
            // 3. With neither flag set, the method returns before autoPlayPending is touched.
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so this reads: stopped, or paused while on another
                // list.
                if (audioService.isStopped()
                        || audioService.isPaused() && !isPlayingThisPlaylist)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || audioService.isPaused() && !isPlayingThisPlaylist)
                {
                    playTrack(0);
                }
            }
            else return;

            autoPlayPending = false;
        }
    }

    /**
     * Gives a new list to the player while keeping the player on its current track. When the list
     * the player holds differs from this screen's list and is not the same playlist as the new
     * one, the player keeps its list.
     */
    private void setCurrentPlaylistInternal(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.verify();

                Playlist current = playlist;
                boolean samePlaylist = true;
                // The lists count as the same when they are the same instance, or when all ten
                // fields compared with Equality.areEqual match.
                if (current != servicePlaylist)
                {
                    if (current instanceof Playlist)
                    {
                        if (!Equality.areEqual(servicePlaylist.name, current.name)
                                || !Equality.areEqual(servicePlaylist.id, current.id)
                                || !Equality.areEqual(servicePlaylist.sourceType, current.sourceType)
                                || !Equality.areEqual(servicePlaylist.folder, current.folder)
                                || !Equality.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !Equality.areEqual(servicePlaylist.created, current.created)
                                || !Equality.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !Equality.areEqual(servicePlaylist.modified, current.modified)
                                || !Equality.areEqual(servicePlaylist.items, current.items)
                                || !Equality.areEqual(servicePlaylist.source, current.source))
                        {
                            samePlaylist = false;
                        }
                    }
                    else
                    {
                        samePlaylist = false;
                    }
                }

                if (!samePlaylist)
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The player's index is carried over only when it still points at the player's
                    // current item. Otherwise the item is searched for by equality, then by uri.
                    // For example, if the current item sits at position 5 of the new list, the
                    // index becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = -1;
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index the new list cannot hold, such as -1 when the item was not found,
                    // leaves the new list's cursor unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the player's state, so rows show playing or paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Builds a PendingIntent that starts playback of one track through AudioService. It carries a
     * nested PendingIntent that reloads the saved list file, and the player type, playlist id,
     * manager prefix and an optional title as extras.
     */
    static PendingIntent createPlayPendingIntent(
            Context context,
            Playlist playlist,
            int trackIndex,
            String title,
            int pendingIntentRequestCode)
    {
        Intent playIntent = new Intent(
                "com.mivorio.dev603083.app597129.audio.action.PLAY",
                null,
                context,
                AudioService.class);

        playIntent.putExtra("com.mivorio.dev603083.app597129.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev603083.app597129.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            playIntent.putExtra(
                    "com.mivorio.dev603083.app597129.extra.PLAYLIST_ID",
                    playlist.id);
        }
        playIntent.putExtra(
                "com.mivorio.dev603083.app597129.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast34772_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
        {
            playIntent.putExtra("com.mivorio.dev603083.app597129.extra.TITLE", title);
        }

        Intent loadIntent = Podcast34772_PlaylistManager.createLoadIntent(
                context,
                "Podcast34772_playlist.json");

        // The nested load intent gets its own fresh request code from RequestCodes.next().
        playIntent.putExtra(
                "com.mivorio.dev603083.app597129.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                context,
                RequestCodes.next(),
                loadIntent,
                0));

        // With flags 0, an existing PendingIntent with the same request code and an equal intent
        // is returned unchanged, old extras included. Context menu group 11 passes a fresh code
        // for this reason.
        return PendingIntent.getService(
                context,
                pendingIntentRequestCode,
                playIntent,
                0);
    }


    /**
     * Gives SEQUENTIAL, which onCreate and expandPlaylist stamp on built lists and
     * PlaylistManagerReceiver stamps on loaded ones.
     */
    private Playlist.ShuffleMode getPlayOrder()
    {
        Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;

        if (playOrder == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            playOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playOrder;
    }

    /**
     * The repeat mode that setRepeatMode saved; OFF until one is chosen.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev603083.app597129.SoundBoardActivity", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException when the stored text is not the name of a
        // RepeatMode constant.
        return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Runs the per-track context menu actions. The item id carries the track index that
     * onCreateItemContextMenu set, and the group id chooses the action. Most handled groups return
     * true; an id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Set-as actions, done only when the matching allowed flag is true. Each first needs
            // write-settings access when canWriteSettings says no, then storage permission, then
            // setAsRingtone.
            case REQUEST_RINGTONE_PERMISSION:
            case REQUEST_NOTIFICATION_PERMISSION:
            case REQUEST_ALARM_PERMISSION:
            {
                if ((item.getGroupId() == REQUEST_RINGTONE_PERMISSION) && writeStorageRingtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(REQUEST_RINGTONE_PERMISSION, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
                    }
                }
                else if ((item.getGroupId() == REQUEST_ALARM_PERMISSION) && alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(REQUEST_ALARM_PERMISSION, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, index);
                    }
                }
                else if ((item.getGroupId() == REQUEST_NOTIFICATION_PERMISSION) && notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(REQUEST_NOTIFICATION_PERMISSION, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, index);
                    }
                }

                return true;
            }
            // Group 11 is the "download and play" entry. A play PendingIntent is built first and
            // given to the download. When the cache service is not bound, the request goes out as
            // an intent with AUTOPLAY set.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        int pendingIntentRequestCode = RequestCodes.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(
                                this,
                                playlist,
                                index,
                                audioItem.title,
                                pendingIntentRequestCode);
                        if (pendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.mivorio.dev603083.app597129.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev603083.app597129.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev603083.app597129.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev603083.app597129.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Return values are not used.
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }

                return true;
            }
            // Group 12 is the "download" entry. The unbound fallback sends AUTOPLAY false.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null
                            && audioItem.isRemote()
                            && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadAndPlay(
                                    audioItem.uri,
                                    false);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                    "com.mivorio.dev603083.app597129.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev603083.app597129.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev603083.app597129.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                return true;
            }
            // Group 13 cancels a running download. It needs a bound cache service and does nothing
            // without one.
            case 13:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;
            }
            // Group 14 (stream) and group 15 (play) both start the track through playTrack.
            case 14:
            case 15:
            {
                playTrack(index);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                return true;
            }
            // Group 16 pauses, but only for the track the player is on in this list. Otherwise the
            // break falls through to the final return true.
            case 16:
            {
                if (audioService != null && playlist != null)
                {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    isPlaying = isPlaying && playlist.isCurrentIndex(index);
                    if (isPlaying)
                    {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);

                        Intent playIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(playIntent);

                        return true;
                    }
                }
                break;
            }
            // Group 17 stops, under the same condition as pause.
            case 17:
            {
                if (audioService != null && playlist != null)
                {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    isPlaying = isPlaying && playlist.isCurrentIndex(index);
                    if (isPlaying)
                    {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);

                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);

                        return true;
                    }
                }
                break;
            }
            // Group 18 rewinds. On the playing track the player seeks to 0 and the stored progress
            // is reset. On any other track only the stored progress is reset, which needs the
            // cache service. The list is redrawn when either happened.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean seekStarted = false;
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    isPlaying = isPlaying && playlist.isCurrentIndex(index);
                    if (isPlaying)
                    {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);

                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            String uri = playlist.getUri(index);
                            audioCacheService.setProgress(uri, 0);
                        }

                        seekStarted = true;
                    }
                    else if (audioCacheService != null)
                    {
                        String uri = playlist.getUri(index);
                        audioCacheService.setProgress(uri, 0);

                        seekStarted = true;
                    }

                    if (seekStarted)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }

                        return true;
                    }
                }
                break;
            }
            // Group 19 deletes the downloaded file, directly through the cache service or by a
            // DELETE intent when the service is not bound.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                    "com.mivorio.dev603083.app597129.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev603083.app597129.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                return true;
            }
            // Group 4 shares the track through any app that accepts text/plain, using
            // buildNowPlayingText.
            case 4:
            {
                if (shareEnabled)
                {
                    Intent intent = null;

                    // Get the track link
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);

                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                        NavigationIndexProvider.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Group 6 shows track info. Opening the progress dialog runs onPrepareDialog, which
            // starts the fetch for pendingTrackInfoItem.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        boolean isStream = audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Handles the transport buttons and the repeat indicator.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                // Plays from the list's current index, or 0 when there is no list.
                playIntent.putExtra("com.mivorio.dev603083.app597129.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev603083.app597129.extra.PLAYER_TYPE", 2);

                startService(playIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the player is on this list, the player moves to the previous track. Otherwise
            // only this list's cursor moves and the rows are redrawn, with nothing played.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Same split as for previous: the player skips, or only the local cursor moves.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.SkipType.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // starting from getRepeatMode.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    /**
     * Builds the per-track menu. Each entry's group id chooses the action in
     * onContextItemSelected, and its item id carries the track index. Invalid indexes produce no
     * menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a bound cache service, only the share and track info entries are added.
        if (audioCacheService != null)
        {
            boolean isPlayingThisTrack;

            // First branch: a remote track that is not cached. It offers download, cancel, stream,
            // pause, stop and rewind depending on the cache status and the player.
            if (audioItem != null
                    && audioItem.isRemote()
                    && !audioItem.isLocal()
                    && !audioCacheService.isCached(audioItem.uri))
            {
                if (downloadEnabled)
                {
                    String uri = audioItem.uri;

                    // ... and the track is not downloaded, downloading, playing or queued for download
                    CacheItem.CacheStatus cacheStatus;
                    boolean canCache = false;
                    // Download is offered only when the track is not queued, downloading,
                    // downloaded or playing. For example, a STREAMING track offers "download" but
                    // not "download and play".
                    if (audioCacheService != null
                            && ((cacheStatus = audioCacheService.getStatus(uri)) == CacheItem.CacheStatus.QUEUED
                            || cacheStatus == CacheItem.CacheStatus.DOWNLOADING
                            || cacheStatus == CacheItem.CacheStatus.DOWNLOADED
                            || cacheStatus == CacheItem.CacheStatus.PLAYING))
                    {
                        canCache = false;
                    }
                    else
                    {
                        // Caching is available
                        canCache = true;
                    }

                    if (canCache)
                    {
                        if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
                        {
                            menu.add(11, index, Menu.NONE,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, index, Menu.NONE,
                                R.string.audio_context_menu_download);
                    }
                }

                String uri = audioItem.uri;
                boolean isDownloading = audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (isDownloading)
                {
                    menu.add(13, index, Menu.NONE,
                            R.string.audio_context_menu_cancel_download);
                }

                if (audioCacheService != null)
                {
                    String path = audioItem.uri;
                    CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(path);
                    // Stream is hidden while the track streams, downloads, is downloaded or plays.
                    if (cacheStatus == CacheItem.CacheStatus.STREAMING
                            || cacheStatus == CacheItem.CacheStatus.DOWNLOADING
                            || cacheStatus == CacheItem.CacheStatus.DOWNLOADED
                            || cacheStatus == CacheItem.CacheStatus.PLAYING)
                    {
                        // The track is already downloading or streaming so don't
                        // offer streaming as an option
                    }
                    else
                    {
                        // The track is not cached so streaming is available
                        menu.add(14, index, Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }
                }

                // The track counts as playing when the player is on this list and the list's
                // cursor is at this index.
                isPlayingThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isPlayingThisTrack && audioService.isPlaying())
                {
                    menu.add(16, index, Menu.NONE,
                            R.string.audio_context_menu_pause);
                }

                if (isPlayingThisTrack && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(17, index, Menu.NONE,
                            R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getCurrentPosition() > 0)
                    {
                        menu.add(18, index, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0)
                {
                    menu.add(18, index, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                // Second branch: local or cached tracks. Here the list's own playbackState decides
                // the entries instead of the player's flags.
                boolean isPlaying = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);

                AudioService.PlaybackState state = playlist.playbackState;

                // Play is hidden only for the current track while its state is Playing.
                if (!isPlaying || state != AudioService.PlaybackState.Playing)
                {
                    menu.add(15, index, Menu.NONE,
                            R.string.audio_context_menu_play);
                }

                if (isPlaying)
                {
                    if (state == AudioService.PlaybackState.Playing
                            || state == AudioService.PlaybackState.Preparing)
                    {
                        menu.add(16, index, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }

                    if (state != AudioService.PlaybackState.Stopped)
                    {
                        menu.add(17, index, Menu.NONE,
                                R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getCurrentPosition() > 0)
                    {
                        menu.add(18, index, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0)
                {
                    menu.add(18, index, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                }

                if (audioItem != null
                        && audioCacheService.isCached(audioItem.uri))
                {
                    // Delete is offered only for cached tracks.
                    menu.add(19, index, Menu.NONE,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled)
        {

            menu.add(4, index, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
        menu.add(6, index, Menu.NONE, R.string.track_info_dialog_title);
    }

    /**
     * Builds the toolbar menu. Share is kept as an always-shown action or removed, the refresh
     * item is kept only when needRefresh is set, and a spinner requested earlier is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareShown)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a showRefreshProgress request made before the menu existed.
            if (progressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant takes the inflater and a flag; its result is returned.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs toolbar actions. A handled item or a started intent returns true. Anything else goes to
     * the superclass, and false is returned only when it declines as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        Intent intent = null;
        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track:
            {
                if (playlist != null && audioService != null)
                {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    // The break inside this block skips the no_current_track toast below, and the
                    // intent built here is started after the switch.
                    if (isPlayingThisPlaylist && currentIndex != -1)
                    {
                        // Launch the Episode activity
                        intent = new Intent(this, Podcast34772_Episode.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);

                        // Store the playlist where the detail activity can find it
                        Podcast34772_PlaylistManager.setCurrentPlaylist(playlist);
                        handled = true;
                        break;
                    }
                }

                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            // Preferences are saved first, so the current scroll position is stored before the
            // list reloads; updateList scrolls back to it.
            case R.id.refresh:
            {
                savePreferences();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.preferences:
            {
                intent = new Intent(this,
                        PodcastPreferences.class);

                handled = true;
                break;
            }
            case R.id.share:
            {
                String text = "";

                // With an active player, the text is the now-playing line (unless it is the
                // no_track text) followed by the current item's uri. Otherwise the list's current
                // item is used, and the app name is the last fallback.
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to,
                            NavigationIndexProvider.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            }
        }

        if (intent != null)
        {
            startActivity(intent);
            handled = true;
        }

        // Unhandled items fall through to the superclass; returning false tells the framework the
        // item was not consumed.
        if (!handled)
        {
            // Check if we need to do the default handling
            if (!super.onOptionsItemSelected(item))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Sets up the list view, restores dialog and refresh state, reads the auto-play request from
     * the launching intent, and then gets a playlist. It asks the manager to load one when the
     * list is expandable, or builds it at once from resources. When the manager is already busy,
     * it waits for its broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast34772_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // Fixed size means adapter changes do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = NavigationIndexProvider.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info fetch was in progress; it also forces a
            // fresh load below.
            gettingTrackInfo = pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setStatusText(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // Optional track index from the caller; -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", fromNotification);
        }

        // Auto-play applies only to a first launch that did not come from a notification, so
        // rotation and notification taps do not start playback again.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Runs only when the manager is neither loading nor expanding; otherwise a new request
        // would race the running one.
        if (!Podcast34772_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefresh = true;

                long maxAge = DateUtils.DAY_IN_MILLIS; // 24 h in millisecs
                // Normally a saved list up to one day old (86,400,000 ms) is accepted. A showing
                // or pending info dialog passes 0 instead.
                if (showingTrackInfo || gettingTrackInfo)
                {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                // Non-expandable lists are built here synchronously from the four resource arrays,
                // and no manager round trip happens.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.source = "Podcast34772/" + "podcast_playlist_597129_603083_34772";
                builder.state = Playlist.PlaylistBuilder.ExpanderState.EXPANDING;

                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Podcast34772_track_files);
                String[] titles = res.getStringArray(R.array.Podcast34772_track_titles);
                String[] descriptions = res.getStringArray(R.array.Podcast34772_track_descriptions);
                String[] types = res.getStringArray(R.array.Podcast34772_track_types);

                builder.items = null;
                builder.state = Playlist.PlaylistBuilder.ExpanderState.EXPANDING;

                build:
                {
                    // Items are built only when the four arrays have equal length. For example,
                    // three files with three titles, descriptions and types give three items;
                    // three files with two titles leave items null, yet the list is still marked
                    // EXPANDED with a timestamp.
                    if (files != null
                            && titles != null
                            && descriptions != null
                            && types != null
                            && files.length == titles.length
                            && files.length == descriptions.length
                            && files.length == types.length)
                    {
                        builder.items = new ArrayList<AudioItem>(files.length);

                        for (int i = 0, size = files.length; i < size; i++)
                        {
                            if (builder.state == Playlist.PlaylistBuilder.ExpanderState.CANCELLED)
                            {
                                break build;
                            }

                            String file = files[i];
                            // valueOf throws IllegalArgumentException when a type string is not an
                            // ItemType constant.
                            AudioItem.ItemType itemType = AudioItem.ItemType.valueOf(types[i]);

                            AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = itemType;
                            AudioItem item = itemBuilder.build();

                            builder.items.add(item);
                        }
                    }

                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.PlaylistBuilder.ExpanderState.EXPANDED;
                }

                builder.sourceType = Playlist.SourceType.MANUAL;
                builder.shuffleMode = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // Source and id match what expandPlaylist uses, so the player treats both kinds of
                // list as the same playlist.
                builder.id = "com.mivorio.dev603083.app597129.Podcast34772_Episode";

                playlist = builder.build();

                updateList();
            }
        }
        else
        {
            // The manager is busy: on a fresh start the refresh flags are derived here, while a
            // recreated screen keeps its restored ones.
            if (savedInstanceState == null)
            {
                needRefresh = Playlist.isExpandable(this);
                playlistExpandable = needRefresh;
            }

            // An expansion in progress shows the spinner; its result arrives through
            // PlaylistManagerReceiver.
            if (Podcast34772_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_ID_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;

                            }
                        })
                        .create();
                break;
            }
            case DIALOG_ID_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the fetch and forgets the pending item, so a
                // recreation does not fetch again. Nothing happens when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Refills or starts a managed dialog each time it is shown. For the info dialog it copies the
     * trackInfo* fields into the views. For the progress dialog it starts the right fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_ID_TRACK_INFO:
            {
                // Skipped when the dialog is not meant to show or its view was not built.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }

                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or missing title shows the track_has_no_title text.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                // For artist, album, year, stream status and description alike, the heading,
                // divider and text appear together when the value is non-empty and are set to GONE
                // otherwise, so no empty section shows.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll offset is applied in a posted runnable, after layout has
                        // measured the new text; scrolling earlier would be clamped to the old
                        // height.
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case DIALOG_ID_GETTING_TRACK_INFO:
            {
                AudioItem item = pendingTrackInfoItem;

                if (item != null)
                {
                    // Live streams fetch the stream status page; other tracks read their tags.
                    if (item.type.isLiveStream())
                    {
                        // For a live stream whose uri equals the one remembered in lastBadUri, no
                        // fetch runs and the dialog opens with empty stream status.
                        if (!isNotLastBadUri(item.uri))
                        {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                        else
                        {
                            // Get the stream status
                            pendingTrackInfoItem = item;
                            HtmlFetchTask task = new HtmlFetchTask(new StreamInfoCallback(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                    else
                    {
                        // Get the track info
                        pendingTrackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);

                        // Assets are opened through the playlist folder. For example, folder
                        // "audio" with uri "ep1.mp3" opens "audio/ep1.mp3", and an empty or null
                        // folder uses the uri alone.
                        boolean isAsset = item.isAsset();
                        if (isAsset)
                        {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                String uri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                String filePath = (folder == null || "".equals(folder))
                                        ? uri
                                        : folder + "/" + uri;
                                // openFd throws IOException, for example when the asset is
                                // missing.
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                // On failure, the task and pending item are cleared and an error
                                // runnable is posted, which runs after this method returns.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new TrackInfoErrorRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Non-asset tracks are read by uri.
                            TrackInfoTask task = new TrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new NoTrackInfoRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Shows goto_current_track only while the player is on this list and the list has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check current track item
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean enabled = false;

            if (playlist != null && audioService != null)
            {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                enabled = isPlayingThisPlaylist && currentIndex != -1;
            }

            item.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Reloads the content ad after the delayed-load callback.
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The request code is the ringtone type that requestRingtonePermission passed. A grant sets
     * that sound for the pending track, and the pending request is cleared afterwards in every
     * case, including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_ALARM_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case REQUEST_NOTIFICATION_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys written here must match the ones onCreate reads.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the scroll position and current track each time the screen leaves the foreground, so
     * updateList can restore them.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePreferences();

        retainedInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being kept for a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Refreshes an expandable list when the screen returns from the background. The manager's
     * stored status chooses the action: EXPANDED expands again and SAVED reloads with a one-day
     * limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast34772_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = DateUtils.DAY_IN_MILLIS; // 24 h in millisecs
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Starts the screen's connections in order: the play mode, the audio service binding, the
     * cache service start and binding, then the four broadcast receivers. onStop undoes each of
     * these.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;

            Intent playIntent = new Intent(
                    "com.mivorio.dev603083.app597129.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev603083.app597129.extra.PLAYER_TYPE", 2);

            bindService(playIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;

            Intent intent = new Intent(
                    "com.mivorio.dev603083.app597129.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; a started service runs until it is stopped.
            startService(intent);

            bindService(intent,
                    audioCacheConnection,
                    Context.BIND_IMPORTANT
                            | Context.BIND_AUTO_CREATE);
        }
        else if (cacheServiceBound && audioCacheService != null)
        {

            // Already bound: the cache files are loaded again, as on a first connection.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast34772_cache.dat");

        }

        // The null checks stop a second registration. onStop unregisters each receiver and nulls
        // it, so the next onStart registers it again.
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app597129.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app597129.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev603083.app597129.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev603083.app597129.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev603083.app597129.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev603083.app597129.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app597129.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev603083.app597129.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Undoes onStart. It saves the list when the manager is idle, cancels the sweep, unbinds both
     * services, asks the cache to save, unregisters the receivers, drops cached views and stops
     * the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, because its own pending
        // write already covers the list.
        if (playlistExpandable
                && !Podcast34772_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (audioServiceBound || audioServiceBinding)
        {
            unbindService(audioServiceConnection);

            audioServiceBound = false;
            audioServiceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheSource(null);
        }

        // The save request is sent before audioCacheService is nulled below, because it needs the
        // bound instance.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheServiceBound || cacheServiceBinding)
        {
            unbindService(audioCacheConnection);

            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so later lookups find the views of the current layout.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels an unfinished info fetch and forgets the pending item, so no result arrives for
        // a destroyed screen.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int row)
    {
        // -1 is ignored, so an earlier color stays in place.
        if (color != -1)
        {
            toolbarColor = color;
        }
    }
}
