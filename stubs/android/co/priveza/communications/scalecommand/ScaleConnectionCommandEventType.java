// Stand-in for the scale's communication library (the maker's; not rebuilt here).
package co.priveza.communications.scalecommand;

/**
 * Commands for ScaleConnectionCommandEvent.
 */
public class ScaleConnectionCommandEventType {
    public enum connection_command {DISCONNECT}
}
