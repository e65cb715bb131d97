// Stand-in for the scale's communication library (the maker's; not rebuilt here).
package co.priveza.ble.events;

/**
 * Posted when the scale connects or disconnects.
 */
public class ScaleConnectStateEvent {
    public final boolean isConnected;

    public ScaleConnectStateEvent(boolean isConnected) {
        this.isConnected = isConnected;
    }
}
