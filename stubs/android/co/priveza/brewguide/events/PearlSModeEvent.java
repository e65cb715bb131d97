// Stand-in for the scale's communication library (the maker's; not rebuilt here).
package co.priveza.brewguide.events;

/**
 * Writes one setting of the scale: settingId is the ordinal of a ScaleProtocol setting item.
 */
public class PearlSModeEvent {
    public final short settingId;
    public final int value;

    public PearlSModeEvent(short settingId, int value) {
        this.settingId = settingId;
        this.value = value;
    }
}
