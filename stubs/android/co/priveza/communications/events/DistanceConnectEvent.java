// Stand-in for the scale's communication library (the maker's; not rebuilt here).
package co.priveza.communications.events;

/**
 * Asks to connect to the nearest scale without a device list.
 */
public class DistanceConnectEvent {
}
