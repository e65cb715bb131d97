package co.priveza.android.brewguide.event;

/**
 * Asks HomeActivity to sync the brews with the server, showing its loading dialog meanwhile.
 * Carries no data.
 */
public class SyncBrewsEvent {
}
