package co.priveza.android.brewguide.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.flow.events.OnDefaultPersonalizationEvent;
import co.priveza.android.brewguide.flow.events.OnManualPersonalizationEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * First personalization step after connecting: the default path asks only for the unit and
 * sends the default settings, the manual path goes through every setting from the mode screen.
 */
public class PersonalizationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personalization, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.default_setting_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new OnDefaultPersonalizationEvent());
            }
        });
        view.findViewById(R.id.manual_setting_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new OnManualPersonalizationEvent());
            }
        });
    }
}
