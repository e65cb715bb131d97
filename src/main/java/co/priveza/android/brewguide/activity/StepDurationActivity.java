/*
 * Edits one timed brew step and hands it back to the calling screen as a result. onCreate loads
 * the auto-pause labels, binds the views, and in EDIT mode fills them from editStep. Tapping a
 * type chip, moving the auto-pause or sound picker, or using the duration bottom sheet updates
 * fields and labels; saveStep later reads those back into a new Step. The auto-pause row, the
 * alert-sound row and both pickers are measured after the first layout pass and collapsed to zero
 * height, so their expand animations scale back to those stored heights.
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
import co.priveza.android.brewguide.util.StringUtil;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class StepDurationActivity extends StepActivity implements View.OnClickListener {

    private EditText editText_title, editText_description;

    private Switch switch_auto_pause, switch_alert_sound;

    private LinearLayout layout_auto_pause, layout_type;

    private TextView tv_duration, tv_auto_pause_time, tv_type_stir, tv_type_press, tv_type_pour, tv_type_wait;

    private ImageView iv_expand_time;

    private NumberPicker picker_auto_pause;

    /**
     * time_h is the measured full height of layout_auto_pause and picker_time_h that of
     * picker_auto_pause; both stay 0 until the posted runnables in setView and setPicker run after
     * layout, and every expand/collapse animation uses them as its end point.
     */
    private int time_h, picker_time_h;

    /**
     * Built lazily on the first tap on tv_duration and reused afterwards, so its pickers keep
     * their last positions between openings.
     */
    private BottomSheetDialog dialog;

    /**
     * Defaults to POUR for a new step; setView overwrites it in EDIT mode, and it is stored on the
     * saved step as its sub type.
     */
    private Step.SubType durationType = Step.SubType.POUR;

    /**
     * Labels from R.array.auto_pause_time with TIME_UNIT appended by iniData; the same array feeds
     * the picker, the summary text and the default-index lookup.
     */
    private String[] auto_pause_times;

    /**
     * Shared by all four type chips: it styles the tapped chip as selected and maps that chip's id
     * to the matching SubType.
     */
    private View.OnClickListener onTypeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboard();
            // resetTypes runs on the chip container before the tapped view is styled, so the new
            // selection is applied after any previous highlight is reset.
            resetTypes(layout_type);
            v.setBackground(getResources().getDrawable(R.drawable.bg_type, null));
            ((TextView) v).setTextColor(getResources().getColor(R.color.colorWhite, null));
            switch (v.getId()) {
                case R.id.tv_type_pour:
                    durationType = Step.SubType.POUR;
                    break;
                case R.id.tv_type_press:
                    durationType = Step.SubType.PRESS;
                    break;
                case R.id.tv_type_stir:
                    durationType = Step.SubType.STIR;
                    break;
                case R.id.tv_type_wait:
                    durationType = Step.SubType.WAIT;
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_step_duration);
        // iniData must run before iniView, because setView indexes auto_pause_times and passes it
        // to the picker.
        iniData();
        iniView();
    }

    private void iniData() {
        auto_pause_times = getResources().getStringArray(R.array.auto_pause_time);
        // Suffixes each label in place, e.g. a raw entry "30" becomes "30" + TIME_UNIT; saveStep
        // strips the suffix again before parsing.
        for (int i = 0; i < auto_pause_times.length; i++) {
            auto_pause_times[i] += TIME_UNIT;
        }
    }

    private void setTitle() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        ((TextView) findViewById(R.id.tv_title)).setText(getResources().getText(R.string.duration));
        TextView tv_left = findViewById(R.id.tv_left),
                tv_right = findViewById(R.id.tv_right);
        tv_left.setText(getResources().getText(R.string.cancel));
        tv_right.setText(getResources().getText(R.string.save));
        tv_left.setVisibility(View.VISIBLE);
        tv_right.setVisibility(View.VISIBLE);
        tv_left.setOnClickListener(this);
        tv_right.setOnClickListener(this);
    }

    private void iniView() {
        setTitle();
        editText_title = findViewById(R.id.editText_title);
        editText_description = findViewById(R.id.editText_description);
        switch_auto_pause = findViewById(R.id.switch_auto_pause);
        switch_alert_sound = findViewById(R.id.switch_alert_sound);
        tv_type_stir = findViewById(R.id.tv_type_stir);
        tv_type_press = findViewById(R.id.tv_type_press);
        tv_type_wait = findViewById(R.id.tv_type_wait);
        tv_type_pour = findViewById(R.id.tv_type_pour);
        tv_duration = findViewById(R.id.tv_duration);
        tv_auto_pause_time = findViewById(R.id.tv_auto_pause_time);
        picker_auto_pause = findViewById(R.id.picker_auto_pause);
        // picker_sound, layout_alert_sound, tv_sound_type, tv_selected_sound and iv_expand_sound
        // are not declared in this class, so they are inherited from StepActivity.
        picker_sound = findViewById(R.id.picker_sound);
        layout_type = findViewById(R.id.layout_type);
        layout_auto_pause = findViewById(R.id.layout_auto_pause);
        layout_alert_sound = findViewById(R.id.layout_select_sound);
        tv_sound_type = findViewById(R.id.tv_sound_type);
        tv_selected_sound = findViewById(R.id.tv_selected_sound);
        iv_expand_time = findViewById(R.id.imageView_expand_time);
        iv_expand_sound = findViewById(R.id.imageView_expand_sound);
        setView();
    }

    /**
     * Returns the picker index to preselect: index 2 for a new step, or in EDIT mode the label
     * equal to editStep.getAutoPause1() plus TIME_UNIT. If no label matches, it falls back to 2,
     * e.g. autoPause1 = 7 with no "7" entry gives 2.
     */
    private int getTimeDefaultIndex() {
        int index = 2;
        if (currentMode == AddBrewActivity.Mode.EDIT) {
            for (int i = 0; i < auto_pause_times.length; i++) {
                if (auto_pause_times[i].equals(editStep.getAutoPause1() + TIME_UNIT)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    private void setView() {

        // Computed once and used both for the summary text and the picker's initial value, so the
        // two start in agreement.
        int time_default = getTimeDefaultIndex();

        layout_auto_pause.setOnClickListener(this);
        layout_alert_sound.setOnClickListener(onSoundTypeClick);
        tv_duration.setOnClickListener(this);

        tv_type_stir.setOnClickListener(onTypeClick);
        tv_type_press.setOnClickListener(onTypeClick);
        tv_type_wait.setOnClickListener(onTypeClick);
        tv_type_pour.setOnClickListener(onTypeClick);

        setTextWatcher(editText_description);
        tv_auto_pause_time.setText(auto_pause_times[time_default]);

        if (currentMode == AddBrewActivity.Mode.EDIT) {
            editText_title.setText(editStep.getStepTitle());
            editText_description.setText(editStep.getDescription());
            durationType = editStep.getStepSubType();
            tv_duration.setText(getDurationString(editStep.getDuration()));
            resetTypes(layout_type);
            if (durationType == Step.SubType.STIR) {
                tv_type_stir.setBackground(getResources().getDrawable(R.drawable.bg_type, null));
                tv_type_stir.setTextColor(getResources().getColor(R.color.colorWhite, null));
            } else if (durationType == Step.SubType.PRESS) {
                tv_type_press.setBackground(getResources().getDrawable(R.drawable.bg_type, null));
                tv_type_press.setTextColor(getResources().getColor(R.color.colorWhite, null));
            } else if (durationType == Step.SubType.WAIT) {
                tv_type_wait.setBackground(getResources().getDrawable(R.drawable.bg_type, null));
                tv_type_wait.setTextColor(getResources().getColor(R.color.colorWhite, null));
            } else {
                tv_type_pour.setBackground(getResources().getDrawable(R.drawable.bg_type, null));
                tv_type_pour.setTextColor(getResources().getColor(R.color.colorWhite, null));
            }
            // The switch is left unchecked when the step has a non-zero auto pause, matching the
            // inverted meaning noted in saveStep; the posted runnable below expands the row in
            // that same case.
            if (editStep.getAutoPause1() != 0) {
                switch_auto_pause.setChecked(false);
            } else {
                switch_auto_pause.setChecked(true);
            }
            // An alert sound id of 0 is treated as no sound; any other id turns the switch on and
            // rebuilds selectedSound so saving without touching the picker keeps the old sound.
            if (editStep.getAlertSound1() == 0) {
                switch_alert_sound.setChecked(false);
            } else {
                switch_alert_sound.setChecked(true);
                tv_selected_sound.setText(editStep.getAlertSound1(this));
                selectedSound = new Sound(editStep.getAlertSound1(this), editStep.getAlertSound1(), true);
            }
        }

        // Only the auto-pause switch goes through setSwitch; the alert-sound switch uses the
        // listener inherited from StepActivity.
        setSwitch(switch_auto_pause);
        switch_alert_sound.setOnCheckedChangeListener(onSwitchCheckedChangeListener);

        setPicker(picker_auto_pause, auto_pause_times, time_default);
        setPicker(picker_sound, sounds, 1);

        // Posting delays the measurement until after layout, when getHeight returns the real
        // height; the row is then collapsed to 0 and re-expanded only in EDIT mode with a non-zero
        // auto pause.
        layout_auto_pause.post(new Runnable() {
            @Override
            public void run() {
                time_h = layout_auto_pause.getHeight();
                ViewGroup.LayoutParams params = layout_auto_pause.getLayoutParams();
                params.height = 0;
                layout_auto_pause.setLayoutParams(params);

                if (currentMode == AddBrewActivity.Mode.EDIT) {
                    if (editStep.getAutoPause1() != 0) {
                        params.height = time_h;
                        layout_auto_pause.setLayoutParams(params);
                    }
                }
            }
        });

        // Same measure-then-collapse pattern for the sound row; its stored sound_h is the target
        // for the inherited sound animations.
        layout_alert_sound.post(new Runnable() {
            @Override
            public void run() {
                sound_h = layout_alert_sound.getHeight();
                ViewGroup.LayoutParams params = layout_alert_sound.getLayoutParams();
                params.height = 0;
                layout_alert_sound.setLayoutParams(params);

                if (currentMode == AddBrewActivity.Mode.EDIT) {
                    if (editStep.getAlertSound1() != 0) {
                        params.height = sound_h;
                        layout_alert_sound.setLayoutParams(params);
                    }
                }
            }
        });
    }

    /**
     * Checked means auto pause is off, so checking collapses the row from time_h to 0, and if the
     * picker is fully open (height equals picker_time_h) it also closes it and turns the arrow
     * back from 90 to 0 degrees. Unchecking expands the row again.
     */
    private void setSwitch(Switch mSwitch) {
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                hideKeyboard();
                if (compoundButton.getId() == R.id.switch_auto_pause) {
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
     * Sets up a picker over a label array: indices 0..length-1 show the labels, wrapping is off,
     * and child focus is blocked so the keyboard does not open on the picker's text field.
     */
    private void setPicker(final NumberPicker numberPicker, final String[] data, final int defaultValue) {
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(data.length - 1);
        numberPicker.setDisplayedValues(data);
        numberPicker.setValue(defaultValue);
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setOnValueChangedListener(
                new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        switch (picker.getId()) {
                            case R.id.picker_auto_pause:
                                tv_auto_pause_time.setText(data[newVal]);
                                break;
                            case R.id.picker_sound:
                                tv_selected_sound.setText(data[newVal]);
                                // Sound ids are one-based: picker index 0 becomes id 1, which
                                // keeps 0 free to mean no sound as setView assumes.
                                selectedSound = new Sound(data[newVal], newVal + 1, true);
                                break;
                        }
                    }
                });
        // While the wheel is scrolling, the owning switch and row stop accepting taps, so a fling
        // cannot also toggle or collapse the section; both become clickable again at
        // SCROLL_STATE_IDLE.
        numberPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                boolean clickable = false;
                if (scrollState == SCROLL_STATE_IDLE) {
                    clickable = true;
                } else {
                    clickable = false;
                }
                if (view.getId() == R.id.picker_auto_pause) {
                    switch_auto_pause.setClickable(clickable);
                    layout_auto_pause.setClickable(clickable);
                } else if (view.getId() == R.id.picker_sound) {
                    switch_alert_sound.setClickable(clickable);
                    layout_alert_sound.setClickable(clickable);
                }
            }
        });

        // Runs after layout to capture the picker's natural height into picker_time_h or
        // picker_sound_h, then collapses it to 0; the row taps later expand it back to that
        // height.
        numberPicker.post(new Runnable() {

            @Override
            public void run() {
                switch (numberPicker.getId()) {
                    case R.id.picker_auto_pause:
                        picker_time_h = numberPicker.getHeight();
                        break;
                    case R.id.picker_sound:
                        picker_sound_h = numberPicker.getHeight();
                        break;
                }
                ViewGroup.LayoutParams params = numberPicker.getLayoutParams();
                params.height = 0;
                numberPicker.setLayoutParams(params);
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
                // Any height below the measured full height counts as closed, so a tap while the
                // picker is mid-animation starts an expand rather than a collapse.
                if (picker_auto_pause.getHeight() < picker_time_h) {
                    AnimationUtil.doValueRotate(StepDurationActivity.this, iv_expand_time, 0, 90);
                    AnimationUtil.doValueScale(StepDurationActivity.this, picker_auto_pause, 0, picker_time_h);
                } else {
                    AnimationUtil.doValueRotate(StepDurationActivity.this, iv_expand_time, 90, 0);
                    AnimationUtil.doValueScale(StepDurationActivity.this, picker_auto_pause, picker_time_h, 0);
                }
                break;
            case R.id.tv_duration:
                // The dialog offers 0 or 1 minute and 0 to 59 seconds; both pickers start at index
                // 0 and write straight into tv_duration as they change.
                if (dialog == null) {
                    View viewBottomSheetDialog = LayoutInflater.from(context).inflate(R.layout.dialog_bottom_select_duration, null);
                    NumberPicker picker_min = viewBottomSheetDialog.findViewById(R.id.picker_min);
                    NumberPicker picker_sec = viewBottomSheetDialog.findViewById(R.id.picker_sec);

                    String[] min = {"0" + TIME_UNIT_MIN, "1" + TIME_UNIT_MIN};
                    setDialogPicker(picker_min, min);

                    String[] sec = new String[60];
                    for (int i = 0; i < 60; i++) {
                        sec[i] = i + TIME_UNIT;
                    }
                    setDialogPicker(picker_sec, sec);

                    dialog = new BottomSheetDialog(context);
                    dialog.setContentView(viewBottomSheetDialog);
                    ((ViewGroup) viewBottomSheetDialog.getParent()).setBackgroundResource(android.R.color.transparent);
                }

                dialog.show();

                break;
        }

    }

    /**
     * Like setPicker but always starting at index 0 and without the collapse logic; every change
     * rewrites tv_duration.
     */
    private void setDialogPicker(final NumberPicker numberPicker, final String[] data) {
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(data.length - 1);
        numberPicker.setDisplayedValues(data);
        numberPicker.setValue(0);
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setOnValueChangedListener(
                new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // Expects tv_duration to already read "m:ss"; each picker replaces only
                        // its own half and keeps the other from the current text.
                        String[] strs = tv_duration.getText().toString().split(":");
                        String min = strs[0];
                        String sec = strs[1];

                        switch (picker.getId()) {
                            case R.id.picker_min:
                                min = data[newVal].replace(TIME_UNIT_MIN, "");
                                break;
                            case R.id.picker_sec:
                                sec = data[newVal].replace(TIME_UNIT, "");
                                // Pads seconds to two digits: with text "0:05", moving the second
                                // picker to index 7 gives "7", then "07", so the text becomes
                                // "0:07"; moving the minute picker to 1 then gives "1:07".
                                if (Integer.parseInt(sec) < 10) {
                                    sec = "0" + sec;
                                }
                                break;
                        }
                        tv_duration.setText(min + ":" + sec);
                    }
                });
    }

    /**
     * A step needs a title; a null or empty title shows a toast and blocks saving, while the other
     * fields are not checked.
     */
    private boolean checkData() {
        boolean canSave = true;

        if (editText_title.getText() == null || StringUtil.isNullOrEmpty(editText_title.getText().toString())) {
            canSave = false;
        }

        if (!canSave) {
            Toast.makeText(context, getResources().getString(R.string.step_title_necessary_err), Toast.LENGTH_SHORT).show();
        }

        return canSave;
    }

    private void saveStep() {
        if (!checkData()) {
            return;
        }
        Bundle bundle = new Bundle();
        Step step = new Step();

        // Copying the index of the edited step lets the caller match the result to the step it
        // replaces; a new step keeps Step's default index.
        if (currentMode == AddBrewActivity.Mode.EDIT) {
            step.setIndex(editStep.getIndex());
        }

        step.setStepType(Step.Type.DURATION);
        step.setStepTitle(editText_title.getText().toString());
        // The duration comes from the label text, parsed by the inherited getDuration, so it
        // reflects whatever the dialog or setView last wrote there.
        step.setDuration(getDuration(tv_duration.getText().toString()));
        step.setDescription(editText_description.getText().toString());
        step.setStepSubType(durationType);

        // The auto pause switch is checked when auto pause is turned off
        String pauseTime = tv_auto_pause_time.getText().toString().replace(TIME_UNIT, "");
        // Auto pause is stored only when the switch is unchecked; otherwise the field keeps Step's
        // default value.
        if (!switch_auto_pause.isChecked()) {
            step.setAutoPause1(Integer.parseInt(pauseTime));
        }

        // Both alert-sound slots get the same id, and only when the switch is on and a sound has
        // been chosen.
        if (switch_alert_sound.isChecked() && selectedSound != null) {
            step.setAlertSound0(selectedSound.getId());
            step.setAlertSound1(selectedSound.getId());
        }

        // The caller reads the step back from the "step" extra; RESULT_OK is set before finish so
        // it reaches the caller.
        bundle.putSerializable("step", step);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}
