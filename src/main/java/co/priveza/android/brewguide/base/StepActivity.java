/*
 * Base activity for brew-step add and edit screens. On creation it reads the mode and the step
 * from the intent, picks weight and temperature limits from the saved unit preferences, and loads
 * the sound option names. Subclasses attach the text watchers to clamp numeric fields and filter
 * timer text, and convert between "m:ss" strings and seconds. They also bind the sound views and
 * the sound_h and picker_sound_h heights used by the two listeners at the end; these must be set
 * before either listener fires, since the listeners read them directly.
 */
package co.priveza.android.brewguide.base;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.activity.AddBrewActivity;
import co.priveza.android.brewguide.model.Sound;
import co.priveza.android.brewguide.model.Step;
import co.priveza.android.brewguide.util.AnimationUtil;
import co.priveza.android.brewguide.util.SPHelper;
import co.priveza.android.brewguide.util.StringUtil;

public class StepActivity extends BasicActivity {
    public static int REQ_SELECT_SOUND = 11;
    protected Context context;
    /**
     * Stays ADD when the intent carries no "mode" extra or an empty one.
     */
    protected AddBrewActivity.Mode currentMode = AddBrewActivity.Mode.ADD;
    /**
     * Set only in EDIT mode when a "step" extra is present, so it stays null when adding.
     */
    protected Step editStep;

    protected String[] sounds;
    /**
     * Limits used by checkInput. onCreate fills them in the unit chosen in preferences.
     */
    protected int weight_min, weight_max, temp_min, temp_max;
    /**
     * These defaults are replaced by localized strings in initResources, each keeping a leading
     * space.
     */
    protected String TIME_UNIT = " sec";
    protected String TIME_UNIT_MIN = " min";

    protected Sound selectedSound;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        initResources();


        if(!StringUtil.isNullOrEmpty(getIntent().getStringExtra("mode"))) {
            // Enum valueOf throws IllegalArgumentException if the extra is not exactly a Mode
            // constant name.
            currentMode = AddBrewActivity.Mode.valueOf(getIntent().getStringExtra("mode"));
        }

        if(currentMode == AddBrewActivity.Mode.EDIT && getIntent().getSerializableExtra("step") != null) {
            editStep = (Step) getIntent().getSerializableExtra("step");
        }

        // Only this exact preference text selects ounces; any other value falls back to the gram
        // limits.
        if(SPHelper.getUnitsWeighing(this).equals("Ounce (oz)")) {
            weight_min = getResources().getInteger(R.integer.weight_min_oz);
            weight_max = getResources().getInteger(R.integer.weight_max_oz);
        } else {
            weight_min = getResources().getInteger(R.integer.weight_min_g);
            weight_max = getResources().getInteger(R.integer.weight_max_g);
        }
        // Only this exact text selects Fahrenheit; anything else uses the Celsius limits.
        if(SPHelper.getUnitsTemperature(this).equals("Fahrenheit (\u00b0F)")) {
            temp_min = getResources().getInteger(R.integer.temp_min_f);
            temp_max = getResources().getInteger(R.integer.temp_max_f);
        } else {
            temp_min = getResources().getInteger(R.integer.temp_min_c);
            temp_max = getResources().getInteger(R.integer.temp_max_c);
        }

        // sounds is index-aligned with the resource id array, so a picker index maps to the same
        // option in both.
        int[] soundNameIds = Step.getOptionsResourceIdArr();
        sounds = new String[soundNameIds.length];
        for (int i = 0; i < soundNameIds.length; i++) {
            sounds[i] = context.getResources().getString(soundNameIds[i]);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideKeyboard();
    }

    private void initResources() {
        TIME_UNIT = " " + getResources().getString(R.string.step_time_unit_sec);
        TIME_UNIT_MIN = " " + getResources().getString(R.string.step_time_unit_min);
    }


    /**
     * which should be "t" or "w" to match the cases in checkInput; any other value gets only the
     * sign handling.
     */
    protected void setWeightTempTextWatcher(final String which, final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                // remove first "+"
                if(str.startsWith("+")) {
                    // setText fires this watcher again with the stripped text, so the shorter
                    // value is handled by that nested call.
                    editText.setText(str.substring(1));
                }
                // For a negative integer with a leading double zero, the last character is
                // dropped, e.g. "-00" becomes "-0".
                if(str.startsWith("-") && str.length() > 1) {
                    if(!str.substring(1).contains(".")) {
                        if(str.substring(1).startsWith("00")) {
                            editText.setText(str.substring(0, str.length()-1));
                        }
                    }
                }
                // The check uses str as captured on entry, before any rewrite made above.
                checkInput(which, editText, str);
                // move cursor to end
                editText.setSelection(editText.getText().length());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Clamps by rewriting the field to the nearest limit. For example, with temp_max 100, input
     * "150" is replaced by "100".
     */
    private void checkInput(String factor, EditText editText, String inputValue) {
        switch (factor) {
            case "t":
                float temp_num = StringUtil.getNumberString(inputValue);
                if(temp_num > temp_max) {
                    editText.setText(temp_max + "");
                }
                if(temp_num < temp_min) {
                    editText.setText(temp_min + "");
                }
                break;
            case "w":
                float weight_num = StringUtil.getNumberString(inputValue);
                if(weight_num > weight_max) {
                    editText.setText(weight_max + "");
                }
                if(weight_num < weight_min) {
                    editText.setText(weight_min + "");
                }
                break;
        }
    }

    /**
     * Lets ")" appear only directly after ":", and lets ":" be followed only by ")", so the only
     * pair that survives is ":)". For example, "a)" becomes "a", ":x" becomes ":", and a lone ")"
     * clears the field.
     */
    protected void setTextWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                if(str.length() == 1 && str.equals(")")) {
                    editText.setText("");
                }
                if(str.length() > 1 && str.substring(str.length()-1).equals(")")) {
                    if(!str.substring(str.length()-2, str.length()-1).equals(":")) {
                        editText.setText(str.substring(0, str.length()-1));
                    }
                }
                if(str.length() >= 2 && str.substring(str.length()-2, str.length()-1).equals(":")) {
                    if(!str.substring(str.length()-1).equals(")")) {
                        editText.setText(str.substring(0, str.length()-1));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }


    /**
     * Parses "m:ss" into total seconds, e.g. "2:05" gives 120 + 5 = 125. Input without a colon
     * makes splits[1] throw, and non-digits make parseInt throw.
     */
    protected int getDuration(String time) {
        int result = 0;
        String[] splits = time.split(":");
        // Minutes of zero or below add nothing.
        if(Integer.parseInt(splits[0]) > 0) {
            result += Integer.parseInt(splits[0]) * 60;
        }
        if(splits[1].startsWith("0") && splits[1].length() > 1) {
            splits[1] = splits[1].substring(1);
        }
        result += Integer.parseInt(splits[1]);
        return result;
    }

    /**
     * Inverse of getDuration, padding seconds to two digits: 125 gives "2:05" and 600 gives
     * "10:00".
     */
    protected String getDurationString(int totalSec) {
        int min = totalSec/60;
        int sec = totalSec%60;
        if(sec < 10) {
            return String.valueOf(min) + ":0" + sec;
        } else {
            return String.valueOf(min) + ":" + sec;
        }
    }

    /**
     * Clears the selection look on direct TextView children only, with no background and the
     * default type colour. Other child views and nested views are left untouched.
     */
    protected void resetTypes(ViewGroup layout_pouring_types) {
        for(int i = 0; i < layout_pouring_types.getChildCount(); i++) {
            if(layout_pouring_types.getChildAt(i) instanceof TextView) {
                TextView child = (TextView) layout_pouring_types.getChildAt(i);
                child.setBackground(null);
                child.setTextColor(getResources().getColor(R.color.typeTextColor, null));
            }
        }
    }


    ////////////////// Select Sound ////////////////////
    protected NumberPicker picker_sound;
    protected LinearLayout layout_alert_sound;
    protected TextView tv_sound_type;
    protected TextView tv_selected_sound;
    protected ImageView iv_expand_sound;
    /**
     * Fully expanded heights that the animations scale to and from. The subclass must assign them.
     */
    protected int sound_h, picker_sound_h;
    /**
     * Any picker height below full counts as collapsed, so a tap during a collapse animation
     * starts expanding again from 0.
     */
    protected View.OnClickListener onSoundTypeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboard();
            // close or appear selection list
            if(picker_sound.getHeight() < picker_sound_h) {
                AnimationUtil.doValueRotate(context, iv_expand_sound, 0.0f, 90.0f);
                AnimationUtil.doValueScale(context, picker_sound, 0, picker_sound_h);
            } else {// currently appeared
                AnimationUtil.doValueRotate(context, iv_expand_sound, 90.0f, 0.0f);
                AnimationUtil.doValueScale(context, picker_sound, picker_sound_h, 0);
            }
        }
    };

    /**
     * Switching on expands the alert row and collapses the picker if it is fully open. Switching
     * off collapses both, so the picker never stays open under a hidden row.
     */
    protected CompoundButton.OnCheckedChangeListener onSwitchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                AnimationUtil.doValueScale(context, layout_alert_sound, 0, sound_h);
                if(picker_sound.getHeight() == picker_sound_h) {
                    AnimationUtil.doValueRotate(context, iv_expand_sound, 90.0f, 0.0f);
                    AnimationUtil.doValueScale(context, picker_sound, picker_sound_h, 0);
                }
            } else {
                AnimationUtil.doValueScale(context, layout_alert_sound, sound_h, 0);
                AnimationUtil.doValueScale(context, picker_sound, picker_sound_h, 0);
            }
        }
    };
}
