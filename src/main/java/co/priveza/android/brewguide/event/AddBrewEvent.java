package co.priveza.android.brewguide.event;

import co.priveza.android.brewguide.model.Brew;

/**
 * Posted (sticky) when a new brew has been saved to the server and stored locally.
 */
public class AddBrewEvent {

    private final Brew brew;

    public AddBrewEvent(Brew brew) {
        this.brew = brew;
    }

    public Brew getBrew() {
        return brew;
    }
}
