package co.priveza.android.brewguide.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import co.priveza.android.brewguide.R;

public class DialogHelper {

    /**
     * Which settings screen the dialog leads to: the app's own page (its permissions) or
     * Bluetooth.
     */
    public enum Action {
        SETTING,
        BLUETOOTH
    }

    /**
     * For a permission the system will not ask for again: only the settings screen can grant it
     * now, so the dialog offers to open it.
     */
    public static void showGoSettingDialog(final Action action, final Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        if (action == Action.BLUETOOTH) {
                            intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                        } else {
                            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", activity.getPackageName(), null));
                        }
                        activity.startActivity(intent);
                    }
                })
                .show();
    }
}
