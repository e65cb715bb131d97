package co.priveza.android.brewguide.event;

/**
 * A search typed on the home screen's search tab, for BrewsFragment.
 * isSearchCanceled is true when the search was cleared (the query is then "").
 */
public class SearchBrewEvent {

    private final boolean isSearchCanceled;
    private final String query;

    public SearchBrewEvent(boolean isSearchCanceled, String query) {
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
