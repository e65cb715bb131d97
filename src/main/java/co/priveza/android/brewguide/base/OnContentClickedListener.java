package co.priveza.android.brewguide.base;

/**
 * Reports a tap in a list row to the screen that owns the adapter.
 */
public interface OnContentClickedListener {

    /**
     * type says what was tapped (0 for the row itself; StepAdapter also sends its DELETE), data is
     * the row's item (null for a delete) and position its adapter position.
     */
    void onContentClicked(int type, Object data, int position);
}
