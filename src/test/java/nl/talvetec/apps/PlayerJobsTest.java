/*
 * Uses the screens' playback controls as a user would, through AppHost and the real AudioService,
 * with the clock moved by hand. open launches a screen and can add an AutoPlayTrack extra; tap
 * scrolls the list and clicks a row; menu runs a toolbar action; and advance moves the clock and
 * drains the host. controls packs the title, times, seek bar and visible buttons into one string,
 * e.g. "Episode One 0:01/0:02 1s<2361 pause", so each assertion checks the whole control area at
 * once. Each test starts its own AppHost and stops it afterwards.
 */
package nl.talvetec.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The screens' playback controls, used as a user would from each screen's start through AppHost
 * and the real AudioService; the clock moves the shadow player and the blinker. Podcast: Welcome
 * 1.5 s, then Episode One 2.3 s and Episode Two 2.5 s from its expanded M3U; Radio: Morning tune
 * 2.4 s, Evening tune 2.4 s, Interview 1.9 s, Live radio.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    private AppHost host;

    @Before
    public void setUp() throws IOException {
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private <T extends Activity> T open(Class<T> screen, int autoPlayTrack) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // A negative track sends no AutoPlayTrack extra.
        return host.launch(screen, autoPlayTrack < 0 ? intent : intent.putExtra("AutoPlayTrack", autoPlayTrack));
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private void menu(Activity a, int id) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.drain();
    }

    private void tap(Activity a, int row) {
        RecyclerView rows = a.findViewById(R.id.recycler);
        // Scrolling and draining first lays the row out, since findViewHolderForAdapterPosition
        // finds only rows that are bound.
        rows.scrollToPosition(row);
        host.drain();
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.drain();
    }

    /** Moves the clock on, running what falls due, then lets the app come to rest. */
    private void advance(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        host.drain();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The title line, times, seek bar (max, or off) and the play / pause buttons shown. */
    private static String controls(Activity a) {
        SeekBar bar = a.findViewById(R.id.seekbar);
        // The progress is in milliseconds and shown in whole seconds, e.g. 1700 gives "1s"; a
        // disabled bar shows as "off"; a button's word appears only while it is visible.
        return text(a, R.id.track_title) + " " + text(a, R.id.time_current) + "/" + text(a, R.id.time_total)
                + " " + (bar.isEnabled() ? bar.getProgress() / 1000 + "s<" + bar.getMax() : "off")
                + (shown(a, R.id.play) ? " play" : "") + (shown(a, R.id.pause) ? " pause" : "");
    }

    /** The time display stays visible while the clock moves (no blinking). */
    private void assertSteadyTime(Activity a) {
        for (int i = 0; i < 2; i++) {
            advance(500);
            assertTrue(shown(a, R.id.time_current));
        }
    }

    /** The time display toggles its visibility every half second. */
    private void assertBlinks(Activity a) {
        // The display starts visible, is hidden after 500 ms and is visible again after 1000 ms.
        for (int visibility : new int[] {View.VISIBLE, View.INVISIBLE, View.VISIBLE}) {
            assertEquals(visibility, a.findViewById(R.id.time_current).getVisibility());
            advance(500);
        }
    }

    /** The row the list highlights as current, or -1. */
    private static int highlighted(Activity a) {
        RecyclerView rows = a.findViewById(R.id.recycler);
        // Only rows currently laid out are checked, and each row's background has to be a
        // ColorDrawable for the cast.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((ColorDrawable) row.getBackground()).getColor() == ContextCompat.getColor(a, R.color.row_current)) {
                return rows.getChildAdapterPosition(row);
            }
        }
        return -1;
    }

    private static String prefs(String key) {
        // Reads the screens' shared preference file in private mode; an unset key gives null.
        return RuntimeEnvironment.getApplication().getSharedPreferences("nl.talvetec.apps.AudioActivity", 0)
                .getString(key, null);
    }

    private static ColorFilter tint(Activity a, int id) {
        return ((ImageView) a.findViewById(id)).getColorFilter();
    }

    /** Tap, pause (the time blinks, and so on the screen opened again), play, stop button, menu Stop. */
    private void playPauseStop(Class<? extends Activity> screen, int row, String title, int duration) {
        // Stopped before its connection to the player arrives, a screen still lets go of it
        Robolectric.buildActivity(screen).create().start().stop();
        host.drain();
        assertNull(service());
        ActivityController<? extends Activity> first = Robolectric.buildActivity(screen).setup();
        host.drain();
        Activity a = first.get();
        assertEquals("No track selected 0:00/0:00 off play", controls(a));
        tap(a, row);
        assertEquals(title, service().getNowPlayingText());
        // Builds the total time from whole seconds, e.g. 2361 gives "/0:02 "; the format holds
        // only for durations under ten seconds.
        String total = "/0:0" + duration / 1000 + " ";
        assertEquals(title + " 0:00" + total + "0s<" + duration + " pause", controls(a));
        advance(1000);
        assertEquals(title + " 0:01" + total + "1s<" + duration + " pause", controls(a));

        host.click(a, R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(title + " 0:01" + total + "1s<" + duration + " play", controls(a));
        assertBlinks(a);
        // Left and opened again while paused, the screen shows the paused track and blinks too
        first.pause().stop();
        a = open(screen, -1);
        assertEquals(title + " 0:01" + total + "1s<" + duration + " play", controls(a));
        assertBlinks(a);
        host.click(a, R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(title + " 0:01" + total + "1s<" + duration + " pause", controls(a));
        assertSteadyTime(a);

        host.click(a, R.id.stop);
        assertTrue(service().isStopped());
        // A stop clears the title but keeps the track's duration on the bar and resets the time to
        // 0:00.
        assertEquals(" 0:00" + total + "0s<" + duration + " play", controls(a));
        host.click(a, R.id.play);
        assertTrue(service().isPlaying());
        // The toolbar's Stop entry has to stop playback just as the button does.
        menu(a, R.id.stop);
        assertTrue(service().isStopped());
    }

    @Test
    public void podcastPlaysPausesAndStops() {
        playPauseStop(Audio439964.class, 1, "Episode One", 2361);
    }

    @Test
    public void radioPlaysPausesAndStops() {
        playPauseStop(Audio439965.class, 1, "Evening tune", 2420);
    }

    @Test
    public void previousAndNextGoThroughTheServiceWhileItPlaysThisPlaylist() {
        // Tapping row 1 and then Next moves to row 2; the highlight follows the service's track.
        Audio439965 radio = open(Audio439965.class, -1);
        tap(radio, 1);
        host.click(radio, R.id.next);
        assertEquals("Interview", service().getNowPlayingText());
        assertEquals(2, highlighted(radio));
        host.click(radio, R.id.prev);
        host.click(radio, R.id.prev);
        assertEquals("Morning tune", service().getNowPlayingText());
        // The two Previous clicks reach Morning tune at its start, with a duration of 2438 ms.
        assertEquals("Morning tune 0:00/0:02 0s<2438 pause", controls(radio));
        assertEquals(0, highlighted(radio));
    }

    @Test
    public void anotherPlaylistsPlaybackNeverDrivesThisScreen() {
        Audio439964 podcast = open(Audio439964.class, -1);
        tap(podcast, 0);
        Audio439965 radio = open(Audio439965.class, -1);
        // The radio shows the idle line even though the service is playing the podcast.
        String idle = "No track selected 0:00/0:00 off play";
        assertEquals(idle, controls(radio));
        // Previous and next only move the radio's highlighted row
        host.click(radio, R.id.next);
        host.click(radio, R.id.next);
        host.click(radio, R.id.prev);
        assertEquals(1, highlighted(radio));
        assertEquals("Welcome", service().getNowPlayingText());
        // The podcast's next track, pause and seek leave the radio idle, its time still
        advance(1600);
        host.click(podcast, R.id.pause);
        SeekBar bar = podcast.findViewById(R.id.seekbar);
        // Calls the seek bar's listener with fromUser true, as a drag would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
        host.drain();
        assertEquals("Episode One 0:01/0:02 1s<2361 play", controls(podcast));
        assertEquals(idle, controls(radio));
        assertSteadyTime(radio);
        assertEquals(1, highlighted(radio));
    }

    @Test
    public void seekBarDragSeeksTheTrack() {
        Audio439965 radio = open(Audio439965.class, -1);
        tap(radio, 0);
        SeekBar bar = radio.findViewById(R.id.seekbar);
        // A seek to 1700 has to land within 100 ms of it, leaving room for the clock the drain
        // uses.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1700, true);
        host.drain();
        int position = service().getCurrentPosition();
        assertTrue(position >= 1700 && position < 1800);
        assertEquals("Morning tune 0:01/0:02 1s<2438 pause", controls(radio));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreSavedAndTinted() {
        Audio439965 radio = open(Audio439965.class, -1);
        // The shuffle indicator's tint while shuffle is off, for comparing after each toggle.
        ColorFilter off = tint(radio, R.id.indicator_shuffle);
        host.click(radio, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertNotEquals(off, tint(radio, R.id.indicator_shuffle));
        host.click(radio, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertEquals(off, tint(radio, R.id.indicator_shuffle));
        menu(radio, R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));

        ColorFilter repeatOff = tint(radio, R.id.indicator_repeat);
        // Each click on the repeat indicator steps OFF to ONE_TRACK to ALL_TRACKS to OFF; only the
        // last step restores the untinted look.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            host.click(radio, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs("REPEAT_MODE"));
            assertEquals(modes[i], service().getRepeatMode().name());
            assertEquals(i == 2, repeatOff.equals(tint(radio, R.id.indicator_repeat)));
        }
        menu(radio, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    }

    @Test
    public void trackEndsFollowTheRepeatMode() {
        Audio439964 podcast = open(Audio439964.class, -1);
        // One click sets ONE_TRACK, so after 1600 ms, past Welcome's 1568 ms, Welcome is replayed
        // from 0:00.
        host.click(podcast, R.id.indicator_repeat);
        tap(podcast, 0);
        advance(1600);
        assertEquals("Welcome 0:00/0:01 0s<1568 pause", controls(podcast));
        menu(podcast, R.id.repeat_mode_all);
        // Under ALL_TRACKS the last row, Episode Two at 2556 ms, ends within 2600 ms and wraps to
        // Welcome.
        tap(podcast, 2);
        advance(2600);
        assertEquals("Welcome", service().getNowPlayingText());
        assertTrue(service().isPlaying());
        menu(podcast, R.id.repeat_mode_off);
        // Under OFF the same end stops playback and leaves an empty title.
        tap(podcast, 2);
        advance(2600);
        assertTrue(service().isStopped());
        assertEquals(" 0:00/0:02 0s<2556 play", controls(podcast));
    }

    @Test
    public void autoPlayTrackStartsThatTrack() {
        // The podcast's list arrives from its manager, the radio's is there when the service binds
        open(Audio439964.class, 1);
        assertEquals("Episode One", service().getNowPlayingText());
        Audio439965 radio = open(Audio439965.class, 2);
        // The radio's AutoPlayTrack 2 plays Interview at once and the screen shows it with a
        // duration of 1993 ms.
        assertEquals("Interview 0:00/0:01 0s<1993 pause", controls(radio));
        // The podcast does not interrupt playback
        open(Audio439964.class, 0);
        assertEquals("Interview", service().getNowPlayingText());
        assertTrue(service().isPlaying());
    }

    @Test
    public void serviceErrorReachesTheTitleLine() {
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/media/interview.wav"),
                new IOException("unreachable"));
        Audio439965 radio = open(Audio439965.class, -1);
        tap(radio, 2);
        // The error message takes the title's place, and the controls fall back to play.
        assertEquals("Unable to play Interview 0:00/0:00 0s<100 play", controls(radio));
    }
}
