package com.mivorio.dev603083.app597129;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index: for each remote uri (the key) the local file it is downloaded to, whether the
 * download is complete, its cache status and the saved playback position. All methods are
 * thread-safe. Every change is reported to statusListener with the entry's status.
 */
public class AudioCacheMap {

    /**
     * Told whether a file that the map dropped from an entry could be deleted.
     */
    public interface DeleteResultListener {
        void onDeleteResult(String file, String path, boolean success);
    }

    /** A shared placeholder for "no cache". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Written first by save and checked first by load. A file with any other value fails to load
     * with IOException, so a change to the record layout needs a new value.
     */
    private static final int FORMAT_VERSION = 1;

    public volatile DeleteResultListener deleteListener;
    public volatile AudioCacheApi.StatusListener statusListener;

    /**
     * Both maps are guarded by this object's monitor.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Every key here also has an entry in items, because each writer creates or copies that entry
     * too.
     */
    private final Map<String, Integer> progress = new HashMap<>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Callers must hold the lock. It creates a NONE entry, so the setters also work on keys the
     * map does not know yet.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.status = CacheItem.CacheStatus.NONE;
            items.put(key, item);
        }
        return item;
    }

    /** Calls the listener outside the lock, so it may call back into the map. */
    private void changed(String key, CacheItem.CacheStatus status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    /**
     * Copies the entries of other into this map. An entry of other replaces this map's entry,
     * except that a complete download here is not replaced by an incomplete one.
     */
    public void mergeFrom(AudioCacheMap other) {
        if ((other == null) || (other == this))
            return;
        Map<String, CacheItem> otherItems;
        Map<String, Integer> otherProgress;
        // Both maps are copied under other's lock, which is released before this lock is taken. No
        // thread ever holds both locks, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            otherItems = new HashMap<>(other.items);
            otherProgress = new HashMap<>(other.progress);
        }
        for (Map.Entry<String, CacheItem> e : otherItems.entrySet()) {
            String key = e.getKey();
            CacheItem.CacheStatus status;
            synchronized (this) {
                CacheItem mine = items.get(key);
                // For example, an entry that is downloaded here and not downloaded in other is
                // kept. The copy keeps the two maps from sharing a mutable CacheItem.
                if ((mine == null) || !mine.downloaded || e.getValue().downloaded)
                    items.put(key, copy(e.getValue()));
                Integer p = otherProgress.get(key);
                // An unknown position (-1) in other does not erase a known position here.
                if ((p != null) && (p >= 0))
                    progress.put(key, p);
                status = items.get(key).status;
            }
            // Each merged key is reported, even when this map kept its own entry.
            changed(key, status);
        }
    }

    private static CacheItem copy(CacheItem from) {
        CacheItem item = new CacheItem();
        item.fileName = from.fileName;
        item.downloaded = from.downloaded;
        item.status = from.status;
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The entry for key, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized int getProgress(String key) {
        Integer p = progress.get(key);
        return (p != null) ? p : -1;
    }

    public void setProgress(String key, int position) {
        CacheItem.CacheStatus status;
        synchronized (this) {
            // The position is stored even when it is unchanged; only the notification is skipped.
            // An unknown key gets a NONE entry.
            Integer old = progress.put(key, position);
            status = entry(key).status;
            if ((old != null) && (old == position))
                return;
        }
        changed(key, status);
    }

    public void setProgressStatus(String key, int position, CacheItem.CacheStatus status) {
        synchronized (this) {
            Integer old = progress.put(key, position);
            CacheItem item = entry(key);
            // Returns early only when both the position and the status are unchanged.
            if ((old != null) && (old == position) && (item.status == status))
                return;
            item.status = status;
        }
        changed(key, status);
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = entry(key);
            if (item.status == status)
                return;
            item.status = status;
        }
        changed(key, status);
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        // A null status is reported as NONE.
        return ((item != null) && (item.status != null)) ? item.status : CacheItem.CacheStatus.NONE;
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem.CacheStatus status;
        synchronized (this) {
            CacheItem item = entry(key);
            if (item.downloaded == downloaded)
                return;
            item.downloaded = downloaded;
            status = item.status;
        }
        changed(key, status);
    }

    /** True when key's download is complete. Whether its file still exists is not checked. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    /** The local path of key's file, or "" when it has none. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return ((item != null) && (item.fileName != null)) ? item.fileName : "";
    }

    /** The folder that downloads are stored in, the shared podcasts folder. */
    public String getFolder() {
        // The shared external podcasts folder, not the app's private storage.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /** The path in the cache folder that the file at url is downloaded to. */
    public String buildFilePath(String url) {
        // The file name comes from URLUtil.guessFileName, given no content disposition and no mime
        // type.
        return new File(getFolder(), URLUtil.guessFileName(url, null, null)).getAbsolutePath();
    }

    /**
     * Sets the local path of key's file. A completed download at another path is then deleted and
     * the outcome told to deleteListener.
     */
    public void setPath(String key, String path) {
        final String oldPath;
        CacheItem.CacheStatus status;
        synchronized (this) {
            CacheItem item = entry(key);
            // Setting the same path again changes nothing. A null path always resets the entry.
            if ((path != null) && path.equals(item.fileName))
                return;
            // Only a completed download's file is scheduled for deletion. The new path always
            // starts as not downloaded.
            oldPath = item.downloaded ? item.fileName : null;
            item.fileName = path;
            item.downloaded = false;
            status = item.status;
        }
        changed(key, status);
        // Deletion runs after the lock is released and listeners are told. deleteListener is read
        // only when the delete finishes.
        if ((oldPath != null) && !oldPath.isEmpty() && new File(oldPath).exists()) {
            final String file = key;
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    DeleteResultListener listener = deleteListener;
                    if (listener != null)
                        listener.onDeleteResult(file, oldPath, success);
                }
            }).execute(oldPath);
        }
    }

    /** Adds (or replaces) the entry for key, stored at path and not yet downloaded. */
    public void addItem(String key, String path) {
        // Replaces any existing entry, including its downloaded flag; the saved position is kept.
        CacheItem item = new CacheItem();
        item.fileName = path;
        item.status = CacheItem.CacheStatus.NONE;
        synchronized (this) {
            items.put(key, item);
        }
        changed(key, item.status);
    }

    /**
     * Writes the map to the app's internal file name. The old file is replaced only by a
     * complete new one; a cancelled save leaves it as it was.
     */
    public void save(Context context, String name, CacheTask task) throws IOException {
        // The entries are copied under the lock, so writing the file does not hold it.
        Map<String, CacheItem> snapshot = new HashMap<>();
        Map<String, Integer> positions;
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : items.entrySet())
                snapshot.put(e.getKey(), copy(e.getValue()));
            positions = new HashMap<>(progress);
        }
        // Writing to a temp file and then renaming it leaves the old file intact when writing
        // fails.
        String tempName = name + ".tmp";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)))) {
            out.writeInt(FORMAT_VERSION);
            // The count is the full size, while a cancelled save writes fewer records; that file
            // is deleted below and never read.
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> e : snapshot.entrySet()) {
                if ((task != null) && task.isCancelled())
                    break;
                CacheItem item = e.getValue();
                Integer p = positions.get(e.getKey());
                out.writeUTF(e.getKey());
                // A null path is written as "" and read back as null by load.
                out.writeUTF((item.fileName != null) ? item.fileName : "");
                out.writeBoolean(item.downloaded);
                out.writeUTF((item.status != null) ? item.status.name() : CacheItem.CacheStatus.NONE.name());
                // -1 marks "no saved position".
                out.writeInt((p != null) ? p : -1);
            }
        }
        File temp = context.getFileStreamPath(tempName);
        if ((task != null) && task.isCancelled()) {
            temp.delete();
            return;
        }
        // When the rename fails, the IOException leaves the previous file in place.
        if (!temp.renameTo(context.getFileStreamPath(name)))
            throw new IOException("Unable to replace " + name);
    }

    /**
     * Reads the entries saved under the app's internal file name into this map. Throws
     * FileNotFoundException when there is no such file. A cancelled load stops early.
     */
    public void load(Context context, String name, CacheTask task) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
            if (in.readInt() != FORMAT_VERSION)
                throw new IOException("Unknown cache format in " + name);
            int count = in.readInt();
            // Each record is key, path, downloaded, status name and position, in the order save
            // writes them.
            for (int i = 0; i < count; i++) {
                // Entries read before the cancel stay in the map.
                if ((task != null) && task.isCancelled())
                    return;
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                String path = in.readUTF();
                item.fileName = path.isEmpty() ? null : path;
                item.downloaded = in.readBoolean();
                try {
                    // An unknown status name fails the whole load, not just this entry.
                    item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown cache status in " + name);
                }
                int p = in.readInt();
                // Each record is added under its own lock, so readers can see a partly loaded map.
                // Keys not in the file keep their entries.
                synchronized (this) {
                    items.put(key, item);
                    // A saved -1 removes any position this map held for the key.
                    if (p >= 0)
                        progress.put(key, p);
                    else
                        progress.remove(key);
                }
            }
        }
    }
}
