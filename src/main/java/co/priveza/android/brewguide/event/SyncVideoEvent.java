package co.priveza.android.brewguide.event;

/**
 * Posted when the tutorial videos have been synced into Realm; carries no data.
 */
public class SyncVideoEvent {
}
