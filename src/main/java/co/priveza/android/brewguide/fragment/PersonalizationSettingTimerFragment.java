/*
 * Shows the sleep-timer choices in the personalization flow and keeps the checked option in line
 * with the scale's autoOff status. onViewCreated wires six radio buttons whose array index maps to
 * a sleep value by reversal. A tap posts a PearlSModeEvent with that value, and a status event
 * checks the matching button. Status events come in through EventBus, registered in onCreateView
 * or onStart and dropped in onStop, and are moved to the UI thread before touching views. After a
 * tap, lock_list holds off status updates for 500 ms.
 */
package co.priveza.android.brewguide.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.priveza.android.brewguide.Brewguide;
import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.flow.events.OnPersonalizationWeightNotificationEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizeBeepEvent;
import co.priveza.android.brewguide.flow.events.OnUnitPersonalizationEvent;
import co.priveza.brewguide.events.PearlSModeEvent;
import co.priveza.brewguide.events.PearlSStatusEvent;
import co.priveza.communications.protocol.ver20.ScaleProtocol;
import co.priveza.communications.scaleService.gatt.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PersonalizationSettingTimerFragment extends Fragment {
    private Button btn_next;
    private ImageButton btn_back;

    private RadioButton radio1;
    private RadioButton radio2;
    private RadioButton radio3;
    private RadioButton radio4;
    private RadioButton radio5;
    private RadioButton radio6;
    /**
     * Holds the six layout buttons in order; index i stands for sleep value RADIO_COUNT - 1 - i,
     * so index 0 is value 5 and index 5 is value 0.
     */
    private RadioButton[] radioButtons;
    static final int RADIO_COUNT = 6;
    /**
     * Set by lock_list and cleared 500 ms later; while true, updateCheckListWithMode ignores both
     * live status events and the stored one.
     */
    private boolean update_lock = false;


    /**
     * Reverses the index the same way the click listeners do: autoOff 5 checks index 0 and autoOff
     * 0 checks index 5. A null status, an active lock or an autoOff of 6 or more leaves the
     * selection as it is.
     */
    private void updateCheckListWithMode(PearlSStatusEvent pearlSStatusEvent) {
        if(pearlSStatusEvent != null && !update_lock) {
            Log.v("pearlSStatusEvent unit", "pearlSStatusEvent autooff=" + pearlSStatusEvent.autoOff);
            if(pearlSStatusEvent.autoOff < RADIO_COUNT) {
                int i = RADIO_COUNT - 1 - pearlSStatusEvent.autoOff;
                radioButtons[i].setChecked(true);
            }
        }
    }

    @Subscribe
    public void onEvent(final PearlSStatusEvent pearlSStatusEvent) {
        // A @Subscribe method with no thread mode runs on the poster's thread, so the radio update
        // is handed to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateCheckListWithMode(pearlSStatusEvent);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with the unregister in onStop; onStart registers again after a stop.
        EventBus.getDefault().register(this);
        return inflater.inflate(R.layout.fragment_personalization_setting_general_radio, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back from the background the view is the same, so onCreateView does not register again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v("Peraonal auto off Fragment", "Unregister event bus");
        // From here until onStart registers again, no status event reaches this fragment's views.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Ignores status updates from the scale for 500 ms after a selection.
     */
    private void lock_list() {
        update_lock = true;
        // Each call schedules its own reset, so with taps 300 ms apart the first reset clears the
        // lock 200 ms after the second tap.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                update_lock = false;
            }
        }, 500);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        radio1 = (RadioButton)view.findViewById(R.id.radioButton1);
        radio2 = (RadioButton)view.findViewById(R.id.radioButton2);
        radio3 = (RadioButton)view.findViewById(R.id.radioButton3);
        radio4 = (RadioButton)view.findViewById(R.id.radioButton4);
        radio5 = (RadioButton)view.findViewById(R.id.radioButton5);
        radio6 = (RadioButton)view.findViewById(R.id.radioButton6);
        radioButtons = new RadioButton[RADIO_COUNT];
        radioButtons[0] = radio1;
        radioButtons[1] = radio2;
        radioButtons[2] = radio3;
        radioButtons[3] = radio4;
        radioButtons[4] = radio5;
        radioButtons[5] = radio6;
        btn_next = (Button) view.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the 2022 model the next step is weight notification; otherwise it is the beep
                // step.
                if(ConnectFragment.isPearlSGen2022){
                    EventBus.getDefault().post(new OnPersonalizationWeightNotificationEvent());
                }else{
                    EventBus.getDefault().post(new OnPersonalizeBeepEvent());
                }
            }
        });
        btn_back = (ImageButton) view.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new OnUnitPersonalizationEvent());
            }
        });

        // Options are listed in reverse order of the scale's sleep setting value
        for(int i = 0; i < radioButtons.length; i++) {
            // For example, i = 0 sends 5 and i = 5 sends 0, the inverse of the index chosen in
            // updateCheckListWithMode.
            final int sleepValue = RADIO_COUNT - i - 1;
            radioButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    short settingItem;
                    // The setting item is the ordinal of a different enum for each model, while
                    // the sleep value sent is the same.
                    if(ConnectFragment.isPearlSGen2022){
                        settingItem = (short) ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_sleep_2022.ordinal();
                    }else{
                        settingItem = (short) ScaleProtocol.ESETTING_ITEM.e_setting_sleep.ordinal();
                    }
                    PearlSModeEvent pearlSModeEvent = new PearlSModeEvent(settingItem,sleepValue);
                    EventBus.getDefault().post(pearlSModeEvent);
                    // The lock comes after the post and keeps status reports that still carry the
                    // old value from moving the check for 500 ms.
                    lock_list();
                }
            });
        }
        ((TextView)view.findViewById(R.id.tv_title)).setText(R.string.sleep_timer);
        // Labels follow the reversed mapping: index 0, sleep value 5, reads 60 minutes, and index
        // 5, value 0, reads off.
        radioButtons[0].setText(R.string._60_minutes);
        radioButtons[1].setText(R.string._30_minutes);
        radioButtons[2].setText(R.string._20_minutes);
        radioButtons[3].setText(R.string._10_minutes);
        radioButtons[4].setText(R.string._5_minutes);
        radioButtons[5].setText(R.string.off);
        ((TextView)view.findViewById(R.id.tv_description)).setText(R.string.setting_timer_message);

        // Hide the radio buttons beyond the used options
        for(int i = RADIO_COUNT; i < radioButtons.length; i++) {
            radioButtons[i].setVisibility(View.GONE);
        }

        // Show the current status
        updateCheckListWithMode(Brewguide.pearlSStatusEvent);

    }
}
