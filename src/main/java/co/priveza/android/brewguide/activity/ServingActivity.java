/*
 * Lets the user pick a number of people and a serving weight, then returns both to the caller as
 * one "serving" string. The weight unit and its allowed range come from the weighing-unit
 * preference, and a text watcher keeps typed amounts inside that range. An incoming "serving"
 * extra, if present, pre-fills both fields by splitting on SEPARATE. The people picker is measured
 * once after layout, collapsed to zero height, and expanded or collapsed by tapping the people
 * label. Leaving by the toolbar or the back key builds the result string with the same separator,
 * so a returned value can be passed back in.
 */
package co.priveza.android.brewguide.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.util.AnimationUtil;
import co.priveza.android.brewguide.util.SPHelper;
import co.priveza.android.brewguide.util.StringUtil;
import co.priveza.android.brewguide.util.UnitTranslateUtil;

public class ServingActivity extends BasicActivity implements View.OnClickListener
{
	/**
	 * Joins the people label and the weight text in the result string and splits them when a
	 * serving is passed in, so both sides must use this exact value.
	 */
	public static final String SEPARATE = " - ";

	/**
	 * The default is in grams; in ounce mode it is replaced in onCreate by its gramToOunce
	 * conversion before it is shown.
	 */
	private String default_amount = "170";

	private String weight_unit;
	protected int weight_min;
	protected int weight_max;

	private TextView tv_people;

	private EditText editText_amount;

	private ImageView imageView_p;

	private NumberPicker picker_people;

	/**
	 * Full height of the people picker, captured after layout and used as the target when the
	 * collapsed picker is expanded.
	 */
	private int picker_people_h;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_serving);

		// Only the exact preference text "Gram (g)" selects grams; any other value falls through
		// to ounces.
		if(SPHelper.getUnitsWeighing(this).equals("Gram (g)"))
		{
			weight_unit = getResources().getString(R.string.unit_g);
			weight_min = getResources().getInteger(R.integer.weight_min_g);
			weight_max = getResources().getInteger(R.integer.weight_max_g);
		}
		else
		{
			weight_unit = getResources().getString(R.string.unit_oz);
			weight_min = getResources().getInteger(R.integer.weight_min_oz);
			weight_max = getResources().getInteger(R.integer.weight_max_oz);
			default_amount = String.valueOf(UnitTranslateUtil.gramToOunce(Double.parseDouble(default_amount)));
		}

		setTitle();

		iniView();
	}

	private void setTitle()
	{
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");

		((TextView)findViewById(R.id.tv_title)).setText(getResources().getText(R.string.serving));

		TextView tv_left = findViewById(R.id.tv_left);
		tv_left.setText(getResources().getText(R.string.app_name));
		tv_left.setVisibility(View.VISIBLE);
		tv_left.setOnClickListener(this);

		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	private void iniView()
	{
		tv_people = findViewById(R.id.tv_people);

		editText_amount = findViewById(R.id.editText_amount);

		imageView_p = findViewById(R.id.imageView_p);

		picker_people = findViewById(R.id.picker_people);

		editText_amount.setText(default_amount);

		editText_amount.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String text = s.toString();

				// Each setText here fires this watcher again with the new text, so a leading "+"
				// is stripped and the result is checked again on that pass.
				if(text.startsWith("+"))
					editText_amount.setText(text.substring(1));

				if(text.startsWith("-") && text.length() > 1)
				{
					if(!text.substring(1).contains("."))
					{
						if(text.substring(1).startsWith("00"))
							editText_amount.setText(text.substring(0, text.length() - 1));
					}
				}

				// Out-of-range values are replaced by the nearest bound; for example, if
				// weight_max were 1000, typing 1500 would leave the text as "1000".
				float weight_num = StringUtil.getNumberString(text);
				if(weight_num > weight_max)
					editText_amount.setText("" + weight_max);
				if(weight_num < weight_min)
					editText_amount.setText("" + weight_min);

				// Replacing the text resets the cursor, so it is moved back to the end to let
				// typing continue.
				editText_amount.setSelection(editText_amount.getText().length());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		((TextView)findViewById(R.id.tv_unit)).setText(weight_unit);

		// Expected format is "<people label> - <amount> <unit>", the same shape goBack produces;
		// anything without the separator leaves people empty and keeps the default amount.
		String serving = getIntent().getStringExtra("serving");


		String people = "";
		if (!StringUtil.isNullOrEmpty(serving) && serving.contains(SEPARATE))
		{
			String[] ss = serving.split(SEPARATE);
			people = ss[0];
			editText_amount.setText("" + getServingWeight(ss[1],weight_unit));
		}

		// Prefixes each entry with its 1-based position, so the label sent back by goBack matches
		// an entry here when it is passed in again.
		String[] people_strings = getResources().getStringArray(R.array.people);
		for(int i = 0;i<people_strings.length;i++)
			people_strings[i] = (i+1) + " " +people_strings[i];

		setDefault(tv_people, picker_people, people_strings, people);

		tv_people.setOnClickListener(this);
	}

	/**
	 * Removes " " + unit and parses the rest; for example, with unit "g", "170 g" gives 170.0.
	 * Null or empty input gives 0.
	 */
	public static float getServingWeight(String serving_weight,String weight_unit){
		if(!StringUtil.isNullOrEmpty(serving_weight))
			return Float.parseFloat(serving_weight.replace(" "+weight_unit,""));
		else
			return 0.0f;
	}

	/**
	 * Returns 0 when nothing matches, so an empty or unknown people value selects the first entry.
	 */
	private int findPosition(String[] array, String target) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(target)) {
				return i;
			}
		}
		return 0;
	}

	private void setDefault(TextView tv,NumberPicker picker,String[] array,String default_value){
		tv.setText(array[findPosition(array,default_value)]);
		setPicker(picker, array,findPosition(array,default_value));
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
				if(picker.getId() == R.id.picker_people)
					tv_people.setText(data[newVal]);
			}
		});

		// The people label cannot be clicked while the wheel is moving, which keeps a mid-scroll
		// tap from starting the collapse animation.
		picker.setOnScrollListener(new NumberPicker.OnScrollListener()
		{
			@Override
			public void onScrollStateChange(NumberPicker view, int scrollState)
			{
				if(scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE)
				{
					if(view.getId() == R.id.picker_people)
						tv_people.setClickable(true);
				}
				else
				{
					if(view.getId() == R.id.picker_people)
						tv_people.setClickable(false);
				}
			}
		});

		// Runs after layout so the real height can be stored before the picker is collapsed;
		// collapsing first would store 0 and leave nothing to expand to.
		picker.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(picker.getId() == R.id.picker_people)
					picker_people_h = picker.getHeight();

				ViewGroup.LayoutParams lp = picker.getLayoutParams();
				lp.height = 0;
				picker.setLayoutParams(lp);
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btn_back:
			case R.id.tv_left:
				goBack();
				break;

			case R.id.tv_people:
				// A height below the stored full height counts as collapsed, so the arrow is
				// rotated to 90 and the picker is expanded; otherwise both are reversed.
				if(picker_people.getHeight() < picker_people_h)
				{
					AnimationUtil.doValueRotate(this, imageView_p,0, 90);
					AnimationUtil.doValueScale(this, picker_people, 0, picker_people_h);
				}
				else
				{
					AnimationUtil.doValueRotate(this, imageView_p,90, 0);
					AnimationUtil.doValueScale(this, picker_people, picker_people_h, 0);
				}
				break;
		}
	}

	private void goBack()
	{
		// An empty amount is sent back as "0" so the result always has an amount after the
		// separator.
		if("".equals(editText_amount.getText().toString()))
			editText_amount.setText("0");

		setResult(RESULT_OK, new Intent().putExtra("serving",
				tv_people.getText().toString() + SEPARATE + editText_amount.getText().toString() + " " + weight_unit));
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
			// The back key returns the same result as the toolbar back button.
			case KeyEvent.KEYCODE_BACK:
				goBack();
				break;

			default:
				break;
		}

		return false;
	}
}
