/*
 * Translates grinder names and grind settings between English and the current locale through
 * string resources. The plain methods match the input against each resource's English text from
 * LocaleUtil and return the localized string. The En methods match against the localized text and
 * return the English one. Matching ignores case, and input that matches nothing comes back
 * lower-cased.
 */
package co.priveza.android.brewguide.util;

import android.content.Context;

import co.priveza.android.brewguide.R;

public class GrinderHelper {
    /**
     * The loops return the first match, so the order here matters only when two entries share the
     * same text.
     */
    private static int[] grinders = {R.string.common, R.string.mahlkonig_ek43,
            R.string.mahlkonig_ek43s, R.string.baratza_sette, R.string.baratza_forte,
            R.string.baratza_vario, R.string.baratza_encore, R.string.eg1,
            R.string.capresso_infinity, R.string.breville_smart_grinder_pro,
            R.string.handground, R.string.kalita_next_g, R.string.kalita_nice_cut,
            R.string.fuji_royal_r220};

    /**
     * Only these four settings are translated; any other setting text passes through unchanged
     * apart from case.
     */
    private static int[] commonSettings = {R.string.common_coarse, R.string.common_medium,
            R.string.common_fine, R.string.common_extra_fine};

    public static String findGrinderSetting(Context context, String findString) {
        // findString must not be null. For example, "Coarse" becomes "coarse" and is compared with
        // each English setting text, also lower-cased, before the localized text is returned.
        String findStringLowerCase = findString.toLowerCase();
        for(int i = 0 ; i < commonSettings.length ; i++){
            if(findStringLowerCase.equals(LocaleUtil.getEnglishString(context, commonSettings[i]).toLowerCase())){
                return context.getString(commonSettings[i]);
            }
        }
        // On a miss the lower-cased input is returned rather than the original, so callers see its
        // case changed.
        return findStringLowerCase;
    }

    public static String findGrinderSettingEn(Context context, String findString) {
        String findStringLowerCase = findString.toLowerCase();
        for(int i = 0 ; i < commonSettings.length ; i++){
            if(findStringLowerCase.equals(context.getString(commonSettings[i]).toLowerCase())){
                return LocaleUtil.getEnglishString(context,commonSettings[i]);
            }
        }
        return findStringLowerCase;
    }

    public static String findGrinder(Context context, String findString) {
        String findStringLowerCase = findString.toLowerCase();
        for(int i = 0 ; i < grinders.length ; i++){
            if(findStringLowerCase.equals(LocaleUtil.getEnglishString(context, grinders[i]).toLowerCase())){
                return context.getString(grinders[i]);
            }
        }
        return findStringLowerCase;
    }


    public static String findGrinderEn(Context context, String findString) {
        String findStringLowerCase = findString.toLowerCase();
        for(int i = 0 ; i < grinders.length ; i++){
            if (findStringLowerCase.equals(context.getString(grinders[i]).toLowerCase())) {
                return LocaleUtil.getEnglishString(context,grinders[i]);
            }
        }
        return findStringLowerCase;
    }
}
