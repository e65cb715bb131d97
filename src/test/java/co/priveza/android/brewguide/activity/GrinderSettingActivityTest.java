package co.priveza.android.brewguide.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.NumberPicker;

import co.priveza.android.brewguide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GrinderSettingActivityTest {

    /**
     * A setting comes back lowercased when it is no common setting ("10,B" as "10,b"); opened
     * again with it, both wheels still stand at that setting.
     */
    @Test
    public void reopenedTwoWheelSettingKeepsBothWheels() {
        GrinderSettingActivity grind = open(new Intent(RuntimeEnvironment.getApplication(), GrinderSettingActivity.class)
                .putExtra("grinder1", "Baratza Sette").putExtra("grinder2", "10,b"));
        NumberPicker number = grind.findViewById(R.id.picker_setting);
        NumberPicker letter = grind.findViewById(R.id.picker_setting2);
        assertEquals("10", number.getDisplayedValues()[number.getValue()]);
        assertEquals("B", letter.getDisplayedValues()[letter.getValue()]);

        grind.findViewById(R.id.tv_left).performClick();
        assertEquals("10,b", shadowOf(grind).getResultIntent().getStringExtra("grinder2"));
    }

    /**
     * Sette with no setting given returns the first of both wheels; a stored setting of one part
     * (as the back key once saved it) opens with the second wheel at its first option.
     */
    @Test
    public void twoWheelGrinderWithoutSecondPartOpensAndReturnsBothParts() {
        GrinderSettingActivity grind = open(new Intent(RuntimeEnvironment.getApplication(), GrinderSettingActivity.class)
                .putExtra("grinder1", "Baratza Sette"));
        grind.findViewById(R.id.tv_left).performClick();
        assertEquals("1,a", shadowOf(grind).getResultIntent().getStringExtra("grinder2"));

        grind = open(new Intent(RuntimeEnvironment.getApplication(), GrinderSettingActivity.class)
                .putExtra("grinder1", "Baratza Sette").putExtra("grinder2", "10"));
        NumberPicker number = grind.findViewById(R.id.picker_setting);
        NumberPicker letter = grind.findViewById(R.id.picker_setting2);
        assertEquals("10", number.getDisplayedValues()[number.getValue()]);
        assertEquals("A", letter.getDisplayedValues()[letter.getValue()]);
    }

    private static GrinderSettingActivity open(Intent intent) {
        GrinderSettingActivity grind = Robolectric.buildActivity(GrinderSettingActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return grind;
    }
}
