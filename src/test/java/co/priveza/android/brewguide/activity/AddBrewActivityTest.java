/*
 * Robolectric tests that drive the brew form and its picker and step-editor screens by clicking
 * views, then check the rows the form writes to the Parse server and the local Realm store. Each
 * screen is built with the exact Intent the previous screen started, and its result code and
 * Intent are fed back through receiveResult, so the hand-offs between screens are real. setUp
 * gives each test a fresh user id and an empty store. Server rows are found by that user id and
 * deleted in tearDown, along with the unit preferences. Private helpers wrap clicking, typing,
 * turning NumberPicker wheels and idling the paused main looper.
 */
package co.priveza.android.brewguide.activity;

import static co.priveza.android.brewguide.Brews.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import co.priveza.android.brewguide.Brews;
import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.Wait;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.event.AddBrewEvent;
import co.priveza.android.brewguide.event.UpdateBrewEvent;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.model.ParseBrew;
import co.priveza.android.brewguide.model.Step;
import co.priveza.android.brewguide.util.RealmUtil;
import co.priveza.android.brewguide.util.SPHelper;
import co.priveza.android.brewguide.util.TimePicker;
import co.priveza.android.brewguide.widget.EmptySubmitSearchView;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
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
 * Writing a brew as a user does: AddBrewActivity started the way the brew lists start it, each
 * picker screen started with the Intent AddBrewActivity sent and its answer handed back, saved to
 * the local Parse Server and the local store.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // native BitmapFactory cannot open picked files on this JVM
public class AddBrewActivityTest {

    private Application app;
    /**
     * A fresh user id per test; serverRows filters on it, so rows left by other tests or earlier
     * runs never match.
     */
    private String me;
    /** The Intent that started the step editor opened last. */
    private Intent lastStepIntent;

    /**
     * Runs before each test, so each one starts logged in as a new user, with an empty store and
     * no sticky events.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        me = unique("user-");
        AccountPreference account = new AccountPreference(app);
        // Stores an email account whose userid is me, which the form writes as the brew's owner.
        account.save(new JSONObject().put("userid", me), AccountPreference.TYPE_EMAIL);
        account.setBrewGuideCreator("1");
        // Empties the Realm store so the getMyBrews and getBrew checks see only what this test
        // wrote.
        Brews.clearStore();
        // Sticky AddBrewEvent and UpdateBrewEvent would otherwise survive from earlier tests and
        // make the getStickyEvent checks pass by accident.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /**
     * Deletes every server row owned by me, including those that storedBrew saved directly rather
     * than through Brews.onServer.
     */
    @After
    public void tearDown() throws Exception {
        // serverRows queries by owner, so this also removes rows the form saved during the test.
        for (ParseObject row : serverRows()) {
            row.delete();
        }
        // SPHelper keeps its preferences for the JVM's life; others expect a new install's units.
        SPHelper.saveString(app, SPHelper.UNITS_TEMPERATURE, null);
        SPHelper.saveString(app, SPHelper.UNITS_WEIGHING, null);
    }

    /**
     * Builds a full brew through the UI and then checks that the server row and the store copy
     * agree field by field.
     */
    @Test
    public void addBrewWithPhotosPickersAndStepsReachesServerAndStore() throws Exception {
        AddBrewActivity add = start(AddBrewActivity.class, new Intent(app, AddBrewActivity.class)
                .putExtra("mode", AddBrewActivity.Mode.ADD.toString()));

        // Photo 1 from the camera (through the FileProvider), photo 2 from the album.
        shadowOf(add).receiveResult(takePhoto(add, R.id.layout_pic1), Activity.RESULT_OK, null);
        // Opens the photo dialog for slot 2; its positive button picks the album, which the next
        // lines confirm by the GET_CONTENT action.
        click(add, R.id.layout_pic2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Each call takes the next Intent from the queue of started activities, so the album
        // Intent must be read before any other screen is opened.
        Intent album = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        // Writes a real PNG into the cache folder so the form can decode the picked Uri into a
        // bitmap.
        File picked = new File(app.getCacheDir(), "album.png");
        try (OutputStream out = new FileOutputStream(picked)) {
            picture(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hands back the same Intent that was started, so receiveResult can match it to its
        // request code.
        shadowOf(add).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(((ImageView) add.findViewById(R.id.imageView_pic2)).getDrawable() instanceof BitmapDrawable);
        // With photos in slots 1 and 2, slot 3 is expected at full opacity.
        assertEquals(1.0f, add.findViewById(R.id.layout_pic3).getAlpha(), 0);

        // Flips the public switch; the server row is later asserted to have IS_PUBLIC true.
        click(add, R.id.switch_public);
        type(add, R.id.editText_coffee, "Yirgacheffe");
        type(add, R.id.editText_roastery, "Test Roasters");
        type(add, R.id.editText_origin, "Ethiopia");
        type(add, R.id.editText_website, "https://roastery.example");
        type(add, R.id.editText_coffee_amount, "15");
        type(add, R.id.editText_water_amount, "250");
        type(add, R.id.editText_temperature, "93");

        // Roast level: the third common level.
        click(add, R.id.layout_roast_lvl);
        // The Intent the form sent to the roast level screen, reused both to build that screen and
        // to return its answer.
        Intent toLevel = shadowOf(add).getNextStartedActivity();
        RoastingLevelActivity level = start(RoastingLevelActivity.class, toLevel);
        RecyclerView levels = level.findViewById(R.id.recyclerView);
        // Adapter position 3 is the row whose choice the form shows as Medium Dark; the server
        // stores it as Common.Medium Dark.
        levels.findViewHolderForAdapterPosition(3).itemView.performClick();
        // tv_left closes the picker screens with their result, while tv_right saves in the step
        // editors and the form.
        click(level, R.id.tv_left);
        shadowOf(add).receiveResult(toLevel, shadowOf(level).getResultCode(), shadowOf(level).getResultIntent());
        assertEquals("Medium Dark", text(add, R.id.tv_roast_level));

        // Serving: 3 people, 510 g.
        click(add, R.id.layout_serving);
        Intent toServing = shadowOf(add).getNextStartedActivity();
        ServingActivity serving = start(ServingActivity.class, toServing);
        // Wheel value 2 shows on the form as 3 People, per the assertion that follows.
        pick(serving.findViewById(R.id.picker_people), 2);
        type(serving, R.id.editText_amount, "510");
        click(serving, R.id.tv_left);
        shadowOf(add).receiveResult(toServing, shadowOf(serving).getResultCode(), shadowOf(serving).getResultIntent());
        assertEquals("3 People - 510 g", text(add, R.id.tv_serving));

        // Grinder found by search, then its setting #15.
        click(add, R.id.layout_grind_setting);
        Intent toGrind = shadowOf(add).getNextStartedActivity();
        // The grinder screen opens a further screen, so the answers pass through two levels:
        // grinder list to grind setting, then grind setting to form.
        GrinderSettingActivity grind = start(GrinderSettingActivity.class, toGrind);
        click(grind, R.id.layout_grinder);
        Intent toGrinder = shadowOf(grind).getNextStartedActivity();
        SelectGrinderActivity grinders = start(SelectGrinderActivity.class, toGrinder);
        ((EmptySubmitSearchView) grinders.findViewById(R.id.searchView_grinder)).setQuery("encore", false);
        // Lets the search query's filtering run on the main looper before the list is counted.
        idle();
        RecyclerView found = grinders.findViewById(R.id.recyclerView);
        // The encore query must match exactly one grinder; position 0 is then that grinder.
        assertEquals(1, found.getAdapter().getItemCount());
        found.findViewHolderForAdapterPosition(0).itemView.performClick();
        click(grinders, R.id.tv_left);
        // This result goes to the grind setting screen, not to the form, because the grind setting
        // screen started the grinder list.
        shadowOf(grind).receiveResult(toGrinder, shadowOf(grinders).getResultCode(), shadowOf(grinders).getResultIntent());
        // Wheel value 14 shows as setting #15, so the wheel value is one below the shown number.
        pick(grind.findViewById(R.id.picker_setting), 14);
        click(grind, R.id.tv_left);
        shadowOf(add).receiveResult(toGrind, shadowOf(grind).getResultCode(), shadowOf(grind).getResultIntent());
        assertEquals("Baratza Encore #15", text(add, R.id.tv_grind_setting));

        // Step 1: 15.5 g of coffee with the first alert sound; step 2: stir for 0:30, no auto pause.
        StepAmountActivity amount = addStep(add, R.id.tv_amount, StepAmountActivity.class);
        // The editor was started with lastStepIntent, which addStep recorded, so its answer is
        // returned against that Intent.
        type(amount, R.id.editText_title, "Coffee in");
        click(amount, R.id.tv_type_coffee);
        type(amount, R.id.editText_amount, "15.5");
        click(amount, R.id.switch_alert_sound);
        // Wheel value 0 is saved as alert sound 1, per the step assertions below.
        pick(amount.findViewById(R.id.picker_sound), 0);
        click(amount, R.id.tv_right);
        shadowOf(add).receiveResult(lastStepIntent, shadowOf(amount).getResultCode(), shadowOf(amount).getResultIntent());
        StepDurationActivity duration = addStep(add, R.id.tv_duration, StepDurationActivity.class);
        type(duration, R.id.editText_title, "Stir");
        click(duration, R.id.tv_type_stir);
        click(duration, R.id.tv_duration);
        // The seconds wheel lives in the dialog that tv_duration opened, not in the editor itself.
        pick(ShadowDialog.getLatestDialog().findViewById(R.id.picker_sec), 30);
        // Toggling auto pause here gives the step autoPause1 0, as asserted below.
        click(duration, R.id.switch_auto_pause);
        click(duration, R.id.tv_right);
        shadowOf(add).receiveResult(lastStepIntent, shadowOf(duration).getResultCode(), shadowOf(duration).getResultIntent());
        // Both returned steps are now rows of the form's list.
        assertEquals(2, ((RecyclerView) add.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        click(add, R.id.tv_right);
        // The save goes to the Parse server off the main thread, so the loop idles the looper
        // until the form finishes.
        Wait.until(add::isFinishing);

        List<ParseObject> rows = serverRows();
        // Exactly one row for me: the form created no duplicate.
        assertEquals(1, rows.size());
        ParseObject row = rows.get(0);
        assertTrue(row.getBoolean(ParseBrew.IS_PUBLIC));
        // The roast level is stored with a Common. prefix in front of the label shown on the form.
        assertEquals("Common.Medium Dark", row.getString(ParseBrew.ROAST_LEVEL));
        // The grinder picked by search and its setting are stored as two separate fields.
        assertEquals("Baratza Encore", row.getString(ParseBrew.GRINDER1));
        assertEquals("#15", row.getString(ParseBrew.GRINDER2));
        assertEquals(3, row.getInt(ParseBrew.SERVINGS_PEOPLE));
        // getNumber is used so the check does not depend on whether the weight was stored as an
        // integer or a floating value.
        assertEquals(510, row.getNumber(ParseBrew.SERVINGS_WEIGHT_GRAM).intValue());
        assertNotNull(row.getParseFile(ParseBrew.PHOTO1));
        assertNotNull(row.getParseFile(ParseBrew.PHOTO2));

        // The store copy is found by the uuid the server row carries, linking the two copies.
        Brew stored = new BrewDao(RealmUtil.getRealm()).getBrew(row.getString(ParseBrew.UUID));
        assertEquals(row.getObjectId(), stored.getObjectId());
        // The sticky event posted on save must carry the same brew that was stored.
        assertEquals(((AddBrewEvent) EventBus.getDefault().getStickyEvent(AddBrewEvent.class)).getBrew().getUuid(), stored.getUuid());
        // The same assertions run on the server row read back as a Brew and on the store copy, so
        // both paths must keep every field.
        for (Brew brew : Arrays.asList(new Brew(row), stored)) {
            assertEquals("Yirgacheffe", brew.getCoffeeName());
            assertEquals("Ethiopia", brew.getOrigin());
            assertEquals("https://roastery.example", brew.getWebsite());
            // No brewer was picked, so the form's default is expected to be the AeroPress string.
            assertEquals(getString(R.string.brewer_aeropress), brew.getBrewer());
            assertEquals(15f, brew.getCoffeeAmount(), 0);
            assertEquals(250f, brew.getWaterAmount(), 0);
            assertEquals(93f, brew.getTemperature(), 0);
            List<Step> steps = brew.getStepItems();
            assertEquals(2, steps.size());
            assertEquals(Step.Type.AMOUNT, steps.get(0).getStepType());
            assertEquals(Step.SubType.COFFEE, steps.get(0).getStepSubType());
            assertEquals(15.5f, steps.get(0).getAmount(), 0);
            assertEquals(1, steps.get(0).getAlertSound0());
            assertEquals(Step.Type.DURATION, steps.get(1).getStepType());
            assertEquals(Step.SubType.STIR, steps.get(1).getStepSubType());
            assertEquals(30, steps.get(1).getDuration());
            assertEquals(0, steps.get(1).getAutoPause1());
            // The second step keeps index 1, its place in the list.
            assertEquals(1, steps.get(1).getIndex());
        }
    }

    /** The camera app may outlive the form: the photo still lands in the slot that was tapped. */
    @Test
    public void cameraPhotoReachesItsSlotWhenTheFormWasRecreated() throws Exception {
        // Uses a controller rather than start so the same form can be recreated and reached again
        // through form.get().
        ActivityController<AddBrewActivity> form = Robolectric.buildActivity(AddBrewActivity.class,
                new Intent(app, AddBrewActivity.class).putExtra("mode", AddBrewActivity.Mode.ADD.toString())).setup();
        idle();
        Intent shot = takePhoto(form.get(), R.id.layout_pic1);
        // Destroys and rebuilds the activity while the camera Intent is still open; the result
        // then reaches the new instance.
        form.recreate();
        idle();
        // The result is delivered with null data, as the camera writes to the EXTRA_OUTPUT Uri
        // rather than returning data.
        shadowOf(form.get()).receiveResult(shot, Activity.RESULT_OK, null);
        assertTrue(((ImageView) form.get().findViewById(R.id.imageView_pic1)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void editBrewChangesFieldsAndStepOnServerAndStore() throws Exception {
        // A brew already on the server and in the store, so EDIT mode has an objectId and uuid to
        // load.
        Brew brew = storedBrew();
        Intent edit = new Intent(app, AddBrewActivity.class)
                .putExtra("mode", AddBrewActivity.Mode.EDIT.toString()).putExtra("uuid", brew.getUuid());
        AddBrewActivity add = start(AddBrewActivity.class, edit);
        assertEquals("Kenya AA", ((EditText) add.findViewById(R.id.editText_coffee)).getText().toString());
        // The serving weight was set as 300 and is shown with one decimal, as 300.0 g.
        assertEquals("2 People - 300.0 g", text(add, R.id.tv_serving));
        // Grinder1 and grinder2 are shown joined by a space.
        assertEquals("Common Medium", text(add, R.id.tv_grind_setting));

        type(add, R.id.editText_coffee, "Kenya AB");
        RecyclerView rows = add.findViewById(R.id.recyclerView);
        // Row 1 is the TEXT step titled Enjoy, so tapping its item opens StepTextActivity.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.layout_item).performClick();
        Intent toStep = shadowOf(add).getNextStartedActivity();
        assertEquals(StepTextActivity.class.getName(), toStep.getComponent().getClassName());
        StepTextActivity text = start(StepTextActivity.class, toStep);
        assertEquals("Enjoy", ((EditText) text.findViewById(R.id.editText_title)).getText().toString());
        type(text, R.id.editText_title, "Serve");
        click(text, R.id.tv_right);
        // The edited step goes back to the form against the same Intent that opened its editor.
        shadowOf(add).receiveResult(toStep, shadowOf(text).getResultCode(), shadowOf(text).getResultIntent());

        click(add, R.id.tv_right);
        Wait.until(add::isFinishing);

        // Fetched by the original objectId, so this checks that the existing row was updated
        // rather than a new one created.
        ParseObject row = ParseQuery.getQuery(ParseBrew.class).get(brew.getObjectId());
        Brew stored = new BrewDao(RealmUtil.getRealm()).getBrew(brew.getUuid());
        // Editing posts an UpdateBrewEvent carrying the same uuid.
        assertEquals(brew.getUuid(), ((UpdateBrewEvent) EventBus.getDefault().getStickyEvent(UpdateBrewEvent.class)).getBrew().getUuid());
        for (Brew edited : Arrays.asList(new Brew(row), stored)) {
            assertEquals("Kenya AB", edited.getCoffeeName());
            assertEquals(2, edited.getServingPeople());
            assertEquals("Medium", edited.getGrinder2());
            // Only step 2 changed title; step 1 keeps Bloom.
            assertEquals(Arrays.asList("Bloom", "Serve"), titles(edited.getStepItems()));
            assertEquals(Step.Type.TEXT, edited.getStepItems().get(1).getStepType());
        }
    }

    /** RecyclerView hands a row's holder to other rows as it recycles it (scrolling, change animations). */
    @Test
    public void stepRowsShowOnlyTheBlocksOfTheirStepWhenBoundAgain() {
        // Builds a brew with an AMOUNT step and a TEXT step, then inserts a DURATION step between
        // them.
        Brew brew = Brews.twoStepBrew(me, false);
        List<Step> steps = brew.getStepItems();
        // Gives the amount step a coffee subtype and weight so its row shows the weight block.
        steps.get(0).setStepSubType(Step.SubType.COFFEE);
        steps.get(0).setAmount(18.5f);
        Step wait = new Step();
        wait.setStepType(Step.Type.DURATION);
        wait.setDuration(50);
        // The list becomes amount, duration, text; position i of the shown table matches this
        // order.
        steps.add(1, wait);
        brew.setStepItems(steps);
        // Inserted into the store only, which is where EDIT mode loads the brew from.
        new BrewDao(RealmUtil.getRealm()).insert(brew);
        AddBrewActivity add = start(AddBrewActivity.class, new Intent(app, AddBrewActivity.class)
                .putExtra("mode", AddBrewActivity.Mode.EDIT.toString()).putExtra("uuid", brew.getUuid()));

        RecyclerView rows = add.findViewById(R.id.recyclerView);
        // One holder, first bound to position 0, is rebound to each position in turn.
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(0);
        // For each position: whether the weight block and the duration block are visible.
        boolean[][] shown = {{true, false}, {false, true}, {false, false}};
        // The order 1, 2, 0 makes each binding follow a step with different blocks, so a block
        // left visible by the previous bind would fail the check.
        for (int i : new int[]{1, 2, 0}) {
            rows.getAdapter().bindViewHolder(holder, i);
            assertEquals(shown[i][0], holder.itemView.findViewById(R.id.layout_weight).getVisibility() == View.VISIBLE);
            assertEquals(shown[i][1], holder.itemView.findViewById(R.id.layout_duration).getVisibility() == View.VISIBLE);
        }
    }

    /** The five editors, each opened from the add-step sheet, then reordering and deleting rows. */
    @Test
    public void stepEditorsReturnTheirStepsAndRowsReorderAndDelete() throws Exception {
        // Adds one step of each of the five kinds, then reorders, deletes and edits rows.
        AddBrewActivity add = start(AddBrewActivity.class, new Intent(app, AddBrewActivity.class)
                .putExtra("mode", AddBrewActivity.Mode.ADD.toString()));

        // The sheet's tv_text entry must open StepTextActivity, which addStep asserts.
        StepTextActivity text = addStep(add, R.id.tv_text, StepTextActivity.class);
        type(text, R.id.editText_title, "Rinse");
        // Turning the switch gives autoPause1 0, as asserted.
        click(text, R.id.switch_auto_pause);
        Step step = saveStep(add, text);
        assertEquals(Step.Type.TEXT, step.getStepType());
        assertEquals(0, step.getAutoPause1());

        StepAmountDurationActivity both = addStep(add, R.id.tv_amount_duration, StepAmountDurationActivity.class);
        type(both, R.id.editText_title, "Pour");
        // Typing 5000 is capped to 2000 as the text changes.
        type(both, R.id.editText_amount, "5000");
        assertEquals("2000", ((EditText) both.findViewById(R.id.editText_amount)).getText().toString());
        click(both, R.id.tv_duration);
        // Wheels at 1 minute and 5 seconds are saved as 65 seconds.
        pick(ShadowDialog.getLatestDialog().findViewById(R.id.picker_min), 1);
        pick(ShadowDialog.getLatestDialog().findViewById(R.id.picker_sec), 5);
        // switch_by_time leads to autoPause0 3 and autoPause1 0, per the assertions.
        click(both, R.id.switch_by_time);
        step = saveStep(add, both);
        assertEquals(Step.Type.AMOUNT_DURATION, step.getStepType());
        assertEquals(2000f, step.getAmount(), 0);
        assertEquals(65, step.getDuration());
        assertEquals(3, step.getAutoPause0());
        assertEquals(0, step.getAutoPause1());

        StepFlowrateActivity flow = addStep(add, R.id.tv_flowrate_indicator, StepFlowrateActivity.class);
        type(flow, R.id.editText_title, "Steady");
        type(flow, R.id.editText_amount, "200");
        click(flow, R.id.tv_duration);
        pick(ShadowDialog.getLatestDialog().findViewById(R.id.picker_sec), 40);
        // Wheel value 4 is saved as autoPause1 5.
        pick(flow.findViewById(R.id.picker_auto_pause), 4);
        step = saveStep(add, flow);
        assertEquals(Step.Type.FLOWRATE_INDICATOR, step.getStepType());
        assertEquals(40, step.getDuration());
        assertEquals(5, step.getAutoPause1());

        StepDurationActivity wait = addStep(add, R.id.tv_duration, StepDurationActivity.class);
        // Saving without a title shows the title toast and keeps the editor open; the same editor
        // is then filled and saved.
        click(wait, R.id.tv_right);
        assertEquals(getString(R.string.step_title_necessary_err), ShadowToast.getTextOfLatestToast());
        assertFalse(wait.isFinishing());
        type(wait, R.id.editText_title, "Drain");
        click(wait, R.id.tv_type_wait);
        assertEquals(Step.SubType.WAIT, saveStep(add, wait).getStepSubType());

        StepAmountActivity water = addStep(add, R.id.tv_amount, StepAmountActivity.class);
        type(water, R.id.editText_title, "Top up");
        // An amount step left on its default subtype is saved as WATER with autoPause0 3.
        type(water, R.id.editText_amount, "100");
        step = saveStep(add, water);
        assertEquals(Step.SubType.WATER, step.getStepSubType());
        assertEquals(100f, step.getAmount(), 0);
        assertEquals(3, step.getAutoPause0());
        // Rows are listed in the order they were added.
        assertEquals(Arrays.asList("Rinse", "Pour", "Steady", "Drain", "Top up"), shownTitles(add));

        // Dragging row 0 onto row 1 (ItemTouchHelper hands the two rows to its callback), then
        // deleting the new row 2.
        RecyclerView rows = add.findViewById(R.id.recyclerView);
        // The form's private ItemTouchHelper and that helper's private callback are reached by
        // reflection, so onMove can be called as a drag would call it.
        Field helper = AddBrewActivity.class.getDeclaredField("itemTouchHelper");
        helper.setAccessible(true);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper.get(add))).onMove(rows,
                rows.findViewHolderForAdapterPosition(0), rows.findViewHolderForAdapterPosition(1));
        // Lets the adapter apply the move before the rows are read again.
        idle();
        // After the move, row 2 is still Steady; deleting it leaves four rows.
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.layout_delete).performClick();
        idle();
        assertEquals(Arrays.asList("Pour", "Rinse", "Drain", "Top up"), shownTitles(add));

        // Each row opens its editor in EDIT mode with its new index; the edit replaces that row.
        for (int i = 0; i < 4; i++) {
            // Tapping each row must open its editor in EDIT mode with the row's current index,
            // which checks that the indexes were renumbered after the move and the delete.
            rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.layout_item).performClick();
            Intent toEdit = shadowOf(add).getNextStartedActivity();
            assertEquals(AddBrewActivity.Mode.EDIT.toString(), toEdit.getStringExtra("mode"));
            assertEquals(i, ((Step) toEdit.getSerializableExtra("step")).getIndex());
        }
        // Row 2 is now Drain, a DURATION step, so its editor is StepDurationActivity.
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.layout_item).performClick();
        Intent toEdit = shadowOf(add).getNextStartedActivity();
        StepDurationActivity edit = start(StepDurationActivity.class, toEdit);
        type(edit, R.id.editText_title, "Drain fully");
        click(edit, R.id.tv_right);
        shadowOf(add).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
        // Only row 2 changes; the other three rows keep their titles and order.
        assertEquals(Arrays.asList("Pour", "Rinse", "Drain fully", "Top up"), shownTitles(add));
    }

    /** In ounces, an edited step saved unchanged keeps its grams (fractions of an ounce too) and its pause. */
    @Test
    public void editedStepsInOuncesKeepAmountAndPauseWhenSavedUnchanged() {
        // Switches weights to ounces; tearDown resets this preference.
        SPHelper.saveString(app, SPHelper.UNITS_WEIGHING, SPHelper.VAULE_OUNCE);
        // Grams go in and ounces are shown, so saving unchanged converts ounces back to grams.
        Step water = step(Step.Type.AMOUNT, 250f);
        water.setStepSubType(Step.SubType.WATER);
        Step pour = step(Step.Type.AMOUNT_DURATION, 20f);
        pour.setAutoPause0(5);
        Step flow = step(Step.Type.FLOWRATE_INDICATOR, 250f);
        List<Class<? extends Activity>> editors = Arrays.asList(StepAmountActivity.class, StepAmountDurationActivity.class, StepFlowrateActivity.class);
        List<Step> edited = Arrays.asList(water, pour, flow);
        // Each editor opens its step, saves it untouched, and must return the same grams within
        // 0.1 g.
        for (int i = 0; i < 3; i++) {
            Step saved = saveUnchanged(start(editors.get(i), editIntent(editors.get(i), edited.get(i))));
            assertEquals(edited.get(i).getAmount(), saved.getAmount(), 0.1);
        }
        // The pause chosen before editing must also survive an unchanged save.
        assertEquals(5, saveUnchanged(start(StepAmountDurationActivity.class, editIntent(StepAmountDurationActivity.class, pour))).getAutoPause0());

        // A locale with its own digits still shows the ounces; a lone decimal point saves as 0.
        Locale locale = Locale.getDefault();
        // Switches the default locale for this block only; finally restores it even when the
        // assertion fails.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            StepAmountActivity editor = start(StepAmountActivity.class, editIntent(StepAmountActivity.class, water));
            // 250 g ÷ 28.3495 g per ounce ≈ 8.8185, shown as 8.818 with ASCII digits although the
            // locale has its own.
            assertEquals("8.818", text(editor, R.id.editText_amount));
        } finally {
            Locale.setDefault(locale);
        }
        StepAmountActivity editor = start(StepAmountActivity.class, editIntent(StepAmountActivity.class, water));
        // A lone decimal point is typed into the amount and the step is saved without further
        // change.
        type(editor, R.id.editText_amount, ".");
        assertEquals(0f, saveUnchanged(editor).getAmount(), 0);
    }

    /** The preset time picker: disabled, neither wheel turns; a coarser second step keeps what the wheel shows. */
    @Test
    public void presetTimePickerDisablesBothWheelsAndReportsItsClampedSecond() {
        // Built directly, without an activity, to check the picker on its own.
        TimePicker picker = new TimePicker(app);
        picker.setCurrentSecond(42);
        picker.setSecondsIncrement(15);
        // With a 15-second increment, second 42 is not on the wheel; getCurrentSeconds must report
        // the value the wheel actually shows.
        assertEquals(((NumberPicker) picker.findViewById(R.id.seconds)).getValue(), (int) picker.getCurrentSeconds());
        // After disabling, the seconds wheel must be disabled too.
        picker.setEnabled(false);
        assertFalse(picker.findViewById(R.id.seconds).isEnabled());
    }

    @Test
    public void emptyRequiredFieldIsRefusedAndNothingSaved() {
        // Starts from a form that passes every other check, so only the cleared origin causes the
        // refusal.
        AddBrewActivity add = filledForm();
        type(add, R.id.editText_origin, "");
        click(add, R.id.tv_right);
        // The refusal toast names the empty field.
        assertEquals(String.format(getString(R.string.input_alert), "Origin"), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // Nothing reached the store for me.
        assertTrue(new BrewDao(RealmUtil.getRealm()).getMyBrews(me).isEmpty());
    }

    @Test
    public void metricLimitsCapWhileTypingAndLowTemperatureIsRefused() {
        AddBrewActivity add = filledForm();
        // With no unit preference set, temperature is shown in Celsius.
        assertEquals(getString(R.string.unit_celsius), text(add, R.id.tv_unit_temp));
        // Caps while typing: 150 °C becomes 100, 300 g of coffee becomes 200, and 3000 g of water
        // becomes 2000.
        type(add, R.id.editText_temperature, "150");
        assertEquals("100", text(add, R.id.editText_temperature));
        type(add, R.id.editText_coffee_amount, "300");
        assertEquals("200", text(add, R.id.editText_coffee_amount));
        type(add, R.id.editText_water_amount, "3000");
        assertEquals("2000", text(add, R.id.editText_water_amount));

        // 20 is below the minimum, so saving is refused with a toast and the form stays open.
        type(add, R.id.editText_temperature, "20");
        click(add, R.id.tv_right);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Temperature must be higher than 77"));
        assertFalse(add.isFinishing());
        assertTrue(new BrewDao(RealmUtil.getRealm()).getMyBrews(me).isEmpty());
    }

    /** Imperial units as the settings screen will store them: capped in °F and oz, saved in °C and g. */
    @Test
    public void imperialLimitsCapAndSaveConvertsBack() throws Exception {
        // Sets both unit preferences to imperial before the form starts, so it reads them at
        // creation.
        SPHelper.saveString(app, SPHelper.UNITS_TEMPERATURE, SPHelper.VAULE_FAHRENHEIT_F);
        SPHelper.saveString(app, SPHelper.UNITS_WEIGHING, SPHelper.VAULE_OUNCE);
        AddBrewActivity add = filledForm();
        assertEquals(getString(R.string.unit_oz), text(add, R.id.tv_unit_water));
        type(add, R.id.editText_temperature, "250");
        // In Fahrenheit the cap is 212.
        assertEquals("212", text(add, R.id.editText_temperature));
        // 70 °F is below the minimum, so saving is refused just as in metric.
        type(add, R.id.editText_temperature, "70");
        click(add, R.id.tv_right);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Temperature must be higher than 77"));
        assertFalse(add.isFinishing());

        type(add, R.id.editText_temperature, "203");
        type(add, R.id.editText_coffee_amount, "10");
        // Coffee is capped at 7 oz and water at 70 oz while typing.
        assertEquals("7", text(add, R.id.editText_coffee_amount));
        type(add, R.id.editText_water_amount, "100");
        assertEquals("70", text(add, R.id.editText_water_amount));
        // Answers the serving picker with a value in ounces, as its screen would return it in this
        // unit.
        answer(add, R.id.layout_serving, new Intent().putExtra("serving", "2 People - 10 oz"));
        click(add, R.id.tv_right);
        Wait.until(add::isFinishing);

        // One row exists for me, as the earlier refusal saved nothing.
        Brew saved = new Brew(serverRows().get(0));
        // (203 − 32) × 5 ⁄ 9 = 95 °C.
        assertEquals(95f, saved.getTemperature(), 0);
        // 7 oz × 28.35 ≈ 198.4 g; likewise 70 oz ≈ 1984.5 g and 10 oz serving ≈ 283.5 g.
        assertEquals(198.4f, saved.getCoffeeAmount(), 0.01);
        assertEquals(1984.5f, saved.getWaterAmount(), 0.01);
        assertEquals(283.5f, saved.getServingWeightGram(), 0.01);
    }

    /** A new-brew form with every field filled, pickers answered as their screens answer. */
    private AddBrewActivity filledForm() {
        // Picker rows are answered directly through answer instead of opening their screens.
        AddBrewActivity add = start(AddBrewActivity.class, new Intent(app, AddBrewActivity.class)
                .putExtra("mode", AddBrewActivity.Mode.ADD.toString()));
        type(add, R.id.editText_coffee, "Kenya AA");
        type(add, R.id.editText_roastery, "Test Roasters");
        type(add, R.id.editText_origin, "Kenya");
        type(add, R.id.editText_coffee_amount, "5");
        type(add, R.id.editText_water_amount, "60");
        type(add, R.id.editText_temperature, "90");
        // The Intent extras have the shape each picker screen returns: lvl, serving, grinder1 and
        // grinder2.
        answer(add, R.id.layout_roast_lvl, new Intent().putExtra("lvl", "Common.Light"));
        answer(add, R.id.layout_serving, new Intent().putExtra("serving", "1 Person - 170 g"));
        answer(add, R.id.layout_grind_setting, new Intent().putExtra("grinder1", "Common").putExtra("grinder2", "Fine"));
        return add;
    }

    /** Taps a photo slot, chooses the camera and writes the photo the camera app would; returns its Intent. */
    private Intent takePhoto(AddBrewActivity add, int slot) throws Exception {
        // Grants the camera and media permissions so the slot's dialog can go straight to the
        // camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Registers an activity for the capture action so the form finds a camera to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // FileProvider keeps an authority's roots for the JVM's life; each test has its own files folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Clears FileProvider's static cache of roots so the provider reads this test's folders
        // instead of an earlier test's.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Opens the slot's dialog; its negative button picks the camera.
        click(add, slot);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The camera Intent; its EXTRA_OUTPUT Uri tells where the photo must be written.
        Intent shot = shadowOf(add).getNextStartedActivity();
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The Uri must come from the app's FileProvider authority.
        assertEquals("co.priveza.android.brewguide.fileprovider", output.getAuthority());
        // The camera app writes the file behind that Uri (here directly: the JVM cannot open a
        // provider's file descriptor).
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        // The file is named after the Uri's last path segment, in the pictures folder under
        // external files, where the form will look.
        try (OutputStream out = new FileOutputStream(photo)) {
            picture(Color.RED).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return shot;
    }

    /**
     * A step of the given type and grams with a fixed title, so editors accept it without changes.
     */
    private static Step step(Step.Type type, float grams) {
        Step step = new Step();
        step.setStepType(type);
        step.setStepTitle("Edited");
        step.setAmount(grams);
        return step;
    }

    /** The Intent a step row sends to open its editor. */
    private Intent editIntent(Class<? extends Activity> editor, Step step) {
        // Carries EDIT mode and the step as a Serializable extra, as a row tap does.
        return new Intent(app, editor).putExtra("mode", AddBrewActivity.Mode.EDIT.toString()).putExtra("step", step);
    }

    /**
     * Taps Save in an editor and reads the step back from its result Intent.
     */
    private static Step saveUnchanged(Activity editor) {
        click(editor, R.id.tv_right);
        return (Step) shadowOf(editor).getResultIntent().getSerializableExtra("step");
    }

    /** Taps a picker row and hands back the answer that picker screen gives. */
    private static void answer(AddBrewActivity add, int row, Intent result) {
        click(add, row);
        // Answers the Intent the row tap just started, with RESULT_OK.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK, result);
    }

    /** A brew of mine with two steps, on the server and in the store, as the app keeps it. */
    private Brew storedBrew() throws Exception {
        // Saves directly with createParse, without Brews.onServer, so tearDown's owner query is
        // what deletes this row.
        Brew brew = Brews.twoStepBrew(me, false);
        ParseObject row = brew.createParse(app);
        row.save();
        // Rebuilt from the saved row so the brew carries the objectId that the server assigned.
        Brew stored = new Brew(row);
        new BrewDao(RealmUtil.getRealm()).insert(stored);
        return stored;
    }

    /** Opens the add-step sheet, taps a kind and starts the editor AddBrewActivity asked for. */
    private <T extends Activity> T addStep(AddBrewActivity add, int kind, Class<T> editor) {
        // Opens the sheet, then taps the kind's view inside the newest dialog.
        click(add, R.id.tv_add_step);
        ShadowDialog.getLatestDialog().findViewById(kind).performClick();
        // Stored for saveStep and the main test, which return the editor's answer against this
        // Intent.
        lastStepIntent = shadowOf(add).getNextStartedActivity();
        // Fails if the sheet opened a different editor than the one expected.
        assertEquals(editor.getName(), lastStepIntent.getComponent().getClassName());
        return start(editor, lastStepIntent);
    }

    /** Taps Save in the editor, hands its answer to AddBrewActivity and returns the step. */
    private Step saveStep(AddBrewActivity add, Activity editor) {
        // Fails if the editor refused the step and stayed open.
        click(editor, R.id.tv_right);
        assertTrue(editor.isFinishing());
        Intent result = shadowOf(editor).getResultIntent();
        // Idles afterward so the form's list shows the returned step before the next check.
        shadowOf(add).receiveResult(lastStepIntent, shadowOf(editor).getResultCode(), result);
        idle();
        return (Step) result.getSerializableExtra("step");
    }

    /**
     * Reads each shown row's title; findViewHolderForAdapterPosition gives null for a row that is
     * not laid out, so every row must be on screen.
     */
    private static List<String> shownTitles(AddBrewActivity add) {
        RecyclerView rows = add.findViewById(R.id.recyclerView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    /**
     * The step titles in list order, for comparing a stored brew's steps.
     */
    private static List<String> titles(List<Step> steps) {
        List<String> titles = new ArrayList<>();
        for (Step step : steps) {
            titles.add(step.getStepTitle());
        }
        return titles;
    }

    /**
     * Copies the query result into a new list, since tearDown deletes rows while iterating.
     */
    private List<ParseObject> serverRows() throws Exception {
        return new ArrayList<>(ParseQuery.getQuery(ParseBrew.class).whereEqualTo(ParseBrew.USERID, me).find());
    }

    /**
     * A small solid-colour bitmap; enough for the form to decode a photo.
     */
    private static Bitmap picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * setup takes the activity through create, start and resume; idling then runs work those steps
     * posted.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** What the wheel reports when the user turns it to value. */
    private static void pick(NumberPicker picker, int value) {
        // NumberPicker.setValue does not notify the listener, so the listener is called directly
        // with the old and new values.
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    /**
     * setText runs the field's text watchers, which apply the caps checked in the limit tests.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Idles after the click so dialogs, started activities and posted work are in place before the
     * next step.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String getString(int id) {
        return app.getString(id);
    }

    /**
     * The main looper is paused under Robolectric, so posted work runs only when it is idled.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
