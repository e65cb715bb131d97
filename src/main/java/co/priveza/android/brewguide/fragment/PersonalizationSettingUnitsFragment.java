/*
 * Lets the user pick grams or ounces. Depending on a static personalization mode, the next button
 * either ends a manual flow or pushes a full set of default settings before finishing. A unit tap
 * posts a PearlSModeEvent with unit value 2 or 5. Incoming status events check the matching button
 * unless a tap came in the last 500 ms. In default mode, next shows a loading dialog and a
 * background task posts each default 500 ms apart, then posts OnCustomizeCompleteEvent and closes
 * the dialog. Next and back both read the mode, so set_personalization_mode needs to have run
 * first.
 */
package co.priveza.android.brewguide.fragment;

import android.os.AsyncTask;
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
import co.priveza.android.brewguide.dialog.LoadingDialog;
import co.priveza.android.brewguide.flow.events.OnCustomizeCompleteEvent;
import co.priveza.android.brewguide.flow.events.OnManualPersonalizationEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizationCountdownEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizationEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizationTimeout;
import co.priveza.brewguide.events.PearlSModeEvent;
import co.priveza.brewguide.events.PearlSStatusEvent;
import co.priveza.communications.protocol.ver20.ScaleProtocol;
import co.priveza.communications.scaleService.gatt.Log;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PersonalizationSettingUnitsFragment extends Fragment {
    private Button btn_next_unit;
    private ImageButton btn_back_unit;
    private RadioButton radioGram;
    private RadioButton radioOz;
    /**
     * True for 500 ms after a unit tap; while set, updateCheckListWithMode ignores live events and
     * the stored status alike.
     */
    private boolean update_lock = false;

    public enum PERSONALIZATION_MODE {
        PERSONAL_MODE_DEFAULT,
        PERSONAL_MODE_MANUAL
    }

    /**
     * Static, so the value is shared by every instance and by getPersonalizationMode callers, and
     * it outlives the fragment's view; it is null until set_personalization_mode runs.
     */
    private static PERSONALIZATION_MODE personal_mode;

    /**
     * An instance method writing the shared static field, so calling it on any instance changes
     * the mode seen by all.
     */
    public void set_personalization_mode(PERSONALIZATION_MODE personal_mode){
        PersonalizationSettingUnitsFragment.personal_mode = personal_mode;
    }

    public static PERSONALIZATION_MODE getPersonalizationMode(){
        return personal_mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        return inflater.inflate(R.layout.fragment_personalization_setting_units, container, false);
    }

    @Subscribe
    public void onEvent(final PearlSStatusEvent pearlSStatusEvent) {
        // Default @Subscribe delivery runs on the poster's thread, so the radio change goes
        // through runOnUiThread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateCheckListWithMode(pearlSStatusEvent);
            }
        });
    }


    /**
     * Unit code 0x02 checks grams and 0x05 checks ounces. Each branch sets both buttons so exactly
     * one is checked. Any other code, a null status or an active lock leaves both as they are.
     */
    private void updateCheckListWithMode(PearlSStatusEvent pearlSStatusEvent) {
        if(pearlSStatusEvent != null && !update_lock) {
            Log.v("pearlSStatusEvent unit", "pearlSStatusEvent unit=" + pearlSStatusEvent.unit);
            if(pearlSStatusEvent.unit == 0x02) {
                // g
                radioGram.setChecked(true);
                radioOz.setChecked(false);
            }else if(pearlSStatusEvent.unit == 0x05){
                // oz
                radioGram.setChecked(false);
                radioOz.setChecked(true);
            }
        }
    }

    /**
     * Ignores status updates from the scale for 500 ms after a selection.
     */
    private void lock_list() {
        update_lock = true;
        // The Handler uses the calling thread's looper; taps call this on the main thread, where
        // the flag is also read.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                update_lock = false;
            }
        }, 500);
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
        Log.v("Peraonal Fragment", "Unregister event bus");
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        radioGram = (RadioButton)view.findViewById(R.id.radioButton);
        radioGram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                short settingItem;
                // The setting item ordinal comes from the 2022 enum or the older one; the unit
                // value sent does not depend on the model.
                if(ConnectFragment.isPearlSGen2022){
                    settingItem = (short) ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_unit_2022.ordinal();
                }else{
                    settingItem = (short) ScaleProtocol.ESETTING_ITEM.e_setting_unit.ordinal();
                }
                // 2 is the code updateCheckListWithMode reads back as grams, so once the lock ends
                // a matching status keeps this button checked.
                PearlSModeEvent pearlSModeEvent = new PearlSModeEvent(settingItem, 2);
                EventBus.getDefault().post(pearlSModeEvent);
                lock_list();
            }
        });
        radioOz = (RadioButton)view.findViewById(R.id.radioButton2);
        radioOz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                short settingItem;
                if(ConnectFragment.isPearlSGen2022){
                    settingItem = (short) ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_unit_2022.ordinal();
                }else{
                    settingItem = (short) ScaleProtocol.ESETTING_ITEM.e_setting_unit.ordinal();
                }
                // 5 matches the 0x05 code read back from status as ounces.
                PearlSModeEvent pearlSModeEvent = new PearlSModeEvent(settingItem, 5);
                EventBus.getDefault().post(pearlSModeEvent);
                lock_list();
            }
        });
        btn_next_unit = (Button) view.findViewById(R.id.btn_next_unit);
        btn_next_unit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In manual mode the flow ends here with OnPersonalizationTimeout and no defaults
                // are sent.
                if (personal_mode.equals(PERSONALIZATION_MODE.PERSONAL_MODE_MANUAL)){
                    EventBus.getDefault().post(new OnPersonalizationTimeout());
                }else {
                    //show dialog to wait until the settings has been successfully configured.
                    final LoadingDialog loadingDialog = new LoadingDialog(getActivity());
                    loadingDialog.show();

                    // The background thread keeps the 500 ms sleeps off the UI thread.
                    // onPostExecute runs on the UI thread after doInBackground returns, so the
                    // completion event and dismissal wait until the defaults are posted or the
                    // sleeping is interrupted.
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            set_default_values();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            EventBus.getDefault().post(new OnCustomizeCompleteEvent());
                            loadingDialog.dismiss();
                        }
                    }.execute();
                }
            }
        });
        btn_back_unit = (ImageButton) view.findViewById(R.id.btn_back_unit);
        btn_back_unit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(personal_mode.equals(PERSONALIZATION_MODE.PERSONAL_MODE_MANUAL)){
                    // Reads countdownMode from the stored status: 1 goes back to the countdown
                    // step, and any other value goes to the manual personalization step.
                    if(Brewguide.pearlSStatusEvent.countdownMode == 1){
                        EventBus.getDefault().post(new OnPersonalizationCountdownEvent());
                    }else {
                        EventBus.getDefault().post(new OnManualPersonalizationEvent());
                    }
                }else {
                    // Default mode goes back to the general personalization step.
                    EventBus.getDefault().post(new OnPersonalizationEvent());
                }
            }
        });

        // Applies the last stored status so the current unit is checked as soon as the view
        // appears, before any new status event.
        updateCheckListWithMode(Brewguide.pearlSStatusEvent);
    }

    /**
     * Builds the defaults for the connected model and posts them one at a time. The older model
     * gets 9 items, so 8 pauses of 500 ms, about 4 s. The 2022 model gets 12 items, about 5.5 s.
     * It runs on the AsyncTask thread, so default-mode subscribers receive these events off the UI
     * thread.
     */
    private void set_default_values(){
        try {
            List<PearlSModeEvent> list = new ArrayList<>();
            if(!ConnectFragment.isPearlSGen2022){
                list.add(new PearlSModeEvent((short)ScaleProtocol.ESETTING_ITEM.e_setting_weighingmode.ordinal(), 1));
                list.add(new PearlSModeEvent((short)ScaleProtocol.ESETTING_ITEM.e_setting_dual_displaymode.ordinal(), 1));
                list.add(new PearlSModeEvent((short)ScaleProtocol.ESETTING_ITEM.e_setting_pourover_autostart_mode.ordinal(), 0));
                list.add(new PearlSModeEvent((short)ScaleProtocol.ESETTING_ITEM.e_setting_protafilter_mode.ordinal(), 0));
                list.add(new PearlSModeEvent((short)ScaleProtocol.ESETTING_ITEM.e_setting_espresso_mode.ordinal(), 0));
                list.add(new PearlSModeEvent((short)ScaleProtocol.ESETTING_ITEM.e_setting_flowrate_mode.ordinal(), 0));
                list.add(new PearlSModeEvent((short)ScaleProtocol.ESETTING_ITEM.e_setting_flowrate_practice_mode.ordinal(), 0));
                // Sleep value 1 maps to radio index RADIO_COUNT - 1 - 1 = 4 on the timer screen,
                // the 5 minutes option.
                list.add(new PearlSModeEvent((short)ScaleProtocol.ESETTING_ITEM.e_setting_sleep.ordinal(), 1));
                list.add(new PearlSModeEvent((short)ScaleProtocol.ESETTING_ITEM.e_setting_sound.ordinal(), 1));
            }else{
                list.add(new PearlSModeEvent((short)ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_weighingmode_2022.ordinal(), 1));
                list.add(new PearlSModeEvent((short)ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_dual_displaymode_2022.ordinal(), 1));
                list.add(new PearlSModeEvent((short)ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_brewguide_mode_2022.ordinal(), 1));
                list.add(new PearlSModeEvent((short)ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_pourover_mode_2022.ordinal(), 0));
                list.add(new PearlSModeEvent((short)ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_protafilter_mode_2022.ordinal(), 0));
                list.add(new PearlSModeEvent((short)ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_espresso_mode_2022.ordinal(), 0));
                list.add(new PearlSModeEvent((short)ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_flowrate_mode_2022.ordinal(), 0));
                list.add(new PearlSModeEvent((short)ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_countdown_mode_2022.ordinal(), 0));
                list.add(new PearlSModeEvent((short)ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_sleep_2022.ordinal(), 1));
                // Timer notification value 0 is index 0 on the sound screen, the sound option.
                list.add(new PearlSModeEvent((short)ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_assistant_mode_timer_pearls_2022.ordinal(), 0));
                list.add(new PearlSModeEvent((short)ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_assistant_mode_voice_pearls_2022.ordinal(), 1));
                list.add(new PearlSModeEvent((short)ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_volume_2022.ordinal(), 3));
            }

            // Send the settings one by one, 500 ms apart
            for (int i=0; i<list.size(); i++){
                // Skipping the pause before the first item means 12 items take 11 pauses, not 12.
                if(i>0){
                    Thread.sleep(500);
                }
                EventBus.getDefault().post(list.get(i));
            }
        } catch (InterruptedException e) {
            // An interrupt stops the loop, so the remaining items are not posted. The method still
            // returns normally, so onPostExecute still runs.
            e.printStackTrace();
        }
    }

}
