// Stand-in for the scale's communication library (the maker's; not rebuilt here).
package co.priveza.communications.scalecommand;

/**
 * A command to the scale connection; command is a ScaleConnectionCommandEventType.connection_command
 * ordinal.
 */
public class ScaleConnectionCommandEvent {
    public final int command;

    public ScaleConnectionCommandEvent(int command, Object data) {
        this.command = command;
    }
}
