package co.priveza.android.brewguide.event;

/**
 * Posted (sticky) when a brew sync has finished, whether or not it succeeded; carries no data.
 */
public class SyncFinishEvent {
}
