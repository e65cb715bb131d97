// Stand-in for the scale's communication library (the maker's; not rebuilt here).
package co.priveza.brewguide.events;

/**
 * A command to the scale's brew guide function; ScaleProtocol.ECMD.new_cmd_sync_brewguide_s
 * sends the guide set on the BrewguideUploader.
 */
public class BrewguideCommandEvent {
    public final short command;

    public BrewguideCommandEvent(short command, short parameter) {
        this.command = command;
    }
}
