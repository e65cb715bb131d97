/*
 * Landing screen after sign-in that offers three routes. A text link navigates to the about
 * screen. The customization button opens PersonalizationActivity on top of this activity. The skip
 * button opens HomeActivity and finishes the current activity. Any keyboard still open when the
 * view is created is hidden.
 */
package co.priveza.android.brewguide.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.activity.HomeActivity;
import co.priveza.android.brewguide.flow.PersonalizationActivity;

public class GetStartedFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_get_started,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Uses the navigation graph action, so the destination is whatever that action points to.
        view.findViewById(R.id.don_t_have_pearl_textview).setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_getStartedFragment_to_aboutPearlFragment));
        view.findViewById(R.id.customization_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PersonalizationActivity.class);
                // PersonalizationActivity receives the key "from" with the literal value
                // "MainActivity"; the activity that reads it depends on that exact string.
                intent.putExtra("from","MainActivity");
                startActivity(intent);
            }
        });
        view.findViewById(R.id.skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                startActivity(intent);
                // Finishing the host activity removes it from the back stack, so Back from
                // HomeActivity does not return to this screen.
                getActivity().finish();
            }
        });
        // Closes a keyboard left open by the log-in form shown before this screen.
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);
    }
}
