/*
 * Exercises HomeActivity against a shared server and the Realm store. Each test signs up a new
 * user, empties the local store and sticky events, and seeds brews either only on the server
 * (Brews.onServer) or on both server and store (synced). It then opens activities through open,
 * which records each controller so tearDown can pause, stop and destroy it. page finds a tab's
 * fragment view, and bind creates and binds RecyclerView rows through the adapter, so names and
 * row clicks work without layout. tearDown also deletes server rows and resets SPHelper keys.
 */
package co.priveza.android.brewguide.activity;

import static co.priveza.android.brewguide.Brews.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import co.priveza.android.brewguide.Accounts;
import co.priveza.android.brewguide.Brews;
import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.Wait;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.event.MarkBrewEvent;
import co.priveza.android.brewguide.flow.PersonalizationActivity;
import co.priveza.android.brewguide.fragment.BrewsFragment;
import co.priveza.android.brewguide.fragment.MyBrewsFragment;
import co.priveza.android.brewguide.fragment.SavedBrewFragment;
import co.priveza.android.brewguide.fragment.SettingsFragment;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.util.SPHelper;
import co.priveza.android.brewguide.widget.EmptySubmitSearchView;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.squareup.picasso.PicassoProvider;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen as a logged-in user meets it: the first load from the local Parse Server, the
 * four tabs with their search, bookmarks, own brews and settings, opening a brew by "#objectId",
 * QR code or shared link, and the rating prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Milliseconds in one day, 24*60*60*1000 = 86,400,000, used to place launch dates whole days
     * in the past.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Every controller a test opened, kept so tearDown can take each activity down.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private Application app;
    /**
     * The signed-up user's id; brews created with it count as the user's own in the My Brews tab.
     */
    private String me;
    private BrewDao dao;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Picasso.get() obtains its context from this provider, so it is registered before any
        // list adapter loads images.
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        Accounts.signUp("Home", "secret1");
        me = new AccountPreference(app).getUserId();
        // Emptying the local store means the lists hold only what each test seeds. The server
        // stays shared with other tests' rows, which is why names filters by a unique tag.
        Brews.clearStore();
        // Sticky events left over from an earlier test would otherwise reach the new screen when
        // it subscribes.
        EventBus.getDefault().removeAllStickyEvents();
        dao = new BrewDao(Realm.getDefaultInstance());
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> controller : opened) {
            // Pause, stop and destroy run in the order the lifecycle needs for an activity that
            // was set up and resumed.
            controller.pause().stop().destroy();
        }
        Brews.deleteServerRows();
        // SPHelper keeps its preferences for the JVM's life.
        for (String key : new String[]{SPHelper.UNITS_TEMPERATURE, SPHelper.UNITS_WEIGHING, SPHelper.LAUNCH_DATE_LIST}) {
            // Saving null clears each key, so the next test starts with default units and an empty
            // launch history.
            SPHelper.saveString(app, key, null);
        }
        // Cleared so the rating prompt can appear in later tests after the rating test declines
        // it.
        SPHelper.saveBoolean(app, SPHelper.NEVER_ASK_FOR_RATING_AGAIN, false);
    }

    @Test
    public void firstStartLoadsServerBrewsAndOpensOneAsHistory() throws Exception {
        // A public brew of another user with recommended 1, so it belongs in the recommended list
        // but not in My Brews.
        Brew recommended = Brews.brew(unique("other-"), true, 1, unique("Rec "));
        // A private brew of the signed-up user, which is expected only in My Brews.
        Brew own = Brews.brew(me, false, 0, unique("Own "));
        Brews.onServer(recommended);
        Brews.onServer(own);

        HomeActivity home = open(new Intent(app, HomeActivity.class));
        // The first load runs in the background, so the test polls the store until both server
        // brews have arrived.
        Wait.until(() -> dao.isExsist(recommended.getUuid()) && dao.isExsist(own.getUuid()));
        // The lists fill once the first load's timer has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // This user was never made a brew guide creator, so the add button must not be visible.
        assertNotEquals(View.VISIBLE, page(home, BrewsFragment.class).findViewById(R.id.fab).getVisibility());

        // Opening a row starts the detail screen with the brew's uuid and also marks the stored
        // brew as history.
        row(page(home, BrewsFragment.class).findViewById(R.id.recycler_view_recommend), recommended.getCoffeeName()).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(BrewDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(recommended.getUuid(), detail.getStringExtra("uuid"));
        assertTrue(dao.getBrew(recommended.getUuid()).isHistory());
        // The store started empty, so the history list holds just the brew opened above, and an
        // empty tag filters nothing.
        assertEquals(List.of(recommended.getCoffeeName()), names(page(home, BrewsFragment.class).findViewById(R.id.recycler_view_history), ""));

        selectTab(home, 2);
        assertEquals(List.of(own.getCoffeeName()), names(page(home, MyBrewsFragment.class).findViewById(R.id.recyclerView), ""));
    }

    @Test
    public void searchInEachTabAndEmptySubmitRestoresTheList() throws Exception {
        String tag = unique("");
        // synced takes user, public, recommended, name and bookmark. Alpha is recommended 1 and
        // bookmarked, Beta is recommended 2, Gamma is public with recommended 0 and bookmarked,
        // and Delta and Epsilon are the user's own.
        synced("x", true, 1, "Alpha" + tag, true);
        synced("x", true, 2, "Beta" + tag, false);
        synced("x", true, 0, "Gamma" + tag, true);
        synced(me, false, 0, "Delta" + tag, false);
        synced(me, false, 0, "Epsilon" + tag, false);
        new AccountPreference(app).setBrewGuideCreator("1");
        HomeActivity home = open(new Intent(app, HomeActivity.class));
        EmptySubmitSearchView search = home.findViewById(R.id.searchView);

        RecyclerView recommended = page(home, BrewsFragment.class).findViewById(R.id.recycler_view_recommend);
        // Beta (recommended 2) is expected before Alpha (recommended 1), and Gamma with
        // recommended 0 is expected to be absent.
        assertEquals(List.of("Beta" + tag, "Alpha" + tag), names(recommended, tag));
        // The lowercase query still finds "Beta", so matching ignores case.
        search.setQuery("beta" + tag, true);
        assertEquals(List.of("Beta" + tag), names(recommended, tag));
        search.setQuery("", true);
        assertEquals(List.of("Beta" + tag, "Alpha" + tag), names(recommended, tag));

        selectTab(home, 1);
        RecyclerView saved = page(home, SavedBrewFragment.class).findViewById(R.id.recyclerView);
        // The saved tab holds exactly the two bookmarked brews, whatever their recommended value.
        assertEquals(List.of("Alpha" + tag, "Gamma" + tag), names(saved, tag));
        search.setQuery("gamma" + tag, true);
        assertEquals(List.of("Gamma" + tag), names(saved, tag));
        search.setQuery("", true);
        assertEquals(List.of("Alpha" + tag, "Gamma" + tag), names(saved, tag));

        // Only the user's own brews, not the public ones of others.
        selectTab(home, 2);
        RecyclerView mine = page(home, MyBrewsFragment.class).findViewById(R.id.recyclerView);
        // No tag filter is needed because this list holds only the signed-up user's brews.
        assertEquals(List.of("Delta" + tag, "Epsilon" + tag), names(mine, ""));
        search.setQuery("epsilon" + tag, true);
        assertEquals(List.of("Epsilon" + tag), names(mine, ""));
        search.setQuery("", true);
        assertEquals(List.of("Delta" + tag, "Epsilon" + tag), names(mine, ""));

        // Each tab keeps its own query.
        search.setQuery("delta" + tag, true);
        selectTab(home, 0);
        // Tab 0's query was cleared by its own empty submit, so switching tabs must not carry tab
        // 2's query across.
        assertEquals("", search.getQuery().toString());
        selectTab(home, 2);
        assertEquals("delta" + tag, search.getQuery().toString());

        // A brew guide creator gets the add button, which writes a new brew.
        selectTab(home, 0);
        View fab = page(home, BrewsFragment.class).findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        Intent add = shadowOf(home).getNextStartedActivity();
        assertEquals(AddBrewActivity.class.getName(), add.getComponent().getClassName());
        // The add button opens the editor in ADD mode, passed as the enum's string in the "mode"
        // extra.
        assertEquals(AddBrewActivity.Mode.ADD.toString(), add.getStringExtra("mode"));
    }

    @Test
    public void hashObjectIdOpensTheBrewFromTheStoreOrTheServer() throws Exception {
        // Stored locally as well as on the server, so its objectId can be resolved without a
        // network round trip.
        Brew local = synced("x", true, 1, unique("Local "), false);
        Brew remote = Brews.brew(unique("other-"), false, 0, unique("Remote "));
        // Exists only on the server; opening it by id needs a fetch.
        String remoteId = Brews.onServer(remote).getObjectId();
        HomeActivity home = open(new Intent(app, HomeActivity.class));
        EmptySubmitSearchView search = home.findViewById(R.id.searchView);

        search.setQuery("#" + local.getObjectId(), true);
        // The local id opens at once without waiting, and the stored brew is marked as history, as
        // with a row click.
        assertEquals(local.getUuid(), shadowOf(home).getNextStartedActivity().getStringExtra("uuid"));
        assertTrue(dao.getBrew(local.getUuid()).isHistory());

        search.setQuery("#" + remoteId, true);
        // The remote id is looked up on the server, so the test polls for the started activity.
        Wait.until(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(BrewDetailActivity.class.getName(), detail.getComponent().getClassName());
        // A fetched brew travels whole in the "scaned_brew" extra instead of by uuid, and the next
        // check shows it is not written to the store.
        assertEquals(remote.getUuid(), ((Brew) detail.getSerializableExtra("scaned_brew")).getUuid());
        assertFalse(dao.isExsist(remote.getUuid()));

        // An id the server does not know offers to try again.
        search.setQuery("#" + unique("none"), true);
        // The test waits until the dialog is both an AlertDialog and showing, since the lookup
        // fails asynchronously.
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.scan_qrcode_network_error_try_again_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void savedTabFollowsBookmarks() throws Exception {
        String tag = unique("");
        // Starts unbookmarked, so the saved tab is expected to be empty at first.
        Brew brew = synced("x", true, 1, "Marked" + tag, false);
        HomeActivity home = open(new Intent(app, HomeActivity.class));
        selectTab(home, 1);
        RecyclerView saved = page(home, SavedBrewFragment.class).findViewById(R.id.recyclerView);
        assertEquals(List.of(), names(saved, tag));

        // As the detail screen bookmarks a brew.
        brew.setBookMark(true);
        // Mirrors the detail screen: the store is updated first, then MarkBrewEvent tells the
        // saved list to refresh.
        dao.updateBrew(brew);
        EventBus.getDefault().post(new MarkBrewEvent(brew, true));
        assertEquals(List.of(brew.getCoffeeName()), names(saved, tag));
        row(saved, brew.getCoffeeName()).performClick();
        assertEquals(brew.getUuid(), shadowOf(home).getNextStartedActivity().getStringExtra("uuid"));

        brew.setBookMark(false);
        dao.updateBrew(brew);
        EventBus.getDefault().post(new MarkBrewEvent(brew, false));
        // Clearing the bookmark and posting the event removes the row again.
        assertEquals(List.of(), names(saved, tag));
    }

    @Test
    public void scannedCodeAndSharedLinkOpenTheirBrew() throws Exception {
        Brew brew = synced("x", true, 1, unique("Shared "), false);
        synced(me, false, 0, unique("Mine "), false);
        // A shared link is the brew's objectId under the recipes address; the scanned code adds
        // "/qrcode" to it.
        String link = "https://recipes.example/" + brew.getObjectId();
        HomeActivity home = open(new Intent(app, HomeActivity.class));

        home.findViewById(R.id.btn_scan).performClick();
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        // Clears the scanner start so the next getNextStartedActivity returns the brew detail.
        shadowOf(home).clearNextStartedActivities();
        assertEquals(ScanQRCodeActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner is restricted to QR codes through the FORMATS extra.
        assertEquals("QR_CODE", scan.getStringExtra(Intents.Scan.FORMATS));
        // The scanned text is the link plus "/qrcode", and home opens the brew whose objectId it
        // carries.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, link + "/qrcode"));
        assertEquals(brew.getUuid(), shadowOf(home).getNextStartedActivity().getStringExtra("uuid"));

        // A code that is no brew link opens nothing.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, "hello"));
        // Idling lets the toast for a code without an objectId be posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("scanedObjectID is null", ShadowToast.getTextOfLatestToast());

        // The shared link reaches the app through the manifest and opens home with its brew.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Resolving the VIEW intent proves the manifest routes the link to DeepLinkActivity.
        assertEquals(DeepLinkActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Activity deepLink = open(new Intent(view).setClass(app, DeepLinkActivity.class));
        // DeepLinkActivity forwards to home and finishes itself; home, opened with that intent,
        // starts the detail straight away.
        Intent homeIntent = shadowOf(deepLink).getNextStartedActivity();
        assertTrue(deepLink.isFinishing());
        HomeActivity linkedHome = open(homeIntent);
        Intent detail = shadowOf(linkedHome).getNextStartedActivity();
        assertEquals(BrewDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(brew.getUuid(), detail.getStringExtra("uuid"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked picture's pixels are read
    public void qrCodePictureFromTheAlbumOpensItsBrew() throws Exception {
        Brew brew = synced("x", true, 1, unique("Pictured "), false);
        synced(me, false, 0, unique("Mine "), false);
        HomeActivity home = open(new Intent(app, HomeActivity.class));
        home.findViewById(R.id.btn_scan).performClick();
        // The scanner is opened for real from the intent home started, so its album button can be
        // pressed.
        ScanQRCodeActivity scan = open(shadowOf(home).getNextStartedActivityForResult().intent);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

        // A picture without a brew's code leaves the scanner open.
        scan.findViewById(R.id.btn_folder).performClick();
        Intent album = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        // A blank 200x200 picture contains no code, so the scanner has to stay open and show a
        // toast.
        shadowOf(scan).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picture(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888))));
        assertFalse(scan.isFinishing());
        assertEquals("Please select a brewguide QRcode picture", ShadowToast.getTextOfLatestToast());

        // Encodes the same link form a brew's QR code carries, at 300x300.
        Bitmap code = new BarcodeEncoder().encodeBitmap("https://recipes.example/" + brew.getObjectId() + "/qrcode", BarcodeFormat.QR_CODE, 300, 300);
        shadowOf(scan).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picture(code)));
        assertTrue(scan.isFinishing());
        // The detail is expected to be started from home, not from the scanner, once the scanner
        // finishes.
        assertEquals(brew.getUuid(), shadowOf(home).getNextStartedActivity().getStringExtra("uuid"));
    }

    private Uri picture(Bitmap bitmap) throws Exception {
        // A unique file name keeps each picture from overwriting another.
        File file = new File(app.getCacheDir(), unique("picked") + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void ratingIsAskedWhenThreeLaunchDaysFallInOneWeek() throws Exception {
        synced(me, false, 0, unique("Mine "), false);
        long now = System.currentTimeMillis();

        // Launches 9 and 8 days ago plus today make three dates, but they span more than a week,
        // so no prompt is shown; today's launch is appended, giving three entries.
        launchedOn(now - 9 * DAY, now - 8 * DAY);
        open(new Intent(app, HomeActivity.class));
        assertFalse(ratingShown());
        assertEquals(3, SPHelper.getString(app, SPHelper.LAUNCH_DATE_LIST).split(",").length);

        // Launches 5 and 3 days ago plus today put three dates within one week, which is expected
        // to bring up the prompt.
        launchedOn(now - 5 * DAY, now - 3 * DAY);
        open(new Intent(app, HomeActivity.class));
        assertTrue(ratingShown());
        // A second start on the same day adds no date.
        String dates = SPHelper.getString(app, SPHelper.LAUNCH_DATE_LIST);
        // A second start on the same day has to leave the stored list unchanged.
        open(new Intent(app, HomeActivity.class));
        assertEquals(dates, SPHelper.getString(app, SPHelper.LAUNCH_DATE_LIST));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Forgets earlier dialogs so ratingShown looks only at what the next start shows.
        ShadowDialog.reset();
        open(new Intent(app, HomeActivity.class));
        assertFalse(ratingShown());
    }

    @Test
    public void settingsStoresUnitsAndStartsEachScreen() throws Exception {
        synced(me, false, 0, unique("Mine "), false);
        HomeActivity home = open(new Intent(app, HomeActivity.class));
        selectTab(home, 3);
        View settings = page(home, SettingsFragment.class);
        // The settings tab hides the shared search view.
        assertEquals(View.GONE, home.findViewById(R.id.searchView).getVisibility());
        // With the units key cleared, temperature is expected to show Celsius by default.
        assertEquals(SPHelper.VAULE_CELSIUS_C, ((TextView) settings.findViewById(R.id.tv_temp_unit)).getText().toString());

        settings.findViewById(R.id.layout_temp_unit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_fahrenheit).performClick();
        settings.findViewById(R.id.layout_weight_unit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_oz).performClick();
        assertEquals(SPHelper.VAULE_FAHRENHEIT_F, SPHelper.getUnitsTemperature(home));
        assertEquals(SPHelper.VAULE_OUNCE, SPHelper.getUnitsWeighing(home));
        assertEquals(SPHelper.VAULE_OUNCE, ((TextView) settings.findViewById(R.id.tv_weight_unit)).getText().toString());
        settings.findViewById(R.id.layout_weight_unit).performClick();
        // Cancelling the weight dialog keeps the ounce unit already chosen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertEquals(SPHelper.VAULE_OUNCE, SPHelper.getUnitsWeighing(home));

        // rows and screens are parallel: the row at index i is expected to start the screen at
        // index i.
        int rows[] = {R.id.layout_tutorial, R.id.layout_personalization, R.id.layout_account, R.id.tv_feedback};
        Class<?> screens[] = {TutorialVideoActivity.class, PersonalizationActivity.class, EditProfileActivity.class, FeedbackActivity.class};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        settings.findViewById(R.id.tv_sign_out).performClick();
        assertFalse(new AccountPreference(app).isLoggedIn());
        Intent launcher = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // Sign-out starts the launcher with FLAG_ACTIVITY_CLEAR_TASK, so no earlier screen is left
        // behind it.
        assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(home.isFinishing());
    }

    @Test
    public void signOutLeavesNoBrewsBookmarksOrHistoryToTheNextAccount() throws Exception {
        String tag = unique("");
        // A bookmarked brew and an own brew of the first user, neither of which may reach the next
        // account.
        synced("x", true, 1, "Marked" + tag, true);
        Brew mine = synced(me, false, 0, "Mine" + tag, false);
        HomeActivity home = open(new Intent(app, HomeActivity.class));
        selectTab(home, 3);
        page(home, SettingsFragment.class).findViewById(R.id.tv_sign_out).performClick();

        // A second account signs up on the same device after the sign-out.
        Accounts.signUp("Next", "secret2");
        Brew theirs = Brews.brew(new AccountPreference(app).getUserId(), false, 0, "Theirs" + tag);
        Brews.onServer(theirs);
        HomeActivity next = open(new Intent(app, HomeActivity.class));
        Wait.until(() -> dao.isExsist(theirs.getUuid()));
        // Idles past the first load's timer, as in the first-start test, so the lists fill.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The first user's brew has to be gone from the store, not just hidden.
        assertFalse(dao.isExsist(mine.getUuid()));
        selectTab(next, 1);
        // The earlier bookmark must not show in the new user's saved tab.
        assertEquals(List.of(), names(page(next, SavedBrewFragment.class).findViewById(R.id.recyclerView), tag));
        selectTab(next, 2);
        assertEquals(List.of(theirs.getCoffeeName()), names(page(next, MyBrewsFragment.class).findViewById(R.id.recyclerView), tag));
    }

    /**
     * Opens whatever activity the intent's component names and idles the main looper so work
     * posted during setup runs before the test continues.
     */
    private <T extends Activity> T open(Intent intent) {
        @SuppressWarnings("unchecked")
        ActivityController<T> controller = Robolectric.buildActivity((Class<T>) classOf(intent), intent).setup();
        opened.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A component class that cannot be loaded fails the test instead of returning null.
            throw new AssertionError(e);
        }
    }

    /** A brew on the server and in the store, as the first load leaves it. */
    private Brew synced(String userId, boolean isPublic, int recommended, String name, boolean bookMark) throws Exception {
        // Wraps the row the server returned, so the stored brew carries the server's objectId used
        // by the id and link tests.
        Brew brew = new Brew(Brews.onServer(Brews.brew(userId, isPublic, recommended, name)));
        brew.setBookMark(bookMark);
        dao.insert(brew);
        return brew;
    }

    private static void launchedOn(long... dates) {
        StringBuilder saved = new StringBuilder();
        for (long date : dates) {
            // Builds a comma-separated list with no leading comma, for example launchedOn(5, 3)
            // saves "5,3".
            saved.append(saved.length() == 0 ? "" : ",").append(date);
        }
        SPHelper.saveString(RuntimeEnvironment.getApplication(), SPHelper.LAUNCH_DATE_LIST, saved.toString());
    }

    private static boolean ratingShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // Dialogs without a standard message view are skipped, as are dialogs no longer
            // showing.
            if (dialog.isShowing() && message != null
                    && RuntimeEnvironment.getApplication().getString(R.string.rating_message).equals(message.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    private static void selectTab(HomeActivity home, int position) {
        ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View page(HomeActivity home, Class<? extends Fragment> type) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                // Returns the first fragment of the given type; if none is attached, the test
                // fails with the type's name.
                return fragment.getView();
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /**
     * The coffee names of a brew list's rows that contain tag, each row bound through its adapter
     * (the shared server also holds other tests' public and recommended brews).
     */
    private static List<String> names(RecyclerView list, String tag) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row is bound fresh, so names is read in adapter order whether or not the row is
            // laid out.
            String name = ((TextView) bind(list, i).findViewById(R.id.tv_coffee_name)).getText().toString();
            if (name.contains(tag)) {
                names.add(name);
            }
        }
        return names;
    }

    private static View row(RecyclerView list, String coffeeName) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = bind(list, i);
            if (coffeeName.equals(((TextView) row.findViewById(R.id.tv_coffee_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(coffeeName + " not listed");
    }

    @SuppressWarnings("unchecked")
    private static View bind(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // A new holder for each position avoids depending on which rows the RecyclerView has laid
        // out without a real screen.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }
}
