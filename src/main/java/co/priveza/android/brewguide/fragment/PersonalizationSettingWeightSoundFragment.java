/*
 * Shows the weight notification sound setting as three options (sound, voice, off) on the shared
 * six-button radio layout and hides the other three buttons. The checked option follows
 * notification_weight, both from status events and from the last stored status. Tapping an option
 * posts a mode event with the option's index, but only when ConnectFragment.isPearlSGen2022 is
 * set, and then ignores status for 500 ms. The fragment is registered on the bus from onCreateView
 * or onStart until onStop. The next and back buttons only post flow events.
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
import co.priveza.android.brewguide.flow.events.OnPersonalizationTimeout;
import co.priveza.android.brewguide.flow.events.OnPersonalizationTimerNotificationEvent;
import co.priveza.brewguide.events.PearlSModeEvent;
import co.priveza.brewguide.events.PearlSStatusEvent;
import co.priveza.communications.protocol.ver20.ScaleProtocol;
import co.priveza.communications.scaleService.gatt.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Screen for Weight Sound
 */
public class PersonalizationSettingWeightSoundFragment extends Fragment {


    /**
     * The layout always has six buttons; only the first RADIO_COUNT are used, and onViewCreated
     * hides the rest.
     */
    private RadioButton radio1;
    private RadioButton radio2;
    private RadioButton radio3;
    private RadioButton radio4;
    private RadioButton radio5;
    private RadioButton radio6;

    /**
     * The index equals the setting value: 0 is sound, 1 is voice and 2 is off, matching the labels
     * set in onViewCreated.
     */
    private RadioButton radioButtons[];
    private Button btn_next;
    private ImageButton btn_back;


    /**
     * Set for 500 ms by lock_list after a tap. While it is set, updateCheckListWithMode ignores
     * every call, including the call made right after the tap.
     */
    private boolean update_lock = false;

    /**
     * The number of options in use. It also limits which buttons get click listeners and marks
     * where hiding begins.
     */
    static final int RADIO_COUNT = 3;

    public PersonalizationSettingWeightSoundFragment() {
        // Required empty public constructor
    }

  /**
   * Unlike the volume screen, the value is used directly as the index: notification_weight 1
   * checks button 1 (voice). A value of 3 or more checks nothing and keeps the old choice.
   */
  private void updateCheckListWithMode(final PearlSStatusEvent pearlSStatusEvent) {
        if (pearlSStatusEvent == null)
            return;
        if(update_lock)
            return;
        Log.v("pearlSStatusEvent unit", "pearlSStatusEvent notification_weight=" + String.valueOf(pearlSStatusEvent.notification_weight));

        int index = pearlSStatusEvent.notification_weight;
        if (index < RADIO_COUNT )
            radioButtons[index].setChecked(true);
    }

    /**
     * No thread mode is given, so EventBus calls this on the posting thread, and the check is
     * posted to the main thread.
     */
    @Subscribe
    public void onEvent(final PearlSStatusEvent pearlSStatusEvent) {
        getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateCheckListWithMode(pearlSStatusEvent);
                                        }
                                    }
        );
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Registered here and in onStart, and unregistered in onStop, so status events arrive only
        // while the screen is between creation or start and stop.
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
     * Each tap starts its own 500 ms timer on the looper of the calling thread, and the earliest
     * timer to fire clears the lock. For example, taps at 0 ms and 300 ms leave the lock clear at
     * 500 ms, only 200 ms after the second tap.
     */
    private void lock_list() {
        update_lock = true;

        new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    update_lock = false;
                                }
                            }
                , 500);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int i = 0;
        radio1 = (RadioButton) view.findViewById(R.id.radioButton1);
        radio2 = (RadioButton) view.findViewById(R.id.radioButton2);
        radio3 = (RadioButton) view.findViewById(R.id.radioButton3);
        radio4 = (RadioButton) view.findViewById(R.id.radioButton4);
        radio5 = (RadioButton) view.findViewById(R.id.radioButton5);
        radio6 = (RadioButton) view.findViewById(R.id.radioButton6);

        radioButtons = new RadioButton[]{radio1, radio2, radio3, radio4, radio5, radio6};

        btn_next = (Button) view.findViewById(R.id.btn_next);
        // Neither button changes screens here; each only posts an event for the flow to handle.
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new OnPersonalizationTimerNotificationEvent());
            }
        });

        btn_back = (ImageButton) view.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new OnPersonalizationTimeout());
            }
        });
        // Listeners go only on the three buttons that stay visible.
        for(i=0; i<RADIO_COUNT; i++)
        {
            final int index = i;
            radioButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ConnectFragment.isPearlSGen2022)
                        return;
                    // The value sent is the index itself (0, 1 or 2), under the ordinal of
                    // e_setting_assistant_mode_voice_pearls_2022, so the order of the enum decides
                    // the id.
                    PearlSModeEvent pearlSModeEvent = new PearlSModeEvent((short)(ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_assistant_mode_voice_pearls_2022.ordinal()), index);
                    EventBus.getDefault().post(pearlSModeEvent);
                    // The lock comes first, so the stored status, which still holds the old value,
                    // cannot uncheck the option just tapped.
                    lock_list();
                    updateCheckListWithMode(Brewguide.pearlSStatusEvent);
                }
            });
        }

        TextView textView_title = (TextView) view.findViewById(R.id.tv_title);
        textView_title.setText(R.string.weight_notification_sound);
        // These labels fix the meaning of each index, and they must agree with the
        // notification_weight values the scale reports.
        radioButtons[0].setText(R.string.sound);
        radioButtons[1].setText(R.string.voice);
        radioButtons[2].setText(R.string.off);

        TextView textView_desp = (TextView) view.findViewById(R.id.tv_description);
        textView_desp.setText(R.string.weight_notification_sound_reminder);
        // Hides buttons 4 to 6 (indexes 3 to 5); as GONE they take up no space in the layout.
        for (i=RADIO_COUNT; i<radioButtons.length; i++) {
            radioButtons[i].setVisibility(View.GONE);
        }

        // Sets the first check from the last stored status, so the screen is right before any new
        // event arrives.
        updateCheckListWithMode(Brewguide.pearlSStatusEvent);
    }

}
