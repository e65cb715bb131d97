package co.priveza.android.brewguide.model;

import java.io.Serializable;

/**
 * A sound a step can play: its shown name and its sound id (see Step). Selected marks the row
 * picked in a sound list.
 */
public class Sound implements Serializable {

    private final String name;
    private final int id;
    private boolean selected;

    public Sound(String name, int id) {
        this(name, id, false);
    }

    public Sound(String name, int id, boolean selected) {
        this.name = name;
        this.id = id;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
