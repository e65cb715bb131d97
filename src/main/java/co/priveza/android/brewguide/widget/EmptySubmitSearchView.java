package co.priveza.android.brewguide.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

/**
 * A SearchView that also reports submitting an empty query to onQueryTextSubmit, which the
 * stock one ignores; the home screen clears a tab's search that way.
 */
public class EmptySubmitSearchView extends SearchView {

    private OnQueryTextListener onQueryTextListener;

    public EmptySubmitSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Replaces SearchView's own editor action listener; every submit goes through setQuery.
        TextView searchText = findViewById(androidx.appcompat.R.id.search_src_text);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                setQuery(getQuery(), true);
                return true;
            }
        });
    }

    @Override
    public void setOnQueryTextListener(OnQueryTextListener listener) {
        super.setOnQueryTextListener(listener);
        onQueryTextListener = listener;
    }

    @Override
    public void setQuery(CharSequence query, boolean submit) {
        super.setQuery(query, submit);
        // SearchView submits only a query with some non-blank text.
        if (submit && onQueryTextListener != null && (query == null || TextUtils.getTrimmedLength(query) == 0)) {
            onQueryTextListener.onQueryTextSubmit(query == null ? "" : query.toString());
        }
    }
}
