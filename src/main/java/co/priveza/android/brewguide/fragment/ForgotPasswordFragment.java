/*
 * Sends a password-reset request for the typed email and reports the result in an alert.
 * onViewCreated sets up the shared title bar, looks up the button and email field, and gets the
 * current AUser. It then wires the send button to AUser.forgetPasswordWithEmail. A click hides the
 * keyboard, shows the loading dialog and disables the button. Either callback dismisses the
 * dialog, shows an alert and enables the button again. The back and cancel icons and the success
 * alert's button all lead to the log-in screen.
 */
package co.priveza.android.brewguide.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.Navigation;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.controller.AUser;
import co.priveza.android.brewguide.dialog.LoadingDialog;

import com.google.android.material.textfield.TextInputLayout;

public class ForgotPasswordFragment extends Fragment {

    private FragmentManager manager;
    private FragmentTransaction transaction;

    private LoadingDialog loadingDialog;
    private Button forgotPasswordBtn;
    private TextInputLayout forgotPasswordEmailTextInput;

    private AUser currentUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.fragment_forgot_password, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment instance can outlive its view, so the dialog is created once and reused
        // when the view is rebuilt.
        if (loadingDialog == null){
            loadingDialog = new LoadingDialog(getActivity());
        }
        setTittleView(view);
        forgotPasswordBtn = view.findViewById(R.id.forgot_password_send_button);
        forgotPasswordEmailTextInput = view.findViewById(R.id.forgot_password_email_textinput);
        currentUser = AUser.currentUser(getContext());

        forgotPasswordBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The button stays disabled until onSuccess or onFailed runs, so a second tap
                // cannot start a second request while one is pending.
                hideKeyBoard();
                loadingDialog.show();
                forgotPasswordBtn.setEnabled(false);
                // The field text is sent exactly as typed, with no trimming or empty check here,
                // so any validation happens inside AUser or on the server.
                currentUser.forgetPasswordWithEmail(forgotPasswordEmailTextInput.getEditText().getText().toString(), new AUser.ApiListener() {
                    @Override
                    public void onSuccess() {
                        loadingDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.
                                setMessage(R.string.fp_send_message)
                                .setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The NavController is found from the button, so this
                                        // relies on the button still being attached to this
                                        // fragment's view when the alert is tapped.
                                        Navigation.findNavController(forgotPasswordBtn).navigate(R.id.action_forgotPasswordFragment_to_logInFragment);
                                    }
                                })
                                .show();
                        forgotPasswordBtn.setEnabled(true);
                    }

                    @Override
                    public void onFailed(String code, String message) {
                        loadingDialog.dismiss();
                        // Only code "2" gets a local message; for any other code the message from
                        // the server is shown unchanged.
                        switch (code){
                            case "2":
                                message = getString(R.string.fp_error2_message);
                                break;
                        }
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.forgot_password)
                                .setMessage(message)
                                .setPositiveButton(getString(R.string.close), null)
                                .show();
                        forgotPasswordBtn.setEnabled(true);
                    }
                });
            }
        });
        // Hides any keyboard left open by the previous screen when this view appears.
        hideKeyBoard();
    }

    /**
     * Needs both an attached activity and a created view, because it takes the window token from
     * getView().
     */
    private void hideKeyBoard(){
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Fills in the title bar views shared by the layout; back and cancel both use the same action
     * to the log-in screen.
     */
    private void setTittleView(View view){
        TextView tvTittle = view.findViewById(R.id.tv_title);
        ImageView btnBack = view.findViewById(R.id.btn_back);
        ImageView btnCancel = view.findViewById(R.id.btn_cancel);

        tvTittle.setText(R.string.forgot_password);
        btnBack.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.VISIBLE);

        btnBack.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_forgotPasswordFragment_to_logInFragment));
        btnCancel.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_forgotPasswordFragment_to_logInFragment));
    }
}
