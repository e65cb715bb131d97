/*
 * Edits or creates an amount step: a title, an amount typed as coffee or water, a description, an
 * optional auto-pause time and an optional alert sound. In edit mode the fields, switches and
 * collapsible sections are filled from editStep; in ounce mode stored gram amounts are converted
 * for display. Each collapsible row and picker is measured after layout, stored, and collapsed to
 * zero height, and taps or switch changes animate between zero and that height. Save checks that a
 * title is present, builds a new Step with the amount converted back to grams, and returns it
 * under "step" in the result intent; Cancel finishes with no result.
 */
package co.priveza.android.brewguide.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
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

public class StepAmountActivity extends StepActivity implements View.OnClickListener
{
	private Switch switch_auto_pause;

	private LinearLayout layout_auto_pause;

	private EditText editText_title;

	private EditText editText_amount;

	private EditText editText_description;

	private ImageView iv_expand_time;

	private Switch switch_alert_sound;

	private TextView tv_type_coffee;

	private TextView tv_type_water;

	private TextView tv_auto_pause_time;

	private NumberPicker picker_auto_pause;

	private LinearLayout layout_type;

	private String[] auto_pause_times;

	private int time_h;

	private int picker_time_h;

	/**
	 * Water is selected when a new step is created; in edit mode it is replaced by the step's own
	 * sub-type.
	 */
	private Step.SubType amountType = Step.SubType.WATER;

	/**
	 * Clears the amount whenever the type changes because the two types allow different input:
	 * coffee accepts decimals and water accepts whole numbers only.
	 */
	private View.OnClickListener onTypeClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			hideKeyboard();

			resetTypes(layout_type);
			view.setBackground(getResources().getDrawable(R.drawable.bg_type, null));
			((TextView)view).setTextColor(getResources().getColor(R.color.colorWhite, null));
			editText_amount.setText("");
			switch(view.getId())
			{
				case R.id.tv_type_coffee:
					amountType = Step.SubType.COFFEE;
					editText_amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					break;

				case R.id.tv_type_water:
					amountType = Step.SubType.WATER;
					editText_amount.setInputType(InputType.TYPE_CLASS_NUMBER);
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_step_amount);

		iniData();
		iniView();
	}

	private void iniData()
	{
		// TIME_UNIT is appended to each entry for display; saveStep strips it again to parse the
		// number.
		auto_pause_times = getResources().getStringArray(R.array.auto_pause_time);
		for(int i = 0; i<auto_pause_times.length; i++)
			auto_pause_times[i] = auto_pause_times[i] + TIME_UNIT;
	}

	private void setTitle()
	{
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");

		((TextView)findViewById(R.id.tv_title)).setText(getResources().getText(R.string.amount));

		TextView tv_left = findViewById(R.id.tv_left);
		TextView tv_right = findViewById(R.id.tv_right);
		tv_left.setText(getResources().getText(R.string.cancel));
		tv_right.setText(getResources().getText(R.string.save));
		tv_left.setVisibility(View.VISIBLE);
		tv_right.setVisibility(View.VISIBLE);
		tv_left.setOnClickListener(this);
		tv_right.setOnClickListener(this);
	}

	private void iniView()
	{
		setTitle();

		editText_title = findViewById(R.id.editText_title);

		editText_amount = findViewById(R.id.editText_amount);

		editText_description = findViewById(R.id.editText_description);

		switch_auto_pause = findViewById(R.id.switch_auto_pause);

		switch_alert_sound = findViewById(R.id.switch_alert_sound);

		tv_type_coffee = findViewById(R.id.tv_type_coffee);

		tv_type_water = findViewById(R.id.tv_type_water);

		tv_auto_pause_time = findViewById(R.id.tv_auto_pause_time);

		picker_auto_pause = findViewById(R.id.picker_auto_pause);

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
	 * Falls back to index 2 unless, in edit mode, the step's pause time plus TIME_UNIT matches an
	 * entry; for example, a stored pause whose text equals entry 3 returns 3.
	 */
	private int getTimeDefaultIndex()
	{
		int default_index = 2;
		if(currentMode == AddBrewActivity.Mode.EDIT)
		{
			for(int i = 0; i<auto_pause_times.length; i++)
			{
				if(auto_pause_times[i].equals(editStep.getAutoPause0() + TIME_UNIT))
				{
					default_index = i;
					break;
				}
			}
		}
		return default_index;
	}

	private void setView()
	{

		int default_index = getTimeDefaultIndex();

		layout_auto_pause.setOnClickListener(this);
		layout_alert_sound.setOnClickListener(onSoundTypeClick);
		tv_type_coffee.setOnClickListener(onTypeClick);
		tv_type_water.setOnClickListener(onTypeClick);

		setTextWatcher(editText_description);

		setWeightTempTextWatcher("w",editText_amount);

		tv_auto_pause_time.setText(auto_pause_times[default_index]);

		if(currentMode == AddBrewActivity.Mode.EDIT)
		{
			editText_title.setText(editStep.getStepTitle());
			// Water amounts in grams are shown truncated to whole numbers, e.g. 250.7 shows as 250.
			// Coffee and ounces keep their decimals. Stored amounts are grams and are converted for
			// ounce display.
			if(editStep.getStepSubType() == Step.SubType.WATER)
			{
				if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)"))
				{
					editText_amount.setText(String.valueOf(UnitTranslateUtil.gramToOunce(editStep.getAmount())));
				}
				else
				{
					editText_amount.setText(String.valueOf((int) editStep.getAmount()));
				}
			}
			else
			{
				if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)"))
				{
					editText_amount.setText(String.valueOf(UnitTranslateUtil.gramToOunce(editStep.getAmount())));
				}
				else
				{
					editText_amount.setText(String.valueOf(editStep.getAmount()));
				}
			}

			editText_description.setText(editStep.getDescription());

			amountType = editStep.getStepSubType();

			resetTypes(layout_type);

			if(amountType == Step.SubType.COFFEE)
			{
				tv_type_coffee.setBackground(getResources().getDrawable(R.drawable.bg_type, null));
				tv_type_coffee.setTextColor(getResources().getColor(R.color.colorWhite, null));
			}
			else
			{
				tv_type_water.setBackground(getResources().getDrawable(R.drawable.bg_type, null));
				tv_type_water.setTextColor(getResources().getColor(R.color.colorWhite, null));
			}

			// The auto-pause switch is inverted: it is checked when the step has no pause (0), and
			// saveStep stores a pause only when it is unchecked.
			if(editStep.getAutoPause0() != 0)
				switch_auto_pause.setChecked(false);
			else
				switch_auto_pause.setChecked(true);

			if(editStep.getAlertSound0() == 0)
			{
				switch_alert_sound.setChecked(false);
			}
			else
			{
				switch_alert_sound.setChecked(true);
				tv_selected_sound.setText(editStep.getAlertSound0(this));
				selectedSound = new Sound(editStep.getAlertSound0(this), editStep.getAlertSound0(), true);
			}
		}

		// Listeners are attached after the edit-mode setChecked calls, so filling in the initial
		// switch states does not run the expand or collapse animations.
		setSwitch(switch_auto_pause);
		switch_alert_sound.setOnCheckedChangeListener(onSwitchCheckedChangeListener);

		setPicker(picker_auto_pause, auto_pause_times, default_index);
		// The sound picker opens on position 1, but selectedSound is set only when the picker
		// value changes or from an edited step.
		setPicker(picker_sound, sounds, 1);

		// Measures the full row height before collapsing it, then reopens it in edit mode when the
		// step has a pause, which matches the switch being unchecked.
		layout_auto_pause.post(new Runnable()
		{
			@Override
			public void run()
			{
				time_h = layout_auto_pause.getHeight();

				ViewGroup.LayoutParams lp = layout_auto_pause.getLayoutParams();
				lp.height = 0;
				layout_auto_pause.setLayoutParams(lp);

				if(currentMode == AddBrewActivity.Mode.EDIT && editStep.getAutoPause0() != 0)
				{
					lp.height = time_h;
					layout_auto_pause.setLayoutParams(lp);
				}
			}
		});

		// Same measure-then-collapse order as the auto-pause row, reopened in edit mode when the
		// step already has an alert sound.
		layout_alert_sound.post(new Runnable()
		{
			@Override
			public void run()
			{
				sound_h = layout_alert_sound.getHeight();

				ViewGroup.LayoutParams lp = layout_alert_sound.getLayoutParams();
				lp.height = 0;
				layout_alert_sound.setLayoutParams(lp);

				if(currentMode == AddBrewActivity.Mode.EDIT && editStep.getAlertSound0() != 0)
				{
					lp.height = sound_h;
					layout_alert_sound.setLayoutParams(lp);
				}
			}
		});
	}

	private void setSwitch(Switch s)
	{
		s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked)
			{
				hideKeyboard();

				switch(view.getId())
				{
					case R.id.switch_auto_pause:

						// Checking the switch means no auto pause, so the row collapses; if its
						// picker is fully open at that moment, the picker is closed and its arrow
						// rotated back as well.
						if(isChecked)
						{
							AnimationUtil.doValueScale(context, layout_auto_pause, time_h, 0);

							if(picker_auto_pause.getHeight() == picker_time_h)
							{
								AnimationUtil.doValueRotate(context, iv_expand_time, 90, 0);
								AnimationUtil.doValueScale(context, picker_auto_pause, picker_time_h, 0);
							}
						}
						else
						{
							AnimationUtil.doValueScale(context, layout_auto_pause, 0, time_h);
						}
						break;
				}
			}
		});
	}

	private void setPicker(final NumberPicker picker, final String[] data, int position)
	{
		picker.setMinValue(0);
		picker.setMaxValue(data.length - 1);
		picker.setDisplayedValues(data);
		picker.setValue(position);
		picker.setWrapSelectorWheel(false);
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				switch(picker.getId())
				{
					case R.id.picker_auto_pause:
						tv_auto_pause_time.setText(data[newVal]);
						break;

					case R.id.picker_sound:
						tv_selected_sound.setText(data[newVal]);
						// Sound ids are one more than the picker index, so index 0 maps to id 1.
						selectedSound = new Sound(data[newVal], newVal + 1, true);
						break;
				}
			}
		});

		picker.setOnScrollListener(new NumberPicker.OnScrollListener()
		{
			@Override
			public void onScrollStateChange(NumberPicker view, int scrollState)
			{
				// While a picker scrolls, the switch and row that control it cannot be clicked, so
				// they cannot be toggled mid-scroll.
				boolean enable = scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE;

				switch(view.getId())
				{
					case R.id.picker_auto_pause:
						switch_auto_pause.setClickable(enable);
						layout_auto_pause.setClickable(enable);
						break;

					case R.id.picker_sound:
						switch_alert_sound.setClickable(enable);
						layout_alert_sound.setClickable(enable);
						break;
				}
			}
		});

		// Each picker's full height is stored in its own field before the picker is collapsed, so
		// expanding later knows what height to animate to.
		picker.post(new Runnable()
		{
			@Override
			public void run()
			{
				switch(picker.getId())
				{
					case R.id.picker_auto_pause:
						picker_time_h = picker.getHeight();
						break;

					case R.id.picker_sound:
						picker_sound_h = picker.getHeight();
						break;
				}

				ViewGroup.LayoutParams lp = picker.getLayoutParams();
				lp.height = 0;
				picker.setLayoutParams(lp);
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		hideKeyboard();

		switch(v.getId())
		{
			case R.id.tv_left:
				finish();
				break;

			case R.id.tv_right:
				saveStep();
				break;

			case R.id.layout_auto_pause:
				// A picker shorter than its stored height counts as closed, so the tap opens it;
				// otherwise the tap closes it.
				if(picker_auto_pause.getHeight() < picker_time_h)
				{
					AnimationUtil.doValueRotate(this, iv_expand_time, 0, 90);
					AnimationUtil.doValueScale(this, picker_auto_pause, 0, picker_time_h);
				}
				else
				{
					AnimationUtil.doValueRotate(this, iv_expand_time, 90, 0);
					AnimationUtil.doValueScale(this, picker_auto_pause, picker_time_h, 0);
				}
				break;
		}
	}

	/**
	 * A title is the only required field; the amount may be empty.
	 */
	private boolean checkData()
	{
		if(StringUtil.isNullOrEmpty(editText_title.getText().toString()))
		{
			Toast.makeText(context, getResources().getString(R.string.step_title_necessary_err), Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	private void saveStep()
	{
		if(checkData() == false)
			return;

		Step step = new Step();

		// In edit mode the existing index is copied so the caller can match the returned step to
		// the one being edited.
		if(currentMode == AddBrewActivity.Mode.EDIT)
			step.setIndex(editStep.getIndex());

		step.setStepType(Step.Type.AMOUNT);
		step.setStepTitle(editText_title.getText().toString());
		step.setDescription(editText_description.getText().toString());

		// An empty amount leaves the step's amount unset. In ounce mode the typed value is
		// converted to grams, so steps are always stored in grams.
		if(StringUtil.isNullOrEmpty(editText_amount.getText().toString()) == false)
		{
			if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)")) {
				step.setAmount((float) UnitTranslateUtil.ounceToGram(StringUtil.getNumberString(editText_amount.getText().toString())));
			}else{
				step.setAmount(StringUtil.getNumberString(editText_amount.getText().toString()));
			}
		}

		step.setStepSubType(amountType);

		// tv_auto_pause_time always shows an entry from auto_pause_times, so removing TIME_UNIT
		// leaves the number to parse.
		String lastTime = tv_auto_pause_time.getText().toString().replace(TIME_UNIT, "");

		if(switch_auto_pause.isChecked() == false)
			step.setAutoPause0(Integer.parseInt(lastTime));

		// A sound is stored only when the switch is on and a sound has been chosen; otherwise the
		// step keeps its default.
		if(switch_alert_sound.isChecked() && selectedSound != null)
			step.setAlertSound0(selectedSound.getId());

		// The step is passed back as a Serializable under the "step" key, and the activity
		// finishes with RESULT_OK.
		Bundle bundle = new Bundle();
		bundle.putSerializable("step", step);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);

		finish();
	}
}
