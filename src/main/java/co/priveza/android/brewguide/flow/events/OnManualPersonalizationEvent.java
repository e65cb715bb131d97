package co.priveza.android.brewguide.flow.events;

/**
 * Posted to make PersonalizationActivity show PersonalizationSettingModeFragment; carries no
 * data.
 */
public class OnManualPersonalizationEvent {
}
