package co.priveza.android.brewguide.base;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import co.priveza.android.brewguide.R;

/**
 * Base of the app's fragments.
 */
public class BasicFragment extends Fragment {

    /**
     * Tells the user why the Bluetooth permissions are asked for; shown while the system prompt
     * is up, so it is read once that prompt is answered.
     */
    protected void showBluetoothPermissionDialog() {
        new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.permission_bt_title)
                .setMessage(R.string.permission_bt_desc)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
