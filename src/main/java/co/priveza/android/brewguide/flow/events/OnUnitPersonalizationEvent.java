package co.priveza.android.brewguide.flow.events;

/**
 * Posted to make PersonalizationActivity show PersonalizationSettingUnitsFragment in manual
 * mode; carries no data.
 */
public class OnUnitPersonalizationEvent {
}
