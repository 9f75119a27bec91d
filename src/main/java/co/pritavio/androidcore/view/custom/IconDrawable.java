package co.pritavio.androidcore.view.custom;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

/**
 * Iconify's IconDrawable with chainable setters that return this type. FontAwesome is registered
 * once, before the first icon is built, so keys like "fa-envelope" resolve.
 */
public class IconDrawable extends com.joanzapata.iconify.IconDrawable {

    static {
        Iconify.with(new FontAwesomeModule());
    }

    public IconDrawable(Context context, String iconKey) {
        super(context, iconKey);
    }

    public IconDrawable(Context context, Icon icon) {
        super(context, icon);
    }

    @Override
    public IconDrawable color(int color) {
        super.color(color);
        return this;
    }

    public IconDrawable colorRes(Context context, int colorRes) {
        return color(ContextCompat.getColor(context, colorRes));
    }

    public IconDrawable actionBarSize(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        sizePx(Math.round(ANDROID_ACTIONBAR_ICON_SIZE_DP * density));
        return this;
    }
}
