/*
 * Shows brews in two tabs, recommended and history, each a SwipeRefreshLayout around its own
 * RecyclerView and BrewsAdapter, filled from a Realm through BrewDao. The two backing lists are
 * changed in place by EventBus handlers for updates, adds, syncs, searches and history marks, and
 * each change is followed by a notification to the matching adapter. The realm opened in
 * onViewCreated is shared by every DAO call and is closed in onDestroyView, where the fragment
 * also unregisters from the bus. onCreateView must find the views before onViewCreated wires them
 * in iniView. A search replaces only the visible tab's list, while an empty query reloads both
 * lists and posts ClearSearchQueryEvent.
 */
package co.priveza.android.brewguide.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.activity.AddBrewActivity;
import co.priveza.android.brewguide.activity.BrewDetailActivity;
import co.priveza.android.brewguide.adapter.BrewsAdapter;
import co.priveza.android.brewguide.base.BasicFragment;
import co.priveza.android.brewguide.base.OnContentClickedListener;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.dialog.LoadingDialog;
import co.priveza.android.brewguide.event.AddBrewEvent;
import co.priveza.android.brewguide.event.ClearSearchQueryEvent;
import co.priveza.android.brewguide.event.ReIniDataEvent;
import co.priveza.android.brewguide.event.SearchBrewEvent;
import co.priveza.android.brewguide.event.SetHistoryBrewEvent;
import co.priveza.android.brewguide.event.SwipeRefreshEvent;
import co.priveza.android.brewguide.event.SyncBrewEvent;
import co.priveza.android.brewguide.event.SyncFinishEvent;
import co.priveza.android.brewguide.event.UpdateBrewEvent;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.object.RecyclerViewColorDivider;
import co.priveza.android.brewguide.util.BrewSortHelper;
import co.priveza.android.brewguide.util.DisplayUtil;
import co.priveza.android.brewguide.util.NetWorkUtil;
import co.priveza.android.brewguide.util.RealmUtil;
import co.priveza.android.brewguide.util.StringUtil;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BrewsFragment extends BasicFragment implements OnContentClickedListener {

    /**
     * switchTab keeps exactly one of these two visible, and the refresh listener and search() read
     * srlRecommend's visibility to tell which tab is current.
     */
    private SwipeRefreshLayout srlRecommend;
    private SwipeRefreshLayout srlHistory;
    private RecyclerView recyclerViewRecommend;
    private RecyclerView recyclerViewHistory;
    private FloatingActionButton fab;
    private TabLayout tabBrewSection;
    /**
     * Shown when a swipe refresh posts SwipeRefreshEvent and dismissed in onSyncFinishEvent.
     */
    private LoadingDialog loadingDialog;
    private AccountPreference accountPreference;

    /**
     * Opened per view and passed to every BrewDao created in this fragment, so DAO calls are only
     * valid between onViewCreated and onDestroyView.
     */
    private Realm realm;

    private BrewsAdapter recommendBrewsAdapter;
    /**
     * The adapters are built over these same list instances, so the lists are only mutated in
     * place and never reassigned; each mutation is paired with an adapter notification. Entries
     * may be section rows, which findIndex and addHistoryBrew skip.
     */
    private List<Brew> recommendBrews = new ArrayList<>();
    private BrewsAdapter historyBrewsAdapter;
    private List<Brew> myHistoryBrews = new ArrayList<>();

    /**
     * Set from SearchBrewEvent; while true, onSyncBrewEvent leaves the lists alone so search
     * results are not overwritten.
     */
    private boolean isSearchMode = false;
    private String query = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, and unregistering happens only in
        // onDestroyView, so the check avoids a second registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The realm lives as long as the view; onViewCreated opens a new one when the view is
        // recreated and reloads the lists, and onStart registers again for the events that read
        // through it.
        EventBus.getDefault().unregister(this);
        RealmUtil.closeRealm(realm);
        // The fragment instance and its lists outlive the view, and iniData only appends, so
        // without clearing here a recreated view would show every brew twice.
        recommendBrews.clear();
        myHistoryBrews.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_brews, container, false);
        loadingDialog = new LoadingDialog(getActivity());

        tabBrewSection = (TabLayout) rootView.findViewById(R.id.tab_brew_section);
        srlRecommend = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_recommend);
        srlHistory = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_history);
        recyclerViewRecommend = (RecyclerView) rootView.findViewById(R.id.recycler_view_recommend);
        recyclerViewHistory = (RecyclerView) rootView.findViewById(R.id.recycler_view_history);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        accountPreference = new AccountPreference(getActivity());
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        realm = RealmUtil.getRealm();
        // Data is loaded before iniView builds the adapters, so they start with the full lists and
        // need no insert notification.
        iniData();
        iniView();
    }

    private void iniData() {
        // addAll appends, so every caller empties the lists first, either through clearData or in
        // onDestroyView.
        recommendBrews.addAll(new BrewDao(realm).getRecommendedBrews());
        myHistoryBrews.addAll(new BrewDao(realm).getHistoryBrews());
    }

    private void clearData() {
        // Each removal is notified with the size taken before clear; with 5 recommended brews this
        // removes positions 0 to 4. The adapters must exist, so this runs only after iniView.
        recommendBrewsAdapter.notifyItemRangeRemoved(0, recommendBrews.size());
        recommendBrews.clear();
        historyBrewsAdapter.notifyItemRangeRemoved(0, myHistoryBrews.size());
        myHistoryBrews.clear();
    }

    private void switchTab(int index) {
        // Only positions 0 and 1 are handled; any other index leaves visibility unchanged.
        switch (index) {
            case 0:
                srlRecommend.setVisibility(View.VISIBLE);
                srlHistory.setVisibility(View.GONE);
                break;
            case 1:
                srlHistory.setVisibility(View.VISIBLE);
                srlRecommend.setVisibility(View.GONE);
                break;
        }
    }

    private void clearSearchResult() {
        clearData();
        // Both lists are reloaded even though a search replaces only one, so the tab that was not
        // searched is refreshed as well.
        iniData();
        recommendBrewsAdapter.notifyItemRangeInserted(0, recommendBrews.size());
        historyBrewsAdapter.notifyItemRangeInserted(0, myHistoryBrews.size());
        query = "";
        EventBus.getDefault().post(new ClearSearchQueryEvent());
    }

    private void iniView() {
        tabBrewSection.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switchTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Gives every tab a 3 dp margin on each side; see setUpIndicatorWidth for how the two
        // values are distributed.
        setUpIndicatorWidth(tabBrewSection, 3, 3);

        SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once, and progress is shown by loadingDialog instead.
                if (srlRecommend.getVisibility() == View.VISIBLE) {
                    srlRecommend.setRefreshing(false);
                } else {
                    srlHistory.setRefreshing(false);
                }
                // When offline, only a toast is shown: no dialog and no SwipeRefreshEvent, so no
                // sync is requested.
                if (!NetWorkUtil.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.network_state_err), Toast.LENGTH_SHORT).show();
                    return;
                }
                loadingDialog.show();
                EventBus.getDefault().post(new SwipeRefreshEvent());
            }
        };
        srlRecommend.setColorSchemeResources(R.color.colorPrimary);
        srlRecommend.setOnRefreshListener(listener);
        srlHistory.setColorSchemeResources(R.color.colorPrimary);
        srlHistory.setOnRefreshListener(listener);

        // One divider instance is added to both lists.
        RecyclerViewColorDivider colorDivider = new RecyclerViewColorDivider(getContext(), getResources(), R.color.bg, 2, 0, 0, 0, 0, LinearLayoutManager.VERTICAL);

        recommendBrewsAdapter = new BrewsAdapter(recommendBrews);
        recommendBrewsAdapter.setOnContentClickedListener(this);
        recyclerViewRecommend.setAdapter(recommendBrewsAdapter);
        LinearLayoutManager recommendLayoutManager = new LinearLayoutManager(getContext());
        recommendLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewRecommend.setLayoutManager(recommendLayoutManager);
        recyclerViewRecommend.addItemDecoration(colorDivider);

        historyBrewsAdapter = new BrewsAdapter(myHistoryBrews);
        historyBrewsAdapter.setOnContentClickedListener(this);
        recyclerViewHistory.setAdapter(historyBrewsAdapter);
        LinearLayoutManager historyLayoutManager = new LinearLayoutManager(getContext());
        historyLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewHistory.setLayoutManager(historyLayoutManager);
        recyclerViewHistory.addItemDecoration(colorDivider);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AddBrewActivity.class);
                // The mode travels as the enum's string form under the "mode" key.
                intent.putExtra("mode", AddBrewActivity.Mode.ADD.toString());
                startActivity(intent);
            }
        });

        // The add button stays visible only for accounts that AccountPreference reports as brew
        // guide creators.
        if (!accountPreference.isBrewGuideCreator()) {
            fab.hide();
        }
        // The view always opens on the recommended tab.
        switchTab(0);
    }

    private void setUpIndicatorWidth(TabLayout tabLayout, int startMargin, int endMargin) {
        // The first child of the TabLayout is the strip that holds the tab views
        View tabStrip = tabLayout.getChildAt(0);
        if (tabStrip instanceof ViewGroup) {
            ViewGroup layout = (ViewGroup) tabStrip;

            // The first tab gets startMargin on its leading edge and endMargin on its trailing
            // edge, the last tab gets the mirror of that, and middle tabs get endMargin on both
            // sides; with the 3 and 3 passed from iniView, every tab ends up with 3 dp on each
            // side.
            int tabCount = layout.getChildCount();
            for (int i = 0; i < tabCount; i++) {
                View child =  layout.getChildAt(i);
                // Zero minimum width and zero horizontal padding make each tab only as wide as its
                // content plus the margins set below.
                child.setMinimumWidth(0);
                child.setPadding(0, child.getPaddingTop(), 0, child.getPaddingBottom());

                if (child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                    if (i == 0) {
                        settingMargin(layoutParams, startMargin, endMargin);
                    } else if (i == tabCount - 1) {
                        settingMargin(layoutParams, endMargin, startMargin);
                    } else {
                        settingMargin(layoutParams, endMargin, endMargin);
                    }
                }
            }

            tabLayout.requestLayout();
        }
    }

    private void settingMargin(ViewGroup.MarginLayoutParams layoutParams, int startOffset, int endOffset) {
        // Offsets arrive in dp and are converted to pixels for the current display.
        int start = DisplayUtil.dip2px(getActivity(), startOffset);
        int end = DisplayUtil.dip2px(getActivity(), endOffset);
        // Both the relative (start and end) and the absolute (left and right) margins are set, so
        // the spacing holds whichever set the layout reads.
        layoutParams.setMarginStart(start);
        layoutParams.setMarginEnd(end);
        layoutParams.leftMargin = start;
        layoutParams.rightMargin = end;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateBrewEvent(UpdateBrewEvent event) {
        Brew updatedBrew = event.getBrew();
        updateBrewIfInLists(updatedBrew);
    }

    private void updateBrewIfInLists(Brew updatedBrew) {
        // Both positions are taken before removal, so the updated brew goes back at its old place
        // in each list; a brew at history index 2 is removed and then inserted again at 2. A brew
        // found in neither list is not added.
        int recommendBrewIndex = findIndex(recommendBrews, updatedBrew);
        int myHistoryIndex = findIndex(myHistoryBrews, updatedBrew);

        removeBrewIfInLists(updatedBrew);
        if (recommendBrewIndex != -1) {
            recommendBrews.add(recommendBrewIndex, updatedBrew);
            recommendBrewsAdapter.notifyItemInserted(recommendBrewIndex);
        }
        if (myHistoryIndex != -1) {
            myHistoryBrews.add(myHistoryIndex, updatedBrew);
            historyBrewsAdapter.notifyItemInserted(myHistoryIndex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncBrewEvent(SyncBrewEvent event) {
        // Outside search mode both lists are rebuilt from the realm; during a search the sync is
        // ignored for the lists.
        if (!isSearchMode) {
            clearData();
            iniData();
            recommendBrewsAdapter.notifyDataSetChanged();
            historyBrewsAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncFinishEvent(SyncFinishEvent event) {
        // The dialog is shown only on the swipe refresh path, so a sync started elsewhere finds it
        // hidden.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Repeats the offline toast if the network dropped while the sync ran.
        if (!NetWorkUtil.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.network_state_err), Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReIniBrewEvent(ReIniDataEvent event) {
        // A reload happens when either list is empty, and then both are rebuilt; with 4
        // recommended brews and no history, both lists are reloaded.
        if (recommendBrews.size() == 0 || myHistoryBrews.size() == 0) {
            clearData();
            iniData();
            recommendBrewsAdapter.notifyItemRangeInserted(0, recommendBrews.size());
            historyBrewsAdapter.notifyItemRangeInserted(0, myHistoryBrews.size());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddBrewEvent(AddBrewEvent event) {
        Brew newBrew = event.getBrew();
        // A new brew goes to the top of history without sorting, and the range change rebinds
        // every row.
        myHistoryBrews.add(0, newBrew);
        historyBrewsAdapter.notifyItemInserted(0);
        historyBrewsAdapter.notifyItemRangeChanged(0, myHistoryBrews.size());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchBrewEvent(SearchBrewEvent event) {
        // A cancelled search clears search mode but still runs search() with the event's query,
        // which restores the full lists when that query is null or empty.
        isSearchMode = !event.isSearchCanceled();
        query = event.getQuery();
        search();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetHistoryBrewEvent(SetHistoryBrewEvent event) {
        addHistoryBrew(event.getBrew());
    }

    private void removeBrewIfInLists(Brew targetBrew) {
        int recommendBrewIndex = findIndex(recommendBrews, targetBrew);
        if (recommendBrewIndex != -1) {
            recommendBrews.remove(recommendBrewIndex);
            recommendBrewsAdapter.notifyItemRemoved(recommendBrewIndex);
            // Rebinding the whole remaining range keeps rows that shifted up in step with their
            // new positions.
            recommendBrewsAdapter.notifyItemRangeChanged(0, recommendBrews.size());
        }

        int myHistoryIndex = findIndex(myHistoryBrews, targetBrew);
        if (myHistoryIndex != -1) {
            myHistoryBrews.remove(myHistoryIndex);
            historyBrewsAdapter.notifyItemRemoved(myHistoryIndex);
            historyBrewsAdapter.notifyItemRangeChanged(0, myHistoryBrews.size());
        }
    }

    /**
     * Matches on uuid and returns the first hit, skipping section rows; it returns -1 when no
     * match is found, including for an empty list.
     */
    private int findIndex(List<Brew> brewList, Brew targetBrew) {
        for (int i = 0; i < brewList.size(); i++) {
            Brew brew = brewList.get(i);
            if (brew.isSection()) {
                continue;
            }

            if (brew.getUuid().equals(targetBrew.getUuid())) {
                return i;
            }
        }

        return -1;
    }

    private void search() {
        // A null or empty query leaves the search and restores both full lists.
        if (StringUtil.isNullOrEmpty(query)) {
            clearSearchResult();
            return;
        }
        // Only the visible tab is searched; the other tab keeps whatever it held.
        if (srlRecommend.getVisibility() == View.VISIBLE) {
            List<Brew> brews = new BrewDao(realm).searchRecommendAndPublicBrews(query);
            // Removal is notified with the old size before the list is replaced, then the
            // insertion is notified with the new size.
            recommendBrewsAdapter.notifyItemRangeRemoved(0, recommendBrews.size());
            recommendBrews.clear();
            recommendBrews.addAll(brews);
            recommendBrewsAdapter.notifyItemRangeInserted(0, recommendBrews.size());
        } else {
            List<Brew> brews = new BrewDao(realm).searchMyHistoryBrews(query);
            historyBrewsAdapter.notifyItemRangeRemoved(0, myHistoryBrews.size());
            myHistoryBrews.clear();
            myHistoryBrews.addAll(brews);
            historyBrewsAdapter.notifyItemRangeInserted(0, myHistoryBrews.size());
        }
    }

    @Override
    public void onContentClicked(int type, Object data, int position) {
        // The adapters hold Brew items, so data is cast directly.
        Brew brew = (Brew) data;
        // The brew is marked as history before the detail screen opens.
        addHistoryBrew(brew);
        Intent intent = new Intent(getActivity(), BrewDetailActivity.class);
        intent.putExtra("uuid", brew.getUuid());
        startActivity(intent);
    }

    private void addHistoryBrew(Brew brew) {
        // A brew already marked as history returns at once, so repeated clicks cause no write and
        // no list change.
        if (brew.isHistory()) {
            return;
        }

        brew.setHistory(true);
        // The history flag is persisted through the shared realm before the in-memory list is
        // touched.
        new BrewDao(realm).updateBrew(brew);

        boolean isInHistory = false;
        // If the brew is already in the list, that entry is marked and its row rebound instead of
        // being added twice.
        for (int i = 0; i < myHistoryBrews.size(); i++) {
            if (!myHistoryBrews.get(i).isSection()) {
                if (myHistoryBrews.get(i).getUuid().equals(brew.getUuid())) {
                    isInHistory = true;
                    myHistoryBrews.get(i).setHistory(true);
                    historyBrewsAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }
        if (!isInHistory) {
            myHistoryBrews.add(brew);
            // After appending, the list is sorted with the comparator from BrewSortHelper, and
            // indexOf finds where the brew landed; the range change that follows rebinds every
            // row, because the sort may have moved others.
            Collections.sort(myHistoryBrews, BrewSortHelper.CreateCoffeeNameComparator());
            historyBrewsAdapter.notifyItemInserted(myHistoryBrews.indexOf(brew));
            historyBrewsAdapter.notifyItemRangeChanged(0, myHistoryBrews.size());
        }
    }
}
