package co.priveza.android.brewguide.model;

/**
 * Posted when the profile's location (country) changes; carries no data.
 */
public class ProfileCountryUpdateEvent {
}
