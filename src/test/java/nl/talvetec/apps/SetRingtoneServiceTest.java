/*
 * Runs SetRingtoneService on an asset track and checks its effects through local broadcasts and
 * the RingtoneManager defaults. setUp registers a receiver that collects each RINGTONE_SET and
 * ERROR intent into broadcasts. run builds the service intent, calls onHandleIntent on the test
 * thread, then idles the main looper so queued local broadcasts reach the receiver before the test
 * reads the list. The success test compares the file behind each type's default with the asset's
 * bytes and media store columns.
 */
package nl.talvetec.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs SetRingtoneService on an asset track of the Audio439964 playlist for each sound type, and
 * on a missing asset.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The service reads the item's file name under this asset folder; the expected bytes are read
     * from the same place.
     */
    private static final String FOLDER = "Audio439964/playlist_865144_266178_439964";

    private Application app;
    /**
     * Filled by the receiver in delivery order; the success test clears it for each type so that
     * each run must add exactly one broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("nl.talvetec.apps.SetRingtoneService.RINGTONE_SET");
        filter.addAction("nl.talvetec.apps.SetRingtoneService.ERROR");
        // An intent matches a filter only if every category it carries appears in the filter, so
        // adding DEFAULT lets broadcasts that carry it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void assetTrackBecomesTheDefaultOfEachType() throws IOException {
        // The types, their shared directories and their media store flags are parallel by index.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        // The asset is read once as the reference that each copy must equal byte for byte.
        byte[] asset = read(app.getAssets().open(FOLDER + "/welcome.wav"));
        for (int i = 0; i < types.length; i++) {
            broadcasts.clear();
            run("welcome.wav", types[i]);

            assertEquals(1, broadcasts.size());
            assertEquals("nl.talvetec.apps.SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());
            // The default of the type is a media store entry for a copy of the asset in the
            // shared folder of that type, marked as a sound of that type only.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertNotNull(uri);
            Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
            try {
                assertTrue(cursor.moveToFirst());
                File copy = new File(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), copy.getParentFile());
                assertArrayEquals(asset, read(new FileInputStream(copy)));
                assertEquals("Welcome", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                assertEquals("audio/x-wav", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
                // Only the flag of the type that was just set is 1. For i = 1 (notification), for
                // example, IS_RINGTONE is 0, IS_NOTIFICATION is 1 and IS_ALARM is 0.
                for (int j = 0; j < flags.length; j++) {
                    assertEquals(flags[j], i == j ? 1 : 0, cursor.getInt(cursor.getColumnIndexOrThrow(flags[j])));
                }
            }
            finally {
                cursor.close();
            }
        }
    }

    @Test
    public void missingAssetBroadcastsError() {
        // A name with no asset behind it must yield a single ERROR broadcast that carries a
        // message.
        run("missing.wav", RingtoneManager.TYPE_RINGTONE);

        assertEquals(1, broadcasts.size());
        assertEquals("nl.talvetec.apps.SetRingtoneService.ERROR", broadcasts.get(0).getAction());
        assertNotNull(broadcasts.get(0).getStringExtra("nl.talvetec.apps.extra.ERROR_MESSAGE"));
        // A fresh test environment starts with no ringtone default, so null shows that the failed
        // run set none.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    private void run(String file, int type) {
        // The item's uri is the bare file name under FOLDER, and TrackType.ASSET makes the service
        // read it from the app's assets.
        AudioItem item = new AudioItem();
        item.uri = file;
        item.title = "Welcome";
        item.type = AudioItem.TrackType.ASSET;
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("nl.talvetec.apps.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("nl.talvetec.apps.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("nl.talvetec.apps.SetRingtoneService.RINGTONE_TYPE", type);
        // The service is created but not started; calling onHandleIntent directly runs the work
        // synchronously on the test thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through a main-looper handler, so the receiver only sees
        // the broadcasts after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the stream to its end in 8 KiB chunks and closes it in finally, even when a read
     * throws.
     */
    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
        finally {
            in.close();
        }
    }
}
