/*
 * Drives both sound pickers under Robolectric and reads back what each returns. The alert-sound
 * picker is opened through its static launcher from a bare Activity, so the test can check the
 * request code and feed the captured Intent to a new SelectSoundActivity. The ringtone picker is
 * built directly. Each test taps a row through tapRow, then saves or goes back, and reads the
 * result code and the Serializable extra from the picker's shadow. The ringtone test also collects
 * the "ScaleCommunicationService" log tag to see what was played.
 */
package co.priveza.android.brewguide.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.Scales;
import co.priveza.android.brewguide.Wait;
import co.priveza.android.brewguide.base.StepActivity;
import co.priveza.android.brewguide.model.Ringtone;
import co.priveza.android.brewguide.model.Sound;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The alert-sound and ringtone pickers give their pick back to the screen that opened them. */
@RunWith(RobolectricTestRunner.class)
public class SoundPickerTest {

    /**
     * Clicks the item view of the holder bound at that adapter position; the holder is null, and
     * this throws, when the position is not currently laid out.
     */
    private static void tapRow(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Wait.until(() -> true);
    }

    @Test
    public void alertSoundPickerReturnsThePickedSound() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SelectSoundActivity.goSelectSound(caller, SelectSoundActivity.SoundType.AlertSound);
        // getNextStartedActivityForResult returns the Intent recorded by startActivityForResult,
        // so the request code the launcher used can be checked here.
        ShadowActivity.IntentForResult opened = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(StepActivity.REQ_SELECT_SOUND, opened.requestCode);

        // Building the picker from the captured Intent means whatever extras goSelectSound put in
        // reach it, which the title check below depends on.
        ActivityController<SelectSoundActivity> controller = Robolectric.buildActivity(SelectSoundActivity.class, opened.intent).setup();
        SelectSoundActivity picker = controller.get();
        Wait.until(() -> true);
        assertEquals(picker.getString(R.string.alert_sound), ((TextView) picker.findViewById(R.id.tv_title)).getText().toString());

        // Save needs a pick first.
        picker.findViewById(R.id.tv_right).performClick();
        // With no row picked, the save tap must leave the screen open and only show a toast.
        assertFalse(picker.isFinishing());
        assertEquals("Please select an alert sound first.", ShadowToast.getTextOfLatestToast());

        // Position 1 is the second row, and the assertions below expect it to yield the sound with
        // id 2 and the low-voice name.
        tapRow(picker, 1);
        picker.findViewById(R.id.tv_right).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Sound sound = (Sound) shadowOf(picker).getResultIntent().getSerializableExtra(SelectSoundActivity.KEY_SELECTED_SOUND);
        assertEquals(2, sound.getId());
        assertEquals(picker.getString(R.string.low_voice), sound.getName());
        controller.destroy();
    }

    @Test
    public void ringtonePickerPlaysOnTheScaleAndReturnsThePick() {
        ActivityController<SelectRingtoneActivity> controller = Robolectric.buildActivity(SelectRingtoneActivity.class).setup();
        SelectRingtoneActivity picker = controller.get();
        Scales.connect();

        // Row 2 is expected to come back as ringtone id 3 named "Beep", played on the connected
        // scale and stopped again when the back button returns the pick.
        tapRow(picker, 2);
        picker.findViewById(R.id.btn_back).performClick();
        Wait.until(() -> true);

        // Only the messages are kept, in order, so the equality check proves play came before stop
        // and that nothing else was logged under that tag.
        List<String> played = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ScaleCommunicationService")) {
            played.add(item.msg);
        }
        assertEquals(List.of("play sound 3/3", "stop sound 3/3"), played);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Ringtone ringtone = (Ringtone) shadowOf(picker).getResultIntent().getSerializableExtra(SelectRingtoneActivity.KEY_SELECTED_RINGTONE);
        assertEquals(3, ringtone.getId());
        assertEquals("Beep", ringtone.getName());
        controller.destroy();
    }
}
