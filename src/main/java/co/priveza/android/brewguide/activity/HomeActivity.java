/*
 * Home screen with four tabs: brew search, saved brews, my brews and settings. Each tab's fragment
 * is created the first time the tab is visited and is then hidden or shown in one container. On
 * creation it fills the local Realm store from the Parse server when the store is empty, covering
 * users, brews and recommended brews, and it starts a sync. Search text is kept per tab and sent
 * to the fragments as EventBus events. A brew can be opened by scan, by deep link, by an event or
 * by a "#" search, and it is looked up locally before the server is queried.
 */
package co.priveza.android.brewguide.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.dao.BrewguideUserDao;
import co.priveza.android.brewguide.dialog.LoadingDialog;
import co.priveza.android.brewguide.event.ClearSearchQueryEvent;
import co.priveza.android.brewguide.event.ReIniDataEvent;
import co.priveza.android.brewguide.event.SearchBookMarkBrewEvent;
import co.priveza.android.brewguide.event.SearchBrewEvent;
import co.priveza.android.brewguide.event.SearchMyBrewEvent;
import co.priveza.android.brewguide.event.SetHistoryBrewEvent;
import co.priveza.android.brewguide.event.ShowBrewGuideEvent;
import co.priveza.android.brewguide.event.SwipeRefreshEvent;
import co.priveza.android.brewguide.event.SyncBrewsEvent;
import co.priveza.android.brewguide.event.SyncFinishEvent;
import co.priveza.android.brewguide.fragment.BrewsFragment;
import co.priveza.android.brewguide.fragment.MyBrewsFragment;
import co.priveza.android.brewguide.fragment.SavedBrewFragment;
import co.priveza.android.brewguide.fragment.SettingsFragment;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.model.BrewguideUser;
import co.priveza.android.brewguide.util.BrewguideSyncHelper;
import co.priveza.android.brewguide.util.BrewguideUserSyncHelper;
import co.priveza.android.brewguide.util.DateUtil;
import co.priveza.android.brewguide.util.NetWorkUtil;
import co.priveza.android.brewguide.util.ParseQueryHelper;
import co.priveza.android.brewguide.util.RealmUtil;
import co.priveza.android.brewguide.util.SPHelper;
import co.priveza.android.brewguide.util.StringUtil;
import co.priveza.android.brewguide.util.Util;
import co.priveza.android.brewguide.widget.EmptySubmitSearchView;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeActivity extends BasicActivity implements View.OnClickListener {
    private final int REQ_PERMISSION = 12;
    private final int REQ_ALBUM = 10;

    /**
     * One slot per tab position 0 to 3. switchFragment fills a slot on the first visit and reuses
     * it afterwards, so each fragment keeps its state while hidden.
     */
    private Fragment fragments[] = new Fragment[4];
    /**
     * Index of the selected tab. The search listener uses it to pick which stored query and which
     * event to use.
     */
    private int current_page = 0;
    /**
     * Stored query for each searchable tab, put back into the box by switchTab. For example,
     * submitting "latte" on tab 0, moving to tab 1 and back shows "latte" again.
     */
    private String query_brew = "";
    private String query_Book_mark_brew = "";
    private String query_my_brew = "";
    private TextView tv_title;
    private EmptySubmitSearchView searchView;

    private AccountPreference accountPreference;
    /**
     * Object id read by showBrewguide. Every entry point sets it just before the call, and the
     * retry dialog reads it again later.
     */
    private String scanedObjectID;
    private LoadingDialog loadingDialog;
    private ImageView btn_scan;
    /**
     * Opened in onCreate and closed in onDestroy. Every DAO built in this class wraps this same
     * instance.
     */
    private Realm realm;
    /**
     * Set when a pull-to-refresh starts a sync and cleared when any sync reports it has finished.
     */
    private boolean isSwipeRefresh;

    private void iniLodingDialog() {
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch date is recorded first, so the rating check below already counts this launch.
        Util.saveLaunchDate(this);
        setContentView(R.layout.activity_home);
        // The realm and account preference must exist before the loaders below build DAOs and
        // queries from them.
        realm = RealmUtil.getRealm();
        accountPreference = new AccountPreference(this);
        EventBus.getDefault().register(this);
        BrewguideSyncHelper.syncData(this);
        // The dialog must be created before requestData, which may show it right away.
        iniLodingDialog();
        requestBrewguideUsers();
        requestData();
        iniView();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before teardown, so no posted event reaches a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        RealmUtil.closeRealm(realm);
        // Cancelling stops onFinish from posting events and showing dialogs after the activity is
        // gone.
        requestDataTimer.cancel();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwipeRefreshEvent(SwipeRefreshEvent event) {
        isSwipeRefresh = true;
        BrewguideSyncHelper.syncData(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncFinishEvent(SyncFinishEvent event) {
        if (isSwipeRefresh)
            isSwipeRefresh = false;
        // Dismisses only when showing, because a sync started by swipe or at launch never showed
        // the dialog.
        if (loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncBrewsEvent(SyncBrewsEvent event) {
        // The check keeps repeated sync requests from calling show on a dialog that is already
        // visible.
        if (!loadingDialog.isShowing())
            loadingDialog.show();
        BrewguideSyncHelper.syncData(this);
    }

    /**
     * "Yes" opens the store page for this app's package through a market URI. "No" only dismisses,
     * so the prompt can come back on a later launch. The neutral button stores the flag that
     * askForRating checks, which stops the prompt for good.
     */
    private void showRatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.rating_title));
        builder.setMessage(getResources().getString(R.string.rating_message));
        builder.setPositiveButton(getResources().getString(R.string.rating_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String appPackageName = getApplication().getPackageName();
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + appPackageName));
                startActivity(marketIntent);
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setNeutralButton(getResources().getString(R.string.rating_not_show_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SPHelper.saveBoolean(HomeActivity.this, SPHelper.NEVER_ASK_FOR_RATING_AGAIN, true);
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    private void askForRating() {
        boolean hasAlreadyTold = SPHelper.getBoolean(this, SPHelper.NEVER_ASK_FOR_RATING_AGAIN);
        long firstInstallDate = DateUtil.getFirstInstallTime(this);
        long daysAwayNow = DateUtil.getDaysAwayNow(firstInstallDate);
        // Prompts only when the user has not opted out, more than 4 days have passed since
        // install, and recent launches are dense. For example, installed 5 days ago with three
        // launches inside 6 days gives the dialog; installed 4 days ago does not.
        if (!hasAlreadyTold && daysAwayNow > 4 && isAppLaunchThreeDaysInOneWeek()) {
            showRatingDialog();
        }
    }

    private boolean isAppLaunchThreeDaysInOneWeek() {
        List<Long> launchDates= Util.getLaunchDates(this);
        // Compares the first and last stored launch dates, which assumes the list is kept in
        // launch order. The size check runs first, so the get calls only run on lists of three or
        // more. For example, launches on days 1, 3 and 6 give 5, which is under 7, so the result
        // is true.
        return (launchDates.size() >= 3 && (DateUtil.getDaysBetweenTwoDays(launchDates.get(0), launchDates.get(launchDates.size()-1)) < 7)) ;
    }

    /**
     * isUserData picks which loader the single "try again" button re-runs. Dismissing the dialog
     * leaves that data unloaded until the next launch.
     */
    private void tryRequestAgainDialog(boolean isUserData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        builder.setMessage(getResources().getString(R.string.network_state_err));
        builder.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (isUserData)
                    requestBrewguideUsers();
                else
                    requestData();
            }
        });
        builder.show();
    }

    /**
     * Queries the server only when no recommended brews are stored. Each returned object becomes a
     * Brew and is inserted through its own DAO on the shared realm.
     */
    private void requestRecommendedBrews() {
        BrewDao brewDao = new BrewDao(realm);

        List<Brew> brewList = brewDao.getRecommendedBrews();
        if (brewList.size() <= 0) {
            ParseQuery brewQuery = ParseQueryHelper.createRecommendedBrewsRequestQuery();

            brewQuery.findInBackground(new FindCallback() {
                @Override
                public void done(List list, ParseException e) {
                    if (e == null)
                        Log.i("測試", "query success, list size:" + list.size());
                    else
                        Log.i("測試", "query failed:" + e.toString());

                    RealmUtil.closeRealm(realm);
                }

                @Override
                public void done(Object result, Throwable throwable) {
                    // The result is handled in this overload; the List overload above only logs.
                    if (throwable == null) {
                        ArrayList<ParseObject> parseList = (ArrayList<ParseObject>) result;

                        for (ParseObject obj : parseList) {
                            Brew brew = new Brew(obj);
                            BrewDao brewDao = new BrewDao(realm);
                            brewDao.insert(brew);
                        }
                    }
                    else {
                        Log.e("測試", "throwable:" + throwable.toString());
                    }

                }
            });
        }
    }

    /**
     * Uses the count of non-recommended brews to decide whether this is a first load. On a first
     * load the network is required, and without it the retry dialog is shown instead. With data
     * already present, the rating prompt and deep link run immediately.
     */
    private void requestData() {
        BrewDao brewDao = new BrewDao(realm);
        List<Brew> brewList = brewDao.getAllBrewsExceptRecommended();

        if (brewList.size() <= 0) {
            if (!NetWorkUtil.isNetworkAvailable(this)) {
                tryRequestAgainDialog(false);
                return;
            }

            // Shown before both downloads start. The timer started on success, or this query's
            // callbacks, dismiss it.
            loadingDialog.show();
            requestRecommendedBrews();

            // Fetches the brews for the current account id from the preferences.
            ParseQuery myQuery = ParseQueryHelper.createDataRequestQuery(accountPreference.getUserId());

            myQuery.findInBackground(new FindCallback() {
                @Override
                public void done(List list, ParseException e) {
                    if (e == null)
                        Log.i("測試", "query success, list size:" + list.size());
                    else
                        Log.i("測試", "query failed:" + e.toString());

                    loadingDialog.dismiss();
                }

                @Override
                public void done(Object result, Throwable throwable) {
                    if (throwable == null) {
                        Log.i("測試", "throwable null");
                        ArrayList<ParseObject> parseList = (ArrayList<ParseObject>) result;

                        for (ParseObject obj : parseList) {
                            Brew brew = new Brew(obj);
                            // Skips recommended brews, since requestRecommendedBrews stores those
                            // separately. Skipping them avoids inserting the same brew from both
                            // queries.
                            if (brew.getRecommended() > 0)
                                continue;

                            BrewDao brewDao = new BrewDao(realm);
                            brewDao.insert(brew);
                        }
                        // Rather than finishing here, the rating prompt and deep link wait for the
                        // 6 second timer, which also signals the fragments to reload.
                        requestDataTimer.start();
                        Log.i("測試", "add data done");
                    }
                    else {
                        Log.i("測試", "throwable:" + throwable.toString());
                        // On failure the dialog is dismissed at once and no timer starts, so the
                        // deep link and rating steps do not run.
                        loadingDialog.dismiss();
                    }

                }
            });
        } else {
            askForRating();
            showBrewguideFromDeepLink();
        }
    }

    /**
     * An empty user table triggers a full download from the server. A table that already has users
     * is handed to BrewguideUserSyncHelper instead.
     */
    private void requestBrewguideUsers() {
        BrewguideUserDao brewguideUserDao = new BrewguideUserDao(realm);
        List<BrewguideUser> brewguideUserList = brewguideUserDao.getAll();

        if (brewguideUserList.size() <= 0) {
            if (!NetWorkUtil.isNetworkAvailable(this)) {
                tryRequestAgainDialog(true);
                return;
            }

            ParseQuery query = ParseQueryHelper.createBrewguideUserRequestQuery();

            query.findInBackground(new FindCallback() {
                @Override
                public void done(Object result, Throwable throwable) {
                    if (throwable == null) {
                        ArrayList<ParseObject> parseList = (ArrayList<ParseObject>) result;

                        // Each returned object is converted and inserted one at a time through a
                        // new DAO on the shared realm.
                        for (ParseObject obj: parseList) {
                            BrewguideUser brewguideUser = new BrewguideUser(obj);
                            BrewguideUserDao brewguideUserDao = new BrewguideUserDao(realm);

                            brewguideUserDao.insert(brewguideUser);
                        }
                    }
                }

                @Override
                public void done(List list, ParseException e) {

                }
            });
        }
        else {
            BrewguideUserSyncHelper.syncDB(this);
        }

    }

    private void iniView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Clears the toolbar's own title, because tv_title and the search box take its place.
        getSupportActionBar().setTitle("");
        searchView = (EmptySubmitSearchView) findViewById(R.id.searchView);
        btn_scan = (ImageView) findViewById(R.id.btn_scan);
        tv_title = (TextView) findViewById(R.id.tv_title);
        // The title text is always "settings", because tv_title is shown only on tab 3.
        tv_title.setText(getResources().getString(R.string.settings));
        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();
        btn_scan.setOnClickListener(this);
        iniTabs();
        // Selecting tab 0 here creates the first fragment and sets up the search box before the
        // query listener is attached.
        switchTab(0);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                hideKeyboard();
                searchView.clearFocus();
                // An empty or null submit clears the current tab's stored query. It then posts
                // that tab's event with the flag true and an empty string.
                if (StringUtil.isNullOrEmpty(s)) {
                    switch (current_page) {
                        case 0:
                            query_brew = "";
                            EventBus.getDefault().post(new SearchBrewEvent(true, ""));
                            break;

                        case 1:
                            query_Book_mark_brew = "";
                            EventBus.getDefault().post(new SearchBookMarkBrewEvent(true, ""));
                            break;

                        case 2:
                            query_my_brew = "";
                            EventBus.getDefault().post(new SearchMyBrewEvent(true, ""));
                            break;

                        case 3:
                            break;
                    }

                    searchView.clearFocus();
                } else {
                    // A leading "#" opens a brew by object id from any tab and leaves the stored
                    // queries unchanged. replace strips every '#', so "#abc" becomes "abc" and
                    // "#a#b" becomes "ab".
                    if (s.startsWith("#")) {
                        scanedObjectID = s.replace("#", "");
                        showBrewguide();
                    }
                    else {
                        switch (current_page) {
                            case 0:
                                query_brew = s;
                                EventBus.getDefault().post(new SearchBrewEvent(false, query_brew));
                                break;

                            case 1:
                                query_Book_mark_brew = s;
                                EventBus.getDefault().post(new SearchBookMarkBrewEvent(false, query_Book_mark_brew));
                                break;

                            case 2:
                                query_my_brew = s;
                                EventBus.getDefault().post(new SearchMyBrewEvent(false, query_my_brew));
                                break;

                            // Tab 3 has no search; switchTab hides the box there.
                            case 3:
                                break;
                        }
                    }
                }
                // Returning true marks the submit as handled by this listener.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                // Returning false leaves typing to the default behaviour, so searches run only on
                // submit.
                return false;
            }
        });
    }

    private void iniTabs() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        // The icon order must match the tab positions used by switchTab. The layout must not have
        // more tabs than these four icons or the tab_texts entries, or the lookups below go out of
        // bounds.
        int tab_icons[] = {R.drawable.selector_icon_search, R.drawable.selector_icon_save, R.drawable.selector_icon_my_brew, R.drawable.selector_icon_setting};
        String tab_texts[] = getResources().getStringArray(R.array.tab_texts);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // Each tab gets the custom layout before its text and icon views are looked up inside
            // it.
            tab.setCustomView(R.layout.layout_tab);

            TextView textView = (TextView) tab.getCustomView().findViewById(R.id.textView);
            textView.setText(tab_texts[i]);

            ImageView imageView = (ImageView) tab.getCustomView().findViewById(R.id.imageView);
            imageView.setImageResource(tab_icons[i]);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only a new selection switches the tab; reselecting the same tab does nothing.
                switchTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void switchTab(int page_number) {
        current_page = page_number;

        switch (current_page) {
            case 0:
                tv_title.setVisibility(View.GONE);
                // setQuery with false restores the text without submitting it, so switching tabs
                // does not re-run a search.
                searchView.setQuery(query_brew, false);
                searchView.setVisibility(View.VISIBLE);
                btn_scan.setVisibility(View.VISIBLE);
                break;

            case 1:
                tv_title.setVisibility(View.GONE);
                searchView.setQuery(query_Book_mark_brew, false);
                searchView.setVisibility(View.VISIBLE);
                btn_scan.setVisibility(View.VISIBLE);
                break;

            case 2:
                tv_title.setVisibility(View.GONE);
                searchView.setQuery(query_my_brew, false);
                searchView.setVisibility(View.VISIBLE);
                btn_scan.setVisibility(View.VISIBLE);
                break;

            case 3:
                // The settings tab shows a title instead of the search box and scan button.
                tv_title.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.GONE);
                btn_scan.setVisibility(View.GONE);
                break;
        }

        // The fragment switch runs after the toolbar is updated, for every index passed in.
        switchFragment(current_page);
    }

    /**
     * The parameter shadows the field of the same name; from switchTab both hold the same value.
     * An index outside 0 to 3 throws at the array access.
     */
    private void switchFragment(int current_page) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Hiding every existing fragment and then adding or showing one, all in a single
        // transaction, leaves exactly one fragment visible after commit.
        hideFragments(transaction);

        if (fragments[current_page] == null) {
            switch (current_page) {
                case 0:
                    fragments[current_page] = new BrewsFragment();
                    transaction.add(R.id.container, fragments[current_page]);
                    break;

                case 1:
                    fragments[current_page] = new SavedBrewFragment();
                    transaction.add(R.id.container, fragments[current_page]);
                    break;

                case 2:
                    fragments[current_page] = new MyBrewsFragment();
                    transaction.add(R.id.container, fragments[current_page]);
                    break;

                case 3:
                    fragments[current_page] = new SettingsFragment();
                    transaction.add(R.id.container, fragments[current_page]);
                    break;
            }
        } else {
            transaction.show(fragments[current_page]);
        }
        transaction.commit();
    }

    private void hideFragments(FragmentTransaction transaction) {
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                transaction.hide(fragment);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_scan:
                // Starts a zxing QR scan in ScanQRCodeActivity with the beep and barcode image
                // turned off. The result comes back through onActivityResult under
                // IntentIntegrator.REQUEST_CODE.
                new IntentIntegrator(this)
                        .setCaptureActivity(ScanQRCodeActivity.class)
                        .setDesiredBarcodeFormats(Collections.singletonList(IntentIntegrator.QR_CODE))
                        .setPrompt("Scan...")
                        .setCameraId(0)  // Use a specific camera of the device
                        .setBeepEnabled(false)
                        .setBarcodeImageEnabled(false)
                        .initiateScan();
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClearSearchQueryEvent(ClearSearchQueryEvent event) {
        // Only tab 0's stored query is reset, but the visible box is cleared whatever tab is
        // shown.
        query_brew = "";
        searchView.setQuery("", false);
        searchView.clearFocus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowBrewguideEvent(ShowBrewGuideEvent event) {
        // The event's object id goes through the same local-or-server lookup as a scan.
        scanedObjectID = event.objectId;
        showBrewguide();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only successful results that carry data are parsed here. Everything else goes to the
        // superclass.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case IntentIntegrator.REQUEST_CODE:
                    // handle scan result
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    // check we have a valid result
                    if (scanResult != null) {

                        // The scanned text is passed through Util.getQRCodeInUrl to get the object
                        // id.
                        scanedObjectID =Util.getQRCodeInUrl(scanResult.getContents());
                        showBrewguide();
                    }
                break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Reads the object id the launching intent carries under "ObjectIdFromDeepLink". It runs only
     * after brews are available, either right away in requestData or when the timer ends.
     */
    private void showBrewguideFromDeepLink() {
        if (!StringUtil.isNullOrEmpty(getIntent().getStringExtra("ObjectIdFromDeepLink"))) {
            scanedObjectID = getIntent().getStringExtra("ObjectIdFromDeepLink");
            showBrewguide();
        }
    }

    /**
     * A local hit posts SetHistoryBrewEvent and opens the detail screen with the brew's uuid. A
     * miss fetches from the server, whose path passes the whole Brew under a different extra key.
     */
    private void showBrewguide() {
        BrewDao brewDao = new BrewDao(realm);
        if (brewDao.isExsistByObjectId(scanedObjectID)) {
            Brew scaned_brew = brewDao.getBrewByObjectId(scanedObjectID);
            EventBus.getDefault().post(new SetHistoryBrewEvent(scaned_brew));
            Intent intent = new Intent(HomeActivity.this, BrewDetailActivity.class);
            intent.putExtra("uuid", scaned_brew.getUuid());
            startActivity(intent);
        }
        // User has to connect to the internet to search brew guide
        else {
            getBrewFromServerByObjectId(scanedObjectID);
        }
    }

    private void getBrewFromServerByObjectId(String objectId) {
        // The check comes before the loading dialog is shown, so an empty id never leaves a dialog
        // open.
        if (StringUtil.isNullOrEmpty(objectId)) {
            Toast.makeText(HomeActivity.this, "scanedObjectID is null", Toast.LENGTH_SHORT).show();
            return;
        }

        loadingDialog.show();
        ParseQuery query = ParseQuery.getQuery("Brewguide");
        query.getInBackground(objectId, new GetCallback<ParseObject>() {
            // Both outcomes dismiss the loading dialog before continuing. Success opens the detail
            // screen with the serialized Brew; failure offers a retry.
            public void done(ParseObject parseObject, Throwable throwable) {
                if (throwable == null) {
                    Brew brew = new Brew(parseObject);
                    Intent intent = new Intent(HomeActivity.this, BrewDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("scaned_brew", brew);
                    intent.putExtras(bundle);
                    loadingDialog.dismiss();
                    startActivity(intent);

                }
                else {
                    loadingDialog.dismiss();
                    showTryAgainDialog();
                }
            }

            @Override
            public void done(ParseObject parseObject, ParseException e) {
                // The ParseException overload forwards to the Throwable one, so both callback
                // paths share one handler.
                done(parseObject, (Throwable) e);
            }
        });
    }

    /**
     * The retry re-reads scanedObjectID when pressed, so it fetches whatever id was set last.
     * Cancel has no listener and only closes the dialog.
     */
    private void showTryAgainDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.scan_qrcode_network_error_try_again_msg));
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getBrewFromServerByObjectId(scanedObjectID);
            }
        });
        builder.show();
    }

    /**
     * Runs 6000 ms, ticking every 1000 ms with nothing done on a tick. It is started only after
     * the first brew download succeeds.
     */
    private CountDownTimer requestDataTimer =  new CountDownTimer(6000, 1000) {
        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            // Posted sticky so that subscribers registering after this point still receive the
            // reload signal.
            EventBus.getDefault().postSticky(new ReIniDataEvent());
            // The dialog belongs to this activity, so it is dismissed only while the activity is
            // alive.
            if (!isDestroyed())
                loadingDialog.dismiss();
            askForRating();
            showBrewguideFromDeepLink();
        }
    };

}
