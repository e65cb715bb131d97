// Stand-in for the scale's communication library (the maker's; not rebuilt here).
package co.priveza.brewguide.events;

/**
 * Asks the scale to report its settings (a PearlSStatusEvent).
 */
public class RequestPearlSStatueEvent {
}
