package co.priveza.android.brewguide.event;

/**
 * A search typed on the home screen's my-brews tab, for MyBrewsFragment.
 * isSearchCanceled is true when the search was cleared (the query is then "").
 */
public class SearchMyBrewEvent {

    private final boolean isSearchCanceled;
    private final String query;

    public SearchMyBrewEvent(boolean isSearchCanceled, String query) {
        this.isSearchCanceled = isSearchCanceled;
        this.query = query;
    }

    public boolean isSearchCanceled() {
        return isSearchCanceled;
    }

    public String getQuery() {
        return query;
    }
}
