/*
 * Launches one screen through AppHost and reports what it shows instead of checking it. setUp and
 * tearDown give it a fresh host with mounted storage. start picks the class with screen(), prints
 * the title, the laid-out rows and the state of the control views, then draws the window's decor
 * view into a bitmap and saves it as a PNG under buildDir().
 */
package nl.talvetec.apps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (the README's start command, {@code mvn -q -B test -Dtest=StartApp}): launches
 * the launcher screen, the first class of {@code R.array.activity_000_classes}, or the screen
 * named with {@code -Dscreen=Audio439965}, through {@link AppHost} on a device with mounted
 * storage; prints what the screen shows (toolbar title, playlist rows, controls) and writes a
 * screenshot of its window to {@code target/screenshot-<Screen>.png}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.setStorageMounted(true);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void start() throws Exception {
        // The screen is launched through the host with no extra intent, the same way the other
        // tests launch theirs.
        Activity activity = host.launch(screen(), null);
        String name = activity.getClass().getSimpleName();
        System.out.println("Screen: " + name);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        RecyclerView rows = activity.findViewById(R.id.recycler);
        System.out.println("Rows:");
        // getChildCount counts only the rows that are laid out in the configured 360x640 dp
        // window, not every adapter row.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("  " + (i + 1) + ". " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
        }
        System.out.println("Controls:");
        // A screen without a play view has no control bar, so nothing further about controls is
        // printed.
        if (activity.findViewById(R.id.play) == null) {
            System.out.println("  (not shown)");
        } else {
            System.out.println("  track title: " + shown(activity, R.id.track_title));
            System.out.println("  time: " + shown(activity, R.id.time_current) + " of " + shown(activity, R.id.time_total));
            int[] buttons = {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
            StringBuilder line = new StringBuilder("  buttons:");
            for (int id : buttons) {
                // Each button appears as its resource entry name and its visibility, such as
                // "play=visible".
                line.append(' ').append(activity.getResources().getResourceEntryName(id))
                        .append('=').append(visibility(activity.findViewById(id)));
            }
            System.out.println(line);
        }
        File png = new File(buildDir(), "screenshot-" + name + ".png");
        View window = activity.getWindow().getDecorView();
        // The bitmap matches the laid-out window; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    /** The launcher class, or the one -Dscreen names, from R.array.activity_000_classes. */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screen() throws ClassNotFoundException {
        String[] classes = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes);
        // An empty property picks the first class, the launcher. A match is either the full name
        // or a suffix after a dot, so "Audio439965" matches "nl.talvetec.apps.Audio439965".
        String wanted = System.getProperty("screen", "");
        for (String name : classes) {
            if (wanted.isEmpty() || name.equals(wanted) || name.endsWith("." + wanted)) {
                return (Class<? extends Activity>) Class.forName(name);
            }
        }
        // No match ends the run here, before anything is launched.
        throw new IllegalArgumentException("No screen " + wanted + " in activity_000_classes");
    }

    /** The build directory: the one that holds test-classes (target/ in a normal build). */
    private static File buildDir() throws Exception {
        // <build>/test-classes/nl/talvetec/apps/StartApp.class
        File file = new File(StartApp.class.getResource("StartApp.class").toURI());
        // Five steps up from the class file lead through apps, talvetec, nl and test-classes to
        // the build directory; the URI must point to a file on disk, not into a jar.
        return file.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A row without the view prints an empty string.
        return view == null ? "" : view.getText().toString();
    }

    private static String shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Only text views print their quoted text before the visibility, in the form "text"
        // (visible).
        String text = view instanceof TextView ? "\"" + ((TextView) view).getText() + "\" " : "";
        return text + "(" + visibility(view) + ")";
    }

    private static String visibility(View view) {
        if (view == null) {
            return "absent";
        }
        // Any visibility other than VISIBLE or GONE is reported as invisible.
        return view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
    }
}
