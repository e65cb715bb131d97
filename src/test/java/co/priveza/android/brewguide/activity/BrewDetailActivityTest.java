/*
 * Robolectric tests of the brew detail screen, each run as a logged-in user with its own id
 * against the Parse server and the Realm store. setUp resets units, the store and sticky events,
 * then registers the test on the default EventBus so the mark and sync events the screen posts are
 * collected in order into `events`. Each test builds a brew with the helpers at the end (`stored`
 * puts it on the server and in the store), opens the screen through `start`, acts through views
 * and dialogs, and idles the main looper so posted work is done before asserting. tearDown
 * destroys every screen `start` opened before unregistering, then removes this user's server rows,
 * including copies a test made.
 */
package co.priveza.android.brewguide.activity;

import static co.priveza.android.brewguide.Brews.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import co.priveza.android.brewguide.Brews;
import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.Wait;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.dao.BrewguideUserDao;
import co.priveza.android.brewguide.event.AddBrewEvent;
import co.priveza.android.brewguide.event.MarkBrewEvent;
import co.priveza.android.brewguide.event.SyncBrewsEvent;
import co.priveza.android.brewguide.event.UpdateBrewEvent;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.model.BrewguideUser;
import co.priveza.android.brewguide.model.ParseBrew;
import co.priveza.android.brewguide.model.Step;
import co.priveza.android.brewguide.util.BitmapUtil;
import co.priveza.android.brewguide.util.RealmUtil;
import co.priveza.android.brewguide.util.SPHelper;
import co.priveza.android.brewguide.util.Util;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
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
 * The brew detail screen, started as the brew lists start it (a stored brew's "uuid") and as a
 * scanned brew is opened ("scaned_brew"), against the local Parse Server and the local store.
 */
@RunWith(RobolectricTestRunner.class)
public class BrewDetailActivityTest {

    private Application app;
    private String me;
    private final List<Object> events = new ArrayList<>();
    /**
     * Every controller `start` makes, so tearDown can destroy them; a test that destroys one
     * itself removes it first.
     */
    private final List<ActivityController<BrewDetailActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Picasso takes its context from this provider; without it the screen's image loads have
        // nothing to start from.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // A per-test user id, so tearDown can find this test's server rows by USERID.
        me = unique("user-");
        AccountPreference account = new AccountPreference(app);
        // Logs in as `me`; brews stored with `me` as userId count as the current user's own, which
        // is what decides edit and delete in the sheet.
        account.save(new JSONObject().put("userid", me), AccountPreference.TYPE_EMAIL);
        account.setBrewGuideCreator("1");
        // SPHelper keeps its preferences for the JVM's life: units as a new install has them.
        SPHelper.saveString(app, SPHelper.UNITS_TEMPERATURE, SPHelper.VAULE_CELSIUS_C);
        SPHelper.saveString(app, SPHelper.UNITS_WEIGHING, SPHelper.VAULE_GRAM);
        Brews.clearStore();
        // AddBrewEvent is sticky and the copy test reads the sticky one, so one left by an earlier
        // test would otherwise be seen there.
        EventBus.getDefault().removeAllStickyEvents();
        // Registered before any screen opens, so events posted during onCreate (the sync request
        // of a missing brew) are caught too.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        // Screens left open would stay on the shared EventBus for later tests.
        for (ActivityController<BrewDetailActivity> controller : opened) {
            // Destroying each screen lets it leave the EventBus before this test does.
            controller.pause().stop().destroy();
        }
        EventBus.getDefault().unregister(this);
        Brews.deleteServerRows();
        // Copies made by the copy test belong to `me` and are removed here by that user id.
        for (ParseObject row : ParseQuery.getQuery(ParseBrew.class).whereEqualTo(ParseBrew.USERID, me).find()) {
            row.delete();
        }
    }

    @Subscribe
    public void onMarkBrewEvent(MarkBrewEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onSyncBrewsEvent(SyncBrewsEvent event) {
        events.add(event);
    }

    @Test
    public void storedBrewShowsItsFieldsPhotosAndStepsInTheChosenUnit() throws Exception {
        // Set before opening, as the screen reads the unit when it fills in its views.
        SPHelper.saveString(app, SPHelper.UNITS_TEMPERATURE, SPHelper.VAULE_FAHRENHEIT_F);
        Bitmap photo = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // Three entries with a null in the middle; the pager below expects two pages, so the null
        // entry is not shown.
        Brew brew = stored(me, false, Arrays.asList(photo, null, photo));
        ParseObject author = ParseObject.createWithoutData("BrewguideUser", unique("author-"));
        author.put("userId", me);
        // The store gets a user row whose userId matches the brew's author; the scanned brew below
        // has none and expects the verified mark hidden.
        new BrewguideUserDao(RealmUtil.getRealm()).insert(new BrewguideUser(author));

        BrewDetailActivity detail = open(brew);

        assertEquals("Kenya AA", text(detail, R.id.tv_coffee_name));
        assertEquals("Test Roasters", text(detail, R.id.tv_roastery));
        assertEquals("Kenya", text(detail, R.id.tv_origin));
        assertEquals("Light", text(detail, R.id.tv_roast_level));
        assertEquals("V60", text(detail, R.id.tv_brewer));
        assertEquals("#" + brew.getObjectId(), text(detail, R.id.tv_id));
        assertEquals("18.0", text(detail, R.id.tv_coffee_amount));
        assertEquals("2 Persons - 300.0 g", text(detail, R.id.tv_serving));
        // 93 × 9/5 + 32 = 199.4, and the view is expected to show only 199.
        assertEquals("199", text(detail, R.id.tv_temperature)); // 93 °C
        assertEquals(app.getString(R.string.unit_fahrenheit), text(detail, R.id.tv_unit_temp));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.imageView_verified).getVisibility());
        // `stored(me, false, …)` makes the brew private, so the private mark shows; the public
        // scanned brew expects it hidden.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.imageView_private_on).getVisibility());
        assertTrue(((ImageView) detail.findViewById(R.id.imageView_brewer)).getDrawable() != null);

        RecyclerView steps = detail.findViewById(R.id.recyclerView);
        assertEquals(2, steps.getAdapter().getItemCount());
        // The view holder of position 0 exists only once the list has been laid out, which
        // `start`'s idle allowed.
        assertEquals("Bloom", ((TextView) steps.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_title)).getText().toString());

        // Two photos, two dots; the dot of the selected page is the active one.
        ViewPager pager = detail.findViewById(R.id.viewPager);
        LinearLayout dots = detail.findViewById(R.id.layout_indicator);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, dots.getVisibility());
        // Changing the page goes through the pager's listener, so the looper is idled before the
        // dot colours are read.
        pager.setCurrentItem(1);
        idle();
        int active = app.getColor(R.color.dot_active);
        assertEquals(active, ((TextView) dots.getChildAt(1)).getCurrentTextColor());
        assertFalse(active == ((TextView) dots.getChildAt(0)).getCurrentTextColor());

        // The roastery's website, given without a scheme.
        click(detail, R.id.tv_website);
        Intent site = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://roastery.example", site.getDataString());
    }

    @Test
    public void bookmarkIsStoredAndPostedAndTakenBack() throws Exception {
        // A public brew of another user: bookmarking does not need ownership.
        Brew brew = stored("someone", true, null);
        BrewDetailActivity detail = open(brew);

        click(detail, R.id.action_mark_brew);
        // Read back from the store, not from the screen, to check the flag was written.
        assertTrue(new BrewDao(RealmUtil.getRealm()).getBrew(brew.getUuid()).isBookMark());
        MarkBrewEvent marked = (MarkBrewEvent) events.get(0);
        assertTrue(marked.isMark());
        assertEquals(brew.getUuid(), marked.getBrew().getUuid());

        click(detail, R.id.action_mark_brew);
        assertFalse(new BrewDao(RealmUtil.getRealm()).getBrew(brew.getUuid()).isBookMark());
        // The second click clears the mark and posts a second event, so `events` holds exactly the
        // two in order.
        assertFalse(((MarkBrewEvent) events.get(1)).isMark());
    }

    @Test
    public void ownerDeletesBrewOnServerAndStore() throws Exception {
        // Owned by `me`, so the sheet offers delete.
        Brew brew = stored(me, false, null);
        BrewDetailActivity detail = open(brew);

        View sheet = openSheet(detail);
        // Delete first asks for confirmation; the positive button starts the server call.
        sheet.findViewById(R.id.tv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server call runs off the main thread, so the test waits for the screen to finish
        // rather than asserting at once.
        Wait.until(detail::isFinishing);

        // The server row is still found by its id, only flagged as deleted, while the local copy
        // is gone.
        assertTrue(ParseQuery.getQuery(ParseBrew.class).get(brew.getObjectId()).getBoolean(ParseBrew.IS_DELETED));
        assertNull(new BrewDao(RealmUtil.getRealm()).getBrew(brew.getUuid()));
    }

    /** The loading dialog can be closed and the screen left while the server still deletes. */
    @Test
    public void deleteEndsWellWhenTheScreenWasLeftMeanwhile() throws Exception {
        // Same setup as the delete test, but the screen is destroyed while the loading dialog
        // still shows.
        Brew brew = stored(me, false, null);
        BrewDetailActivity detail = open(brew);
        openSheet(detail).findViewById(R.id.tv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the loading dialog
        // Removed from `opened` so tearDown does not destroy this controller a second time.
        opened.remove(0).pause().stop().destroy();
        // The success toast still comes after the screen is gone, and the server row is flagged
        // just as when the screen stayed.
        Wait.until(() -> "Delete success".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ParseQuery.getQuery(ParseBrew.class).get(brew.getObjectId()).getBoolean(ParseBrew.IS_DELETED));
    }

    @Test
    public void copyOfAnothersBrewIsMineOnServerAndStore() throws Exception {
        // Public and owned by someone else, so the sheet hides edit and delete and the copy goes
        // to `me`.
        Brew brew = stored("someone", true, null);
        BrewDetailActivity detail = open(brew);

        View sheet = openSheet(detail);
        // Not the owner: no edit, no delete.
        assertEquals(View.GONE, sheet.findViewById(R.id.tv_edit).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.tv_delete).getVisibility());
        sheet.findViewById(R.id.tv_copy_brewguide).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.editText);
        // The name field starts with the source brew's name; the test changes it to check that the
        // copy takes the typed name.
        assertEquals("Kenya AA", name.getText().toString());
        name.setText("Kenya AA at home");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(detail::isFinishing);

        // Filtered by `me`, so only the copy is found; the source row belongs to "someone".
        List<ParseBrew> rows = ParseQuery.getQuery(ParseBrew.class).whereEqualTo(ParseBrew.USERID, me).find();
        assertEquals(1, rows.size());
        Brew copy = new Brew(rows.get(0));
        assertEquals("Kenya AA at home", copy.getCoffeeName());
        // The source was public, yet the copy is expected to be private.
        assertFalse(copy.isPublic());
        assertEquals(Arrays.asList("Bloom", "Enjoy"), titles(copy.getStepItems()));
        Brew mine = new BrewDao(RealmUtil.getRealm()).getBrew(copy.getUuid());
        assertEquals(copy.getObjectId(), mine.getObjectId());
        // The stored copy has the server's objectId and the history flag.
        assertTrue(mine.isHistory());
        AddBrewEvent added = EventBus.getDefault().getStickyEvent(AddBrewEvent.class);
        assertEquals(copy.getUuid(), added.getBrew().getUuid());
        // The source brew in the store keeps its name; the copy is a new row, not a change of the
        // original.
        assertEquals("Kenya AA", new BrewDao(RealmUtil.getRealm()).getBrew(brew.getUuid()).getCoffeeName());
    }

    @Test
    public void ownBrewIsSharedEditedAndUploadedFromItsActions() throws Exception {
        Brew brew = stored(me, true, null);
        BrewDetailActivity detail = open(brew);
        // The link the share, copy-link and QR actions are all expected to give: a fixed prefix
        // and the brew's objectId.
        String link = "https://recipes.example/" + brew.getObjectId();

        openSheet(detail).findViewById(R.id.tv_share).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        // Sharing starts a chooser, whose wrapped intent carries the link as text.
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        openSheet(detail).findViewById(R.id.tv_copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Each action dismisses the sheet, so the sheet is opened again before every tap.
        openSheet(detail).findViewById(R.id.tv_edit).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals(AddBrewActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(AddBrewActivity.Mode.EDIT.toString(), edit.getStringExtra("mode"));
        assertEquals(brew.getUuid(), edit.getStringExtra("uuid"));
        // The saved edit (AddBrewActivity posts it) replaces what the screen shows.
        brew.setCoffeeName("Kenya AB");
        brew.setStepItems(brew.getStepItems().subList(0, 1));
        // The screen reacts to UpdateBrewEvent; idling lets the refresh run before the views are
        // read.
        EventBus.getDefault().post(new UpdateBrewEvent(brew));
        idle();
        assertEquals("Kenya AB", text(detail, R.id.tv_coffee_name));
        // subList(0, 1) left one of the two steps, so the list shrinks to one item.
        assertEquals(1, ((RecyclerView) detail.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // Connecting to the scale asks for confirmation before the upload screen is started.
        click(detail, R.id.tv_connect);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent upload = shadowOf(detail).getNextStartedActivity();
        assertEquals(BrewguideUploadActivity.class.getName(), upload.getComponent().getClassName());
        // A stored brew is handed on by its uuid; the scanned test below expects the brew object
        // instead.
        assertEquals(brew.getUuid(), upload.getStringExtra("uuid"));
    }

    /** The QR code comes from the brew website (a local stand-in) and reads back as the brew's link. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrCodeShowsTheBrewsLinkAndIsSaved() throws Exception {
        // Brew must be public here, as the QR code encodes its public link.
        Brew brew = stored(me, true, null);
        BrewDetailActivity detail = open(brew);

        // NATIVE graphics mode lets the bitmap hold real pixels, so the QR code can be decoded
        // from it.
        openSheet(detail).findViewById(R.id.tv_qr_code).performClick();
        Dialog qrCode = ShadowDialog.getLatestDialog();
        ImageView image = qrCode.findViewById(R.id.imageView_pop);
        // Picasso hands finished images over in batches, on a delay of the (paused) clock.
        Wait.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The check is on width 600, so it passes only once the loaded QR image has replaced
            // what the view showed before.
            return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 600;
        });
        String text = BitmapUtil.getQRCodeFromBitmap(((BitmapDrawable) image.getDrawable()).getBitmap());
        // The decoded text is the brew's link; getQRCodeInUrl takes the objectId back out of it.
        assertEquals(brew.getObjectId(), Util.getQRCodeInUrl(text));

        qrCode.findViewById(R.id.tv_saveQrCode).performClick();
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
    }

    /** A brew loaded from the server and not stored: shown, but neither bookmarked, edited nor deleted. */
    @Test
    public void scannedBrewShowsAndIsHandedOnItself() throws Exception {
        // Put on the server only, never in the store, as a scanned brew is.
        Brew brew = new Brew(Brews.onServer(brew(me, true)));
        Bundle extras = new Bundle();
        extras.putSerializable("scaned_brew", brew);
        BrewDetailActivity detail = start(new Intent(app, BrewDetailActivity.class).putExtras(extras));

        assertEquals("Kenya AA", text(detail, R.id.tv_coffee_name));
        // This brew did not go through `stored`, which sets 93; the expectation is its own
        // temperature, shown in Celsius as setUp restored the unit.
        assertEquals("92.0", text(detail, R.id.tv_temperature));
        assertEquals(View.GONE, detail.findViewById(R.id.imageView_verified).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.imageView_private_on).getVisibility());
        assertEquals(2, ((RecyclerView) detail.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // The bookmark action is hidden, as there is no stored row to mark.
        assertFalse(((androidx.appcompat.widget.Toolbar) detail.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_mark_brew).isVisible());
        View sheet = openSheet(detail);
        assertEquals(View.GONE, sheet.findViewById(R.id.tv_edit).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.tv_delete).getVisibility());

        click(detail, R.id.tv_connect);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent upload = shadowOf(detail).getNextStartedActivity();
        // With no stored row there is no uuid to pass, so the upload screen gets the brew itself
        // under "scaned_brew".
        assertNull(upload.getStringExtra("uuid"));
        assertEquals(brew.getUuid(), ((Brew) upload.getSerializableExtra("scaned_brew")).getUuid());
    }

    @Test
    public void brewNoLongerStoredClosesAndAsksForSync() {
        // A uuid made fresh for this test, so no stored brew has it.
        BrewDetailActivity detail = start(new Intent(app, BrewDetailActivity.class).putExtra("uuid", unique("gone-")));

        assertTrue(detail.isFinishing());
        assertEquals(app.getString(R.string.brewguide_null_err_msg), ShadowToast.getTextOfLatestToast());
        // Index 0: the sync request is the first event the test receives, posted while the screen
        // was starting.
        assertTrue(events.get(0) instanceof SyncBrewsEvent);
    }

    /** A brew with two steps, as AddBrewActivity writes it, and a roastery website. */
    private Brew brew(String userId, boolean isPublic) {
        // Built but not saved anywhere; `stored` and the scanned test decide where it goes.
        Brew brew = Brews.twoStepBrew(userId, isPublic);
        // Without a scheme, which the website test relies on.
        brew.setWebsite("roastery.example");
        return brew;
    }

    /** The brew on the server and in the store, as a sync leaves it. */
    private Brew stored(String userId, boolean isPublic, List<Bitmap> photos) throws Exception {
        Brew brew = brew(userId, isPublic);
        // Fixed at 93 °C so the Fahrenheit test has a known value to convert.
        brew.setTemperature(93);
        if (photos != null) {
            brew.setImgs(photos);
        }
        // The server returns the row with its objectId, and the store gets that version, so the
        // screen can show "#" + objectId.
        Brew stored = new Brew(Brews.onServer(brew));
        new BrewDao(RealmUtil.getRealm()).insert(stored);
        return stored;
    }

    private BrewDetailActivity open(Brew brew) {
        return start(new Intent(app, BrewDetailActivity.class).putExtra("uuid", brew.getUuid()));
    }

    private BrewDetailActivity start(Intent intent) {
        // setup() runs the screen through create, start, resume and becoming visible; the idle
        // after it runs what those steps posted.
        ActivityController<BrewDetailActivity> controller = Robolectric.buildActivity(BrewDetailActivity.class, intent).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    /** Taps the more-actions icon in the title bar; returns the sheet's content. */
    private static View openSheet(BrewDetailActivity detail) {
        click(detail, R.id.action_settings);
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        // The sheet's content view is the parent of its share entry, so every action can be found
        // from it.
        return (View) sheet.findViewById(R.id.tv_share).getParent();
    }

    private static List<String> titles(List<Step> steps) {
        List<String> titles = new ArrayList<>();
        for (Step step : steps) {
            titles.add(step.getStepTitle());
        }
        return titles;
    }

    /**
     * Idles after the click, as most handlers post work or show dialogs that the next line reads.
     */
    private static void click(BrewDetailActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static String text(BrewDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs the main looper's due tasks only; it does not advance the clock, which the QR test
        // does with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
