package nl.talvetec.apps;

import android.content.Context;

/**
 * Gives the screens their theme colour and the application's name.
 */
final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * Returns the primary colour of the theme's toolbar_theme style, or -1 (no colour) when the
     * theme names no toolbar style.
     */
    static int getThemeColor(Context context) {
        int resId = ThemeUtils.getAttrResourceId(context, R.attr.toolbar_theme);
        if (resId == 0) {
            return -1;
        }
        return ThemeUtils.getPrimaryColor(context, resId);
    }

    /**
     * Returns the application's label from the manifest. The screens pass their theme colour
     * along; the name does not depend on it.
     */
    static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
