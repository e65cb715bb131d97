// Stand-in for the scale's communication library (the maker's; not rebuilt here).
package co.priveza.communications.events;

import android.bluetooth.BluetoothDevice;

/**
 * Asks to connect to a scale found by a scan.
 */
public class ConnectDeviceEvent {
    public final BluetoothDevice device;

    public ConnectDeviceEvent(BluetoothDevice device) {
        this.device = device;
    }
}
