/*
 * Screen for creating or editing a flowrate-indicator brew step: title, amount, description,
 * duration, auto-pause time and alert sound. onCreate loads the auto-pause labels first, because
 * setView reads them while wiring the views. The collapsible auto-pause row and both wheel pickers
 * are measured once laid out, then shrunk to zero height so AnimationUtil can grow them back to
 * the saved heights. Saving checks the title, builds a Step from the widgets and returns it to the
 * caller under the extra key "step" with RESULT_OK.
 */
package co.priveza.android.brewguide.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.base.StepActivity;
import co.priveza.android.brewguide.model.Sound;
import co.priveza.android.brewguide.model.Step;
import co.priveza.android.brewguide.util.AnimationUtil;
import co.priveza.android.brewguide.util.SPHelper;
import co.priveza.android.brewguide.util.StringUtil;
import co.priveza.android.brewguide.util.UnitTranslateUtil;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class StepFlowrateActivity extends StepActivity implements View.OnClickListener {
    private EditText editText_amount;
    private EditText editText_title;
    private EditText editText_description;
    private Switch switch_auto_pause, switch_alert_sound;
    private TextView tv_duration, tv_auto_pause_time;
    private ImageView iv_expand_time;
    private NumberPicker picker_auto_pause;
    private LinearLayout layout_auto_pause, layout_type;
    /**
     * time_h holds the full height of the auto-pause row and picker_time_h the full height of its
     * picker, both measured after layout; every expand or collapse animation runs between 0 and
     * these values.
     */
    private int time_h, picker_time_h;
    /**
     * Auto-pause labels from resources with TIME_UNIT appended, so picker entries, stored steps
     * and the saved value are all compared in this suffixed form.
     */
    private String[] auto_pause_times;
    /**
     * Duration bottom sheet, built on the first tap on tv_duration and reused after that.
     */
    private BottomSheetDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_flowrate);
        // Must run before iniView, since setView indexes auto_pause_times for the default label
        // and the picker.
        iniData();
        iniView();
    }

    private void iniData() {
        auto_pause_times = getResources().getStringArray(R.array.auto_pause_time);
        for (int i = 0; i < auto_pause_times.length; i++) {
            auto_pause_times[i] += TIME_UNIT;
        }
    }

    private void setTitle() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in action bar title is blanked so only the custom tv_title text shows.
        getSupportActionBar().setTitle("");
        ((TextView) findViewById(R.id.tv_title)).setText(getResources().getText(R.string.weight_and_time));

        TextView tvLeft = findViewById(R.id.tv_left);
        TextView tvRight = findViewById(R.id.tv_right);
        tvLeft.setText(getResources().getText(R.string.cancel));
        tvRight.setText(getResources().getText(R.string.save));
        tvLeft.setVisibility(View.VISIBLE);
        tvRight.setVisibility(View.VISIBLE);
        // Both header buttons go through onClick: the left one cancels and the right one saves.
        tvLeft.setOnClickListener(this);
        tvRight.setOnClickListener(this);
    }

    private void iniView() {
        setTitle();
        editText_title = findViewById(R.id.editText_title);
        editText_amount = findViewById(R.id.editText_amount);
        editText_description = findViewById(R.id.editText_description);
        switch_auto_pause = findViewById(R.id.switch_auto_pause);
        switch_alert_sound = findViewById(R.id.switch_alert_sound);
        tv_duration = findViewById(R.id.tv_duration);
        tv_auto_pause_time = findViewById(R.id.tv_auto_pause_time);
        picker_auto_pause = findViewById(R.id.picker_auto_pause);
        picker_sound = findViewById(R.id.picker_sound);
        layout_auto_pause = findViewById(R.id.layout_auto_pause);
        layout_alert_sound = findViewById(R.id.layout_select_sound);
        tv_sound_type = findViewById(R.id.tv_sound_type);
        tv_selected_sound = findViewById(R.id.tv_selected_sound);
        iv_expand_time = findViewById(R.id.imageView_expand_time);
        iv_expand_sound = findViewById(R.id.imageView_expand_sound);
        setView();
    }

    /**
     * In edit mode, returns the position of the entry matching the stored auto-pause value; if the
     * stored value were 5 and index 3 read 5 plus the unit, the result is 3. Add mode, or a stored
     * value with no matching entry, falls back to index 2.
     */
    private int getTimeDefaultIndex() {
        int default_index = 2;

        if (currentMode == AddBrewActivity.Mode.EDIT) {
            for (int i = 0; i < auto_pause_times.length; i++) {
                if (auto_pause_times[i].equals(editStep.getAutoPause1() + TIME_UNIT)) {
                    default_index = i;
                    break;
                }
            }
        }
        return default_index;
    }


    /**
     * Wires listeners and watchers, fills the fields from editStep in edit mode, then queues the
     * layout-time measuring and collapsing of the two collapsible rows.
     */
    private void setView() {
        int default_time_index = getTimeDefaultIndex();
        //set data
        layout_auto_pause.setOnClickListener(this);
        layout_alert_sound.setOnClickListener(onSoundTypeClick);
        tv_duration.setOnClickListener(this);
        setTextWatcher(editText_description);
        setWeightTempTextWatcher("w", editText_amount);
        tv_auto_pause_time.setText(auto_pause_times[default_time_index]);

        if (currentMode == AddBrewActivity.Mode.EDIT) {
            editText_title.setText(editStep.getStepTitle());
            //Amount
            if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)")) {
                editText_amount.setText(String.valueOf(UnitTranslateUtil.gramToOunce(editStep.getAmount())));
            } else {
                editText_amount.setText(String.valueOf((int)editStep.getAmount()));
            }
            editText_description.setText(editStep.getDescription());
            tv_duration.setText(getDurationString(editStep.getDuration()));
            //switch
            if (editStep.getAutoPause1() != 0) {
                switch_auto_pause.setChecked(false);

            } else {
                switch_auto_pause.setChecked(true);
            }

            //Sound
            if (editStep.getAlertSound1() == 0) {
                switch_alert_sound.setChecked(false);
            } else {
                switch_alert_sound.setChecked(true);
                tv_selected_sound.setText(editStep.getAlertSound1(this));
                // Restores the sound selection, so saving again without touching the picker keeps
                // the same sound id.
                selectedSound = new Sound(editStep.getAlertSound1(this), editStep.getAlertSound1(), true);
            }
        }
        // Listeners are attached only after the switches are set from editStep, so restoring their
        // state does not fire the collapse animation.
        setSwitch(switch_auto_pause);
        switch_alert_sound.setOnCheckedChangeListener(onSwitchCheckedChangeListener);
        setPicker(picker_auto_pause, auto_pause_times, default_time_index);
        setPicker(picker_sound, sounds, 1);

        // Posted so it runs after layout, when getHeight gives the real height; the row is then
        // collapsed and reopened only when the edited step has an auto-pause.
        layout_auto_pause.post(new Runnable() {
            @Override
            public void run() {
                time_h = layout_auto_pause.getHeight();
                ViewGroup.LayoutParams params = layout_auto_pause.getLayoutParams();
                params.height = 0;
                layout_auto_pause.setLayoutParams(params);

                if (currentMode == AddBrewActivity.Mode.EDIT && editStep.getAutoPause1() != 0) {
                    params.height = time_h;
                    layout_auto_pause.setLayoutParams(params);
                }
            }
        });
        // Same measure-then-collapse pass for the sound row, storing its height in sound_h.
        layout_alert_sound.post(new Runnable() {
            @Override
            public void run() {
                sound_h = layout_alert_sound.getHeight();
                ViewGroup.LayoutParams params = layout_alert_sound.getLayoutParams();
                params.height = 0;
                layout_alert_sound.setLayoutParams(params);

                if (currentMode == AddBrewActivity.Mode.EDIT && editStep.getAlertSound1() != 0) {
                    params.height = sound_h;
                    layout_alert_sound.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * Only switch_auto_pause is acted on. Checking it collapses the row, and if the picker is
     * fully open (height equal to picker_time_h) it also turns the arrow back and collapses the
     * picker.
     */
    private void setSwitch(final Switch sw) {
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hideKeyboard();
                if (buttonView.getId() == R.id.switch_auto_pause) {
                    if (isChecked) {
                        AnimationUtil.doValueScale(context, layout_auto_pause, time_h, 0);
                        if (picker_auto_pause.getHeight() == picker_time_h) {
                            AnimationUtil.doValueRotate(context, iv_expand_time, 90, 0);
                            AnimationUtil.doValueScale(context, picker_auto_pause, picker_time_h, 0);
                        }
                    } else {
                        AnimationUtil.doValueScale(context, layout_auto_pause, 0, time_h);
                    }
                }
            }
        });
    }

    /**
     * Sets the wheel to show value[0..length-1] without wrapping. Blocking descendant focus keeps
     * the wheel's inner text field from taking focus and opening the keyboard.
     */
    private void setPicker(final NumberPicker picker, final String[] value, final int default_index) {
        picker.setMinValue(0);
        picker.setMaxValue(value.length - 1);
        picker.setDisplayedValues(value);
        picker.setValue(default_index);
        picker.setWrapSelectorWheel(false);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                switch (picker.getId()) {
                    case R.id.picker_auto_pause:
                        tv_auto_pause_time.setText(value[newVal]);
                        break;
                    case R.id.picker_sound:
                        tv_selected_sound.setText(value[newVal]);
                        // Sound ids start at 1, so wheel index 0 gives id 1 and index 2 gives id
                        // 3.
                        selectedSound = new Sound(value[newVal], newVal + 1, true);
                        break;
                }
            }
        });

        picker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker picker, int scrollState) {
                boolean clickable;
                // While the wheel spins, the switch and header ignore taps so the section can't
                // fold mid-scroll.
                if (scrollState == SCROLL_STATE_IDLE) {
                    clickable = true;
                } else {
                    clickable = false;
                }

                if (picker.getId() == R.id.picker_auto_pause) {
                    switch_auto_pause.setClickable(clickable);
                    layout_auto_pause.setClickable(clickable);
                } else if (picker.getId() == R.id.picker_sound) {
                    switch_alert_sound.setClickable(clickable);
                    layout_alert_sound.setClickable(clickable);
                }
            }
        });

        // After layout the wheel's natural height is saved for the expand animation, then the
        // wheel is collapsed to zero.
        picker.post(new Runnable() {
            @Override
            public void run() {
                switch (picker.getId()) {
                    case R.id.picker_auto_pause:
                        picker_time_h = picker.getHeight();
                        break;
                    case R.id.picker_sound:
                        picker_sound_h = picker.getHeight();
                        break;
                }
                ViewGroup.LayoutParams params = picker.getLayoutParams();
                params.height = 0;
                picker.setLayoutParams(params);
            }
        });
    }

    @Override
    public void onClick(View v) {
        hideKeyboard();
        switch (v.getId()) {
            case R.id.tv_left:
                finish();
                break;
            case R.id.tv_right:
                saveStep();
                break;
            case R.id.layout_auto_pause:
                // A picker shorter than its full height counts as closed, so a tap on a half-open
                // picker expands it; the arrow turns to 90 degrees when open and back to 0 when
                // closed.
                if (picker_auto_pause.getHeight() < picker_time_h) {
                    AnimationUtil.doValueRotate(this, iv_expand_time, 0, 90);
                    AnimationUtil.doValueScale(this, picker_auto_pause, 0, picker_time_h);
                } else {
                    AnimationUtil.doValueRotate(this, iv_expand_time, 90, 0);
                    AnimationUtil.doValueScale(this, picker_auto_pause, picker_time_h, 0);
                }
                break;
            case R.id.tv_duration:
                // Minutes are limited to 0 or 1 and seconds to 0 through 59, so the largest
                // duration this dialog can set is 1:59.
                if (dialog == null) {
                    View view_dialog = LayoutInflater.from(context).inflate(R.layout.dialog_bottom_select_duration, null);
                    NumberPicker picker_m = view_dialog.findViewById(R.id.picker_min);
                    NumberPicker picker_s = view_dialog.findViewById(R.id.picker_sec);

                    setDialogPicker(picker_m, new String[]{"0" + TIME_UNIT_MIN, "1" + TIME_UNIT_MIN});
                    String[] sec_string = new String[60];
                    for (int i = 0; i < 60; i++) {
                        sec_string[i] = i + TIME_UNIT;
                    }
                    setDialogPicker(picker_s, sec_string);
                    dialog = new BottomSheetDialog(context);
                    dialog.setContentView(view_dialog);
                    ((ViewGroup) view_dialog.getParent()).setBackgroundResource(android.R.color.transparent);
                }
                dialog.show();
                break;
        }
    }

    /**
     * Both dialog wheels start at 0 whatever tv_duration shows, and each change rewrites only its
     * own half of the text.
     */
    private void setDialogPicker(NumberPicker picker, final String[] value) {
        picker.setMinValue(0);
        picker.setMaxValue(value.length - 1);
        picker.setDisplayedValues(value);
        picker.setValue(0);
        picker.setWrapSelectorWheel(false);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Assumes tv_duration already reads "m:ss". Without a colon, parts[1] throws. Only
                // the unit moved is replaced; the other part is kept from the current text.
                String[] parts = tv_duration.getText().toString().split(":");
                String m = parts[0];
                String s = parts[1];

                switch (picker.getId()) {
                    case R.id.picker_min:
                        // The unit suffix is stripped to leave the bare number, so moving the
                        // minute wheel to 1 on "0:30" gives "1:30".
                        m = value[newVal].replace(TIME_UNIT_MIN, "");
                        break;
                    case R.id.picker_sec:
                        s = value[newVal].replace(TIME_UNIT, "");

                        // Pads seconds to two digits, so 7 becomes "07" and the text reads "0:07"
                        // rather than "0:7".
                        if (Integer.parseInt(s) < 10) {
                            s = "0" + s;
                        }
                        break;
                }
                tv_duration.setText(m + ":" + s);
            }
        });
    }

    /**
     * A title is the only required field; without one a toast is shown and saving stops.
     */
    private boolean checkData() {
        if (editText_title.getText() == null || StringUtil.isNullOrEmpty(editText_title.getText().toString())) {
            Toast.makeText(context, getResources().getString(R.string.step_title_necessary_err), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void saveStep() {
        if (!checkData()) {
            return;
        }
        Step step = new Step();
        // Copies the index of the step being edited so the returned step carries the same index; a
        // new step keeps the Step default.
        if (currentMode == AddBrewActivity.Mode.EDIT) {
            step.setIndex(editStep.getIndex());
        }
        step.setStepType(Step.Type.FLOWRATE_INDICATOR);
        step.setStepTitle(editText_title.getText().toString());
        // The duration is parsed back from the "m:ss" text on tv_duration rather than from the
        // dialog wheels.
        step.setDuration(getDuration(tv_duration.getText().toString()));
        // An empty amount leaves the Step default. With the ounce preference the entry is
        // converted back to grams, the reverse of what setView shows.
        if (!StringUtil.isNullOrEmpty(editText_amount.getText().toString())) {
            if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)")) {
                step.setAmount((float)UnitTranslateUtil.ounceToGram(StringUtil.getNumberString(editText_amount.getText().toString())));
            } else {
                step.setAmount(StringUtil.getNumberString(editText_amount.getText().toString()));
            }
        }
        step.setDescription(editText_description.getText().toString());
        // The displayed label loses its unit suffix before parseInt, so the text must be exactly a
        // number plus TIME_UNIT.
        String time = tv_auto_pause_time.getText().toString().replace(TIME_UNIT, "");

        if (!switch_auto_pause.isChecked()) {
            step.setAutoPause1(Integer.parseInt(time));
        }

        // Both alert sound slots get the same id; with the switch off or nothing selected they
        // keep the Step defaults.
        if (switch_alert_sound.isChecked() && selectedSound != null) {
            step.setAlertSound0(selectedSound.getId());
            step.setAlertSound1(selectedSound.getId());
        }

        Bundle bundle = new Bundle();
        // The step goes back as a Serializable extra under "step", which the calling screen reads
        // from the result intent.
        bundle.putSerializable("step", step);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}
