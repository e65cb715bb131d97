package co.priveza.android.brewguide.flow.events;

/**
 * Posted to make PersonalizationActivity show PersonalizationSettingUnitsFragment in default
 * mode; carries no data.
 */
public class OnDefaultPersonalizationEvent {
}
