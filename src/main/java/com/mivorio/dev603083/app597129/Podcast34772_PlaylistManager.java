/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and checks its age. EXPAND builds a new playlist from the current one plus four
 * string-array resources. SAVE writes the current playlist to an app-private file. Results go out
 * as local broadcasts that carry the filename, the playlist id or the status name, and each step
 * records a PlaylistStatus both in a volatile field and in a private SharedPreferences file, so
 * the static status helpers can answer without a service instance. CANCEL is handled in
 * onStartCommand on the main thread, where it flags the job the worker is running.
 */
package com.mivorio.dev603083.app597129;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for asynchronously loading, expanding and saving {@link Playlist Playlists}.
 */

@SuppressWarnings("unused")
public class Podcast34772_PlaylistManager extends IntentService {

    // ------ Actions ------

    private static final String ACTION_LOAD = "com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.action.CANCEL";

    // ------ Notifications ------

    public static final String BROADCAST_ERROR = "com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // ------ Extras ------

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev603083.app597129.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev603083.app597129.PlaylistManager.extra.FILENAME";
    /**
     * Resource ids of the four string arrays that EXPAND reads: files, titles, descriptions and
     * track types. An absent extra becomes 0, so callers supply all four.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev603083.app597129.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev603083.app597129.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev603083.app597129.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev603083.app597129.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the EXPAND intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev603083.app597129.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev603083.app597129.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev603083.app597129.PlaylistManager.extra.STATUS";

    // ------ Objects ------

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last written by setStatus. broadcastError and the NOT_LOADED broadcast
     * report it, and onDestroy checks it so a running save is left alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by LOAD and EXPAND on success and read by SAVE and EXPAND; because it is static,
     * the static accessors below share it.
     */
    private static Playlist currentPlaylist;
    /**
     * File object of the load or save in progress, kept in a field so onStartCommand and
     * onDestroy, on the main thread, can mark it cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Expander of the EXPAND job in progress, kept in a field so the main thread can cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; LOAD and EXPAND check it before reporting a result.
     */
    private volatile boolean cancelled;

    public Podcast34772_PlaylistManager() {
        // The name passed to super labels the worker thread.
        super("Podcast34772_PlaylistManager");
    }

    //-----------------------
    // P U B L I C
    //-----------------------

    public static String getActionPrefix() {
        // Ends with a dot. loadStatus and setStatus cut at the last dot to name the preferences
        // file, so "...Podcast34772.PlaylistManager." becomes "...Podcast34772.PlaylistManager".
        return "com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service. A max age of 0 disables the staleness check in
        // loadPlaylist, so any readable file counts as fresh.
        Intent i = new Intent(ACTION_LOAD, null, context, Podcast34772_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored; the
     * three helpers below build on it.
     */
    static PlaylistStatus loadStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return loadStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = loadStatus(cw);
        return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = loadStatus(cw);
        return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //--------------------------------------
    // L I F E C Y C L E   M E T H O D S
    //--------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the worker thread sends broadcasts and only runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or save still in progress is marked cancelled, except while status is SAVING, so
        // a running save is not interrupted.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING
                || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING)) {
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        // Only a pending or running expander is cancelled; a finished one is left as it is.
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. CANCEL can therefore
        // reach the job the worker thread is busy with instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    //-----------------------
    // P R I V A T E
    //-----------------------

    /**
     * Loads a playlist from the given file.
     */
    private Playlist loadPlaylist(String filename, long expiryMillis) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                // The time is taken before the load, so time spent reading does not count toward
                // the file's age.
                playlistFile.load(this, filename);
                // Skip cancelled or failed loads.
                if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                    long age = now - playlistFile.timestamp;
                    // Example with the one-day default of 86,400,000 ms: a file stamped 25 hours
                    // ago has an age of 90,000,000, which is greater, so it is STALE and null is
                    // returned. A timestamp later than now gives a negative age and is also STALE.
                    if (expiryMillis > 0 && (age < 0 || age > expiryMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh file becomes a Playlist, and AudioService is told before
                        // the caller broadcasts it.
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is caught ahead of its superclass IOException so a missing
                // file is reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null for a cancelled, failed, stale, missing or unreadable file. For cancelled or failed
        // loads the status stays as the caller set it.
        return playlist;
    }

    /**
     * Save the specified playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to the ERROR_SAVING path at
        // the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
                DataOutputStream out = null;
                try {
                    // MODE_PRIVATE writes an app-private file and replaces any earlier contents
                    // under the same name.
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    playlistFile.write(out);
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVED;
                } catch (IOException ex) {
                    // Marked FAILED and rethrown so the outer catch sends the method to the error
                    // path below.
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
                    throw ex;
                } finally {
                    // Flushing in finally pushes buffered bytes out even when write succeeded; an
                    // error here also lands in the outer catch, and the stream is closed either way.
                    if (out != null) {
                        try {
                            out.flush();
                        } catch (IOException ex) {
                            throw ex;
                        } finally {
                            out.close();
                        }
                    }
                }
                // Reached only when write, flush and close all succeeded; the return skips the
                // error path.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException ex) {
                // An IOException from writing, flushing or closing falls through to ERROR_SAVING
                // and an error broadcast that carries the filename.
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores the current status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcasts from this instance, and the preference feeds the static
        // status helpers.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so loadStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whichever status was set last, so callers set the failure status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Handles one queued intent at a time on the worker thread. A null intent or an unknown
        // action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day. It applies only when the extra is
                // absent; createLoadIntent always supplies 0.
                final long expiryMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, expiryMillis);
                    // Cancellation takes priority over any result, so even a loaded playlist is
                    // not stored or broadcast and the job reports CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced here and after a successful expand.
                            currentPlaylist = newPlaylist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or the LOADING set above when the file load failed
                        // without an exception.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Expands a snapshot of the current playlist; if there is none, the job ends in
                // ERROR_EXPANDING with no playlist id.
                Playlist playlistToExpand = currentPlaylist;
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test; savePlaylist then rejects it
                    // with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resource work so that a cancel which arrived earlier
                    // skips the expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and name, and the
                            // lines below copy its author, image, link and description.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                // All four arrays are read in full and passed together to expand,
                                // whose result build turns into the new playlist.
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.author = playlistToExpand.author;
                                expander.image = playlistToExpand.image;
                                expander.link = playlistToExpand.link;
                                expander.description = playlistToExpand.description;

                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, because CANCEL may arrive while it runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the new playlist before the broadcast goes out and
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            // Saving moves the status on from EXPANDED to SAVED or ERROR_SAVING,
                            // with the matching broadcast.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Reached when no playlist was built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current when this job runs, which may be one that an
                // earlier queued LOAD or EXPAND put there.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)){
                // Cancellation is handled in onStartCommand.
            }
        }
    }
}
