/*
 * Static access to the single "brewguideSP" preferences file. It holds the key names and the unit
 * display strings stored as values. Every write commits synchronously, and each getter supplies a
 * fixed default for a missing key.
 */
package co.priveza.android.brewguide.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SPHelper {

    /*
     * Shared Preference Keys
     * */

    public static final String PREVIOUS_APP_VERSION = "previous_app_version";
    public static final String LAUNCH_DATE_LIST = "launch_date_list";
    public static final String NEVER_ASK_FOR_RATING_AGAIN = "never_ask_for_rating_again";
    public static final String HELLO_MSG = "hello_msg";
    public static final String KEY_BREWS = "key_brews";
    public static final String KEY_MARK_BREWS = "key_mark_brews";
    public static final String COUNTDOWN_PRESET_NO = "countdown_preset_no";
    public static final String SERVICE_MODE = "service_mode";

    public static final String UNITS_TEMPERATURE = "temperature";
    public static final String UNITS_WEIGHING = "weighing";
    /**
     * These display strings are the stored values for the two unit keys, so reading code compares
     * against the exact text, symbols included.
     */
    public static final String VAULE_CELSIUS_C = "Celsius (°C)";
    public static final String VAULE_FAHRENHEIT_F = "Fahrenheit (°F)";
    public static final String VAULE_OUNCE = "Ounce (oz)";
    public static final String VAULE_GRAM = "Gram (g)";

    /**
     * Cached on first use, so every later call reuses the same preferences file whatever Context
     * is passed.
     */
    private static SharedPreferences sharedPreferences = null;
    private static final String SPName = "brewguideSP";

    /**
     * The instance from the first call is kept; contexts passed later are not used.
     */
    private static SharedPreferences getSP(Context context) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(SPName, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    /*
     * SharePreference setting
     * */

    public static void saveString(Context context, String key, String value) {
        // commit writes to disk on the calling thread before it returns.
        getSP(context).edit().putString(key, value).commit();
    }

    public static String getString(Context context, String key) {
        // A missing key gives null. A key stored under another type throws ClassCastException.
        return getSP(context).getString(key, null);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        getSP(context).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key) {
        // A missing key reads as false.
        return getSP(context).getBoolean(key, false);
    }

    public static boolean getBooleanDefaultTrue(Context context, String key) {
        // For flags that start out on: a missing key reads as true.
        return getSP(context).getBoolean(key, true);
    }

    public static void saveInt(Context context, String key, int value) {
        getSP(context).edit().putInt(key, value).commit();
    }

    public static int getInt(Context context, String key) {
        // A missing key gives 0, so a stored 0 and an absent key cannot be told apart.
        return getSP(context).getInt(key, 0);
    }

    public static void saveLong(Context context, String key, long value) {
        getSP(context).edit().putLong(key, value).commit();
    }

    public static long getLong(Context context, String key) {
        return getSP(context).getLong(key, 0L);      // use 0 to get long
    }

    public static String getUnitsTemperature(Activity activity) {
        // With nothing saved yet, the Celsius display string is returned.
        return getSP(activity).getString(UNITS_TEMPERATURE, VAULE_CELSIUS_C);
    }

    public static String getUnitsWeighing(Activity activity) {
        // With nothing saved yet, the Gram display string is returned.
        return getSP(activity).getString(UNITS_WEIGHING, VAULE_GRAM);
    }
}
