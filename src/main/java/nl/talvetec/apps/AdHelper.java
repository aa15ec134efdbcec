package nl.talvetec.apps;

import android.app.Activity;

/**
 * Sets up the advertisements of a screen for its ad provider. The app's only provider is
 * "none", which has no ads.
 */
class AdHelper {

    /**
     * Loads the ads of provider for activity and returns whether any were loaded. The provider
     * "none" loads nothing, so this returns false.
     */
    boolean loadAds(Activity activity, String provider) {
        return false;
    }
}
