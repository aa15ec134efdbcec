/*
 * Drives the track-info flow through both playlist screens: each test opens a row's menu, picks
 * its first entry, and reads the dialog back as one pipe-joined string of the title and five
 * sections. The ManagedDialogs shadow sends showDialog, dismissDialog and removeDialog straight to
 * the real Activity code. Picking is kept apart from draining, so a test can catch the progress
 * dialog, cancel it or recreate the screen before the lookup answers.
 */
package nl.talvetec.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import stubs.StreamServer;

/**
 * Track info from a row's context menu on both screens: tags of asset and remote tracks, the live
 * stream's server figures, a server that is down, cancelling and rotation.
 */
@RunWith(RobolectricTestRunner.class)
// A package with no classes, for a sandbox of its own: in a sandbox where activities were already
// made, they keep their old shadows and the Activity shadow below fails
@Config(shadows = TrackInfoJobsTest.ManagedDialogs.class, instrumentedPackages = "nl.talvetec.apps.dialogs")
public class TrackInfoJobsTest {

    /**
     * Managed dialogs as Android runs them: Robolectric's own prepare a dialog only when it is
     * created and keep none across a recreate.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Real {
            @Direct boolean showDialog(int id, Bundle args);

            @Direct void dismissDialog(int id);

            @Direct void removeDialog(int id);
        }

        @Implementation
        @Override
        protected void showDialog(int id) {
            // Goes through the two-argument override with null args, so both forms end in the real
            // Activity code.
            showDialog(id, null);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(Real.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }
    }

    /**
     * Joins the lines of the stream section that the live-stream test expects.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Heading and text view ids in display order. infoDialog walks them in this order, so it fixes
     * the order of fields after the title.
     */
    private static final int[][] SECTIONS = {
        {R.id.artist_heading, R.id.artist_text}, {R.id.album_heading, R.id.album_text},
        {R.id.year_heading, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_text},
        {R.id.description_heading, R.id.description_text}};

    private AppHost host;

    @Before
    public void startHost() throws Exception {
        // A fresh host per test, stopped again after it.
        host = AppHost.start();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** Long-presses the row and picks "Track info" (the menu's first entry), without draining. */
    private static void pickTrackInfo(Activity screen, int row) {
        // Fails early if the menu order changes, because the click below is by position.
        assertEquals("Track info", AppHost.rowMenu(screen, row).get(0));
        // The newest alert dialog is the row menu that was just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        // Runs the click on the main looper only; callers that need the lookup's result drain the
        // host afterwards.
        ShadowLooper.idleMainLooper();
    }

    /** The open info dialog as "title|artist|album|year|stream|description", "-" for a hidden section. */
    private static String infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Catches the case where the lookup has not delivered yet and only the progress dialog is
        // up.
        assertFalse(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        StringBuilder shown = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        for (int[] section : SECTIONS) {
            boolean visible = dialog.findViewById(section[0]).getVisibility() == View.VISIBLE;
            // A hidden heading adds "-", so a track with tags but no stream figures reads like
            // "Title|Artist|Album|2021|-|Description".
            shown.append('|').append(visible ? ((TextView) dialog.findViewById(section[1])).getText() : "-");
        }
        return shown.toString();
    }

    private String trackInfo(Activity screen, int row) {
        pickTrackInfo(screen, row);
        host.drain();
        String shown = infoDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dismissing here lets the next pick's dialogs be the latest ones the helpers find.
        ShadowLooper.idleMainLooper();
        return shown;
    }

    @Test
    public void tagsOfAssetAndRemoteTracks() {
        Audio439965 radio = host.launch(Audio439965.class, null);
        assertEquals("Morning Tune|The Talvetec Band|Daybreak|2021|-|A short tune for the morning.",
                trackInfo(radio, 0));
        assertEquals("The Interview|Radio Talvetec|Archive|2019|-|An interview from the archive.",
                trackInfo(radio, 2));
        // The other screen fills the dialog in the task's callback itself
        Audio439964 podcast = host.launch(Audio439964.class, null);
        assertEquals("Welcome|Talvetec|Podcast intro|2024|-|A short welcome to the podcast.",
                trackInfo(podcast, 0));
        // This track has no description, so that section is hidden as well.
        assertEquals("Episode One|Talvetec|Season One|2024|-|-", trackInfo(podcast, 1));
    }

    @Test
    public void anAssetThatCannotBeOpened() {
        // The asset is gone: one screen shows what the playlist knows, the other says it failed
        Audio439964 podcast = host.launch(Audio439964.class, null);
        ReflectionHelpers.<Playlist>getField(podcast, "playlist").getItem(0).uri = "gone.wav";
        // The podcast screen still shows the playlist's title and description, with every tag
        // section hidden.
        assertEquals("Welcome|-|-|-|-|A short welcome to the podcast.", trackInfo(podcast, 0));

        Audio439965 radio = host.launch(Audio439965.class, null);
        ReflectionHelpers.<Playlist>getField(radio, "playlist").getItem(0).uri = "gone.wav";
        pickTrackInfo(radio, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        host.drain();
        // The radio screen reports the failure as a toast and dismisses its progress dialog. No
        // info dialog opens, so the progress dialog is still the latest.
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void liveStreamAddsTheServerFigures() throws Exception {
        Audio439965 radio = host.launch(Audio439965.class, null);
        // Reading the response code opens the connection, so the server counts one listener before
        // the lookup. That listener shows up as "Listeners: 1 (1 unique)" and "Peak listeners: 1".
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8765/live").openConnection();
        try {
            assertEquals(200, listener.getResponseCode());
            assertEquals("Live radio" + NL + NL + "Live|-|-|-|Online" + NL + "Listeners: 1 (1 unique)" + NL
                    + "Peak listeners: 1" + NL + "Max listeners: 32" + NL + "Bitrate: 64 kbps|The station, live.",
                    trackInfo(radio, 3));
        } finally {
            listener.disconnect();
        }
    }

    @Test
    public void serverDownShowsTheItemAndIsNotAskedAgain() throws Exception {
        Audio439965 radio = host.launch(Audio439965.class, null);
        host.stopServer();
        // With the server down, the stream section is hidden and the screen keeps the URL it
        // failed on.
        assertEquals("Live radio|-|-|-|-|The station, live.", trackInfo(radio, 3));
        assertEquals("http://localhost:8765/live", radio.lastBadHtml);
        // The server is back, but the screen does not ask it again
        StreamServer again = StreamServer.start(AppHost.PORT, new File("stubs"));
        try {
            // Same text as while down: the screen does not look up the remembered URL again.
            assertEquals("Live radio|-|-|-|-|The station, live.", trackInfo(radio, 3));
        } finally {
            again.stop();
        }
    }

    @Test
    public void cancelStopsTheLookupAndRotationKeepsTheDialog() {
        // Built here rather than through the host so the test can recreate the screen.
        ActivityController<Audio439965> screen = Robolectric.buildActivity(Audio439965.class).setup();
        host.drain();
        pickTrackInfo(screen.get(), 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.drain();
        assertFalse(progress.isShowing());
        // A cancelled lookup opens no info dialog after it.
        assertSame(progress, ShadowDialog.getLatestDialog());

        // Rotated while the lookup runs: the new screen looks it up again and shows the info
        pickTrackInfo(screen.get(), 0);
        // Recreated while the lookup is still pending.
        screen.recreate();
        host.drain();
        String shown = infoDialog();
        assertEquals("Morning Tune|The Talvetec Band|Daybreak|2021|-|A short tune for the morning.", shown);
        Dialog open = ShadowDialog.getLatestDialog();
        // A second recreate after the dialog is up brings a new dialog instance with the same
        // content.
        screen.recreate();
        host.drain();
        assertNotSame(open, ShadowDialog.getLatestDialog());
        assertEquals(shown, infoDialog());
    }
}
