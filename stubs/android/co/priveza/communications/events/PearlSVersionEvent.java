// Stand-in for the scale's communication library (the maker's; not rebuilt here).
package co.priveza.communications.events;

/**
 * Which generation the connected scale is; a 2022 scale takes ESETTING_ITEM_PEARLS_2022 ids.
 */
public class PearlSVersionEvent {
    private final boolean pearlSGen2022;

    public PearlSVersionEvent(boolean pearlSGen2022) {
        this.pearlSGen2022 = pearlSGen2022;
    }

    public boolean isPealSGen2022() {
        return pearlSGen2022;
    }
}
