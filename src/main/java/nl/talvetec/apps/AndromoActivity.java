package nl.talvetec.apps;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: an AppCompat activity whose toolbar (R.id.toolbar) is its action
 * bar. It calls the screen's hooks for the content layout, title, colours and ads, and adds to
 * the options menu an entry for each of the app's other screens.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Menu group of the entries that open the other screens.
     */
    private static final int NAVIGATION_GROUP = Menu.FIRST + 1000;

    /**
     * Sets the content layout, makes its toolbar the action bar with the screen's title, applies
     * the theme colours (no chosen colours) and loads the ads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getActivityTitle());
        applyColors(-1, -1);
        loadAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshAds();
    }

    /**
     * Sets the screen's content view; the layout has a Toolbar with the id toolbar.
     */
    protected abstract void setContentLayout();

    /**
     * Returns the title shown in the toolbar.
     */
    protected abstract String getActivityTitle();

    /**
     * Returns the class names of the app's screens, this one included.
     */
    public abstract String[] getActivityClasses();

    /**
     * Loads the screen's ads and returns whether any were loaded.
     */
    protected abstract boolean loadAds();

    /**
     * Called on every resume so that the screen can show fresh ads. The base has no ads of its own.
     */
    public void refreshAds() {
    }

    /**
     * Colours the screen: navBarColor for the controls bar and toolBarColor for what sits on the
     * toolbar colour; -1 means no chosen colour, so the theme's colours are used.
     */
    protected abstract void applyColors(int navBarColor, int toolBarColor);

    /**
     * Sets the toolbar title from the string resource resId.
     */
    protected void setToolbarTitle(int resId) {
        getSupportActionBar().setTitle(resId);
    }

    /**
     * Adds an entry for each of the app's other screens to menu, labelled with the screen's label
     * from the manifest. The screens return this from onCreateOptionsMenu, so it returns true
     * to show the menu.
     */
    protected boolean onCreateMenu(MenuInflater inflater, Menu menu) {
        PackageManager packageManager = getPackageManager();
        String[] classes = getActivityClasses();
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(getClass().getName())) {
                continue;
            }
            ComponentName component = new ComponentName(this, classes[i]);
            CharSequence label;
            try {
                label = packageManager.getActivityInfo(component, 0).loadLabel(packageManager);
            }
            catch (PackageManager.NameNotFoundException e) {
                // A class that is not a declared activity cannot be started, so it gets no entry
                continue;
            }
            MenuItem item = menu.add(NAVIGATION_GROUP, Menu.FIRST + i, Menu.CATEGORY_SECONDARY, label);
            item.setIntent(new Intent().setComponent(component));
        }
        return true;
    }

    /**
     * Starts the screen of a navigation entry; other items are left to the platform.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == NAVIGATION_GROUP) {
            startActivity(item.getIntent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
