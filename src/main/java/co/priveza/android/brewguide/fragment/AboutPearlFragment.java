/*
 * Shows an about screen whose start-using button leaves for HomeActivity. The layout is inflated
 * in onCreateView, and the button is wired in onViewCreated once the view exists.
 */
package co.priveza.android.brewguide.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.activity.HomeActivity;

public class AboutPearlFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater.cloneInContext(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen));

        return inflater.inflate(R.layout.fragment_about_pearl, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host activity finishes right after starting HomeActivity, so back from the home
        // screen does not return to this screen.
        View _next = view.findViewById(R.id.start_using_button);
        _next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), HomeActivity.class));
                getActivity().finish();
            }
        });
    }
}
