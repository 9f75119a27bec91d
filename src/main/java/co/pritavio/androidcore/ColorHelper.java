package co.pritavio.androidcore;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import co.pritavio.androidcore.model.Application;
import co.pritavio.androidcore.model.Theme;

/**
 * Colours from the stored application's theme, falling back to the app's colour resources.
 */
public class ColorHelper {

    private static final String TAG = ColorHelper.class.getName();

    public static int getPrimaryColor(Context context) {
        Theme theme = getTheme(context);
        return parse(theme == null ? null : theme.primary_color, ContextCompat.getColor(context, R.color.colorPrimary));
    }

    public static int getSecondaryColor(Context context) {
        Theme theme = getTheme(context);
        return parse(theme == null ? null : theme.secondary_color, ContextCompat.getColor(context, R.color.colorAccent));
    }

    /**
     * Black on light backgrounds, white on dark ones.
     */
    public static int getContrastingColorOnBackground(int background) {
        return ColorUtils.calculateLuminance(background) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The primary colour, darkened until text in it reads on white (contrast 4.5:1).
     */
    public static int improvedTextColorContrast(Context context) {
        int color = getPrimaryColor(context);
        while (ColorUtils.calculateContrast(color, Color.WHITE) < 4.5) {
            color = ColorUtils.blendARGB(color, Color.BLACK, 0.1f);
        }
        return color;
    }

    /**
     * Parses a hex colour such as "#1a73e8"; null or invalid gives the primary colour.
     */
    public static int getColor(Context context, String hex) {
        return parse(hex, getPrimaryColor(context));
    }

    private static int parse(String hex, int defaultColor) {
        if (!TextUtils.isEmpty(hex)) {
            try {
                return Color.parseColor(hex);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "invalid color: " + hex);
            }
        }
        return defaultColor;
    }

    private static Theme getTheme(Context context) {
        Application application = PreferenceHelper.getInstance(context).getApplication();
        return application == null ? null : application.theme;
    }
}
