package co.priveza.android.brewguide.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.NumberPicker;

import co.priveza.android.brewguide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PresetTimePickerDialogTest {

    /** The seconds wheel moves in steps of the increment; OK reports whole seconds again. */
    @Test
    public void okReportsMinuteAndSecondsInIncrements() {
        int[] set = new int[2];
        PresetTimePickerDialog dialog = new PresetTimePickerDialog(RuntimeEnvironment.getApplication(),
                (view, minute, seconds) -> {
                    set[0] = minute;
                    set[1] = seconds;
                }, 2, 37, 5);
        dialog.show();
        NumberPicker seconds = dialog.findViewById(R.id.seconds);
        assertEquals(11, seconds.getMaxValue());
        assertEquals("35", seconds.getDisplayedValues()[seconds.getValue()]);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[]{2, 35}, set);
    }
}
