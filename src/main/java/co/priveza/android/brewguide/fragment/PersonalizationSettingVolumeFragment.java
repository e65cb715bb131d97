/*
 * Shows the scale's volume setting as six radio options and keeps the checked option in step with
 * the scale status. Status events from the bus, and the last stored status when the view is
 * created, check the option for the reported volume. Tapping an option posts a mode event with the
 * new level, but only when ConnectFragment.isPearlSGen2022 is set. After a tap, status updates are
 * ignored for 500 ms so that a status still carrying the old value cannot move the selection back.
 * The next and back buttons only post flow events on the bus.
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
import co.priveza.android.brewguide.flow.events.OnHelloMessageViewEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizationTimerNotificationEvent;
import co.priveza.brewguide.events.PearlSModeEvent;
import co.priveza.brewguide.events.PearlSStatusEvent;
import co.priveza.communications.protocol.ver20.ScaleProtocol;
import co.priveza.communications.scaleService.gatt.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Screen for volume
 */
public class PersonalizationSettingVolumeFragment extends Fragment {

    /**
     * Six buttons from the shared radio layout; they are kept only to build radioButtons.
     */
    private RadioButton radio1;
    private RadioButton radio2;
    private RadioButton radio3;
    private RadioButton radio4;
    private RadioButton radio5;
    private RadioButton radio6;

    /**
     * Holds the buttons in layout order, where index i stands for volume level 5 - i.
     */
    private RadioButton radioButtons[];
    private Button btn_next;
    private ImageButton btn_back;

    /**
     * Set by lock_list for 500 ms after a tap, and updateCheckListWithMode drops every status
     * while it is set. It is only read and written on the main thread: in the click handler, in
     * the posted Runnable and inside runOnUiThread.
     */
    private boolean update_lock = false;

    static final int RADIO_COUNT = 6;

    public PersonalizationSettingVolumeFragment() {
        // Required empty public constructor
    }

    /**
     * Checks the button for the reported volume. It changes nothing for a null event, such as when
     * no status has been stored yet, or while update_lock is set.
     */
    private void updateCheckListWithMode(final PearlSStatusEvent pearlSStatusEvent) {
        if (pearlSStatusEvent == null)
            return;
        if (update_lock)
            return;
        Log.v("pearlSStatusEvent unit", "pearlSStatusEvent volume=" + String.valueOf(pearlSStatusEvent.volume));

        // radio buttons are listed in reverse order of the volume level
        int index = 5 - pearlSStatusEvent.volume;
        // Volume 5 gives index 0 and volume 0 gives index 5. A level outside 0 to 5 gives an index
        // out of range and leaves the current check as it is.
        if (index < RADIO_COUNT && index >= 0) {
            radioButtons[index].setChecked(true);
        }

    }

    /**
     * No thread mode is given, so EventBus calls this on the posting thread, and the view change
     * is moved to the UI thread.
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

        // Registration happens here and again in onStart, and is undone in onStop, so status events
        // arrive only between view creation or start and stop.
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
     * A Handler created with no looper binds to the calling thread, here the main thread of the
     * click, so the reset also runs there. Each tap starts its own timer, and the first timer to
     * fire clears the lock.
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
        // Neither button changes screens here; each only posts an event on the bus.
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new OnHelloMessageViewEvent());
            }
        });

        btn_back = (ImageButton) view.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new OnPersonalizationTimerNotificationEvent());
            }
        });
        for (i = 0; i < radioButtons.length; i++) {
            final int index = i;
            // Each listener captures its own index. The value sent is 5 - index, the reverse of
            // the mapping in updateCheckListWithMode: the first button sends level 5 and the last
            // sends 0. When isPearlSGen2022 is false the tap sends nothing and does not start the
            // lock.
            radioButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ConnectFragment.isPearlSGen2022)
                        return;
                    // The setting is identified by the ordinal of its enum constant, so the order
                    // of ScaleProtocol.ESETTING_ITEM_PEARLS_2022 decides the id that is sent.
                    PearlSModeEvent pearlSModeEvent = new PearlSModeEvent((short)(ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_volume_2022.ordinal()), (5 - index));
                    EventBus.getDefault().post(pearlSModeEvent);
                    lock_list();
                }
            });
        }

        TextView textView_title = (TextView) view.findViewById(R.id.tv_title);
        textView_title.setText(R.string.volume);

        // The array needs at least RADIO_COUNT entries; entry i labels the button that stands for
        // level 5 - i.
        String[] vol_list = getResources().getStringArray(R.array.volume_list);
        for (i = 0; i < RADIO_COUNT; i++) {
            radioButtons[i].setText(vol_list[i]);
        }

        TextView textView_desp = (TextView) view.findViewById(R.id.tv_description);
        textView_desp.setText(R.string.volume_reminder);
        for (i = RADIO_COUNT; i < radioButtons.length; i++) {
            radioButtons[i].setVisibility(View.GONE);
        }

        // Sets the first check from the last stored status, so the screen is correct before the
        // next status event arrives.
        updateCheckListWithMode(Brewguide.pearlSStatusEvent);


    }
}
