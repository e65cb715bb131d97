package co.priveza.android.brewguide.model;

import java.io.Serializable;

/**
 * A ringtone the scale can play: its shown name and the id the scale knows it by. Selected marks
 * the row picked in the ringtone list.
 */
public class Ringtone implements Serializable {

    private final String name;
    private final int id;
    private boolean selected;

    public Ringtone(String name, int id) {
        this.name = name;
        this.id = id;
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
