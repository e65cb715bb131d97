package co.priveza.android.brewguide.event;

import co.priveza.android.brewguide.model.Brew;

/**
 * Posted (sticky) when an edited brew has been saved to the server and stored locally.
 */
public class UpdateBrewEvent {

    private final Brew brew;

    public UpdateBrewEvent(Brew brew) {
        this.brew = brew;
    }

    public Brew getBrew() {
        return brew;
    }
}
