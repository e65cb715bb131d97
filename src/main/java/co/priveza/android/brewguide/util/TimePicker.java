/*
 * A minute-and-second picker view built from two NumberPickers inflated from a layout. Wheel moves
 * and programmatic setters both update the stored fields and then notify one listener. The second
 * wheel holds an index, which is converted to seconds by multiplying by mSecondIncrement before
 * being reported. SavedState carries the minute and the index across view recreation.
 */
package co.priveza.android.brewguide.util;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import co.priveza.android.brewguide.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimePicker extends FrameLayout {

    /**
     * Zero-pads to two digits: 5 becomes "05".
     */
    public static final NumberPicker.Formatter TWO_DIGIT_FORMATTER = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            return String.format("%02d", value);
        }
    };

    public interface OnTimeChangedListener {
        /**
         * seconds is the real number of seconds, already multiplied by the increment, not the
         * wheel index.
         */
        void onTimeChanged(TimePicker view, int minute, int seconds);
    }

    private int mCurrentMinute = 0;
    /**
     * This is the second wheel's index, not seconds. With increment 15, index 2 means 30 seconds.
     */
    private int mCurrentSeconds = 0;
    private int mSecondIncrement = 1;

    private final NumberPicker mMinutePicker;
    private final NumberPicker mSecondPicker;


    // callbacks
    private OnTimeChangedListener mOnTimeChangedListener;

    public TimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.preset_time_picker, this, true);

        mMinutePicker = findViewById(R.id.minute);
        mMinutePicker.setMinValue(0);
        mMinutePicker.setMaxValue(59);
        mMinutePicker.setFormatter(TWO_DIGIT_FORMATTER);
        mMinutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                mCurrentMinute = newVal;
                onTimeChanged();
            }
        });

        mSecondPicker = findViewById(R.id.seconds);
        mSecondPicker.setMinValue(0);
        mSecondPicker.setMaxValue(59);
        mSecondPicker.setFormatter(TWO_DIGIT_FORMATTER);
        mSecondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mCurrentSeconds = newVal;
                onTimeChanged();
            }
        });

        final Calendar calendar = Calendar.getInstance();
        // The no-op listener must be installed before the setters below, because they call
        // onTimeChanged, which calls the listener without a null check.
        setOnTimeChangedListener(NO_OP_CHANGE_LISTENER);

        // set to current time
        setCurrentMinute(calendar.get(Calendar.MINUTE));
        setCurrentSecond(calendar.get(Calendar.SECOND));
        // Pushes a disabled state down to both wheels so they match the frame.
        if(!isEnabled()) {
            setEnabled(false);
        }
    }

    public TimePicker(Context context) {
        // Chains to the three-argument constructor, which does all the setup with defStyleAttr 0.
        this(context, null);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mMinutePicker.setEnabled(enabled);
        mSecondPicker.setEnabled(enabled);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Saves the seconds index, not seconds. The increment is not saved.
        return new SavedState(superState, mCurrentMinute, mCurrentSeconds);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState above.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Restoring goes through the setters, so the wheels move and the listener fires.
        setCurrentMinute(ss.getMinute());
        setCurrentSecond(ss.getSeconds());
    }

    // callbacks
    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
        // A null listener makes the next notification throw, so pass a no-op one instead.
        mOnTimeChangedListener = onTimeChangedListener;
    }

    /*
     * Minute
     * */

    public Integer getCurrentMinute() {
        return mCurrentMinute;
    }

    public void setCurrentMinute(Integer currentMinute) {
        // The value is not range-checked here. The wheel applies its own bounds, but the field
        // keeps what was passed.
        mCurrentMinute = currentMinute;
        updateMinuteDisplay();
    }

    /*
     * Second
     * */

    public Integer getCurrentSeconds() {
        return mCurrentSeconds;
    }

    public void setCurrentSecond(Integer currentSecond) {
        // When an increment is set, the argument is a wheel index: with increment 15, passing 3
        // means 45 seconds.
        mCurrentSeconds = currentSecond;
        updateSecondsDisplay();
    }

    public void setSecondsIncrement(Integer secondsIncrement) {
        // An increment of 0 throws ArithmeticException. Increments that divide 60 keep the labels
        // and the range in step.
        mSecondIncrement = secondsIncrement;
        // The range shrinks before the new labels are set, so the range never has more entries
        // than the label array. With increment 15, the max becomes 3.
        mSecondPicker.setMaxValue((60/secondsIncrement)-1);
        // The wheel clamps an index past the new end; the stored seconds follow it.
        mCurrentSeconds = mSecondPicker.getValue();

        List<String> displayedValues = new ArrayList<>();
        // Builds labels 0, increment, 2·increment, … below 60. With 15 these are "00", "15", "30",
        // "45".
        for (int i = 0; i < 60; i += secondsIncrement) {
            displayedValues.add(String.format("%02d", i));
        }
        String[] secondDisplayedValues = displayedValues.toArray(new String[0]);
        mSecondPicker.setDisplayedValues(secondDisplayedValues);
    }

    /*
     * Implements
     * */

    private void onTimeChanged() {
        // Converts the index to seconds: index 3 with increment 15 reports 45.
        mOnTimeChangedListener.onTimeChanged(
                this, getCurrentMinute(), getCurrentSeconds() * mSecondIncrement);
    }

    private void updateMinuteDisplay() {
        // setValue does not trigger the wheel's change listener, so the notification is made here
        // explicitly.
        mMinutePicker.setValue(mCurrentMinute);
        onTimeChanged();
    }

    private void updateSecondsDisplay() {
        mSecondPicker.setValue(mCurrentSeconds);
        onTimeChanged();
    }

    private static final OnTimeChangedListener NO_OP_CHANGE_LISTENER = new OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int minute, int seconds) {
        }
    };


    /*
    * State
    * */

    private static class SavedState extends BaseSavedState {
        /**
         * These fields are written to the Parcel in order, minute then seconds, and the Parcel
         * constructor must read them back in the same order.
         */
        private final int mMinute;
        private final int mSeconds;

        private SavedState(Parcelable superState, int minute, int seconds) {
            super(superState);
            mMinute = minute;
            mSeconds = seconds;
        }

        private SavedState(Parcel in) {
            super(in);
            mMinute = in.readInt();
            mSeconds = in.readInt();
        }

        public int getMinute() {
            return mMinute;
        }

        public int getSeconds() {
            return mSeconds;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(mMinute);
            dest.writeInt(mSeconds);
        }

        /**
         * The Parcelable CREATOR that the framework uses to rebuild the state from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }
}
