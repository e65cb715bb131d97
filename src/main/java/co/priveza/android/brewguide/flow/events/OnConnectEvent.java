package co.priveza.android.brewguide.flow.events;

/**
 * Posted on back from PersonalizationFragment to make PersonalizationActivity start over at
 * ConnectFragment; carries no data.
 */
public class OnConnectEvent {
}
