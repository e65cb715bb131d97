package co.priveza.android.brewguide.flow.events;

/**
 * Posted to make PersonalizationActivity show PersonalizationSettingSoundFragment in manual
 * mode; carries no data.
 */
public class OnPersonalizeBeepEvent {
}
