// Stand-in for the scale's communication library (the maker's; not rebuilt here).
package co.priveza.communications.events;

/**
 * Asks to drop the connection to the scale.
 */
public class ManualDisconnectEvent {
}
