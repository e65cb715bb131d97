package co.priveza.android.brewguide.model;

/**
 * Posted when a profile image file has been written. Type 0 is the icon, 1 the photo.
 */
public class ProfileImageUpdatedEvent {

    private final int type;

    public ProfileImageUpdatedEvent(int type) {
        this.type = type;
    }
}
