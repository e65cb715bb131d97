/*
 * Shows the signed-in user's brews from Realm in a RecyclerView and keeps that list in step with
 * EventBus events. Creating the view opens a realm, fills datas through BrewDao and builds the
 * adapter over the same list. After that, every event handler changes datas in place and then
 * notifies the adapter. isSearchMode and query decide whether a sync reloads the full list or
 * reruns the search. Destroying the view unregisters from the bus, closes the realm and empties
 * the list. A tapped row posts a history event and opens the brew's detail screen.
 */
package co.priveza.android.brewguide.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.activity.AddBrewActivity;
import co.priveza.android.brewguide.activity.BrewDetailActivity;
import co.priveza.android.brewguide.adapter.BrewsAdapter;
import co.priveza.android.brewguide.base.BasicFragment;
import co.priveza.android.brewguide.base.OnContentClickedListener;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.event.AddBrewEvent;
import co.priveza.android.brewguide.event.ReIniDataEvent;
import co.priveza.android.brewguide.event.SearchMyBrewEvent;
import co.priveza.android.brewguide.event.SetHistoryBrewEvent;
import co.priveza.android.brewguide.event.SyncBrewEvent;
import co.priveza.android.brewguide.event.UpdateBrewEvent;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.object.RecyclerViewColorDivider;
import co.priveza.android.brewguide.util.BrewSortHelper;
import co.priveza.android.brewguide.util.RealmUtil;
import co.priveza.android.brewguide.util.StringUtil;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyBrewsFragment extends BasicFragment implements OnContentClickedListener {

    //Views
    private RecyclerView recyclerView;
    private FloatingActionButton fab;

    /**
     * Opened in onViewCreated and closed in onDestroyView; every BrewDao query and event handler
     * reads through it, so none may run outside that span.
     */
    private Realm realm;

    //Data
    private List<Brew> datas = new ArrayList<>();
    private BrewsAdapter brewsAdapter;
    /**
     * True while a non-cancelled search is active; onSyncBrewEvent uses it to decide between a
     * full reload and rerunning query.
     */
    private boolean isSearchMode = false;
    private String query="";

    //Preferences
    private AccountPreference accountPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, and EventBus throws if a subscriber
        // registers twice. Unregistering happens only in onDestroyView, so events still arrive
        // while the fragment is stopped.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_brews, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        fab = view.findViewById(R.id.fab);

        // Made with the view; iniData and search read the user id from it.
        accountPreference = new AccountPreference(getActivity());

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        realm = RealmUtil.getRealm();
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
        // datas is an instance field that survives view destruction, and iniData only appends, so
        // without this clear a rebuilt view would show every brew twice.
        datas.clear();
    }

    /**
     * Appends to datas without clearing it; each caller empties the list first.
     */
    private void iniData() {
        BrewDao brewDao = new BrewDao(realm);
        List<Brew> brews = brewDao.getMyBrews(accountPreference.getUserId());

        for (int i = 0; i < brews.size(); i++) {
            Brew brew = brews.get(i);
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

        RecyclerViewColorDivider divider = new RecyclerViewColorDivider(getContext(), getResources(), R.color.bg, 2, 0,0,0,0,LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(divider);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), AddBrewActivity.class);
                // The mode is sent as the enum's string form, so AddBrewActivity has to parse it
                // back by name.
                intent.putExtra("mode", AddBrewActivity.Mode.ADD.toString());
                startActivity(intent);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateBrewEvent(UpdateBrewEvent event) {
        Brew brew = event.getBrew();

        int targetPosition = -1;
        for (int i = 0; i < datas.size(); i++) {
            Brew existBrew = datas.get(i);
            if (!existBrew.isSection())
                if (existBrew.getUuid().equals(brew.getUuid())) {
                    targetPosition = i;
                    break;
                }
        }

        if (targetPosition != -1) {
            datas.remove(targetPosition);
            datas.add(targetPosition, brew);
            brewsAdapter.notifyItemChanged(targetPosition);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncBrewEvent(SyncBrewEvent event) {
        if (!isSearchMode) {
            // Removal is announced for the old size before clearing, then notifyDataSetChanged
            // covers the reloaded rows whatever their count.
            brewsAdapter.notifyItemRangeRemoved(0, datas.size());
            datas.clear();
            iniData();
            brewsAdapter.notifyDataSetChanged();
        } else {
            // During a search the sync reruns the stored query instead of reloading the full list.
            search();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReIniBrewEvent(ReIniDataEvent event){
        // Reloads only when the list is empty, so an event that arrives while rows are shown does
        // not add duplicates.
        if (datas.size()==0){
            datas.clear();
            iniData();
            brewsAdapter.notifyItemRangeInserted(0,datas.size());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchBrewEvent(SearchMyBrewEvent event) {
        // A cancelled search clears search mode but still stores its query; the full list is then
        // reloaded with removal and insertion notices sized to the old and new lists.
        isSearchMode=!event.isSearchCanceled();
        query = event.getQuery();
        if (event.isSearchCanceled()) {
            brewsAdapter.notifyItemRangeRemoved(0, datas.size());
            datas.clear();
            iniData();
            brewsAdapter.notifyItemRangeInserted(0, datas.size());
        } else {
            search();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddBrewEvent(AddBrewEvent event){
        Brew brew = event.getBrew();
        // The new brew is added and the list re-sorted; indexOf finds where it landed, for example
        // index 2 if two names sort before it. Every row is then marked changed because later rows
        // moved down by one.
        datas.add(brew);
        Collections.sort(datas,BrewSortHelper.CreateCoffeeNameComparator());
        brewsAdapter.notifyItemInserted(datas.indexOf(brew));
        brewsAdapter.notifyItemRangeChanged(0,datas.size());
    }

    private void search() {
        // A null or empty query leaves the current rows untouched.
        if (StringUtil.isNullOrEmpty(query))
            return;
        brewsAdapter.notifyItemRangeRemoved(0, datas.size());
        datas.clear();

        BrewDao brewDao = new BrewDao(realm);
        // Results replace the list completely; removal is announced for the old size and insertion
        // for the new one, so the counts may differ.
        List<Brew> brews = brewDao.searchMyBrews(accountPreference.getUserId(), query);

        for (int i = 0; i < brews.size(); i++) {
            Brew brew = brews.get(i);
            datas.add(brew);
        }

        brewsAdapter.notifyItemRangeInserted(0, datas.size());
    }

    @Override
    public void onContentClicked(int type, Object content, int position) {
        // The position comes from the adapter and indexes datas directly. The row is marked as
        // history locally and redrawn, the history event is posted for other subscribers, and the
        // detail screen gets the brew's uuid.
        Brew brew = (Brew) content;
        EventBus.getDefault().post(new SetHistoryBrewEvent(brew));

        datas.get(position).setHistory(true);
        brewsAdapter.notifyItemChanged(position);

        Intent intent = new Intent(getActivity(), BrewDetailActivity.class);
        intent.putExtra("uuid", brew.getUuid());
        startActivity(intent);
    }
}
