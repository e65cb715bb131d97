/*
 * Helpers that check runtime permission state, either by asking the system or by reading the
 * results of a permission request.
 */
package co.priveza.android.brewguide.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtil {

    /**
     * Stops at the first permission that is not granted. An empty array returns true.
     */
    public static boolean allPermissionsGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Meant for request-result arrays. An empty array returns false, because the system returns no
     * results when the request is cancelled. This is the opposite of the other overload.
     */
    public static boolean allPermissionsGranted(int[] grantResults) {
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Checks every permission without stopping early, using |= to remember whether any one was
     * forever denied. An empty array returns false.
     */
    public static boolean somePermissionForeverDenied(Activity activity, String[] permissions) {
        boolean isForeverDenied = false;
        // true if any of the permissions is forever denied
        for (String permission : permissions) {
            isForeverDenied |= isPermissionForeverDenied(activity, permission);
        }
        return isForeverDenied;
    }

    /**
     * True when the permission is not granted and no rationale should be shown. The rationale flag
     * is also false before the first request, so a permission never asked for reports true as
     * well.
     */
    public static boolean isPermissionForeverDenied(Activity activity, String permission) {
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) &&
                ActivityCompat.checkSelfPermission(activity, permission) !=
                        PackageManager.PERMISSION_GRANTED;
    }
}
