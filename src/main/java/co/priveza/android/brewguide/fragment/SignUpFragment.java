/*
 * Creates an account from four text fields. The button calls signUp, which shows a loading dialog,
 * disables the button and calls AUser.signUpWithEmail with a listener. On success, the Parse
 * installation gets the user's id and "public" as its push channels, and the screen moves on to
 * get-started. On failure, an alert shows the server's message and offers log-in for code "3".
 * Both callbacks dismiss the loading dialog and enable the button again.
 */
package co.priveza.android.brewguide.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.controller.AUser;
import co.priveza.android.brewguide.dialog.LoadingDialog;
import co.priveza.android.brewguide.model.AccountPreference;

import com.google.android.material.textfield.TextInputLayout;
import com.parse.ParseInstallation;
import com.parse.ParsePush;

import java.util.ArrayList;

/**
 * Creates an account with name, email and password; the new account is signed in and goes on
 * as after log-in: push on its own channel and on "public", then the get-started screen.
 */
public class SignUpFragment extends Fragment {

    private TextInputLayout firstNameTextInput;
    private TextInputLayout lastNameTextInput;
    private TextInputLayout emailTextInput;
    private TextInputLayout passwordTextInput;
    private Button signUpBtn;
    /**
     * Created in onViewCreated and shown for as long as a sign-up request is pending.
     */
    private LoadingDialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_up, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingDialog = new LoadingDialog(getActivity());
        firstNameTextInput = view.findViewById(R.id.first_name_textinput);
        lastNameTextInput = view.findViewById(R.id.last_name_textinput);
        emailTextInput = view.findViewById(R.id.email_textinput);
        passwordTextInput = view.findViewById(R.id.password_textinput);
        signUpBtn = view.findViewById(R.id.sign_up_btn);
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
    }

    private void signUp() {
        // First and last name are joined with a space and then trimmed. For example, "Ana" with an
        // empty last name gives "Ana", and two empty fields give "". No field is checked here;
        // every value goes to AUser as typed.
        String name = (text(firstNameTextInput) + " " + text(lastNameTextInput)).trim();
        loadingDialog.show();
        // While the button is disabled, a second tap cannot start another sign-up. Each callback
        // enables it again.
        signUpBtn.setEnabled(false);
        AUser.currentUser(getContext()).signUpWithEmail(name, text(emailTextInput), text(passwordTextInput), new AUser.ApiListener() {
            @Override
            public void onSuccess() {
                // The user id used for the channels is read from AccountPreference only after
                // sign-up has reported success.
                AccountPreference accountPreference = new AccountPreference(getContext());
                ArrayList<String> list = new ArrayList<>();
                list.add(accountPreference.getUserId());
                list.add("public");
                ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
                // Sets the installation's channel list to exactly these two entries, replacing any
                // earlier list, and saves it in the background. The two subscribe calls below name
                // the same channels.
                parseInstallation.put("channels", list);
                parseInstallation.saveInBackground();
                ParsePush.subscribeInBackground(accountPreference.getUserId());
                ParsePush.subscribeInBackground("public");

                loadingDialog.dismiss();
                signUpBtn.setEnabled(true);
                // The NavController is found from the button's view, so this works only while that
                // view is still attached to the navigation host.
                Navigation.findNavController(signUpBtn).navigate(R.id.action_signUpFragment_to_getStartedFragment);
            }

            @Override
            public void onFailed(String code, String message) {
                loadingDialog.dismiss();
                signUpBtn.setEnabled(true);
                // By default the alert shows the server's message, and its negative button only
                // dismisses it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.su_attempt_error)
                        .setMessage(message)
                        .setNegativeButton(R.string.dismiss, null);
                // Code "3": the address already has an account, which log-in opens.
                if ("3".equals(code)) {
                    builder.setMessage(R.string.su_error3_message)
                            .setPositiveButton(R.string.log_in, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Navigation.findNavController(signUpBtn).navigate(R.id.action_signUpFragment_to_logInFragment);
                                }
                            });
                }
                builder.show();
            }
        });
    }

    /**
     * Returns the text of the EditText inside the layout without trimming, so leading or trailing
     * spaces in the email or password are sent as typed.
     */
    private static String text(TextInputLayout textInput) {
        return textInput.getEditText().getText().toString();
    }
}
