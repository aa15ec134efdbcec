package nl.talvetec.apps;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The track (an asset of
 * the playlist folder, or a remote file) is copied to the shared folder of that sound type as a
 * media store entry, which is made the default of its type. The result is broadcast
 * locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Reads the AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE extras and does the work. Any failure
     * (an asset or remote file that cannot be read, a file that cannot be written, a media store
     * that refuses the entry) ends in the ERROR broadcast with its message.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("nl.talvetec.apps.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("nl.talvetec.apps.SetRingtoneService.AUDIO_FOLDER");
        int ringtoneType = intent.getIntExtra("nl.talvetec.apps.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        try {
            InputStream in = openTrack(item, folder);
            try {
                Uri uri = saveSound(in, item.uri, item.title, ringtoneType);
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
            }
            finally {
                in.close();
            }
            broadcast(new Intent("nl.talvetec.apps.SetRingtoneService.RINGTONE_SET"));
        }
        catch (IOException | IllegalArgumentException e) {
            // The media store of Android 10 and later refuses an entry it cannot place by throwing
            // IllegalArgumentException.
            broadcastError(e.toString());
        }
    }

    /**
     * Opens the track: an asset is read from folder/uri in the app's assets, any other track is
     * downloaded from its uri.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        return connection.getInputStream();
    }

    /**
     * Writes the track into the shared folder of the sound type (Ringtones, Notifications or
     * Alarms), under the last segment of its uri, as a media store entry marked as a sound of
     * that type only, and returns the entry's content uri. From Android 10 on the media store
     * places the file itself (by relative path and display name) and the track is written through
     * the entry; before that the file is written in the folder and then entered with its path.
     */
    private Uri saveSound(InputStream in, String trackUri, String title, int ringtoneType) throws IOException {
        String directory = getDirectoryType(ringtoneType);
        String name = Uri.parse(trackUri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                Streams.copy(in, getContentResolver().openOutputStream(uri));
            }
        }
        else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            Streams.copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        if (uri == null) {
            throw new IOException("The media store did not accept " + name);
        }
        return uri;
    }

    /**
     * The shared folder for a sound type: Alarms, Notifications, or Ringtones.
     */
    private static String getDirectoryType(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("nl.talvetec.apps.SetRingtoneService.ERROR");
        intent.putExtra("nl.talvetec.apps.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
