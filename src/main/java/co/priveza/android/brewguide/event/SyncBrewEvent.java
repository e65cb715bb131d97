package co.priveza.android.brewguide.event;

/**
 * Posted (sticky) when a sync changed the locally stored brews; carries no data.
 */
public class SyncBrewEvent {
}
