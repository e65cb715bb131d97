/*
 * Lets the user add or edit a brew step that has an amount and a duration, then hands the finished
 * Step back to the calling activity. onCreate builds the auto-pause labels first, then wires the
 * views. In edit mode, setView fills the views from editStep before any switch listener is
 * attached. The auto-pause row, its picker, the alert-sound row and the sound picker are each
 * measured once after layout, stored as full heights, set to height 0, and later animated between
 * 0 and those heights. The by-weight and by-time switches share one auto-pause value, and the two
 * target switches share one selected sound; saveStep turns the switch states into pause and sound
 * fields, where 0 means off.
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

public class StepAmountDurationActivity extends StepActivity implements View.OnClickListener {

    private EditText editText_title;
    private EditText editText_amount;
    private EditText editText_description;
    private Switch switch_by_weight;
    private Switch switch_by_time;
    private Switch switch_target_weight;
    private Switch switch_target_time;
    private TextView tv_duration;
    private TextView tv_auto_pause_time;
    private NumberPicker picker_auto_pause;
    /**
     * Natural height of picker_auto_pause, recorded in setPicker's posted runnable. It stays 0
     * until that runnable runs, and the expand and collapse checks in setSwitch and onClick
     * compare against it.
     */
    private int picker_time_h;
    private LinearLayout layout_auto_pause;
    private ImageView iv_expand_time;
    /**
     * Natural height of layout_auto_pause, measured after the first layout; setSwitch animates the
     * row between 0 and this value.
     */
    private int time_h;
    /**
     * Auto-pause labels with TIME_UNIT appended. They are shown in the picker and label, and both
     * getTimeDefaultIndex and saveStep depend on the suffix.
     */
    private String[] auto_pause_times;


    /**
     * Duration bottom sheet, built on the first tap of tv_duration and reused afterwards.
     */
    private BottomSheetDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_amount_duration);

        // iniData must run before iniView, because setView indexes auto_pause_times straight away.
        iniData();
        iniView();
    }

    private void iniData() {
        auto_pause_times = getResources().getStringArray(R.array.auto_pause_time);

        for (int i = 0 ; i < auto_pause_times.length ; i++){
            // Each entry gets the unit suffix so it can be shown as is. getTimeDefaultIndex
            // matches against pause + TIME_UNIT, and saveStep strips the suffix before parsing the
            // number.
            auto_pause_times[i] = auto_pause_times[i]+TIME_UNIT;
        }
    }

    private void setTitle() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar title is blanked so that only the custom tv_title text shows in the
        // toolbar.
        getSupportActionBar().setTitle("");
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getResources().getText(R.string.weight_and_time));
        TextView tv_left = findViewById(R.id.tv_left);
        TextView tv_right = findViewById(R.id.tv_right);
        tv_left.setText(getResources().getText(R.string.cancel));
        tv_right.setText(getResources().getText(R.string.save));
        tv_left.setVisibility(View.VISIBLE);
        tv_right.setVisibility(View.VISIBLE);
        // Both toolbar buttons go to onClick. The left one finishes with no result set, and the
        // right one runs saveStep.
        tv_left.setOnClickListener(this);
        tv_right.setOnClickListener(this);
    }

    private void iniView() {
        setTitle();

        editText_title = findViewById(R.id.editText_title);
        editText_amount = findViewById(R.id.editText_amount);
        editText_description = findViewById(R.id.editText_description);
        switch_by_weight = findViewById(R.id.switch_by_weight);
        switch_by_time = findViewById(R.id.switch_by_time);
        switch_target_weight = findViewById(R.id.switch_target_weight);
        switch_target_time = findViewById(R.id.switch_target_time);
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
     * Falls back to index 2 when adding, or when the saved pause value is not in the list, so the
     * auto_pause_time array needs at least three entries. saveStep writes one value to both
     * pauses, so the weight pause stands in when the time pause is off.
     */
    private int getTimeDefaultIndex(){
        if (currentMode == AddBrewActivity.Mode.EDIT){
            int pause = editStep.getAutoPause1() != 0 ? editStep.getAutoPause1() : editStep.getAutoPause0();
            for (int i = 0 ; i < auto_pause_times.length ; i++){
                // Matches the whole label, so a saved pause of 10 is found only if an entry reads
                // exactly "10" followed by TIME_UNIT.
                if (auto_pause_times[i].equals(pause + TIME_UNIT)){
                    return i;
                }
            }
        }
        return 2;
    }

    private void setView() {
        int time_default_index = getTimeDefaultIndex();

        layout_auto_pause.setOnClickListener(this);
        layout_alert_sound.setOnClickListener(onSoundTypeClick);
        tv_duration.setOnClickListener(this);
        setTextWatcher(editText_description);
        setWeightTempTextWatcher("w", editText_amount);
        // Sets the label from the same index the picker starts on, so the two agree before the
        // user scrolls.
        tv_auto_pause_time.setText(auto_pause_times[time_default_index]);

        if (currentMode == AddBrewActivity.Mode.EDIT) {
            editText_title.setText(editStep.getStepTitle());
            tv_duration.setText(getDurationString(editStep.getDuration()));
            // saveStep runs the same string test, so a value shown in ounces is converted back to
            // grams on save. Grams are shown truncated to a whole number.
            if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)")) {
                editText_amount.setText(String.valueOf(UnitTranslateUtil.gramToOunce(editStep.getAmount())));
            } else {
                editText_amount.setText(String.valueOf((int) editStep.getAmount()));
            }
            editText_description.setText(editStep.getDescription());

            // The switch logic is inverted: a checked switch means no auto pause, so a stored
            // pause of 0 turns it on.
            if (editStep.getAutoPause0() != 0) {
                switch_by_weight.setChecked(false);
            } else {
                switch_by_weight.setChecked(true);
            }

            if (editStep.getAutoPause1() != 0) {
                switch_by_time.setChecked(false);
            } else {
                switch_by_time.setChecked(true);
            }

            // An alert sound of 0 means no sound. Both target switches share one label and
            // selectedSound, so when both sounds are set, the by-time sound wins because it is
            // assigned last.
            if (editStep.getAlertSound0() == 0) {
                switch_target_weight.setChecked(false);
            } else {
                switch_target_weight.setChecked(true);
                tv_selected_sound.setText(editStep.getAlertSound0(this));
                selectedSound = new Sound(editStep.getAlertSound0(this), editStep.getAlertSound0(), true);
            }

            if (editStep.getAlertSound1() == 0) {
                switch_target_time.setChecked(false);
            } else {
                switch_target_time.setChecked(true);
                tv_selected_sound.setText(editStep.getAlertSound1(this));
                selectedSound = new Sound(editStep.getAlertSound1(this), editStep.getAlertSound1(), true);
            }
        }
        // Listeners are attached only after setChecked above. This way the edit-mode setup fires
        // no animations while time_h is still 0.
        setSwitch(switch_by_weight);
        setSwitch(switch_by_time);
        setPicker(picker_auto_pause, auto_pause_times, time_default_index);
        switch_target_time.setOnCheckedChangeListener(onSwitchCheckedChangeListener);
        switch_target_weight.setOnCheckedChangeListener(onSwitchCheckedChangeListener);
        // The sound picker starts at index 1, and its values map to sound ids as index + 1.
        setPicker(picker_sound, sounds, 1);

        // A posted runnable runs after layout, so getHeight returns the real height. The row is
        // then collapsed to 0, and in edit mode it is reopened when either pause is set. This
        // matches setSwitch, where the row is open whenever either switch is off.
        layout_auto_pause.post(new Runnable() {
            @Override
            public void run() {
                time_h = layout_auto_pause.getHeight();
                ViewGroup.LayoutParams layoutParams = layout_auto_pause.getLayoutParams();
                layoutParams.height = 0;
                layout_auto_pause.setLayoutParams(layoutParams);
                if (currentMode == AddBrewActivity.Mode.EDIT) {
                    if (editStep.getAutoPause0() != 0 || editStep.getAutoPause1() != 0) {
                        layoutParams.height = time_h;
                        layout_auto_pause.setLayoutParams(layoutParams);
                    }
                }
            }
        });

        // Does the same for the alert-sound row, storing sound_h and reopening the row when either
        // alert sound is set.
        layout_alert_sound.post(new Runnable() {
            @Override
            public void run() {
                sound_h = layout_alert_sound.getHeight();
                ViewGroup.LayoutParams layoutParams = layout_alert_sound.getLayoutParams();
                layoutParams.height = 0;
                layout_alert_sound.setLayoutParams(layoutParams);
                if (currentMode == AddBrewActivity.Mode.EDIT) {
                    if (editStep.getAlertSound0() != 0 || editStep.getAlertSound1() != 0) {
                        layoutParams.height = sound_h;
                        layout_alert_sound.setLayoutParams(layoutParams);
                    }
                }
            }
        });
    }

    /**
     * Shows the auto-pause row while at least one pause switch is off and hides it once both are
     * on. Example: with both switches off the row is open; turning weight on leaves it open
     * because time is still off; turning time on as well collapses it.
     */
    private void setSwitch(Switch switchView) {
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hideKeyboard();


                if (buttonView.getId() == R.id.switch_by_weight || buttonView.getId() == R.id.switch_by_time) {
                    if (isChecked) {
                        if (switch_by_weight.isChecked() && switch_by_time.isChecked()) {
                            AnimationUtil.doValueScale(context, layout_auto_pause, time_h, 0);

                            // The picker counts as open only at exactly its full height. If it is
                            // open, it and the arrow are closed along with the row so that they do
                            // not reopen expanded.
                            if (picker_auto_pause.getHeight() == picker_time_h) {
                                AnimationUtil.doValueRotate(context, iv_expand_time, 90, 0);
                                AnimationUtil.doValueScale(context, picker_auto_pause, picker_time_h, 0);
                            }
                        }
                    } else {
                        // Expands only if the row is not already at full height. Turning off the
                        // second switch while the first is already off therefore does not replay
                        // the animation.
                        if (layout_auto_pause.getHeight() != time_h) {
                            AnimationUtil.doValueScale(context, layout_auto_pause, 0, time_h);
                        }
                    }
                }
            }
        });
    }

    /**
     * Fills a picker from data, starting at default_value. It keeps the matching label, and
     * selectedSound for the sound picker, in step with the wheel, then collapses the picker after
     * measuring it.
     */
    private void setPicker(final NumberPicker numberPicker, final String[] data, int default_value) {
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(data.length - 1);
        numberPicker.setDisplayedValues(data);
        numberPicker.setValue(default_value);
        numberPicker.setWrapSelectorWheel(false);
        // Blocking descendant focus stops the picker's inner text field from taking focus, so
        // values change only by scrolling.
        numberPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                switch (picker.getId()) {
                    case R.id.picker_auto_pause:
                        tv_auto_pause_time.setText(data[newVal]);
                        break;
                    case R.id.picker_sound:
                        tv_selected_sound.setText(data[newVal]);
                        // Sound ids are 1-based (index 0 becomes id 1), which keeps 0 free to mean
                        // no sound.
                        selectedSound = new Sound(data[newVal], newVal + 1, true);
                        break;
                }
            }
        });
        numberPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                // The parent row is unclickable while the wheel scrolls, so a fling inside it does
                // not toggle the section open or shut.
                final boolean isClickable = scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE;
                if (view.getId() == R.id.picker_auto_pause) {
                    layout_auto_pause.setClickable(isClickable);
                } else if (view.getId() == R.id.picker_sound) {
                    layout_alert_sound.setClickable(isClickable);
                }
            }
        });
        // Records the picker's full height after layout, then sets it to 0 so every picker starts
        // closed.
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

                ViewGroup.LayoutParams layoutParams = numberPicker.getLayoutParams();
                layoutParams.height = 0;
                numberPicker.setLayoutParams(layoutParams);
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
            case R.id.layout_auto_pause:
                // Any height below full, including part-way through an animation, counts as
                // closed, so a tap opens the picker; at full height a tap closes it.
                if (picker_auto_pause.getHeight() < picker_time_h) {
                    AnimationUtil.doValueRotate(this, iv_expand_time, 0, 90);
                    AnimationUtil.doValueScale(this, picker_auto_pause, 0, picker_time_h);
                } else {
                    AnimationUtil.doValueRotate(this, iv_expand_time, 90, 0);
                    AnimationUtil.doValueScale(this, picker_auto_pause, picker_time_h, 0);
                }
                break;
            case R.id.tv_right:
                saveStep();
                break;
            case R.id.tv_duration:
                // The dialog is built only once. Its pickers always start at index 0 whatever
                // tv_duration shows, and they keep their positions between openings.
                if (dialog == null){
                    View view = LayoutInflater.from(context).inflate(R.layout.dialog_bottom_select_duration, null);
                    NumberPicker picker_min = view.findViewById(R.id.picker_min);
                    NumberPicker picker_sec = view.findViewById(R.id.picker_sec);

                    // Minutes run only from 0 to 1 and seconds from 0 to 59, so the longest
                    // duration that can be picked is 1:59.
                    String[] data_min = new String[]{"0"+TIME_UNIT_MIN, "1"+TIME_UNIT_MIN};
                    String[] data_sec = new String[60];
                    for (int i = 0 ; i < 60 ; i++){
                        data_sec[i] = i + TIME_UNIT;
                    }
                    setDialogPicker(picker_min, data_min);
                    setDialogPicker(picker_sec, data_sec);

                    // The sheet container's background is made transparent, so the
                    // inflated layout's own background shows through.
                    dialog = new BottomSheetDialog(context);
                    dialog.setContentView(view);
                    ((ViewGroup)view.getParent()).setBackgroundResource(android.R.color.transparent);
                }
                dialog.show();
                break;
        }
    }

    /**
     * Sets up a dialog picker whose changes rewrite only the minutes or the seconds part of
     * tv_duration, leaving the other part as it is.
     */
    private void setDialogPicker(final NumberPicker numberPicker, final String[] data){
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(data.length - 1);
        numberPicker.setDisplayedValues(data);
        numberPicker.setValue(0);
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // Requires tv_duration to already hold text with a colon. Example: "1:05" with
                // seconds moved to 7 gives sec "7", padded to "07", and the text becomes "1:07".
                String duration = tv_duration.getText().toString();
                String[] durationArray = duration.split(":");
                String min = durationArray[0];
                String sec = durationArray[1];

                switch (picker.getId()){
                    case R.id.picker_min:
                        min = data[newVal].replace(TIME_UNIT_MIN, "");
                        break;

                    case R.id.picker_sec:
                        sec = data[newVal].replace(TIME_UNIT, "");
                        if (Integer.parseInt(sec) < 10){
                            sec = "0"+sec;
                        }
                        break;
                }
                tv_duration.setText(min+":"+sec);
            }
        });
    }

    /**
     * The title is the only required field; an empty amount or description is allowed.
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
        // The edited step's index is copied so the caller can tell which step to replace. A new
        // step keeps the default index.
        if (currentMode == AddBrewActivity.Mode.EDIT){
            step.setIndex(editStep.getIndex());
        }
        step.setStepType(Step.Type.AMOUNT_DURATION);

        step.setStepTitle(editText_title.getText().toString());
        step.setDescription(editText_description.getText().toString());
        // An empty amount leaves the amount unset on the new Step. Amounts are always stored in
        // grams, and the display in setView truncates grams to a whole number with an int cast.
        if (!StringUtil.isNullOrEmpty(editText_amount.getText().toString())) {
            //oz轉回公克
            if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)")) {
                step.setAmount((float) UnitTranslateUtil.ounceToGram(StringUtil.getNumberString(editText_amount.getText().toString())));
            } else {
                step.setAmount(StringUtil.getNumberString(editText_amount.getText().toString()));
            }
        }
        // Duration is parsed back from the "min:sec" label text, not read from the dialog pickers.
        step.setDuration(getDuration(tv_duration.getText().toString()));

        // Strips the suffix and parses the number. The same value goes to both pauses, but each is
        // set only when its switch is off, otherwise it stays unset.
        String auto_pause = tv_auto_pause_time.getText().toString();
        auto_pause = auto_pause.replace(TIME_UNIT, "");
        if (!switch_by_weight.isChecked()) {
            step.setAutoPause0(Integer.parseInt(auto_pause));
        }

        if (!switch_by_time.isChecked()) {
            step.setAutoPause1(Integer.parseInt(auto_pause));
        }

        // A sound is stored only when a target switch is on and selectedSound is non-null; in this
        // class selectedSound is set only from editStep or by the sound picker.
        if (switch_target_weight.isChecked() && selectedSound != null) {
            step.setAlertSound0(selectedSound.getId());
        }

        if (switch_target_time.isChecked() && selectedSound != null) {
            step.setAlertSound1(selectedSound.getId());
        }

        // Returns the new Step as a serializable extra under "step" with RESULT_OK, then closes
        // the activity.
        Bundle bundle = new Bundle();
        bundle.putSerializable("step", step);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}
