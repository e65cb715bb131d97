package co.priveza.android.brewguide.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.util.TimePicker;

/**
 * The seconds wheel holds a step index, not raw seconds. seconds = index * secondsIncrement, so
 * with increment 5 an initial 37 s becomes index 7, and OK reports 35 s.
 */
public class PresetTimePickerDialog extends AlertDialog implements
        DialogInterface.OnClickListener,
        TimePicker.OnTimeChangedListener {

    private static final String SECONDS = "seconds";
    private static final String MINUTE = "minute";

    private final TimePicker mTimePicker;
    private final OnTimeSetListener mCallback;
    int mInitialMinute;
    int mInitialSeconds;
    /**
     * Must be non-zero, because the constructor divides by it.
     */
    int mSecondsIncrement;

    /**
     * The callback interface used to indicate the user is done filling in
     * the time (they clicked on the OK button).
     */
    public interface OnTimeSetListener {

        /**
         * @param view    The view associated with this listener.
         * @param minute  The minute that was set.
         * @param seconds The seconds that were set.
         */
        void onTimeSet(TimePicker view, int minute, int seconds);
    }

    /**
     * @param context          Parent.
     * @param callBack         How parent is notified.
     * @param minute           The initial minute.
     * @param seconds          The initial seconds.
     * @param secondsIncrement seconds time range.
     */
    public PresetTimePickerDialog(Context context,
                                  OnTimeSetListener callBack,
                                  int minute, int seconds,
                                  int secondsIncrement) {
        // Theme 0 applies the default dialog theme.
        this(context, 0,
                callBack, minute, seconds, secondsIncrement);
    }

    /**
     * @param context          Parent.
     * @param theme            the theme to apply to this dialog
     * @param callBack         How parent is notified.
     * @param minute           The initial minute.
     * @param seconds          The initial seconds.
     * @param secondsIncrement seconds time range.
     */
    public PresetTimePickerDialog(Context context,
                                  int theme,
                                  OnTimeSetListener callBack,
                                  int minute, int seconds,
                                  int secondsIncrement) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.mCallback = callBack;
        this.mInitialMinute = minute;
        this.mInitialSeconds = seconds;
        this.mSecondsIncrement = secondsIncrement;

        setButton(context.getText(R.string.ok_big), this);
        // Cancel has no listener, so it only dismisses and the callback is never called.
        setButton2(context.getText(R.string.cancel_big), (OnClickListener) null);

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_preset_time_picker, null);

        setView(view);
        mTimePicker = view.findViewById(R.id.timePicker);

        // initialize state
        mTimePicker.setCurrentMinute(mInitialMinute);
        // Integer division truncates to the lower step, for example 59 s with increment 10 becomes
        // index 5, which is 50 s.
        mTimePicker.setCurrentSecond(mInitialSeconds / mSecondsIncrement);
        mTimePicker.setSecondsIncrement(mSecondsIncrement);
        mTimePicker.setOnTimeChangedListener(this);
    }

    /**
     * Only the OK button is registered with this listener. The reported seconds are converted back
     * from the step index.
     */
    public void onClick(DialogInterface dialog, int which) {
        if (mCallback != null) {
            mTimePicker.clearFocus();
            mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentMinute(),
                    mTimePicker.getCurrentSeconds() * mSecondsIncrement);
        }
    }

    /**
     * Implemented only to satisfy the interface; the result is read when OK is clicked.
     */
    public void onTimeChanged(TimePicker view, int minute, int seconds) {
        // Do nothing
    }

    /**
     * Sets the current time.
     *
     * @param minute  The current minute.
     * @param seconds The current seconds.
     */
    public void updateTime(int minute, int seconds) {
        // seconds is passed straight to the wheel here, so callers must give a step index, not raw
        // seconds.
        mTimePicker.setCurrentMinute(minute);
        mTimePicker.setCurrentSecond(seconds);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // Saves the step index, matching what restore writes back at setCurrentSecond, so a round
        // trip keeps the same wheel position.
        state.putInt(MINUTE, mTimePicker.getCurrentMinute());
        state.putInt(SECONDS, mTimePicker.getCurrentSeconds());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int minute = savedInstanceState.getInt(MINUTE);
        int seconds = savedInstanceState.getInt(SECONDS);
        mTimePicker.setCurrentMinute(minute);
        mTimePicker.setCurrentSecond(seconds);
        // The listener is registered again after restoring the saved wheel values.
        mTimePicker.setOnTimeChangedListener(this);
    }
}
