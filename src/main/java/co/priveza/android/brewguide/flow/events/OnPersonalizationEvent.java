package co.priveza.android.brewguide.flow.events;

/**
 * Posted to make PersonalizationActivity show PersonalizationFragment; carries no data.
 */
public class OnPersonalizationEvent {
}
