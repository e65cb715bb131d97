package co.priveza.android.brewguide.event;

import co.priveza.android.brewguide.model.Brew;

/**
 * Posted when a brew's bookmark was switched; isMark() is its new state.
 */
public class MarkBrewEvent {

    private final Brew brew;
    private final boolean mark;

    public MarkBrewEvent(Brew brew, boolean mark) {
        this.brew = brew;
        this.mark = mark;
    }

    public Brew getBrew() {
        return brew;
    }

    public boolean isMark() {
        return mark;
    }
}
