/*
 * Shows the scale's beep setting as on and off radio buttons and posts a sound-setting event on
 * each tap. It listens for status events on the event bus and mirrors their beep field. For 500 ms
 * after a tap it ignores those updates, so a status sent before the change cannot flip the radios
 * back. The next and back targets depend on personal_mode, which set_personalization_mode must set
 * before either button is tapped. Registration happens in onCreateView, or in onStart after a
 * stop, and is undone in onStop.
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

import androidx.fragment.app.Fragment;

import co.priveza.android.brewguide.Brewguide;
import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.flow.events.OnCustomizeCompleteEvent;
import co.priveza.android.brewguide.flow.events.OnHelloMessageViewEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizationEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizationTimeout;
import co.priveza.brewguide.events.PearlSModeEvent;
import co.priveza.brewguide.events.PearlSStatusEvent;
import co.priveza.communications.protocol.ver20.ScaleProtocol;
import co.priveza.communications.scaleService.gatt.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PersonalizationSettingSoundFragment extends Fragment {

    private RadioButton radioOn, radioOff;

    private Button btn_next_sound;
    private ImageButton btn_back_sound;

    /**
     * Chooses between the manual wizard path and the default path for the next and back buttons.
     */
    public static enum PERSONALIZATION_MODE{
        PERSONAL_MODE_DEFAULT,
        PERSONAL_MODE_MANUAL
    }

    PERSONALIZATION_MODE personal_mode;
    /**
     * The next and back handlers call equals on this value, so it must be set to a non-null mode
     * before either is tapped.
     */
    public void set_personalization_mode(PERSONALIZATION_MODE mode){
        personal_mode = mode;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //register event bus
        EventBus.getDefault().register(this);

        return inflater.inflate(R.layout.fragment_personalization_setting_sound, container, false);
    }

    //get beep status
    @Subscribe
    public void onEvent(final PearlSStatusEvent pearlSStatusEvent){
        // Status events can be delivered on the poster's thread, so the radio update is moved to
        // the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateCheckListWithMode(pearlSStatusEvent);
            }
        });
    }
    private boolean update_lock = false; //ignore status updates for a short time after a sound setting is sent


    /**
     * Does nothing for a null status or while update_lock is set; only beep values 1 and 0 change
     * the radios, and any other value leaves them as they are.
     */
    private void updateCheckListWithMode(PearlSStatusEvent pearlSStatusEvent){
        if(pearlSStatusEvent != null && (update_lock == false)){
            Log.v("pearlSStatusEvent beep", "pearlSStatusEvent beep=" + String.valueOf(pearlSStatusEvent.unit));

            if(pearlSStatusEvent.beep == 1){
                radioOn.setChecked(true);
                radioOff.setChecked(false);
            }else if(pearlSStatusEvent.beep == 0){
                radioOn.setChecked(false);
                radioOff.setChecked(true);
            }
        }
    }

    @Override
    public void onViewCreated(View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Beep sound
        radioOn = view.findViewById(R.id.radioButton3);
        radioOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the ordinal of the older-generation e_setting_sound constant as the setting
                // id whatever the scale generation; 1 means on.
                PearlSModeEvent pearlSModeEvent = new PearlSModeEvent((short) (ScaleProtocol.ESETTING_ITEM.e_setting_sound.ordinal()), 1);
                EventBus.getDefault().post(pearlSModeEvent);

                // Locks right after posting, so a status that arrives in the next 500 ms cannot
                // undo the tap on screen.
                lock_list();
            }
        });
        radioOff = view.findViewById(R.id.radioButton4);
        radioOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PearlSModeEvent pearlSModeEvent = new PearlSModeEvent((short) (ScaleProtocol.ESETTING_ITEM.e_setting_sound.ordinal()), 0);
                EventBus.getDefault().post(pearlSModeEvent);

                lock_list();
            }
        });

        btn_next_sound = view.findViewById(R.id.btn_next_sound);
        btn_next_sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual mode goes on to the hello message; any other mode applies defaults and
                // finishes customization.
                if(personal_mode.equals(PERSONALIZATION_MODE.PERSONAL_MODE_MANUAL)) {
                    EventBus.getDefault().post(new OnHelloMessageViewEvent());
                }
                else {
                    //default setting
                    set_default_values();
                    EventBus.getDefault().post(new OnCustomizeCompleteEvent());
                }
            }
        });

        //back button
        btn_back_sound = view.findViewById(R.id.btn_back_sound);
        btn_back_sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leads to the timeout event in manual mode and to the personalization screen
                // otherwise.
                if(personal_mode.equals(PERSONALIZATION_MODE.PERSONAL_MODE_MANUAL)) {
                    EventBus.getDefault().post(new OnPersonalizationTimeout());
                }
                else {
                    EventBus.getDefault().post(new OnPersonalizationEvent());
                }
            }
        });

        //setup init check
        updateCheckListWithMode(Brewguide.pearlSStatusEvent);
    }

    /**
     * Each call schedules its own reset, and the reset that fires first clears the lock. For taps
     * at 0 ms and 300 ms, the lock clears at 500 ms, not 800 ms. The Handler is created on the UI
     * thread by a click, so the reset runs there too.
     */
    private void lock_list(){
        update_lock = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                update_lock = false;
            }
        }, 500);
    }

    /**
     * Empty, so the default path posts no settings before completion.
     */
    private void set_default_values(){
    }

    @Override
    public void onStart() {
        // On the first start the fragment is already registered from onCreateView, and this check
        // keeps it from registering a second time.
        super.onStart();
        // Back from the background the view is the same, so onCreateView does not register again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // From here until the next onStart, status events no longer reach the radios.
        Log.v("Peraonal Fragment", "Unregister event bus");
        // This pairs with the register call in onCreateView, or in onStart after a stop.
        EventBus.getDefault().unregister(this);
    }
}
