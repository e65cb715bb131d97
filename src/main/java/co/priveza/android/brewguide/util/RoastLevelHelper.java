/*
 * Translates roast-level names between English and the current locale by walking one table of
 * string resource ids and comparing lower-cased text.
 */
package co.priveza.android.brewguide.util;

import android.content.Context;

import co.priveza.android.brewguide.R;

public class RoastLevelHelper {

    /**
     * The search runs in table order and returns the first match. If a common and an advanced
     * entry share the same text, the common id is the one used.
     */
    private static int[] roastLevels = {
            // common
            R.string.common_rl_light,
            R.string.common_rl_medium,
            R.string.common_rl_medium_dark,
            R.string.common_rl_dark,
            // advanced
            R.string.advanced_rl_light,
            R.string.advanced_rl_cinnamon,
            R.string.advanced_rl_medium,
            R.string.advanced_rl_high,
            R.string.advanced_rl_city,
            R.string.advanced_rl_full_city,
            R.string.advanced_rl_french,
            R.string.advanced_rl_italian,
    };

    /**
     * English to local: compares with each entry's English text from LocaleUtil.getEnglishString.
     * A match returns the localized string in its resource casing. No match returns the input
     * lower-cased, not in its original case.
     */
    public static String findRoastLevel(Context context, String targetRoastLevel) {
        String targetRL = targetRoastLevel.toLowerCase();
        for (int i = 0; i < roastLevels.length; i++) {

            String roastlevel = LocaleUtil.getEnglishString(context, roastLevels[i]).toLowerCase();

            if (targetRL.equals(roastlevel)) {
                return context.getString(roastLevels[i]);
            }
        }
        return targetRL;
    }

    /**
     * The reverse lookup, local to English. When nothing matches, it likewise returns the
     * lower-cased input.
     */
    public static String findRoastLevelEn(Context context, String roastLevel) {
        String localRL = roastLevel.toLowerCase();
        for (int i = 0; i < roastLevels.length; i++) {
            String roastlevel = context.getString(roastLevels[i]).toLowerCase();
            if (localRL.equals(roastlevel)) {
                return LocaleUtil.getEnglishString(context, roastLevels[i]);
            }
        }
        return localRL;
    }
}
