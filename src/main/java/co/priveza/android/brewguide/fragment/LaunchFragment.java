/*
 * Entry screen that sends the user either to sign up or to log in through navigation graph
 * actions, and closes any keyboard left open.
 */
package co.priveza.android.brewguide.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import co.priveza.android.brewguide.R;

public class LaunchFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.fragment_launch, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.launch_sign_up_btn).setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_launchFragment_to_signUpFragment));
        view.findViewById(R.id.launch_log_in_textview).setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_launchFragment_to_logInFragment));
        // A keyboard may still be open when the user returns from the sign-up or log-in forms, so
        // it is hidden on each view creation.
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);
    }
}
