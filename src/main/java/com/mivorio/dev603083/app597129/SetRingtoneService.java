/*
 * Runs each request on the IntentService worker thread: it computes the file name, type and
 * folder, finds or creates the MediaStore row, copies the bytes into it, then sets the default
 * sound. Android Q and later write through the content uri; older versions write the file path
 * directly. Any exception, including one thrown after the row was created, ends as the ERROR
 * broadcast.
 */
package com.mivorio.dev603083.app597129;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes an episode the default ringtone, notification or alarm sound: enters a copy of its file
 * (remote, bundled asset or local) in MediaStore, in the matching public sounds folder, and sets it
 * as the default of the requested RingtoneManager type. Reports with a local broadcast
 * of RINGTONE_SET or ERROR carrying the request's extras.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * The result actions are this prefix plus RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = "com.mivorio.dev603083.app597129.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        boolean set = false;
        try
        {
            // When the request has no type, it is treated as a ringtone.
            set = setRingtone(intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                    intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        }
        catch (Exception e)
        {
            // Every failure ends here, such as a missing item, whose uri lookup throws. set stays
            // false, so the ERROR broadcast is sent.
            e.printStackTrace();
        }

        Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        // Copying the request's extras lets a receiver match the reply to its item, folder and
        // type.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setRingtone(AudioItem item, String folder, int type) throws Exception
    {
        // Any type other than alarm or notification goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The entry is named after the last path segment of the uri; for example, "shows/ep1.mp3"
        // gives "ep1.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An extension without a known mime type falls back to audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // The flags follow the type; a type other than these three sets none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri table;
        String selection;
        String[] args;
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // Apps may no longer write file paths: MediaStore places the file in the folder and
            // the copy is written through it.
            table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
            // MediaStore stores RELATIVE_PATH with a trailing slash, so the lookup adds one.
            args = new String[]{name, directory + "/"};
        }
        else
        {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            file = new File(dir, name);
            // The table is chosen from the file path.
            table = MediaStore.Audio.Media.getContentUriForPath(file.getPath());
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            selection = MediaStore.MediaColumns.DATA + "=?";
            args = new String[]{file.getAbsolutePath()};
        }

        // A copy entered before under the same name and folder is updated, not entered twice.
        Uri uri = null;
        Cursor cursor = getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID}, selection, args, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                // Appending the row id to the table uri gives the uri of that row.
                uri = Uri.withAppendedPath(table, cursor.getString(0));
                getContentResolver().update(uri, values, null, null);
            }
            cursor.close();
        }
        if (uri == null)
        {
            uri = getContentResolver().insert(table, values);
        }
        if (uri == null)
        {
            // No row could be made, so no bytes are copied and the default does not change.
            return false;
        }

        // Assets open from the playlist folder, as in Podcast34772.
        InputStream in = item.isRemote() ? new URL(item.uri).openStream()
                : item.isAsset() ? getAssets().open(folder == null || "".equals(folder) ? item.uri : folder + "/" + item.uri)
                : new FileInputStream(item.uri);
        // Before Q, the file is written at the path recorded in DATA. From Q on, it is written
        // through the row's uri, where "wt" truncates an earlier copy.
        OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri, "wt");
        try
        {
            byte[] buffer = new byte[8192];
            int n;
            // Reads until read returns -1 at the end of the stream, writing only the n bytes read
            // each time.
            while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
            }
        }
        finally
        {
            in.close();
            out.close();
        }

        // This is reached only after the copy completes; a failed copy throws before the default
        // changes.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
