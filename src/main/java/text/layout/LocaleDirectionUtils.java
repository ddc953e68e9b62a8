package text.layout;

import android.text.TextUtils;

import java.util.Locale;

public abstract class LocaleDirectionUtils {
    /**
     * Gets the directionality of the locale
     *
     * @param locale Locale object
     * @return Layout direction constant
     */
    public static int getLayoutDirection(final Locale locale) {
        // Yields View.LAYOUT_DIRECTION_LTR or View.LAYOUT_DIRECTION_RTL as the platform decides.
        return TextUtils.getLayoutDirectionFromLocale(locale);
    }

}
