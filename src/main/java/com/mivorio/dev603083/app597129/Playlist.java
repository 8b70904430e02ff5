package com.mivorio.dev603083.app597129;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of episodes with a current index, the repeat and shuffle modes and the state of
 * the player that plays it. Playlists are built inline or by a {@link PlaylistExpander} from the
 * bundled track arrays, and saved and loaded by a {@link PlaylistFile}.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum SourceType {
        MANUAL
    }

    /**
     * MANUAL is a skip the user asked for; AUTOMATIC follows the end of a track, which repeats the
     * track in ONE_TRACK mode.
     */
    public enum SkipType {
        MANUAL,
        AUTOMATIC
    }

    /**
     * One generator shared by every playlist's shuffle.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    public String author;
    public String image;
    public String link;
    public String description;
    public String folder;
    public String source;
    public SourceType sourceType;
    /**
     * When the playlist object was built and when its items were last expanded (ms).
     */
    public long created;
    public long modified;
    public List<AudioItem> items;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String activityClassName;

    /**
     * -1 means no current track; the setters only ever store -1 or an index inside the list.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Makes the playlist that the file has loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        // The file must have finished loading, or p is null and this throws. The items list is
        // shared with the file's playlist, not copied, and playbackState stays Stopped.
        Playlist p = file.playlist;
        id = p.id;
        name = p.name;
        author = p.author;
        image = p.image;
        link = p.link;
        description = p.description;
        folder = p.folder;
        source = p.source;
        sourceType = p.sourceType;
        created = p.created;
        modified = p.modified;
        items = p.items;
        repeatMode = p.repeatMode;
        shuffleMode = p.shuffleMode;
        activityClassName = p.activityClassName;
        currentIndex = p.currentIndex;
    }

    /**
     * A playlist is expanded (and saved, and refreshed) through the playlist manager when its
     * bundled tracks include remote files; a purely local list is built inline.
     */
    public static boolean isExpandable(Context context) {
        for (String file : context.getResources().getStringArray(R.array.Podcast34772_track_files)) {
            // A throwaway item built from the file entry alone, only to ask whether that entry is
            // remote.
            if (new AudioItem(file, null, null, null, null, null, null, 0, null).isRemote()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing to check: playlists hold no state that needs verifying before they are compared.
     */
    public static void verify() {
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < size(); i++) {
            // A null item or a null uri never matches.
            if (items.get(i) != null && uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list clears the current index to -1.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * Makes the index current; false when it is outside the list.
     */
    public boolean selectTrack(int index) {
        if (!isValidIndex(index)) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even when -1 is asked for.
        return currentIndex != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the track before the current one; the first track wraps to the last in ALL_TRACKS
     * mode and otherwise stays. False when there is no track to move to.
     */
    public boolean previous() {
        // The second check also refuses a current index left beyond a list that has since shrunk,
        // so that case falls through to the wrap.
        if (currentIndex > 0 && isValidIndex(currentIndex - 1)) {
            currentIndex--;
            return true;
        }
        // With no current track (-1), ALL_TRACKS also jumps to the last track.
        if (repeatMode == RepeatMode.ALL_TRACKS && size() > 0) {
            currentIndex = size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Moves to the next track: the same one after a track ends in ONE_TRACK mode, a random other
     * one in SHUFFLE mode, else the following one, wrapping to the first in ALL_TRACKS mode. False
     * when the list has ended (or is empty); the current index then stays.
     */
    public boolean next(SkipType skipType) {
        int size = size();
        if (size == 0) {
            return false;
        }
        // The index is left as it is, so the same track plays again; a MANUAL skip falls through
        // and moves on.
        if (skipType == SkipType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            // Picks among size - 1 slots and shifts the pick past the current index, so the
            // current track never repeats. Example: size 5, current 2, nextInt(4) gives 0..3; 2
            // becomes 3 and 3 becomes 4, so the result is one of 0, 1, 3 or 4. Shuffle always
            // returns true, so it never ends the list.
            int index = random.nextInt(currentIndex >= 0 ? size - 1 : size);
            currentIndex = (currentIndex >= 0 && index >= currentIndex) ? index + 1 : index;
            return true;
        }
        // From -1 this starts at 0. A one-track list in SHUFFLE mode also reaches here.
        if (currentIndex + 1 < size) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Two playlists are the same list, perhaps in different versions, when their ids match.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two different playlists without ids are never the same.
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /**
     * Builds a playlist from its parts; without items the playlist is empty.
     */
    public static class PlaylistBuilder {

        public enum ExpanderState {
            PENDING,
            RUNNING,
            EXPANDING,
            EXPANDED,
            CANCELLED
        }

        public String source;
        public SourceType sourceType = SourceType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        /**
         * Volatile so a cancel() from another thread is seen by the expanding loop.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public List<AudioItem> items;
        public long timestamp;
        public String author;
        public String image;
        public String link;
        public String description;
        String name;
        String activityClassName;

        /**
         * The playlist takes its name from the activity's title and remembers the activity.
         */
        public PlaylistBuilder(Context context) {
            // A null context, as the expander passes, leaves name and activityClassName null.
            if (context != null) {
                activityClassName = context.getClass().getName();
                if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                    name = ((Activity) context).getTitle().toString();
                }
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.author = author;
            playlist.image = image;
            playlist.link = link;
            playlist.description = description;
            playlist.source = source;
            playlist.sourceType = sourceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            // The playlist shares the builder's list rather than a copy.
            playlist.items = items != null ? items : new ArrayList<AudioItem>();
            playlist.created = System.currentTimeMillis();
            // A timestamp of 0 means not expanded; modified then equals created.
            playlist.modified = timestamp != 0 ? timestamp : playlist.created;
            return playlist;
        }
    }

    /**
     * Expands the bundled track arrays into the items of the playlist with the given id and title.
     */
    public static class PlaylistExpander extends PlaylistBuilder {

        public PlaylistExpander(String id, String title) {
            super(null);
            // Set here because the null context passed to super sets neither the name nor the
            // activity.
            this.id = id;
            this.name = title;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * One item per index of the four arrays; arrays that are missing or of different lengths
         * give no items. Each type must be an exact ItemType name.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            // From here on a cancel can land at any time; once CANCELLED the state is never
            // overwritten, and items may stay partly filled.
            state = ExpanderState.EXPANDING;
            items = new ArrayList<AudioItem>();
            // Missing or mismatched arrays still end EXPANDED, with an empty list and a fresh
            // timestamp.
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // An unknown type name throws IllegalArgumentException and leaves the state
                    // EXPANDING.
                    itemBuilder.type = AudioItem.ItemType.valueOf(types[i]);
                    items.add(itemBuilder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            // A cancel that arrives after the loop keeps its CANCELLED state.
            if (!isCancelled()) {
                state = ExpanderState.EXPANDED;
            }
            return this;
        }
    }

    /**
     * A playlist in the app's private files: a magic number, the time its items were expanded,
     * then the playlist's fields and items, with strings as a presence flag and UTF.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState {
            LOADING,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * Load rejects any file whose first int differs from this.
         */
        private static final int MAGIC = 0x504c5331; // "PLS1"

        public volatile PlaylistFileState state;
        /**
         * When the playlist's items were expanded (ms); reloading and saving again keeps it, so
         * the saved list ages from its expansion.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            // The file keeps the expansion time, so write stores modified, not the save time.
            timestamp = playlist.modified;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Reads the named file; FileNotFoundException when there is none. A cancel during reading
         * leaves the state CANCELLED.
         */
        public void load(Context context, String name) throws IOException {
            state = PlaylistFileState.LOADING;
            // A missing file throws FileNotFoundException, an IOException, so it also ends in
            // FAILED.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
                if (in.readInt() != MAGIC) {
                    throw new IOException("Not a playlist file: " + name);
                }
                // Fields are read in exactly the order write writes them; the two methods must
                // change together.
                Playlist p = new Playlist();
                timestamp = in.readLong();
                p.id = readString(in);
                p.name = readString(in);
                p.author = readString(in);
                p.image = readString(in);
                p.link = readString(in);
                p.description = readString(in);
                p.folder = readString(in);
                p.source = readString(in);
                p.activityClassName = readString(in);
                String sourceType = readString(in);
                p.sourceType = sourceType != null ? SourceType.valueOf(sourceType) : null;
                // Written without a presence flag, since write replaces a null mode with its
                // default.
                p.repeatMode = RepeatMode.valueOf(in.readUTF());
                p.shuffleMode = ShuffleMode.valueOf(in.readUTF());
                p.created = in.readLong();
                // Restores modified from the stored expansion time, the value write took from
                // modified.
                p.modified = timestamp;
                int currentIndex = in.readInt();
                int count = in.readInt();
                // A negative count makes ArrayList throw IllegalArgumentException, which ends as
                // an IOException below.
                p.items = new ArrayList<AudioItem>(count);
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        // Returns with playlist untouched and the state CANCELLED.
                        return;
                    }
                    String uri = readString(in);
                    String title = readString(in);
                    String description = readString(in);
                    String artist = readString(in);
                    String album = readString(in);
                    String year = readString(in);
                    String pubDate = readString(in);
                    int duration = in.readInt();
                    String type = readString(in);
                    p.items.add(new AudioItem(uri, title, description, artist, album, year, pubDate, duration,
                            type != null ? AudioItem.ItemType.valueOf(type) : null));
                }
                // A saved index outside the loaded items becomes -1.
                p.currentIndex = p.isValidIndex(currentIndex) ? currentIndex : -1;
                playlist = p;
                if (!isCancelled()) {
                    state = PlaylistFileState.SAVED;
                }
            } catch (IOException | IllegalArgumentException ex) {
                state = PlaylistFileState.FAILED;
                throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
            }
        }

        /**
         * Needs a playlist. The caller opens, flushes and closes the stream, and this leaves the
         * state as it was. currentIndex is written as is; load checks it.
         */
        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            out.writeInt(MAGIC);
            out.writeLong(timestamp);
            writeString(out, p.id);
            writeString(out, p.name);
            writeString(out, p.author);
            writeString(out, p.image);
            writeString(out, p.link);
            writeString(out, p.description);
            writeString(out, p.folder);
            writeString(out, p.source);
            writeString(out, p.activityClassName);
            writeString(out, p.sourceType != null ? p.sourceType.name() : null);
            // A null mode is saved as its default so load can read it without a flag.
            out.writeUTF((p.repeatMode != null ? p.repeatMode : RepeatMode.OFF).name());
            out.writeUTF((p.shuffleMode != null ? p.shuffleMode : ShuffleMode.SEQUENTIAL).name());
            out.writeLong(p.created);
            out.writeInt(p.currentIndex);
            int count = p.size();
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                AudioItem item = p.items.get(i);
                writeString(out, item.uri);
                writeString(out, item.title);
                writeString(out, item.description);
                writeString(out, item.artist);
                writeString(out, item.album);
                writeString(out, item.year);
                writeString(out, item.pubDate);
                out.writeInt(item.duration);
                writeString(out, item.type != null ? item.type.name() : null);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            // A presence flag, then the UTF only when the flag is true; a null string costs one
            // byte.
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            out.writeBoolean(s != null);
            if (s != null) {
                // A string of more than 65535 encoded bytes makes writeUTF throw
                // UTFDataFormatException.
                out.writeUTF(s);
            }
        }
    }
}
