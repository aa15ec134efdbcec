package nl.talvetec.apps;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shows the content ad of a screen in its ad area. With the provider "none" there is no ad, so
 * the ad area is kept empty and hidden.
 */
final class AdManager {

    private AdManager() {
    }

    /**
     * Fills adLayout with the content ad for activity. There is none, so the area is emptied and
     * hidden (a screen without an ad area passes null).
     */
    static void showContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the ads loaded so far, so that the next showContentAd loads fresh ones. No ad is ever
     * loaded, so there is nothing to drop.
     */
    static void resetAds() {
    }
}
