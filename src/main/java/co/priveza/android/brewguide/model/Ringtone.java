package co.priveza.android.brewguide.model;

/**
 * A ringtone the scale can play: its shown name and the id the scale knows it by. Selected marks
 * the row picked in the ringtone list.
 */
public class Ringtone extends Sound {

    public Ringtone(String name, int id) {
        super(name, id);
    }
}
