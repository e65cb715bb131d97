package co.priveza.android.brewguide.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whole days between epoch-millisecond times, for the rating prompt.
 */
public class DateUtil {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Falls back to now, as if just installed, when the package cannot be looked up.
     */
    public static long getFirstInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return System.currentTimeMillis();
        }
    }

    public static long getDaysAwayNow(long time) {
        return getDaysBetweenTwoDays(time, System.currentTimeMillis());
    }

    public static long getDaysBetweenTwoDays(long from, long to) {
        return Math.abs(to - from) / DAY;
    }
}
