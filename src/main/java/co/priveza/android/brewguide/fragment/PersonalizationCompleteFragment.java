package co.priveza.android.brewguide.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.activity.HomeActivity;

/**
 * End of personalization. Started from the get-started screen (extra "from" = "MainActivity"),
 * the flow goes on to home in place of that screen, as its skip button does; otherwise it returns
 * to the screen that started it.
 */
public class PersonalizationCompleteFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personalization_complete, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.complete_start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("MainActivity".equals(getActivity().getIntent().getStringExtra("from"))) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), HomeActivity.class);
                    // Home replaces the whole onboarding task, so Back from it does not return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                getActivity().finish();
            }
        });
    }
}
