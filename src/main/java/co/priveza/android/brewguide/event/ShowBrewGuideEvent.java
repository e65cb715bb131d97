package co.priveza.android.brewguide.event;

/**
 * Asks HomeActivity to open the brew with this objectId (read from a QR code).
 */
public class ShowBrewGuideEvent {

    public String objectId;

    public ShowBrewGuideEvent(String objectId) {
        this.objectId = objectId;
    }
}
