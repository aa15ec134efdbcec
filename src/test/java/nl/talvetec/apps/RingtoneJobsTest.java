/*
 * Checks the ringtone, notification and alarm entries of a row's context menu on both playlist
 * screens, driven through AppHost. The click helper picks an entry in the latest alert dialog and
 * drains the host, and the sound helper turns a type's default URI into a file through the media
 * store. askAlarm and viaSettings chain the write-settings confirm dialog, the settings round trip
 * and the storage request that follows, so a test can stop at any step. Every test starts from
 * setUp's fresh host with mounted storage, and tearDown stops that host.
 */
package nl.talvetec.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The ringtone jobs from a row's context menu, with the grants a user gives through AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneJobsTest {
    /**
     * The one runtime permission the jobs ask for; the tests deny it, then grant it, through the
     * host.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * ENTRIES, TYPES and DIRS are parallel by index: ENTRIES[i] sets TYPES[i], and the copy lands
     * in DIRS[i] under external storage. Index 2, for example, is "Set as alarm sound", TYPE_ALARM
     * and Alarms.
     */
    private static final String[] ENTRIES = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
        RingtoneManager.TYPE_ALARM};
    private static final String[] DIRS = {"Ringtones", "Notifications", "Alarms"};

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        // The jobs copy to shared storage, so it starts mounted; the toast test unmounts it only
        // for the duration of a single pick.
        host.setStorageMounted(true);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * The position of the entry in the list is used as the list view position, so the list must be
     * in the dialog's item order. The assertion message prints the whole list when the entry is
     * missing.
     */
    private void click(List<String> entries, String entry) {
        assertTrue(entries.toString(), entries.contains(entry));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(entries.indexOf(entry));
        // Draining runs whatever the pick started (a dialog, a toast or the copy) before the
        // caller asserts.
        host.drain();
    }

    /**
     * Returns null when the type has no default or its media store row is missing; otherwise it
     * returns the file named by the row's _data column. The try-with-resources accepts a null
     * cursor and simply skips close.
     */
    private static File sound(Activity a, int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(a, type);
        try (Cursor c = uri == null ? null : a.getContentResolver().query(uri, null, null, null, null)) {
            return c != null && c.moveToFirst() ? new File(c.getString(c.getColumnIndex("_data"))) : null;
        }
    }

    /** The default of TYPES[i] names a copy of row 0's asset in its folder. */
    private static void assertCopied(Activity a, int i) {
        // A null copy throws here, so "nothing was set" also fails the assertion.
        File copy = sound(a, TYPES[i]);
        assertEquals(new File(Environment.getExternalStorageDirectory(), DIRS[i]), copy.getParentFile());
        // Robolectric's media store adds a number to the name.
        String name = a instanceof Audio439964 ? "welcome" : "morning";
        assertTrue(copy.getName(), copy.isFile() && copy.getName().matches(name + "[-\\d]*\\.wav"));
    }

    /** Alarm for row 0 without write-settings access: the confirm dialog. */
    private AlertDialog askAlarm(Activity a) {
        // This only reaches the confirm dialog while write-settings access is off; the message
        // must be the app's request string.
        click(AppHost.rowMenu(a, 0), ENTRIES[2]);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.write_settings_permission_request),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        return d;
    }

    /** Confirmed: the settings screen, back with access or not, and what is asked next. */
    private IntentForResult viaSettings(Activity a, boolean allowed) {
        // The positive button opens the system write-settings screen for a result.
        askAlarm(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.drain();
        IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The round trip is expected to use request code 50.
        assertEquals(50, settings.requestCode);
        // Access is changed before the result comes back, and the result code is always
        // RESULT_CANCELED. The next step therefore depends only on the activity's own access check
        // when it returns.
        host.setCanWriteSettings(allowed);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.drain();
        // Returns null when the return from settings started nothing, which the caller takes to
        // mean that no storage request was made.
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** The permission screen's answer to the storage request. */
    private static Intent answer(int result) {
        // Shapes the data a permission screen returns for the single STORAGE request; -1 is
        // PackageManager.PERMISSION_DENIED and 0 is PERMISSION_GRANTED.
        return new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
    }

    private static int pending(Activity a) {
        // Reads the activity's private pendingTrackIndex by reflection; the tests expect -1 once a
        // flow has ended, whichever way it ended.
        return ReflectionHelpers.getField(a, "pendingTrackIndex");
    }

    @Test
    public void writeSettingsThenStoragePermissionSetsTheSoundOnlyWhenGranted() {
        // Both screens run the same flow. Access and the permission are reset first because the
        // previous screen's last round granted STORAGE.
        for (Class<? extends Activity> screen : Arrays.asList(Audio439965.class, Audio439964.class)) {
            host.setCanWriteSettings(false);
            host.denyPermissions(STORAGE);
            Activity a = host.launch(screen, null);
            // Clearing the alarm default lets the later null checks show that no earlier step set
            // it.
            RingtoneManager.setActualDefaultRingtoneUri(a, TYPES[2], null);
            // Neither the negative button nor cancelling the dialog leaves a pending track or
            // starts an activity.
            askAlarm(a).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            host.drain();
            assertEquals(-1, pending(a));
            askAlarm(a).cancel();
            host.drain();
            assertEquals(-1, pending(a));
            assertNull(shadowOf(a).getNextStartedActivityForResult());
            // Back from settings without access: no storage request
            assertNull(viaSettings(a, false));
            assertEquals(-1, pending(a));
            // Back with access: storage denied, cancelled (no answer), then granted
            Intent denied = answer(-1);
            Intent granted = answer(0);
            // Each round revokes access so that the confirm dialog appears again. A null answer is
            // a cancel with no data and RESULT_CANCELED; the other two return RESULT_OK with a
            // denial or a grant.
            for (Intent answer : new Intent[] {denied, null, granted}) {
                host.setCanWriteSettings(false);
                IntentForResult asked = viaSettings(a, true);
                // The storage request is expected to use request code 3 and to name only STORAGE.
                assertEquals(3, asked.requestCode);
                assertArrayEquals(new String[] {STORAGE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
                // While permission is still being asked, no sound has been set.
                assertNull(sound(a, TYPES[2]));
                if (answer == granted) {
                    // The grant comes before the result so that the activity sees the permission
                    // when it handles the answer.
                    host.grantPermissions(STORAGE);
                }
                shadowOf(a).receiveResult(asked.intent, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
                host.drain();
                assertEquals(-1, pending(a));
            }
            // The loop checked for a null default before each round, so only the last (granted)
            // round set the alarm sound.
            assertCopied(a, 2);
        }
    }

    @Test
    public void withAccessEachTypeIsSetOrRefusedWithItsToast() {
        // With both kinds of access given, only the live stream, unmounted storage and the missing
        // phone can cause a refusal.
        host.setCanWriteSettings(true);
        host.grantPermissions(STORAGE);
        TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        List<Activity> screens = Arrays.asList(host.launch(Audio439965.class, null), host.launch(Audio439964.class, null));
        // Row 3 of the radio screen is refused with the live-stream toast.
        click(AppHost.rowMenu(screens.get(0), 3), ENTRIES[2]);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        for (Activity a : screens) {
            host.setStorageMounted(false);
            click(AppHost.rowMenu(a, 0), ENTRIES[2]);
            assertEquals("No storage is mounted, so the track cannot be set as alarm sound",
                    ShadowToast.getTextOfLatestToast());
            host.setStorageMounted(true);
            // A menu opened with a phone, picked after the phone is gone; then no ringtone entry
            List<String> entries = AppHost.rowMenu(a, 0);
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            click(entries, ENTRIES[0]);
            assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
            // A menu built without a phone leaves out the ringtone entry altogether.
            assertFalse(AppHost.rowMenu(a, 0).contains(ENTRIES[0]));
            // The phone is restored so that the last loop can set a ringtone.
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }
        // None of the refusals above set a default of any type.
        for (int type : TYPES) {
            assertNull(sound(screens.get(0), type));
        }
        // Each screen sets all three types from row 0. The second screen replaces the first one's
        // defaults, and assertCopied expects that screen's asset name.
        for (Activity a : screens) {
            for (int i = 0; i < TYPES.length; i++) {
                click(AppHost.rowMenu(a, 0), ENTRIES[i]);
                assertCopied(a, i);
            }
        }
    }
}
