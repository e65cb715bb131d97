/*
 * Edits one text step (a required title, a description, an optional auto-pause time and an
 * optional alert sound), then hands the built Step back to the calling activity. onCreate runs
 * iniData first, so every picker entry already carries TIME_UNIT. Then iniView finds the views,
 * and setView fills them from editStep when currentMode is EDIT. The auto-pause row and both
 * number pickers are measured after layout, collapsed to zero height, and later opened or closed
 * by height animations driven by the switches and header taps. The sound views, edit state and
 * helpers such as hideKeyboard are inherited from StepActivity.
 */
package co.priveza.android.brewguide.activity;

import android.content.Intent;
import android.os.Bundle;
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

public class StepTextActivity extends StepActivity implements View.OnClickListener {

    private EditText editText_title, editText_description;
    private Switch switch_auto_pause, switch_alert_sound;
    /**
     * Display labels for the auto-pause picker, each ending in TIME_UNIT; saveStep strips the unit
     * again before parsing the number.
     */
    private String[] auto_pause_times;
    private NumberPicker picker_auto_pause;
    private LinearLayout layout_auto_pause;
    private TextView tv_auto_pause_time;
    private ImageView iv_expand_time;

    /**
     * Full measured height of layout_auto_pause, captured in the post() callback in setView before
     * the row is collapsed; animations scale between 0 and this value.
     */
    private int time_h = 0;
    /**
     * Full measured height of picker_auto_pause, captured in setPicker before the picker is
     * collapsed; onClick and the switch listener compare the live height with it to tell open from
     * closed.
     */
    private int picker_time_h = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_text);
        // iniData must come before iniView, because getTimeDefaultIndex and setView read
        // auto_pause_times with the unit already appended.
        iniData();
        iniView();
    }

    private void iniData(){
        auto_pause_times = getResources().getStringArray(R.array.auto_pause_time);

        //add custom time unit for auto pause time
        for (int i = 0; i < auto_pause_times.length; i++) {
            // Appending here lets getTimeDefaultIndex compare entries directly against a saved
            // value plus TIME_UNIT.
            auto_pause_times[i] += TIME_UNIT;
        }
    }

    /**
     * The action bar title is blanked and tv_title shows the label instead; tv_left cancels and
     * tv_right saves, and both are routed to onClick.
     */
    private void setTitle() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        ((TextView) findViewById(R.id.tv_title)).setText(getResources().getText(R.string.text));
        TextView tv_left = findViewById(R.id.tv_left);
        TextView tv_right = findViewById(R.id.tv_right);
        tv_left.setText(getResources().getText(R.string.cancel));
        tv_right.setText(getResources().getText(R.string.save));
        tv_left.setVisibility(View.VISIBLE);
        tv_right.setVisibility(View.VISIBLE);
        tv_left.setOnClickListener(this);
        tv_right.setOnClickListener(this);
    }

    /**
     * The sound views are assigned here but declared in StepActivity, so the inherited sound
     * handlers act on these same views. setView must run last, after every view is found.
     */
    private void iniView() {
        setTitle();

        editText_title = findViewById(R.id.editText_title);
        editText_description = findViewById(R.id.editText_description);
        switch_auto_pause = findViewById(R.id.switch_auto_pause);
        switch_alert_sound = findViewById(R.id.switch_alert_sound);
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
     * Get the default index of the auto pause time picker.
     */
    private int getTimeDefaultIndex() {
        // Index 2 is used for a new step, or when no entry matches the saved value, so the array
        // must hold at least three entries. In EDIT mode the saved value plus unit is matched:
        // with hypothetical entries 10, 20, 30 plus unit and a saved 20, the loop stops at index
        // 1.
        int defaultIndex = 2;
        if (currentMode == AddBrewActivity.Mode.EDIT) {

            for (int i = 0; i < auto_pause_times.length; i++) {
                if (auto_pause_times[i].equals(editStep.getAutoPause1()+TIME_UNIT)) {
                    defaultIndex = i;
                    break;
                }
            }
        }

        return defaultIndex;
    }

    private void setView() {

        // Computed first so the summary text and the picker start on the same entry.
        int defaultIndex = getTimeDefaultIndex();
        layout_auto_pause.setOnClickListener(this);
        layout_alert_sound.setOnClickListener(onSoundTypeClick);
        setTextWatcher(editText_description);

        tv_auto_pause_time.setText(auto_pause_times[defaultIndex]);

        if (currentMode == AddBrewActivity.Mode.EDIT) {
            //setup default value
            editText_title.setText(editStep.getStepTitle());
            editText_description.setText(editStep.getDescription());
            // A checked switch means no auto pause, so a stored nonzero time leaves it unchecked
            // and a zero time checks it.
            if (editStep.getAutoPause1() != 0) {
                switch_auto_pause.setChecked(false);
            } else {
                switch_auto_pause.setChecked(true);
            }
            if (editStep.getAlertSound1() == 0) {
                switch_alert_sound.setChecked(false);
            } else {
                switch_alert_sound.setChecked(true);
                tv_selected_sound.setText(editStep.getAlertSound1(this));
                // Rebuilds selectedSound from the stored id, so saving without touching the picker
                // keeps the same sound.
                selectedSound = new Sound(editStep.getAlertSound1(this), editStep.getAlertSound1(), true);
            }
        }

        // Listeners are attached only after the setChecked calls above, so restoring the edit
        // state does not start the collapse or expand animations.
        setSwitch(switch_auto_pause);
        switch_alert_sound.setOnCheckedChangeListener(onSwitchCheckedChangeListener);
        setPicker(picker_auto_pause, auto_pause_times, defaultIndex);
        // The sound picker always starts on index 1, whatever sound an edited step had.
        setPicker(picker_sound, sounds, 1);

        // Runs after layout, when getHeight is real. The full height is kept in time_h and the row
        // is collapsed, then reopened at once only for an edited step with an auto-pause time,
        // which matches its unchecked switch.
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

        // Same measure-then-collapse pattern for the sound row, reopened only when an edited step
        // has an alert sound.
        layout_alert_sound.post(new Runnable() {
            @Override
            public void run() {
                sound_h = layout_alert_sound.getHeight();
                ViewGroup.LayoutParams params = layout_alert_sound.getLayoutParams();
                params.height = 0;
                layout_alert_sound.setLayoutParams(params);

                if(currentMode == AddBrewActivity.Mode.EDIT && editStep.getAlertSound1()!= 0)
                {
                    params.height = sound_h;
                    layout_alert_sound.setLayoutParams(params);
                }
            }
        });


    }

    /**
     * Only the auto-pause switch is handled. Checking it collapses the time row, and if the picker
     * is fully open (height equal to picker_time_h) it also closes the picker and turns the arrow
     * back; unchecking reopens the row to time_h.
     */
    private void setSwitch(Switch a_switch) {
        a_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                hideKeyboard();
                if (compoundButton.getId() == R.id.switch_auto_pause) {
                    if (checked) {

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
     * Shared by both pickers; getId inside each callback decides which views to update, so only
     * picker_auto_pause and picker_sound react. defaultIndex must lie between 0 and data.length -
     * 1.
     */
    private void setPicker(NumberPicker numberPicker, final String[] data, int defaultIndex) {
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(data.length - 1);
        numberPicker.setDisplayedValues(data);
        numberPicker.setValue(defaultIndex);
        numberPicker.setWrapSelectorWheel(false);
        // Blocking descendant focus keeps the picker's inner child views from taking focus.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                switch (numberPicker.getId()) {
                    case R.id.picker_auto_pause:
                        tv_auto_pause_time.setText(data[newVal]);
                        break;
                    case R.id.picker_sound:
                        tv_selected_sound.setText(data[newVal]);
                        // Sound ids are one-based: picker index 0 gives id 1, since setView treats
                        // a stored id of 0 as no sound.
                        selectedSound = new Sound(data[newVal], (newVal + 1), true);
                        break;
                }
            }
        });

        numberPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker numberPicker, int scrollState) {
                // While the wheel scrolls, the matching switch and header row ignore taps, so the
                // picker cannot be collapsed mid-fling.
                boolean clickAble = scrollState == SCROLL_STATE_IDLE;
                switch (numberPicker.getId()) {
                    case R.id.picker_auto_pause:
                        switch_auto_pause.setClickable(clickAble);
                        layout_auto_pause.setClickable(clickAble);
                        break;
                    case R.id.picker_sound:
                        switch_alert_sound.setClickable(clickAble);
                        layout_alert_sound.setClickable(clickAble);
                        break;
                }

            }
        });

        // After layout, records this picker's full height for the open and close animations, then
        // collapses it so both pickers start hidden.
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

            case R.id.layout_auto_pause:
                // Any height below the full one counts as closed, including a picker still
                // mid-animation, so the tap opens it and turns the arrow from 0 to 90.
                if (picker_auto_pause.getHeight() < picker_time_h) {
                    AnimationUtil.doValueRotate(StepTextActivity.this, iv_expand_time, 0, 90);
                    AnimationUtil.doValueScale(StepTextActivity.this, picker_auto_pause, 0, picker_time_h);
                } else {
                    AnimationUtil.doValueRotate(StepTextActivity.this, iv_expand_time, 90, 0);
                    AnimationUtil.doValueScale(StepTextActivity.this, picker_auto_pause, picker_time_h, 0);
                }

                break;

            case R.id.tv_left:
                // Finishing without setResult returns RESULT_CANCELED to the caller.
                finish();
                break;

            case R.id.tv_right:
                saveStep();
                break;
        }
    }



    /**
     * Only the title is required, and the description may be empty; on failure a toast shows the
     * error and saving stops.
     */
    private boolean checkData() {
        if (editText_title.getText() == null || StringUtil.isNullOrEmpty(editText_title.getText().toString())) {
            //如果沒有輸入step title就給提示文字
            Toast.makeText(context, getResources().getString(R.string.step_title_necessary_err), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Create step object and pass it back to the caller
     */
    private void saveStep() {

        if (!checkData()) return;

        Step step = new Step();
        // Only an edited step copies its index; a new step keeps whatever default Step gives it.
        if (currentMode == AddBrewActivity.Mode.EDIT) {
            step.setIndex(editStep.getIndex());
        }

        step.setStepType(Step.Type.TEXT);
        step.setStepTitle(editText_title.getText().toString());
        step.setDescription(editText_description.getText().toString());

        // The summary text always holds an auto_pause_times entry, set in setView or by the
        // picker, so with the unit removed it parses as long as the resource entries are whole
        // numbers.
        String text = tv_auto_pause_time.getText().toString();
        text = text.replace(TIME_UNIT, "");//由format去除時間單位

        if (!switch_auto_pause.isChecked()) {//switch 在on的時候是設定為不自動轉步驟，所以在off的時候才存取自動轉步驟時間
            step.setAutoPause1(Integer.parseInt(text));
        }

        // A sound is stored only when the switch is on and a sound was picked or restored;
        // otherwise the field keeps Step's default.
        if (switch_alert_sound.isChecked() && selectedSound != null) {
            step.setAlertSound1(selectedSound.getId());
        }

        // The step travels back as a Serializable extra under the key "step", together with
        // RESULT_OK.
        Bundle bundle = new Bundle();
        bundle.putSerializable("step", step);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

}
