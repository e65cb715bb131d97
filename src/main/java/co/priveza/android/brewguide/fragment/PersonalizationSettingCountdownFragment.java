/*
 * Shows three countdown presets as radio buttons, checks the one stored in SPHelper when the view
 * is created, and stores a preset's index the moment it is tapped. Next and back post flow events
 * that PersonalizationActivity turns into the units step (manual mode) or back to the mode screen.
 */
package co.priveza.android.brewguide.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.flow.events.OnManualPersonalizationEvent;
import co.priveza.android.brewguide.flow.events.OnUnitPersonalizationEvent;
import co.priveza.android.brewguide.util.SPHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Countdown preset step, shown when countdown mode was checked on the mode screen. The chosen
 * preset's index (0 for the first) is kept under SPHelper.COUNTDOWN_PRESET_NO.
 */
public class PersonalizationSettingCountdownFragment extends Fragment {
    private RadioButton[] tv_presets;
    private Button btn_next;
    private ImageButton btn_back;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personalization_setting_countdown_mode, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tv_presets = new RadioButton[]{
                view.findViewById(R.id.tv_preset1),
                view.findViewById(R.id.tv_preset2),
                view.findViewById(R.id.tv_preset3)};
        for (int i = 0; i < tv_presets.length; i++) {
            // Each listener captures its own copy of the index, so tapping tv_preset2 stores 1 and
            // tv_preset3 stores 2.
            final int presetNo = i;
            tv_presets[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The preset is stored on the tap itself, not on Next, so a choice is kept
                    // even if the user goes back.
                    SPHelper.saveInt(getActivity(), SPHelper.COUNTDOWN_PRESET_NO, presetNo);
                }
            });
        }
        // The stored value indexes the three-button array directly, so it must lie in 0..2; the
        // listeners above only ever store 0, 1 or 2.
        tv_presets[SPHelper.getInt(getActivity(), SPHelper.COUNTDOWN_PRESET_NO)].setChecked(true);

        // The mode screen sends countdown mode on; the manual path goes on to the units step.
        btn_next = view.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new OnUnitPersonalizationEvent());
            }
        });
        btn_back = view.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns to the mode screen rather than popping the back stack.
                EventBus.getDefault().post(new OnManualPersonalizationEvent());
            }
        });
    }
}
