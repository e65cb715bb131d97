// Stand-in for the scale's communication library (the maker's; not rebuilt here).
package co.priveza.communications.scaleevent;

/**
 * Posted once a new connection to the scale is ready to take settings.
 */
public class NewScaleConnectionStateEvent {
}
