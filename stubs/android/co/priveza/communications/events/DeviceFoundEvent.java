// Stand-in for the scale's communication library (the maker's; not rebuilt here).
package co.priveza.communications.events;

import android.bluetooth.BluetoothDevice;

/**
 * Posted for each scale a scan finds.
 */
public class DeviceFoundEvent {
    public final BluetoothDevice device;

    public DeviceFoundEvent(BluetoothDevice device) {
        this.device = device;
    }
}
