/*
 * Runs on the IntentService worker thread, one intent at a time. It picks the public folder for
 * the requested sound type and copies the audio there. It replaces any MediaStore row for that
 * path with a new row flagged for that type, then sets the new row's uri as the system default.
 * The outcome starts as ERROR and only changes once the default is set, so every failure path ends
 * in the same broadcast.
 */
package com.mivorio.dev453956.app976468;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies an episode's audio (asset, downloaded file or remote url) to the shared ringtone,
 * notification or alarm folder, registers the copy in MediaStore and makes it the default sound of
 * that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev453956.app976468.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent must carry AUDIO_ITEM; with none, item.url throws a NullPointerException,
        // which the IOException catch does not handle.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Becomes RINGTONE_SET only after the default is set; any earlier failure, including a
        // null insert, broadcasts ERROR.
        String outcome = PREFIX + "ERROR";
        try {
            // Any type other than alarm or notification, including an unknown value, uses the
            // ringtones folder.
            File dir = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                            : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                            : Environment.DIRECTORY_RINGTONES);
            // The result is not checked; a folder that cannot be made makes the FileOutputStream
            // in copy throw, which ends in ERROR.
            dir.mkdirs();
            // The name is the last path segment of item.url, e.g. episodes/show-12.mp3 gives
            // show-12.mp3. An existing file of that name is overwritten.
            File file = new File(dir, new File(item.url).getName());
            // open runs before copy creates the file, so a source that fails to open leaves no
            // file behind.
            copy(open(item, folder), file);

            // A copy set before keeps its path, so its old MediaStore row is replaced.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // Must come before the insert, otherwise the path would have two rows.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{file.getAbsolutePath()});
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the extension; it can be null for an extension the table does not know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // Exactly one of the three type flags is true, matching the folder chosen above.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(contentUri, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                outcome = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException e) {
            // Failures are only logged here; the caller learns of them from the ERROR broadcast.
            e.printStackTrace();
        }
        Intent result = new Intent(outcome);
        // A receiver's filter must include CATEGORY_DEFAULT for this intent to match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The item's audio: the asset under folder, the local or downloaded file, or the remote url. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Order matters: a bundled asset wins, then a file already on the device, and only then
        // the network.
        if (item.isAsset()) {
            // Asset items keep a path relative to the folder named in the intent.
            return getAssets().open(folder + "/" + item.url);
        }
        String path = AudioService.getLocalPath(item);
        if (path != null) {
            return new FileInputStream(path);
        }
        return HttpDownloader.openConnection(item.url, "audio/*", null, 30000, 60000).getInputStream();
    }

    /**
     * input is declared first, so it is closed even when FileOutputStream cannot be created. Both
     * streams are closed when writing fails.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream; each write copies only the n bytes just read.
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
