package co.priveza.android.brewguide.flow.events;

/**
 * Posted to make PersonalizationActivity show PersonalizationSettingMessageFragment; carries
 * no data.
 */
public class OnHelloMessageViewEvent {
}
