package nl.talvetec.apps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the activity theme and derives the control colours from them.
 */
final class ThemeUtils {

    /**
     * Brightness (0 to 255) from which a colour counts as light and gets a black foreground.
     */
    private static final int LIGHT_BRIGHTNESS = 128;

    private ThemeUtils() {
    }

    /**
     * Returns the resource id that the theme attribute attr points to (such as the style named by
     * toolbar_theme), or 0 when the theme does not set it to a resource.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Returns the colorPrimary of the style themeResId; a style that does not set it gives the
     * activity theme's colorPrimary.
     */
    static int getPrimaryColor(Context context, int themeResId) {
        TypedArray attributes = context.obtainStyledAttributes(themeResId, new int[] {R.attr.colorPrimary});
        try {
            return attributes.getColor(0, getAttrColor(context, R.attr.colorPrimary));
        }
        finally {
            attributes.recycle();
        }
    }

    /**
     * Returns the foreground that reads on color: black on a light colour, white on a dark one.
     * The brightness weighs red, green and blue by 299, 587 and 114 per thousand.
     */
    static int getContrastColor(int color) {
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return brightness >= LIGHT_BRIGHTNESS ? Color.BLACK : Color.WHITE;
    }

    /**
     * Returns a dimmer variant of accentColor for use on backgroundColor: the two mixed half and
     * half, opaque.
     */
    static int getSecondaryColor(int backgroundColor, int accentColor) {
        return Color.rgb((Color.red(backgroundColor) + Color.red(accentColor)) / 2,
                (Color.green(backgroundColor) + Color.green(accentColor)) / 2,
                (Color.blue(backgroundColor) + Color.blue(accentColor)) / 2);
    }

    /**
     * Returns the colour the theme attribute attr resolves to, or 0 when the theme does not set it.
     */
    static int getAttrColor(Context context, int attr) {
        TypedArray attributes = context.obtainStyledAttributes(new int[] {attr});
        try {
            return attributes.getColor(0, 0);
        }
        finally {
            attributes.recycle();
        }
    }
}
