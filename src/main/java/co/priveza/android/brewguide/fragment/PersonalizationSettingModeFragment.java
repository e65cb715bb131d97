/*
 * Shows the scale's mode switches as checkboxes, fills them from the last cached scale status, and
 * when the user taps next, writes every switch back to the scale as a series of separate mode
 * events before moving to the next step. onViewCreated posts a status request, binds the views and
 * sets up the rows for the scale generation given by ConnectFragment.isPearlSGen2022. It then
 * loads the checkboxes from Brewguide.pearlSStatusEvent. The next button runs setModes on a
 * background thread behind a loading dialog, and then posts the next wizard event on the main
 * thread. The same static flag picks both the rows shown and the protocol setting ids sent, so the
 * two stay consistent only while the flag does not change between view creation and the next tap.
 */
package co.priveza.android.brewguide.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import co.priveza.android.brewguide.Brewguide;
import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.dialog.LoadingDialog;
import co.priveza.android.brewguide.dialog.SacleModeDialog;
import co.priveza.android.brewguide.flow.events.OnPersonalizationCountdownEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizationEvent;
import co.priveza.android.brewguide.flow.events.OnUnitPersonalizationEvent;
import co.priveza.brewguide.events.PearlSModeEvent;
import co.priveza.brewguide.events.PearlSStatusEvent;
import co.priveza.brewguide.events.RequestPearlSStatueEvent;
import co.priveza.communications.protocol.ver20.ScaleProtocol;
import co.priveza.communications.scaleService.gatt.Log;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PersonalizationSettingModeFragment extends Fragment {

    private CheckBox checkBoxWeighingMode;
    private CheckBox checkBoxDisplayMode;
    private CheckBox checkBoxBrewguideMode;
    private CheckBox checkBoxAutoStartMode;
    private CheckBox checkBoxProtaFilterMode;
    private CheckBox checkBoxEspressoMode;
    private CheckBox checkBoxFlowrateMode;
    private CheckBox checkBoxFlowratePracticeMode;
    private CheckBox checkBoxCountdownMode;

    private Button btn_next_settingmode;
    private ImageButton btn_back_settingmode;

    /**
     * Holds the most recently opened info dialog; each info tap replaces it with a new instance.
     */
    private SacleModeDialog sacleModeDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personalization_setting_mode, container, false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Each box is checked only when its status field equals 1, so 0 or any other value such as 2
     * leaves it unchecked. A null status changes nothing and keeps the defaults set in
     * onViewCreated. It touches views, so it must run on the main thread after the checkbox fields
     * are bound.
     */
    private void updateCheckListWithMode(PearlSStatusEvent pearlSStatusEvent){
        Log.v("PearlSStatusEvent", "updateCheckListWithMode");
        if(pearlSStatusEvent != null){
            Log.v("PearlSStatusEvent", "updateCheckListWithMode not null");
            //get mode from object
            Log.v("PearlSStatusEvent", "weight " + String.valueOf(pearlSStatusEvent.weighingMode));
            Log.v("PearlSStatusEvent", "dualDispMode " + String.valueOf(pearlSStatusEvent.dualDispMode));
            Log.v("PearlSStatusEvent", "purOverAutoStartMode " + String.valueOf(pearlSStatusEvent.pourOverAutoStartMode));
            Log.v("PearlSStatusEvent", "protaMode " + String.valueOf(pearlSStatusEvent.protaMode));
            Log.v("PearlSStatusEvent", "espressoMode " + String.valueOf(pearlSStatusEvent.espressoMode));
            Log.v("PearlSStatusEvent", "flowRatemode " + String.valueOf(pearlSStatusEvent.flowRateMode));
            Log.v("PearlSStatusEvent", "flowRatePracticeMode " + String.valueOf(pearlSStatusEvent.flowRatePracticeMode));
            Log.v("PearlSStatusEvent", "countDownMode " + String.valueOf(pearlSStatusEvent.countdownMode));


            //update UI
            checkBoxWeighingMode.setChecked((pearlSStatusEvent.weighingMode == 1) ? true: false);
            checkBoxDisplayMode.setChecked((pearlSStatusEvent.dualDispMode == 1) ? true: false);
            // On older scales the brewguide field is not applied, so the box keeps the checked,
            // non-clickable state set in onViewCreated.
            if (ConnectFragment.isPearlSGen2022) 
                checkBoxBrewguideMode.setChecked(pearlSStatusEvent.brewguide == 1);
            checkBoxAutoStartMode.setChecked((pearlSStatusEvent.pourOverAutoStartMode == 1) ? true: false);
            checkBoxProtaFilterMode.setChecked((pearlSStatusEvent.protaMode == 1) ? true: false);
            checkBoxEspressoMode.setChecked((pearlSStatusEvent.espressoMode == 1) ? true: false);
            checkBoxFlowrateMode.setChecked((pearlSStatusEvent.flowRateMode == 1) ? true: false);
            checkBoxFlowratePracticeMode.setChecked((pearlSStatusEvent.flowRatePracticeMode == 1) ? true: false);
            checkBoxCountdownMode.setChecked((pearlSStatusEvent.countdownMode == 1) ? true: false);
        }
    }

    /**
     * Each event carries a setting id and a 1 or 0 taken from its checkbox; the id is the ordinal
     * of the enum constant for the current generation, cast to short. A 2022 scale gets 8 events
     * (weighing, dual display, brewguide, pour-over, portafilter, espresso, flow rate, countdown).
     * An older scale gets 7 (weighing, dual display, auto start, portafilter, espresso, flow rate,
     * flow-rate practice). It blocks in Thread.sleep, so it must run off the main thread, as it
     * does from doInBackground.
     */
    private void setModes(){
        List<PearlSModeEvent> pearlSModeEvents = new ArrayList<>();

        // The enum ordinal is the id sent, so reordering constants in either enum changes which
        // setting the scale receives.
        pearlSModeEvents.add(new PearlSModeEvent((short) (ConnectFragment.isPearlSGen2022?
                ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_weighingmode_2022:
                ScaleProtocol.ESETTING_ITEM.e_setting_weighingmode).ordinal(), checkBoxWeighingMode.isChecked() ? 1 : 0));
        pearlSModeEvents.add(new PearlSModeEvent((short) (ConnectFragment.isPearlSGen2022?
                ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_dual_displaymode_2022:
                ScaleProtocol.ESETTING_ITEM.e_setting_dual_displaymode).ordinal(), checkBoxDisplayMode.isChecked()? 1: 0));
        if(ConnectFragment.isPearlSGen2022)
            pearlSModeEvents.add(new PearlSModeEvent((short) ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_brewguide_mode_2022.ordinal(),
                    checkBoxBrewguideMode.isChecked() ? 1 : 0));
        pearlSModeEvents.add(new PearlSModeEvent((short) (ConnectFragment.isPearlSGen2022?
                ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_pourover_mode_2022:
                ScaleProtocol.ESETTING_ITEM.e_setting_pourover_autostart_mode).ordinal(), checkBoxAutoStartMode.isChecked() ? 1 : 0));
        pearlSModeEvents.add(new PearlSModeEvent((short) (ConnectFragment.isPearlSGen2022?
                ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_protafilter_mode_2022:
                ScaleProtocol.ESETTING_ITEM.e_setting_protafilter_mode).ordinal(), checkBoxProtaFilterMode.isChecked()? 1: 0));
        pearlSModeEvents.add(new PearlSModeEvent((short) (ConnectFragment.isPearlSGen2022?
                ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_espresso_mode_2022:
                ScaleProtocol.ESETTING_ITEM.e_setting_espresso_mode).ordinal(), checkBoxEspressoMode.isChecked() ? 1: 0));
        pearlSModeEvents.add(new PearlSModeEvent((short) (ConnectFragment.isPearlSGen2022?
                ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_flowrate_mode_2022:
                ScaleProtocol.ESETTING_ITEM.e_setting_flowrate_mode).ordinal(), checkBoxFlowrateMode.isChecked() ? 1: 0));
        if(!ConnectFragment.isPearlSGen2022)
            pearlSModeEvents.add(new PearlSModeEvent((short) ScaleProtocol.ESETTING_ITEM.e_setting_flowrate_practice_mode.ordinal(), checkBoxFlowratePracticeMode.isChecked()? 1: 0));
        if(ConnectFragment.isPearlSGen2022)
            pearlSModeEvents.add(new PearlSModeEvent((short)ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_countdown_mode_2022.ordinal(),
                    checkBoxCountdownMode.isChecked()? 1: 0));

        try {
            //send the mode events one by one, 500 ms apart
            for(int i=0;i < pearlSModeEvents.size();i++){
                // There is no pause before the first post, only between posts: 8 events give 7
                // gaps, about 3.5 s in total, and 7 events give about 3 s, during which the
                // loading dialog stays up.
                if(i > 0) Thread.sleep(500);
                EventBus.getDefault().post(pearlSModeEvents.get(i));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //request current scale status
        EventBus.getDefault().post(new RequestPearlSStatueEvent());

        btn_next_settingmode = view.findViewById(R.id.btn_next_settingmode);
        btn_next_settingmode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before the task starts and dismissed in onPostExecute, so it
                // covers the whole timed send.
                final LoadingDialog loadingDialog = new LoadingDialog(getActivity());
                loadingDialog.show();
                // setModes reads the checkbox states here on the background thread; the navigation
                // decision waits for onPostExecute, which runs on the main thread after every
                // event has been posted.
                new AsyncTask(){
                    @Override
                    protected Object doInBackground(Object[] params) {
                        setModes();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object obj){
                        // The countdown box picks the next step even on older scales where it is
                        // hidden, so its state from the cached status still chooses between the
                        // countdown and unit screens.
                        if(checkBoxCountdownMode.isChecked()){
                            EventBus.getDefault().post(new OnPersonalizationCountdownEvent());
                        }else{
                            EventBus.getDefault().post(new OnUnitPersonalizationEvent());
                        }
                        loadingDialog.dismiss();
                    }
                }.execute();

            }
        });

        //setup check list
        checkBoxWeighingMode = view.findViewById(R.id.checkBox);
        // The layout ids carry no meaning of their own; these assignments alone tie each box to
        // its mode, with R.id.checkBox, on the line above, being weighing.
        checkBoxDisplayMode = view.findViewById(R.id.checkBox3);
        checkBoxBrewguideMode = view.findViewById(R.id.checkBox6);
        checkBoxAutoStartMode = view.findViewById(R.id.checkBox2);
        checkBoxProtaFilterMode = view.findViewById(R.id.checkBox4);
        checkBoxEspressoMode = view.findViewById(R.id.checkBox5);
        checkBoxFlowrateMode = view.findViewById(R.id.checkBox7);
        checkBoxFlowratePracticeMode = view.findViewById(R.id.checkBox8);
        checkBoxCountdownMode = view.findViewById(R.id.checkBox9);
        // Older scales hide countdown, show flow-rate practice and lock the brewguide box checked.
        // 2022 scales do the reverse and leave brewguide checked but editable. These defaults come
        // before updateCheckListWithMode, so cached status values override them.
        if(!ConnectFragment.isPearlSGen2022) {
            checkBoxWeighingMode.setText(R.string.weighing_mode);
            checkBoxCountdownMode.setVisibility(View.GONE);
            checkBoxFlowratePracticeMode.setVisibility(View.VISIBLE);
            checkBoxBrewguideMode.setChecked(true);
            // Taps cannot change this box, and setModes sends no brewguide event for older scales
            // anyway.
            checkBoxBrewguideMode.setClickable(false);
        } else {
            checkBoxWeighingMode.setText(R.string.weighting_only_mode);
            checkBoxCountdownMode.setVisibility(View.VISIBLE);
            checkBoxFlowratePracticeMode.setVisibility(View.GONE);
            checkBoxBrewguideMode.setClickable(true);
            checkBoxBrewguideMode.setChecked(true);
        }
        btn_back_settingmode = view.findViewById(R.id.btn_back_settingmode);
        btn_back_settingmode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back sends nothing to the scale, so changes made on this screen are not
                // written.
                EventBus.getDefault().post(new OnPersonalizationEvent());
            }
        });
        // Runs after binding and the generation setup so that cached values win over the defaults.
        // If no status is cached yet, the defaults stay.
        updateCheckListWithMode(Brewguide.pearlSStatusEvent);

        view.findViewById(R.id.info_weighing_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The info buttons pass indexes 0 through 8 in the order below; the third argument
                // is false for the first five and true for the last four.
                sacleModeDialog = new SacleModeDialog(getContext(), 0, false);
                sacleModeDialog.show();
            }
        });
        view.findViewById(R.id.info_dual_display_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sacleModeDialog = new SacleModeDialog(getContext(), 1, false);
                sacleModeDialog.show();
            }
        });
        view.findViewById(R.id.info_brewguide_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sacleModeDialog = new SacleModeDialog(getContext(), 2, false);
                sacleModeDialog.show();
            }
        });
        view.findViewById(R.id.info_auto_start_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sacleModeDialog = new SacleModeDialog(getContext(), 3, false);
                sacleModeDialog.show();
            }
        });
        view.findViewById(R.id.info_portafilter_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sacleModeDialog = new SacleModeDialog(getContext(), 4, false);
                sacleModeDialog.show();
            }
        });
        view.findViewById(R.id.info_espresso_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sacleModeDialog = new SacleModeDialog(getContext(), 5, true);
                sacleModeDialog.show();
            }
        });
        view.findViewById(R.id.info_pourover_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sacleModeDialog = new SacleModeDialog(getContext(), 6, true);
                sacleModeDialog.show();
            }
        });
        view.findViewById(R.id.info_flowrate_practice_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sacleModeDialog = new SacleModeDialog(getContext(), 7, true);
                sacleModeDialog.show();
            }
        });
        view.findViewById(R.id.info_countdown_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sacleModeDialog = new SacleModeDialog(getContext(), 8, true);
                sacleModeDialog.show();
            }
        });
    }
}
