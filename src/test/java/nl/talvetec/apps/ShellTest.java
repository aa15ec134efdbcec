/*
 * Checks the playlist screens' shell with the real AudioService and AudioCacheService bound.
 * bindServices maps each screen's bind intents to services built by Robolectric, so a launch gets
 * working binders. launch builds, sets up, shows and idles a screen; row scrolls a position into
 * view so that its view holder exists. longPressRow collects the context dialog's title followed
 * by its items, and the tests use that list for both assertions and item clicks.
 */
package nl.talvetec.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen shell: toolbar title, playlist rows, hidden ad area, navigation, share, the row
 * context menu and the colour rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    private Application app;

    @Before
    public void bindServices() {
        // Robolectric only records bindService; each screen's two binds get the real services
        app = RuntimeEnvironment.getApplication();
        // Robolectric matches these intents against the ones the screen binds with: the audio
        // service by its START action plus component, the cache by its component alone.
        ComponentName audio = new ComponentName(app, AudioService.class);
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("nl.talvetec.apps.audio.action.START").setComponent(audio), audio,
                new ServiceBinder<>(Robolectric.setupService(AudioService.class)));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cache), cache,
                new ServiceBinder<>(Robolectric.setupService(AudioCacheService.class)));
    }

    private static <T extends Activity> T launch(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().visible().get();
        // Idling runs the work that setup posted before any assertion looks at the screen.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Menu optionsMenu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Returns null when no item has the title, which lets a test assert that an entry is absent.
     */
    private static MenuItem itemTitled(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Scrolling and idling bind the row first; an unbound position has no view holder, and getting
     * itemView from it would throw.
     */
    private static View row(Activity activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean titleIsBold(View row) {
        Typeface typeface = ((TextView) row.findViewById(R.id.row_title)).getTypeface();
        // A bit test, so a bold-italic face also counts as bold.
        return (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    private static void assertShared(Activity activity, String text) {
        // Each call takes the next started activity, so each share can be checked only once.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void launchShowsTitleRowsAndNoAd() {
        Audio439965 radio = launch(Audio439965.class);
        assertEquals("Radio", ((Toolbar) radio.findViewById(R.id.toolbar)).getTitle().toString());
        String[] titles = app.getResources().getStringArray(R.array.Audio439965_track_titles);
        // The adapter holds exactly one row per title in the resource array.
        assertEquals(titles.length, ((RecyclerView) radio.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(radio, i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(View.GONE, radio.findViewById(R.id.contentAdLayout).getVisibility());

        Audio439964 podcast = launch(Audio439964.class);
        assertEquals("Podcast", ((Toolbar) podcast.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(View.GONE, podcast.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void rowsMarkTheCurrentAndThePlayingTrack() {
        Audio439965 radio = launch(Audio439965.class);
        RecyclerView recycler = (RecyclerView) radio.findViewById(R.id.recycler);
        // A playlist built from the same resources, with track 1 current and paused, is swapped
        // into the adapter.
        Playlist playlist = new Playlist.PlaylistBuilder(radio).fromResources(radio, R.array.Audio439965_track_files,
                R.array.Audio439965_track_titles, R.array.Audio439965_track_descriptions, R.array.Audio439965_track_types).build();
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlaybackState.Paused;
        ((PlaylistAdapter) recycler.getAdapter()).setPlaylist(playlist);
        ShadowLooper.idleMainLooper();
        int highlight = ContextCompat.getColor(radio, R.color.row_current);
        // The current row is highlighted even while paused, and the other rows have colour 0. The
        // title turns bold only once the state is Playing.
        assertEquals(highlight, ((ColorDrawable) row(radio, 1).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) row(radio, 0).getBackground()).getColor());
        assertFalse(titleIsBold(row(radio, 1)));

        playlist.playerState = AudioService.PlaybackState.Playing;
        recycler.getAdapter().notifyDataSetChanged();
        ShadowLooper.idleMainLooper();
        assertTrue(titleIsBold(row(radio, 1)));

        // A tap plays the tapped row
        shadowOf(app).clearStartedServices();
        row(radio, 2).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("nl.talvetec.apps.audio.action.PLAY", play.getAction());
        // A default of -1 makes a missing index extra fail the assertion.
        assertEquals(2, play.getIntExtra("nl.talvetec.apps.extra.TRACK_INDEX", -1));
    }

    @Test
    public void optionsMenuNavigatesToTheOtherScreen() {
        Audio439964 podcast = launch(Audio439964.class);
        // A screen's menu offers the other screen but never itself.
        assertNull(itemTitled(optionsMenu(podcast), "Podcast"));
        optionsMenu(podcast).performIdentifierAction(itemTitled(optionsMenu(podcast), "Radio").getItemId(), 0);
        assertEquals(Audio439965.class.getName(), shadowOf(podcast).getNextStartedActivity().getComponent().getClassName());

        Audio439965 radio = launch(Audio439965.class);
        optionsMenu(radio).performIdentifierAction(itemTitled(optionsMenu(radio), "Podcast").getItemId(), 0);
        assertEquals(Audio439964.class.getName(), shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareAndGoToCurrentTrackFromTheOptionsMenu() {
        // Nothing plays: the radio shares its current row; the podcast, whose manager never ran,
        // has no list and shares the app's name
        Audio439965 radio = launch(Audio439965.class);
        optionsMenu(radio).performIdentifierAction(R.id.share, 0);
        assertShared(radio, "Listening to Morning tune");
        optionsMenu(radio).performIdentifierAction(R.id.goto_current_track, 0);
        // With nothing playing, going to the current track only shows this toast.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        Audio439964 podcast = launch(Audio439964.class);
        optionsMenu(podcast).performIdentifierAction(R.id.share, 0);
        assertShared(podcast, "Listening to Talvetec Audio");
    }

    private static List<String> longPressRow(Activity activity, int position) {
        assertTrue(row(activity, position).performLongClick());
        ShadowLooper.idleMainLooper();
        List<String> entries = new ArrayList<>();
        // The dialog title is entry 0, so a list position is the entry's index minus one.
        entries.add(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return entries;
    }

    @Test
    public void rowContextMenuListsTheTrackActionsAndShares() {
        Audio439965 radio = launch(Audio439965.class);
        List<String> entries = longPressRow(radio, 2);
        // Only the title and the first five items are pinned; any later items are not checked.
        assertEquals("[Interview, Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share]",
                entries.subList(0, 6).toString());
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        shadowOf(list).performItemClick(entries.indexOf("Share") - 1);
        ShadowLooper.idleMainLooper();
        assertShared(radio, "Listening to Interview http://localhost:8765/media/interview.wav");

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The phone stays removed for the rest of this test, so the next long press rebuilds the
        // menu without the ringtone entry.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(longPressRow(radio, 0).contains("Set as ringtone"));
    }

    @Test
    public void colourRules() {
        // Black on light colours, white on dark ones, from the weighted brightness
        assertEquals(Color.BLACK, ThemeUtils.getContrastColor(Color.WHITE));
        assertEquals(Color.BLACK, ThemeUtils.getContrastColor(Color.YELLOW));
        assertEquals(Color.WHITE, ThemeUtils.getContrastColor(0xFF1565C0));
        // The secondary colour lies halfway between the accent and its background
        assertEquals(Color.rgb(127, 127, 127), ThemeUtils.getSecondaryColor(Color.BLACK, Color.WHITE));
        // The theme colour is the toolbar style's primary colour, and the controls on it get its
        // contrast colour (the play button) and the secondary colour (the shuffle indicator)
        Activity radio = launch(Audio439965.class);
        int primary = ContextCompat.getColor(radio, R.color.primary);
        assertEquals(primary, ThemeHelper.getThemeColor(radio));
        // White on the play button means the contrast rule treats the primary colour as dark.
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
                ((ImageView) radio.findViewById(R.id.play)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(ThemeUtils.getSecondaryColor(primary, Color.WHITE), PorterDuff.Mode.SRC_IN),
                ((ImageView) radio.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }
}
