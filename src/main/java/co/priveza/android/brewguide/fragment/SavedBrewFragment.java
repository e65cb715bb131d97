/*
 * Lists the user's bookmarked brews from the Realm database and keeps the list current through bus
 * events. The realm is opened and the list loaded in onViewCreated, and both are released in
 * onDestroyView. datas is the list given to the adapter, and each change to it here is followed by
 * a matching adapter notify call. Update, sync, mark and search events change datas in place, and
 * a search query is kept so that a sync during a search runs the search again instead of reloading
 * all bookmarks. Tapping a brew opens its detail screen by uuid.
 */
package co.priveza.android.brewguide.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.activity.BrewDetailActivity;
import co.priveza.android.brewguide.adapter.BrewsAdapter;
import co.priveza.android.brewguide.base.BasicFragment;
import co.priveza.android.brewguide.base.OnContentClickedListener;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.event.MarkBrewEvent;
import co.priveza.android.brewguide.event.ReIniDataEvent;
import co.priveza.android.brewguide.event.SearchBookMarkBrewEvent;
import co.priveza.android.brewguide.event.SyncBrewEvent;
import co.priveza.android.brewguide.event.UpdateBrewEvent;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.object.RecyclerViewColorDivider;
import co.priveza.android.brewguide.util.BrewSortHelper;
import co.priveza.android.brewguide.util.RealmUtil;
import co.priveza.android.brewguide.util.StringUtil;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SavedBrewFragment extends BasicFragment implements OnContentClickedListener {

    /**
     * Opened in onViewCreated and closed in onDestroyView. Every BrewDao here is built on it, so
     * DAO calls belong between those two callbacks.
     */
    private Realm realm;

    /**
     * The rows shown by brewsAdapter, which is built on this list. Change it only on the main
     * thread, each time together with a notify call.
     */
    private List<Brew> datas = new ArrayList<>();
    private BrewsAdapter brewsAdapter;

    private RecyclerView recyclerView;

    /**
     * True while a search is active; it decides what a sync reloads.
     */
    private boolean isSearchMode = false;
    /**
     * The last query from a search event. An empty or null query makes search() keep the current
     * rows.
     */
    private String query = "";

    public SavedBrewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_saved, container, false);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerView);

        return rootView;
    }

    /**
     * The realm must be open before iniData reads from it, and iniView then hands the filled list
     * to the adapter.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        realm =  RealmUtil.getRealm();
        iniData();
        iniView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The events read through the realm; onStart registers again and onViewCreated reloads
        // when the view comes back.
        EventBus.getDefault().unregister(this);
        RealmUtil.closeRealm(realm);
        // iniData only appends, so clearing here keeps the next onViewCreated from adding the
        // bookmarks a second time.
        datas.clear();
    }

    /**
     * Appends every bookmarked brew to datas without clearing it; callers either clear first or
     * rely on the list being empty.
     */
    private void iniData() {
        BrewDao dao = new BrewDao(realm);
        List<Brew> bookMarkedList = dao.getBookMarkBrews();

        for (int i = 0; i < bookMarkedList.size(); i++) {
            Brew brew = bookMarkedList.get(i);
            datas.add(brew);
        }
    }

    private void iniView() {
        brewsAdapter = new BrewsAdapter(datas);
        brewsAdapter.setOnContentClickedListener(this);
        recyclerView.setAdapter(brewsAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerViewColorDivider(getContext(), getResources(), R.color.bg, 2,
                0,
                0,
                0,
                0,
                LinearLayoutManager.VERTICAL
        ));
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the fragment becomes visible, and EventBus throws if the same
        // subscriber registers twice. Unregistration waits until onDestroyView, so events still
        // arrive while the fragment is stopped.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces the first brew row whose uuid matches the updated brew and redraws only that row;
     * section rows are left out of the match. A brew that is not in the list, such as one filtered
     * out by the current search, is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateBrewEvent(UpdateBrewEvent event) {

        Brew brew = event.getBrew();

        int UpdateCellPosition = -1;
        for (int i = 0; i < datas.size(); i++) {
            Brew b = datas.get(i);

            if (!b.isSection()) {
                if (b.getUuid().equals(brew.getUuid())) {
                    UpdateCellPosition = i;
                    break;
                }
            }
        }

        if (UpdateCellPosition != -1) {

            // update brew in list
            datas.remove(UpdateCellPosition);
            datas.add(UpdateCellPosition, brew);
            brewsAdapter.notifyItemChanged(UpdateCellPosition);
        }
    }

    /**
     * Outside a search, this reloads all bookmarks from the realm. During a search it runs the
     * search again with the stored query, which leaves the rows unchanged if that query is empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncBrewEvent(SyncBrewEvent event) {

        if (!isSearchMode) {
            // The removal is announced with the old size before clearing, and notifyDataSetChanged
            // then redraws everything.
            brewsAdapter.notifyItemRangeRemoved(0, datas.size());
            datas.clear();
            iniData();
            brewsAdapter.notifyDataSetChanged();
        } else {
            search();
        }
    }

    /**
     * Loads bookmarks only when the list is empty, so a list that already has rows is never filled
     * twice.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReIniBrewEvent(ReIniDataEvent event) {

        if (datas.size() == 0) {
            datas.clear();
            iniData();
            brewsAdapter.notifyItemRangeInserted(0, datas.size());
        }
    }

    /**
     * Mark flags the brew with setHistory(true), adds it, sorts datas by coffee name and announces
     * the insert at its new position; a brew sorting between rows 2 and 3 is inserted at 3. Unmark
     * removes the first row with the same uuid, if any. Either change shifts later positions, so
     * every row is then marked changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMarkBrewEvent(MarkBrewEvent event) {
        Brew brew = event.getBrew();

        if (event.isMark()) {
            brew.setHistory(true);
            datas.add(brew);
            Collections.sort(datas, BrewSortHelper.CreateCoffeeNameComparator());
            brewsAdapter.notifyItemInserted(datas.indexOf(brew));
        } else {
            int removePosition = -1;
            for (int i = 0; i < datas.size(); i++) {
                if (datas.get(i).getUuid().equals(brew.getUuid())) {
                    removePosition = i;
                    break;
                }
            }

            if (removePosition != -1) {
                datas.remove(removePosition);
                brewsAdapter.notifyItemRemoved(removePosition);
            }
        }

        brewsAdapter.notifyItemRangeChanged(0, datas.size());
    }

    /**
     * A canceled search turns search mode off and reloads all bookmarks. Any other search event
     * turns search mode on and stores the query for search() and later syncs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchBrewEvent(SearchBookMarkBrewEvent event) {

        this.isSearchMode = !event.isSearchCanceled();
        this.query = event.getQuery();

        if (event.isSearchCanceled()) {
            brewsAdapter.notifyItemRangeRemoved(0, datas.size());
            datas.clear();
            iniData();
            brewsAdapter.notifyItemRangeInserted(0, datas.size());
        } else {
            search();
        }

    }

    /**
     * Replaces the rows with the search results for the stored query. With a null or empty query
     * nothing happens, so the old rows stay.
     */
    private void search() {

        if (!StringUtil.isNullOrEmpty(query)) {
            brewsAdapter.notifyItemRangeRemoved(0, datas.size());
            datas.clear();

            BrewDao dao = new BrewDao(realm);
            List<Brew> searchBrews = dao.searchBookMarkBrews(query);
            for (int i = 0; i < searchBrews.size(); i++) {
                Brew brew = searchBrews.get(i);
                datas.add(brew);
            }

            brewsAdapter.notifyItemRangeInserted(0, datas.size());
        }
    }

    /**
     * Opens the detail screen keyed by the brew's uuid under the extra name "uuid". The content is
     * assumed to be a Brew, and type and position are not used.
     */
    @Override
    public void onContentClicked(int type, Object content, int position) {

        Intent intent = new Intent(getActivity(), BrewDetailActivity.class);
        intent.putExtra("uuid", ((Brew)content).getUuid());
        SavedBrewFragment.this.startActivity(intent);
    }
}
