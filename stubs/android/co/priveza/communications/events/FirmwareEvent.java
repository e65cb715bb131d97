// Stand-in for the scale's communication library (the maker's; not rebuilt here).
package co.priveza.communications.events;

/**
 * The connected scale's firmware.
 */
public class FirmwareEvent {
    private final String firmwareVersion;
    private final boolean pourOverAutoStartMode;

    public FirmwareEvent(String firmwareVersion, boolean pourOverAutoStartMode) {
        this.firmwareVersion = firmwareVersion;
        this.pourOverAutoStartMode = pourOverAutoStartMode;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public boolean havePourOverAutoStartMode() {
        return pourOverAutoStartMode;
    }
}
