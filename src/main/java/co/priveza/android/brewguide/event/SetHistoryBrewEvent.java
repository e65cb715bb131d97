package co.priveza.android.brewguide.event;

import co.priveza.android.brewguide.model.Brew;

/**
 * Posted when a brew has been opened, so the lists add it to the history.
 */
public class SetHistoryBrewEvent {

    private final Brew brew;

    public SetHistoryBrewEvent(Brew brew) {
        this.brew = brew;
    }

    public Brew getBrew() {
        return brew;
    }
}
