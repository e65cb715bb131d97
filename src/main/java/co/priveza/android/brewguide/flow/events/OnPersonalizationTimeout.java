package co.priveza.android.brewguide.flow.events;

/**
 * Posted to make PersonalizationActivity show PersonalizationSettingTimerFragment; carries no
 * data.
 */
public class OnPersonalizationTimeout {
}
