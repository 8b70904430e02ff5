/*
 * Plays a playlist on the main thread with a single MediaPlayer, which is recreated for each
 * track. Start intents that carry the ACTION strings drive play, pause, stop and skip. playTrack
 * releases the old player, broadcasts the track change, picks a source (an asset, a cached
 * download file or the uri itself) and prepares asynchronously; onPrepared then seeks and starts.
 * Every state change goes through setState, which copies the state into the playlist, broadcasts
 * it, drives the one-second position ticker and moves the service into or out of the foreground. A
 * PLAY whose playlist is not loaded fires its load intent and waits until the playlist manager's
 * worker thread offers the playlist through static calls that hop to the main thread.
 */
package com.mivorio.dev603083.app597129;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the items of a playlist with a MediaPlayer: remote items stream unless the download cache
 * holds their file, local items play from their path and asset items from the app's assets
 * (folder/uri, or uri with no folder). Screens bind it for its state and start it with the
 * audio.action intents; it answers with local broadcasts. While it plays it is in the foreground
 * with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Playing,
        Paused,
        Stopped,
        Preparing
    }

    private static final String ACTION = "com.mivorio.dev603083.app597129.audio.action.";
    private static final String EXTRA = "com.mivorio.dev603083.app597129.extra.";
    private static final String BROADCAST = "com.mivorio.dev603083.app597129.broadcast.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    /**
     * FLAG_IMMUTABLE exists only from API 23; older releases get no flag.
     */
    private static final int IMMUTABLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

    /** The running service, for the playlist manager's static calls. */
    private static volatile AudioService instance;

    /**
     * Taken from PLAYER_TYPE on any start intent that carries it, and echoed in every
     * STATE_CHANGED broadcast.
     */
    public int playerType;
    /** Index in the playlist of the track loaded into the player, -1 for none. */
    public int currentTrack = -1;
    /**
     * setState copies this into playlist.playbackState so that the two stay in step.
     */
    public PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    private boolean playlistActive;
    private AudioItem currentItem;
    private String nowPlayingText;
    private MediaPlayer mediaPlayer;
    /**
     * True only from onPrepared until release or completion; the position, duration and seek calls
     * query the player only while it is set.
     */
    private boolean prepared;
    /**
     * True only for a remote item that the download cache does not hold; asset, local and cached
     * items clear it.
     */
    private boolean streaming;
    /** Where to start once prepared, in ms; 0 or less starts at the beginning. */
    private int pendingSeek;

    private Handler handler;
    /** While playing, the position goes out each second (screens show it, the cache keeps it). */
    private final Runnable positionTicker = new PositionTicker();
    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;

    /** A PLAY that waits for the playlist manager to load its playlist, and what it offered. */
    private Intent pendingPlay;
    /**
     * Volatile because offer writes it on the playlist manager's worker thread and handleName
     * reads it on the main thread.
     */
    private volatile Playlist offeredPlaylist;
    private ManagerReceiver managerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // The main looper, so the ticker and the HandleNameRunnable posted by offer both run on
        // the main thread, where the player is used.
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Published last, after handler and broadcaster are set, because offer uses
        // service.handler as soon as instance is non-null.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent without an action changes nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (action != null) {
            // Read before the action is dispatched, so the STATE_CHANGED sent by this action
            // already carries the new type.
            if (intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
                playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            }
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action) || getNextAction().equals(action)) {
                skip(getNextAction().equals(action));
            }
        }
        // The system does not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first so that a late offer from the worker thread finds no service to post to.
        instance = null;
        handler.removeCallbacks(positionTicker);
        release();
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        stopForeground(true);
        super.onDestroy();
    }

    // ------ Called by the screens ------

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlaylistActive(boolean active) {
        playlistActive = active;
    }

    public boolean isActive() {
        // Needs both the flag and a playlist; setting the flag without a playlist still reads as
        // inactive.
        return playlistActive && playlist != null;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /** The item loaded into the player; the empty item when there is none. */
    public AudioItem getCurrentItem() {
        return (currentItem != null) ? currentItem : AudioItem.empty();
    }

    /** In ms; -1 while the player is not prepared. */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** In ms; -1 while the player is not prepared. */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /** Before the player is prepared, the position is taken as the start position. */
    public void seekTo(int position) {
        if (prepared) {
            // For example, seekTo(30000) while preparing only stores 30000, and onPrepared seeks
            // there; with no player at all the call is ignored.
            mediaPlayer.seekTo(position);
            broadcastPosition(position);
        } else if (mediaPlayer != null) {
            pendingSeek = position;
        }
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return mediaPlayer != null && streaming;
    }

    public boolean isPlayingLocal() {
        return mediaPlayer != null && !streaming;
    }

    /** The mode applies when a track ends (see Playlist.next). */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored while there is no playlist.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getNowPlayingText() {
        return (nowPlayingText != null) ? nowPlayingText : getString(R.string.no_track);
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    // ------ Called by the playlist manager (on its worker thread) ------

    static void onPlaylistLoaded(Playlist playlist) {
        offer(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        offer(playlist);
    }

    private static void offer(Playlist playlist) {
        // Loaded and expanded playlists both come here; the field keeps only the latest offer, and
        // the id is handed to the main thread for matching.
        AudioService service = instance;
        if (service != null && playlist != null) {
            service.offeredPlaylist = playlist;
            service.handler.post(new HandleNameRunnable(service, playlist.id));
        }
    }

    private static final class HandleNameRunnable implements Runnable {

        final AudioService service;
        final String name;

        HandleNameRunnable(AudioService service, String name) {
            this.service = service;
            this.name = name;
        }

        @Override
        public final void run() {
            service.handleName(name);
        }
    }

    /**
     * On the main thread: a waiting PLAY takes the offered playlist when its id is the one named
     * by the PLAY's PLAYLIST_ID (or when it names none), and plays.
     */
    void handleName(String name) {
        // Needs both a waiting PLAY and an offered playlist; an offer that arrives with no waiting
        // PLAY is not played here and stays in offeredPlaylist until stopWaiting.
        Intent play = pendingPlay;
        Playlist offered = offeredPlaylist;
        if (play == null || offered == null) {
            return;
        }
        String wanted = play.getStringExtra(EXTRA + "PLAYLIST_ID");
        // For example, while a PLAY waits for "b", an offer of "a" returns here and the wait goes
        // on.
        if (wanted != null && !wanted.equals(name)) {
            return;
        }
        // Cleared before play so that play finds the playlist set with the matching id and plays
        // instead of waiting again.
        stopWaiting();
        setPlaylist(offered);
        play(play);
    }

    private void stopWaiting() {
        pendingPlay = null;
        offeredPlaylist = null;
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    // ordinal lookup table for switches over PlaylistStatus
    private static final class PlaylistErrorCases {
        /**
         * Maps each PlaylistStatus ordinal to a switch case number, 1 to 3; other statuses stay 0.
         */
        static final int[] BY_STATUS = new int[PlaylistStatus.values().length];

        static {
            // Each entry is set in its own try block, so a status missing from PlaylistStatus at
            // run time leaves only its own case at 0.
            try {
                BY_STATUS[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
            } catch (NoSuchFieldError e) {}
            try {
                BY_STATUS[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
            } catch (NoSuchFieldError e) {}
            try {
                BY_STATUS[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
            } catch (NoSuchFieldError e) {}
        }
    }

    /** Hears the playlist manager's failures while a PLAY waits for its playlist. */
    private final class ManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Failures that arrive when no PLAY is waiting are ignored.
            if (pendingPlay == null) {
                return;
            }
            String action = intent.getAction();
            // PLAYLIST_NOT_LOADED, the other action in the filter, keeps this default loading
            // message.
            int messageId = R.string.audio_error_loading_playlist;
            if (action != null && action.endsWith("broadcast.ERROR")) {
                PlaylistStatus status = PlaylistStatus.valueOf(
                        intent.getStringExtra("com.mivorio.dev603083.app597129.PlaylistManager.extra.STATUS"));
                // For example, ERROR_EXPANDING maps to case 3 and the expanding message; a status
                // that maps to 0 returns and the PLAY keeps waiting.
                switch (PlaylistErrorCases.BY_STATUS[status.ordinal()]) {
                    case 1:
                        messageId = R.string.audio_error_saving_playlist;
                        break;
                    case 2:
                        messageId = R.string.audio_error_loading_playlist;
                        break;
                    case 3:
                        messageId = R.string.audio_error_expanding_playlist;
                        break;
                    default:
                        return;
                }
            }
            stopWaiting();
            fail(getString(messageId));
        }
    }

    // ------ Playback ------

    /**
     * Plays TRACK_INDEX (default the playlist's current index, else the first), from SEEK_TO ms. A
     * PLAY for the track already in the player resumes it. Without its playlist (none, or another
     * id than PLAYLIST_ID) the PLAYLIST_LOAD_INTENT is sent and the PLAY waits for the load.
     */
    private void play(Intent intent) {
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // For example, with playlist "a" loaded, a PLAY naming "b" that carries a load intent
        // waits; a PLAY without a load intent plays the current playlist whatever id it names.
        if (loadIntent != null && (playlist == null || (id != null && !id.equals(playlist.id)))) {
            waitForPlaylist(intent, loadIntent);
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An out-of-range index, such as -1 or size(), falls back to the first track.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Resumes only when both the index and the uri match, so a playlist reordered under the
        // same index starts the new item fresh.
        if (mediaPlayer != null && index == currentTrack && playlist.getItem(index).isSameItem(currentItem)) {
            // Resume; a track still preparing starts by itself
            if (prepared) {
                playlist.setCurrentIndex(index);
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // SEEK_TO defaults to 0, which starts at the beginning.
        playTrack(index, intent.getIntExtra(EXTRA + "SEEK_TO", 0));
    }

    private void waitForPlaylist(Intent intent, PendingIntent loadIntent) {
        pendingPlay = intent;
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        // The receiver is registered at most once, and only when the PLAY gives the manager's
        // prefix; without one, failures are not heard.
        if (managerReceiver == null && prefix != null) {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new ManagerReceiver();
            broadcaster.registerReceiver(managerReceiver, filter);
        }
        String title = intent.getStringExtra(EXTRA + "TITLE");
        // The title shows as the now-playing text while the playlist loads.
        if (title != null) {
            nowPlayingText = title;
            broadcaster.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
        }
        try {
            // When the load intent has been cancelled, the wait ends at once with the loading
            // error.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            stopWaiting();
            fail(getString(R.string.audio_error_loading_playlist));
        }
    }

    private void playTrack(int index, int seekTo) {
        // The old player is released first, so two players never play at the same time.
        release();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        currentTrack = index;
        currentItem = item;
        nowPlayingText = item.title;
        Intent trackChanged = broadcast("TRACK_CHANGED");
        trackChanged.putExtra(EXTRA + "TRACK_INDEX", index);
        broadcaster.sendBroadcast(trackChanged);
        broadcaster.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Set before prepareAsync so onPrepared can read it.
        pendingSeek = seekTo;
        try {
            if (item.isAsset()) {
                // For example, folder "show1" and uri "ep1.mp3" open "show1/ep1.mp3"; a null or
                // empty folder opens "ep1.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder == null || "".equals(playlist.folder)
                        ? item.uri : playlist.folder + "/" + item.uri);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows the caller to close the descriptor once setDataSource
                // returns.
                afd.close();
                streaming = false;
            } else {
                String path = getCachedPath(item);
                // A remote item whose cached file exists plays from that file and so does not
                // count as streaming.
                streaming = (path == null) && item.isRemote();
                mediaPlayer.setDataSource(this, Uri.parse((path != null) ? path : item.uri));
            }
            setState(PlaybackState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            fail(getString(R.string.audio_error_playing, item.title));
        }
    }

    /** The file of a remote item that the download cache holds, or null. */
    private static String getCachedPath(AudioItem item) {
        // When getCache gives null, the item plays from its uri.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && item.isRemote() && cache.isCached(item.uri)) {
            String path = cache.getFilePath(item.uri);
            // isCached does not check the file, so a cached entry whose file has been deleted
            // streams instead.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A value of 0 or less starts from the beginning.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The playlist decides what follows (repeat modes); after the last track it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        prepared = false;
        // The finished track's position goes out as 0 before the next track is chosen.
        broadcastPosition(0);
        // next returns true when the repeat and shuffle rules pick another track; otherwise
        // playback stops.
        if (playlist != null && playlist.next(Playlist.SkipType.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.audio_error_playing, getCurrentItem().title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE while the player is preparing is ignored.
        if (isPlaying()) {
            mediaPlayer.pause();
            broadcastPosition(mediaPlayer.getCurrentPosition());
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The position is read only when prepared, because mediaPlayer may be null or still
        // preparing.
        if (prepared) {
            broadcastPosition(mediaPlayer.getCurrentPosition());
        }
        release();
        setState(PlaybackState.Stopped);
        // Ends the service; onDestroy then clears instance and any waiting receiver.
        stopSelf();
    }

    /** Previous or next in the playlist: played unless the player is stopped. */
    private void skip(boolean next) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (next) {
            playlist.next(Playlist.SkipType.MANUAL);
        } else {
            playlist.previous();
        }
        int index = playlist.getCurrentIndex();
        // While playing, paused or preparing, the new track plays at once; while stopped, only the
        // index moves and TRACK_CHANGED announces it.
        if (!isStopped()) {
            playTrack(index, 0);
        } else {
            Intent trackChanged = broadcast("TRACK_CHANGED");
            trackChanged.putExtra(EXTRA + "TRACK_INDEX", index);
            broadcaster.sendBroadcast(trackChanged);
        }
    }

    /** The player is dropped, the state goes back to Stopped and ERROR carries the message. */
    private void fail(String message) {
        // Cleared before stop so that stop does not read the position of a player that has failed.
        prepared = false;
        stop();
        Intent error = broadcast("ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(error);
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        broadcaster.sendBroadcast(intent);

        // Removed before it is posted again, so only one ticker chain runs at a time.
        handler.removeCallbacks(positionTicker);
        if (state == PlaybackState.Playing) {
            handler.post(positionTicker);
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (state == PlaybackState.Paused) {
            // The paused notification stays but is no longer tied to the foreground, and notify
            // redraws it with the paused state.
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        } else if (state == PlaybackState.Stopped) {
            stopForeground(true);
        }
    }

    private final class PositionTicker implements Runnable {
        @Override
        public void run() {
            // The chain ends by itself once the state leaves Playing.
            if (isPlaying()) {
                broadcastPosition(getCurrentPosition());
                handler.postDelayed(positionTicker, 1000);
            }
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        // Keyed by the item's uri, the same key the download cache uses for its entries.
        intent.putExtra(EXTRA + "FILE", getCurrentItem().uri);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Title and playlist name; a tap opens the app (no auto-play). */
    private Notification buildNotification() {
        boolean playing = isPlaying();
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The extra tells the launched screen that it was opened from the notification.
        launch.putExtra("fromNotification", true);
        // The notification is ongoing only while playing, so a paused notification can be swiped
        // away.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getNowPlayingText())
                .setContentText((playlist != null) ? playlist.name : null)
                .setContentIntent(PendingIntent.getActivity(this, 0, launch, IMMUTABLE))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(playing)
                .setShowWhen(false)
                .build();
    }
}
