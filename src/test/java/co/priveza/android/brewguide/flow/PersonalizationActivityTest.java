/*
 * Runs the personalization flow in PersonalizationActivity with a scale connected through Scales,
 * stepping through its fragments by tapping views and posting flow events on the default EventBus.
 * After each step the test reads Brewguide.pearlSStatusEvent, the static status the app holds for
 * the scale, to see which settings reached it, and SPHelper for values kept on the phone. start
 * and tap follow each action with Wait.until so the next fragment is in place before screen()
 * looks it up in the flow's frame layout. Every test calls start, since tearDown ends that
 * controller.
 */
package co.priveza.android.brewguide.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.priveza.android.brewguide.Brewguide;
import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.Scales;
import co.priveza.android.brewguide.Wait;
import co.priveza.android.brewguide.flow.events.OnDefaultPersonalizationEvent;
import co.priveza.android.brewguide.flow.events.OnHelloMessageViewEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizationTimerNotificationEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizationWeightNotificationEvent;
import co.priveza.android.brewguide.fragment.PersonalizationCompleteFragment;
import co.priveza.android.brewguide.fragment.PersonalizationFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingCountdownFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingModeFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingSoundFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingTimerFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingUnitsFragment;
import co.priveza.android.brewguide.util.SPHelper;
import co.priveza.brewguide.events.PearlSModeEvent;
import co.priveza.brewguide.events.PearlSStatusEvent;
import co.priveza.communications.protocol.ver20.ScaleProtocol;

import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The personalization flow against the simulated scale: what each screen sends ends up in the
 * scale's reported settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalizationActivityTest {

    /**
     * Set by start; tearDown uses it, so every test must have called start first.
     */
    private ActivityController<PersonalizationActivity> controller;
    private PersonalizationActivity activity;

    @After
    public void tearDown() {
        // The flow's subscribers stay on the shared EventBus until their screens end.
        controller.pause().stop().destroy();
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(PersonalizationActivity.class, intent).setup();
        activity = controller.get();
        Wait.until(() -> true);
    }

    /**
     * The flow shows one fragment at a time in this container; tests compare its class to tell
     * which step is showing.
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.dynamic_fragment_frame_layout);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        Wait.until(() -> true);
    }

    /**
     * Read on every call rather than kept, so each assertion sees the field as it is at that
     * moment.
     */
    private static PearlSStatusEvent scale() {
        return Brewguide.pearlSStatusEvent;
    }

    /**
     * Starting with "from" set to MainActivity makes the complete button open HomeActivity and
     * clear the task; the manual test, started without it, only finishes.
     */
    @Test
    public void defaultPathSendsDefaultsAndTheChosenUnitThenGoesHome() {
        // As the get-started screen starts it.
        start(new Intent(RuntimeEnvironment.getApplication(), PersonalizationActivity.class).putExtra("from", "MainActivity"));
        Scales.connectThroughScan(activity);
        // A scale set up otherwise before.
        EventBus.getDefault().post(new PearlSModeEvent((short) ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_volume_2022.ordinal(), 0));
        EventBus.getDefault().post(new PearlSModeEvent((short) ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_espresso_mode_2022.ordinal(), 1));
        Wait.until(() -> scale().espressoMode == 1);

        tap(R.id.personalization_button);
        assertTrue(screen() instanceof PersonalizationFragment);
        // The default button skips the manual chain and goes straight to the units screen.
        tap(R.id.default_setting_button);
        assertTrue(screen() instanceof PersonalizationSettingUnitsFragment);
        tap(R.id.radioButton2);
        tap(R.id.btn_next_unit);
        // The complete screen is waited for rather than checked at once, since it may arrive after
        // later main-looper work.
        Wait.until(() -> screen() instanceof PersonalizationCompleteFragment);

        // After the default path: unit 5 from the chosen button, volume back to 3 from the posted
        // 0, espresso back to 0 from 1, weighing mode 1.
        assertEquals(5, scale().unit);
        assertEquals(3, scale().volume);
        assertEquals(0, scale().espressoMode);
        assertEquals(1, scale().weighingMode);

        tap(R.id.complete_start_button);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("co.priveza.android.brewguide.activity.HomeActivity", next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void manualPathSendsEachSettingAndKeepsMessageAndPreset() {
        start(new Intent(RuntimeEnvironment.getApplication(), PersonalizationActivity.class));
        // The scan itself is covered by the default path.
        Scales.connect();
        tap(R.id.personalization_button);
        tap(R.id.manual_setting_button);
        assertTrue(screen() instanceof PersonalizationSettingModeFragment);
        // Connecting sent the phone's unit, not a weighing mode.
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox)).isChecked());
        // The info button opens a dialog titled with the countdown text, and cancel must close it.
        tap(R.id.info_countdown_mode);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.smt_countdown), ((TextView) info.findViewById(R.id.mode_tittle_textview)).getText().toString());
        info.findViewById(R.id.btn_cancel).performClick();
        assertFalse(info.isShowing());

        // Checking espresso and countdown and pressing next sends both; weighing mode stays at 1.
        tap(R.id.checkBox5); // espresso
        tap(R.id.checkBox9); // countdown
        tap(R.id.btn_next_settingmode);
        Wait.until(() -> screen() instanceof PersonalizationSettingCountdownFragment);
        assertEquals(1, scale().espressoMode);
        assertEquals(1, scale().countdownMode);
        assertEquals(1, scale().weighingMode);

        // The second preset is stored as 1 in COUNTDOWN_PRESET_NO, checked at the end.
        tap(R.id.tv_preset2);
        tap(R.id.btn_next);
        assertTrue(screen() instanceof PersonalizationSettingUnitsFragment);
        tap(R.id.radioButton2); // oz
        tap(R.id.btn_next_unit);
        assertTrue(screen() instanceof PersonalizationSettingTimerFragment);
        tap(R.id.radioButton4); // 10 minutes
        tap(R.id.btn_next);
        tap(R.id.radioButton3); // weight notification off
        tap(R.id.btn_next);
        tap(R.id.radioButton2); // timer notification by voice
        tap(R.id.btn_next);
        tap(R.id.radioButton6); // volume mute
        tap(R.id.btn_next);
        ((EditText) activity.findViewById(R.id.field_hello_message)).setText("Good morning");
        tap(R.id.btn_next_hello);
        assertTrue(screen() instanceof PersonalizationCompleteFragment);

        // Each choice arrives as a scale value: 10 minutes as autoOff 2, weight notification off
        // as 2, voice timer notification as 1, mute as volume 0.
        assertEquals(5, scale().unit);
        assertEquals(2, scale().autoOff);
        assertEquals(2, scale().notification_weight);
        assertEquals(1, scale().notification_timer);
        assertEquals(0, scale().volume);
        // The hello message and the preset are read back from SPHelper on the phone.
        assertEquals("Good morning", SPHelper.getString(activity, SPHelper.HELLO_MSG));
        assertEquals(1, SPHelper.getInt(activity, SPHelper.COUNTDOWN_PRESET_NO));

        // Opened from settings, complete returns there.
        tap(R.id.complete_start_button);
        // No activity is started: without the "from" extra, complete only finishes the flow.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void soundScreensKeepTheTappedChoiceOnceTheScaleAnswers() {
        start(new Intent(RuntimeEnvironment.getApplication(), PersonalizationActivity.class));
        Scales.connect();
        // This event brings up the weight notification screen without walking the earlier steps.
        EventBus.getDefault().post(new OnPersonalizationWeightNotificationEvent());
        Wait.until(() -> true);
        // On this screen radioButton1 (sound) is sent as 0 and radioButton3 (off) as 2.
        pickAndWaitForTheScale(R.id.radioButton1); // sound
        assertEquals(0, scale().notification_weight);
        pickAndWaitForTheScale(R.id.radioButton3); // off
        assertEquals(2, scale().notification_weight);
        // Back from the background, the screen still follows the scale.
        controller.pause().stop();
        controller.restart().resume();
        // A voice assistant mode event with value 1, posted after the resume, must show as
        // radioButton2 once 700 ms of main-looper time pass.
        EventBus.getDefault().post(new PearlSModeEvent((short) ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_assistant_mode_voice_pearls_2022.ordinal(), 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(((RadioButton) activity.findViewById(R.id.radioButton2)).isChecked());

        // The timer notification screen uses the same mapping: sound 0, off 2.
        EventBus.getDefault().post(new OnPersonalizationTimerNotificationEvent());
        Wait.until(() -> true);
        pickAndWaitForTheScale(R.id.radioButton1);
        assertEquals(0, scale().notification_timer);
        pickAndWaitForTheScale(R.id.radioButton3);
        assertEquals(2, scale().notification_timer);
    }

    /** Checked at once, and still past the screen's 500 ms lock and the scale's answer. */
    private void pickAndWaitForTheScale(int id) {
        tap(id);
        assertTrue(((RadioButton) activity.findViewById(id)).isChecked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(((RadioButton) activity.findViewById(id)).isChecked());
    }

    @Test
    public void backStepsThroughTheManualChainThenRestarts() {
        start(new Intent(RuntimeEnvironment.getApplication(), PersonalizationActivity.class));
        // This event jumps straight to the hello message screen, so each back press should walk
        // one step back along the manual chain.
        EventBus.getDefault().post(new OnHelloMessageViewEvent());
        Wait.until(() -> true);

        // Sound, timer, units, mode, then the choice screen: the manual chain in reverse.
        Class<?>[] expected = {PersonalizationSettingSoundFragment.class, PersonalizationSettingTimerFragment.class,
                PersonalizationSettingUnitsFragment.class, PersonalizationSettingModeFragment.class, PersonalizationFragment.class};
        for (Class<?> screen : expected) {
            activity.onBackPressed();
            Wait.until(() -> true);
            assertEquals(screen, screen().getClass());
        }

        // The default path's units screen goes back to the choice, not to the mode screen.
        EventBus.getDefault().post(new OnDefaultPersonalizationEvent());
        Wait.until(() -> true);
        activity.onBackPressed();
        Wait.until(() -> true);
        assertEquals(PersonalizationFragment.class, screen().getClass());

        // Back from the choice screen restarts the flow: a new PersonalizationActivity is started
        // and this one finishes.
        activity.onBackPressed();
        Wait.until(() -> true);
        assertEquals(PersonalizationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
