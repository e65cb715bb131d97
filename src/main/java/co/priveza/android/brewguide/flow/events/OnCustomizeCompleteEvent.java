package co.priveza.android.brewguide.flow.events;

/**
 * Posted to make PersonalizationActivity show PersonalizationCompleteFragment; carries no
 * data.
 */
public class OnCustomizeCompleteEvent {
}
