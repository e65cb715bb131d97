/*
 * Lets the user pick a grinder and its setting, then hands both back to the caller. onCreate reads
 * the grinder1 and grinder2 extras, and iniData loads that grinder's option list. The Baratza
 * Sette and Forte also get a second wheel of letters, and their setting is stored as two parts
 * joined by SEPERATE_GRINDER2. setPicker and setPicker2 put the wheels on the stored setting, and
 * their listeners rebuild grinder2 whenever a wheel moves. Picking another grinder in
 * SelectGrinderActivity resets both wheels. Each way back goes through goBack, which returns both
 * values with RESULT_OK.
 */
package co.priveza.android.brewguide.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.util.GrinderHelper;
import co.priveza.android.brewguide.util.GrinderOptionProvider;
import co.priveza.android.brewguide.util.StringUtil;

public class GrinderSettingActivity extends BasicActivity implements View.OnClickListener {

    /**
     * Joins the two parts of a Sette or Forte setting, as in "10,B"; setPicker splits the stored
     * value on the same string.
     */
    public static final String SEPERATE_GRINDER2 = ",";
    public static final String DISPLAY_SEPERATE_GRINDER2 = "/";

    private final int REQ_SELECT_GRINDER = 10;

    private NumberPicker picker_options;
    private NumberPicker picker_options2;

    private TextView tv_grinder;

    private String[] grinder_settings;
    private String[] grinder_settings2;

    /**
     * grinder1 is the grinder, and grinder2 its setting: one option, or for Sette and Forte the
     * two parts joined. grinder2_1 and grinder2_2 hold those parts once split.
     */
    private String grinder1;
    private String grinder2 = "";
    private String grinder2_1 = "";
    private String grinder2_2 = "";

    /**
     * These are the wheels' current indices into grinder_settings and grinder_settings2; each
     * change listener rebuilds grinder2 from both.
     */
    private int current_setting_index = 0;
    private int current_setting_index2 = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Picking the same grinder again keeps the current setting. A different grinder resets
            // both wheels to their first option, so for the Sette grinder2 becomes the list's
            // first option joined with "A".
            if (!grinder1.equals(data.getStringExtra("grinder"))) {
                grinder1 = data.getStringExtra("grinder");
                // iniData must run before the indices are read, because it swaps in the new
                // grinder's arrays.
                iniData();
                current_setting_index = 0;
                current_setting_index2 = 0;
                if (grinder1.equals(getResources().getString(GrinderOptionProvider.BARATZA_SETTE)) ||
                        grinder1.equals(getResources().getString(GrinderOptionProvider.BARATZA_FORTE))) {

                    grinder2_1 = grinder_settings[current_setting_index];
                    grinder2_2 = grinder_settings2[current_setting_index2];
                    grinder2 = grinder2_1+SEPERATE_GRINDER2+grinder2_2;

                    picker_options2.setVisibility(View.VISIBLE);
                } else {
                    grinder2 = grinder_settings[current_setting_index];
                    picker_options2.setVisibility(View.GONE);
                }
                setPicker();
                tv_grinder.setText(grinder1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grinder_setting);
        // Either extra may be missing. iniData falls back when grinder1 is empty, and setPicker
        // skips splitting an empty grinder2.
        grinder1 = getIntent().getStringExtra("grinder1");
        grinder2 = getIntent().getStringExtra("grinder2");
        iniData();
        setTitle();
        iniView();
    }

    private void iniData() {
        if(!StringUtil.isNullOrEmpty(grinder1)) {
            // The name goes through GrinderHelper.findGrinder before the comparisons with the
            // Sette and Forte resource strings below.
            grinder1 = GrinderHelper.findGrinder(this, grinder1);
            grinder_settings = GrinderOptionProvider.getInstance().getOptions(this, grinder1);
            if (grinder1.equals(getResources().getString(GrinderOptionProvider.BARATZA_SETTE))) {
                // The second wheel has A to I (9 letters) for the Sette and A to Z (26) for the
                // Forte. Other grinders leave grinder_settings2 as it was.
                grinder_settings2 = new String[]{"A","B","C","D","E","F","G","H","I"};
            } else  if (grinder1.equals(getResources().getString(GrinderOptionProvider.BARATZA_FORTE))) {
                grinder_settings2 = new String[]{"A","B","C","D","E","F","G","H",
                        "I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
            }
        } else {
            // With no grinder given, the first entry of R.array.grinders is used with the common
            // option list, and grinder_settings2 stays null.
            grinder1 = getResources().getStringArray(R.array.grinders)[0];
            grinder_settings = GrinderOptionProvider.getInstance().getCommon(this);
        }
    }

    private void setTitle() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("");
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getResources().getText(R.string.grinder_setting));

        TextView tv_left = findViewById(R.id.tv_left);
        tv_left.setText(getResources().getText(R.string.app_name));
        tv_left.setVisibility(View.VISIBLE);
        tv_left.setOnClickListener(this);

        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    private void iniView() {
        findViewById(R.id.layout_grinder).setOnClickListener(this);

        tv_grinder = findViewById(R.id.tv_grinder);
        picker_options = findViewById(R.id.picker_setting);
        picker_options2 = findViewById(R.id.picker_setting2);

        // The second wheel is shown only for the Sette and Forte.
        if (grinder1.equals(getResources().getString(GrinderOptionProvider.BARATZA_SETTE)) ||
                grinder1.equals(getResources().getString(GrinderOptionProvider.BARATZA_FORTE))) {
            picker_options2.setVisibility(View.VISIBLE);
        } else {
            picker_options2.setVisibility(View.GONE);
        }

        tv_grinder.setText(grinder1);
        setPicker();
    }


    /**
     * Returns the index of the entry equal, ignoring case, to findGrinderSetting(grinder2), which
     * lowercases what it cannot translate ("B" comes back "b"). Returns 0 when an input is null or
     * there is no match, so the picker falls back to the first option.
     */
    private int getCurrentPosition(String grinder2, String[] grinder_settings) {
        if(grinder2 != null && grinder_settings != null) {
            for (int i = 0; i < grinder_settings.length; i++) {
                if (GrinderHelper.findGrinderSetting(this, grinder2).equalsIgnoreCase(grinder_settings[i]) && grinder_settings[i] != null) {
                    return i;
                }
            }
        }
        return 0;
    }

    private void setPicker() {
        if (grinder1.equals(getResources().getString(GrinderOptionProvider.BARATZA_SETTE)) ||
                grinder1.equals(getResources().getString(GrinderOptionProvider.BARATZA_FORTE))) {
            // Splits the stored pair, e.g. "10,B" into "10" and "B". A setting of one part, e.g.
            // "10", leaves the second wheel at its first option.
            if(!StringUtil.isNullOrEmpty(grinder2)) {
                String[] parts = grinder2.split(SEPERATE_GRINDER2);
                grinder2_1 = parts[0];
                grinder2_2 = parts.length > 1 ? parts[1] : "";
            }
            // This finds the first part's index; the second part's index is found in setPicker2.
            current_setting_index = getCurrentPosition(grinder2_1, grinder_settings);

            picker_options.setMinValue(0);
            // NumberPicker rejects a displayed-values array shorter than its range, so the order
            // depends on size. When growing, the new array comes first and the max after it; when
            // shrinking, for example from 26 letters to 9, the max drops to 8 before the shorter
            // array is set.
            if(grinder_settings.length-1 > picker_options.getMaxValue()) {
                picker_options.setDisplayedValues(grinder_settings);
                picker_options.setMaxValue(grinder_settings.length - 1);
            } else {
                picker_options.setMaxValue(grinder_settings.length - 1);
                picker_options.setDisplayedValues(grinder_settings);
            }
            picker_options.setValue(current_setting_index);
            picker_options.setWrapSelectorWheel(false);
            // Blocking descendant focus keeps the wheel's text field from being edited, so a value
            // can only be chosen by scrolling.
            picker_options.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            picker_options.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    current_setting_index = newVal;
                    // Reads the second wheel's current index as well; grinder_settings2 is set for
                    // both grinders that reach this branch.
                    grinder2 = grinder_settings[current_setting_index] + SEPERATE_GRINDER2 + grinder_settings2[current_setting_index2];
                }
            });

            setPicker2();

        } else {
            // With one wheel, grinder2 is simply the chosen option.
            current_setting_index = getCurrentPosition(grinder2, grinder_settings);

            picker_options.setMinValue(0);
            if(grinder_settings.length-1 > picker_options.getMaxValue()) {
                picker_options.setDisplayedValues(grinder_settings);
                picker_options.setMaxValue(grinder_settings.length - 1);
            } else {
                picker_options.setMaxValue(grinder_settings.length - 1);
                picker_options.setDisplayedValues(grinder_settings);
            }
            picker_options.setValue(current_setting_index);
            picker_options.setWrapSelectorWheel(false);
            picker_options.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            picker_options.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    current_setting_index = newVal;
                    grinder2 = grinder_settings[current_setting_index];
                }
            });
        }
    }

    private void setPicker2() {
        current_setting_index2 = getCurrentPosition(grinder2_2, grinder_settings2);

        picker_options2.setMinValue(0);
        if(grinder_settings2.length-1 > picker_options2.getMaxValue()) {
            picker_options2.setDisplayedValues(grinder_settings2);
            picker_options2.setMaxValue(grinder_settings2.length - 1);
        } else {
            picker_options2.setMaxValue(grinder_settings2.length - 1);
            picker_options2.setDisplayedValues(grinder_settings2);
        }
        picker_options2.setValue(current_setting_index2);
        picker_options2.setWrapSelectorWheel(false);
        picker_options2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        picker_options2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Rebuilds the pair from both indices, so moving either wheel keeps grinder2 in
                // step with the two wheels.
                current_setting_index2 = newVal;
                grinder2 = grinder_settings[current_setting_index] + SEPERATE_GRINDER2 +
                        grinder_settings2[current_setting_index2];
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The title link, the back button and the back key all go through goBack, so the caller
        // gets a result every time.
        if (id == R.id.tv_left || id == R.id.btn_back) {
            goBack();
        } else if (id == R.id.layout_grinder) {
            // The chosen grinder comes back in onActivityResult in the "grinder" extra.
            Intent intent = new Intent(this, SelectGrinderActivity.class);
            intent.putExtra("grinder", grinder1);
            startActivityForResult(intent, REQ_SELECT_GRINDER);
        }
    }

    private void goBack() {
        // With no setting chosen, the first option is returned; for Sette and Forte, the first of
        // both wheels.
        if(StringUtil.isNullOrEmpty(grinder2)) {
            grinder2 = grinder_settings2 == null ? grinder_settings[0]
                    : grinder_settings[0] + SEPERATE_GRINDER2 + grinder_settings2[0];
        }
        Intent intent = new Intent();
        // The result uses the same keys that onCreate reads, grinder1 and grinder2.
        intent.putExtra("grinder1", GrinderHelper.findGrinderEn(this, grinder1));
        intent.putExtra("grinder2", GrinderHelper.findGrinderSettingEn(this, grinder2));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // goBack has already set the result and finished the screen; any other key is passed over
        // with false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        }
        return false;
    }
}
