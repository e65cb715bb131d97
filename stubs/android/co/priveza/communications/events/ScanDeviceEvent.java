// Stand-in for the scale's communication library (the maker's; not rebuilt here).
package co.priveza.communications.events;

/**
 * Starts (true) or stops (false) the scan for scales.
 */
public class ScanDeviceEvent {
    public final boolean scan;

    public ScanDeviceEvent(boolean scan) {
        this.scan = scan;
    }
}
