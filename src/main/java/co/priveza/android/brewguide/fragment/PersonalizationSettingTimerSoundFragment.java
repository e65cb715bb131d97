/*
 * Shows the timer notification sound choices (sound, voice, off) and keeps the checked option in
 * line with the scale's notification_timer status. It uses the same six-button layout as the
 * sleep-timer screen but wires and shows only the first three. For these, the button index is both
 * the value sent and the value read back. Status events come in through EventBus and are moved to
 * the UI thread. They are ignored for 500 ms after a tap. Taps change the setting only on the 2022
 * model. Next and back post navigation events to the volume and weight-notification steps.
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
import co.priveza.android.brewguide.flow.events.OnPersonalizationVolumeEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizationWeightNotificationEvent;
import co.priveza.brewguide.events.PearlSModeEvent;
import co.priveza.brewguide.events.PearlSStatusEvent;
import co.priveza.communications.protocol.ver20.ScaleProtocol;
import co.priveza.communications.scaleService.gatt.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PersonalizationSettingTimerSoundFragment extends Fragment {
    private ImageButton btn_back;
    private Button btn_next;
    private RadioButton radio1, radio2, radio3, radio4, radio5, radio6;
    /**
     * Sized six to hold every layout button so the unused ones can be hidden; only indices 0 to 2
     * get click listeners.
     */
    private RadioButton[] radioButtons;
    /**
     * Number of options in use; both the values sent and the status values accepted run from 0 to
     * RADIO_COUNT - 1.
     */
    static final int RADIO_COUNT = 3;
    private boolean update_lock = false;

    /**
     * notification_timer is used directly as the index: 0 checks sound, 1 voice and 2 off. A value
     * of 3 or more, a null status or an active lock changes nothing.
     */
    private void updateCheckListWithMode(PearlSStatusEvent pearlSStatusEvent) {
        if(pearlSStatusEvent != null  && !update_lock) {
            Log.v("pearlSStatusEvent unit", "pearlSStatusEvent notification_timer=" + pearlSStatusEvent.notification_timer);
            if(pearlSStatusEvent.notification_timer < RADIO_COUNT)
                radioButtons[pearlSStatusEvent.notification_timer].setChecked(true);
        }
    }

    @Subscribe
    public void onEvent(final PearlSStatusEvent pearlSStatusEvent) {
        // Default @Subscribe delivery runs on the posting thread, so the view change goes through
        // runOnUiThread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateCheckListWithMode(pearlSStatusEvent);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        EventBus.getDefault().unregister(this);
    }

    /**
     * Ignores status updates from the scale for 500 ms after a selection.
     */
    private void lock_list() {
        update_lock = true;
        // The Handler is bound to the thread calling lock_list, here the main thread from a click,
        // so the reset runs on the same thread that reads the flag.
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
        radioButtons = new RadioButton[6];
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
                EventBus.getDefault().post(new OnPersonalizationVolumeEvent());
            }
        });
        btn_back = (ImageButton) view.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new OnPersonalizationWeightNotificationEvent());
            }
        });

        for(int i = 0; i < RADIO_COUNT; i++) {
            final int index = i;
            radioButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a 2022 setting item exists for this option, so on other models the tap
                    // posts no event.
                    if(!ConnectFragment.isPearlSGen2022){
                        return;
                    }
                    // The tapped index is the value sent: sound 0, voice 1, off 2.
                    PearlSModeEvent pearlSModeEvent = new PearlSModeEvent((short)ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_assistant_mode_timer_pearls_2022.ordinal(), index);
                    EventBus.getDefault().post(pearlSModeEvent);
                    // The lock comes first, so the stored status, which still holds the old value,
                    // cannot uncheck the option just tapped.
                    lock_list();
                    updateCheckListWithMode(Brewguide.pearlSStatusEvent);
                }
            });
        }
        ((TextView)view.findViewById(R.id.tv_title)).setText(R.string.timer_notification_sound);
        radioButtons[0].setText(R.string.sound);
        radioButtons[1].setText(R.string.voice);
        radioButtons[2].setText(R.string.off);
        ((TextView)view.findViewById(R.id.tv_description)).setText(R.string.timer_notification_sound_reminder);

        // Hide the radio buttons beyond the used options
        for(int i = RADIO_COUNT; i < radioButtons.length; i++) {
            // With RADIO_COUNT 3 and six slots, indices 3, 4 and 5 go, leaving the three labelled
            // options.
            radioButtons[i].setVisibility(View.GONE);
        }

        // Show the current status
        updateCheckListWithMode(Brewguide.pearlSStatusEvent);

    }
}
