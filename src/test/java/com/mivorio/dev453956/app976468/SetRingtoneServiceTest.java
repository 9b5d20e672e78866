/*
 * Checks that SetRingtoneService copies an asset track into the public notifications folder,
 * registers the copy with the media provider and makes it the default notification sound. A second
 * run with a missing asset must end in an error broadcast. A local ContentProvider under the
 * "media" authority records the row the service inserts. A LocalBroadcastManager receiver collects
 * the result actions in the order they arrive, so the test can check both outcomes after the two
 * runs.
 */
package com.mivorio.dev453956.app976468;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action and extra names; each use appends the short name, e.g.
     * P + "ERROR".
     */
    private static final String P = "com.mivorio.dev453956.app976468.SetRingtoneService.";

    /**
     * Static because Robolectric creates the provider instance itself: the provider writes the
     * last inserted row here and the test reads it afterwards.
     */
    private static ContentValues inserted;

    /** Stands in for the system's media provider: keeps the row it is given as audio row 7. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        /**
         * Keeps the values and answers with the caller's URI plus id 7, so the service sees row 7
         * as the new audio entry.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            return ContentUris.withAppendedId(uri, 7);
        }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    }

    @Test
    public void assetTrackBecomesNotificationSound() {
        Context app = RuntimeEnvironment.getApplication();
        // Registering under "media" routes the service's MediaStore inserts to MediaProvider above
        // instead of a real provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        List<String> outcomes = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A filter may list categories an intent lacks, so this still matches broadcasts without
        // DEFAULT and also those that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                outcomes.add(intent.getAction());
            }
        }, filter);

        // The first file exists in the given asset folder and should succeed; the second does not
        // and should produce ERROR.
        for (String file : new String[]{"tone-1.wav", "missing.wav"}) {
            Intent intent = new Intent(app, SetRingtoneService.class);
            intent.putExtra(P + "AUDIO_ITEM", new AudioItem(file, "Old Town Gate", "", AudioItem.Type.ASSET_FILE));
            intent.putExtra(P + "AUDIO_FOLDER", "Podcast37469/podcast_playlist_976468_453956_37469");
            intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
            // handleIntent runs the service's work on the test thread, so each run finishes before
            // the next intent is built.
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        }

        // Success for the first file, then error for the second; any extra or missing broadcast
        // fails here.
        assertEquals(List.of(P + "RINGTONE_SET", P + "ERROR"), outcomes);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone-1.wav");
        // The copy must have the asset's full length, so a partial copy fails.
        assertEquals(1644, copy.length());
        assertEquals(copy.getAbsolutePath(), inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(true, inserted.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertEquals(false, inserted.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // The default notification sound must be row 7 under the content URI for the copy's path,
        // which shows the service used the URI the provider returned.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), 7),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
