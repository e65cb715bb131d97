/*
 * Prepares a Robolectric phone to find and connect to one scale device at a fixed Bluetooth
 * address. readyPhone grants the Bluetooth and location permissions and sets the shadowed adapter,
 * GPS provider and device name. connectThroughScan calls it and then drives the UI through the
 * scan dialog, while connect skips the UI and posts the connection event straight onto the default
 * EventBus. Both connect paths then hand control to Wait, which idles the main looper until the
 * expected state shows.
 */
package co.priveza.android.brewguide;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.LocationManager;

import androidx.appcompat.app.AlertDialog;

import co.priveza.communications.events.ConnectDeviceEvent;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The simulated scale's one device, and a phone ready to reach it (Bluetooth, location, permission). */
public final class Scales {
    public static final String ADDRESS = "C0:FF:EE:20:22:01";

    private Scales() {
    }

    public static BluetoothDevice device() {
        // Asks the default adapter for the device at ADDRESS on each call, so every caller gets
        // the device that readyPhone names.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    }

    public static void readyPhone(boolean bluetoothOn, boolean gpsOn) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        // Names the device so the scan list has a label to show for it.
        shadowOf(device()).setName("Scale");
    }

    /** Taps Connect on ConnectFragment and picks the scale from the list shown after the scan (10 s). */
    public static void connectThroughScan(Activity activity) {
        readyPhone(true, true);
        activity.findViewById(R.id.connect_button).performClick();
        // Idles the main looper until the newest dialog is a showing AlertDialog, which is taken
        // as the device list the scan produced.
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog devices = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks list position 0, the first listed device.
        devices.getListView().performItemClick(null, 0, 0);
        Wait.until(() -> activity.findViewById(R.id.personalization_button).isShown());
    }

    /** Connects as if the scale had been picked earlier. */
    public static void connect() {
        EventBus.getDefault().post(new ConnectDeviceEvent(device()));
        // The condition is already true, so this idles the main looper exactly once, letting work
        // that the posted event queued there run before the caller continues.
        Wait.until(() -> true);
    }
}
