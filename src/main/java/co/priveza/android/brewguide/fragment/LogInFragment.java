/*
 * Email log-in screen. Tapping log in goes through LogInFragmentPermissionsDispatcher, which calls
 * loadingUserPhoto only after storage permissions are granted. That method shows the loading
 * dialog and calls logIn, which disables the button and calls AUser.loginWithEmail. On success it
 * registers the Parse installation and push channels for the user id and "public". It then checks
 * the BrewguideUser class to mark the account as a creator and navigates to the get-started
 * screen. On failure it shows the error and enables the button again.
 */
package co.priveza.android.brewguide.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.controller.AUser;
import co.priveza.android.brewguide.dialog.LoadingDialog;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.util.Util;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import permissions.dispatcher.PermissionRequest;

public class LogInFragment extends Fragment{

    private String TAG = "LogInFragment";

    private AUser currentUser;

    private AppCompatEditText emailText;
    private AppCompatEditText passwordText;
    private Button logInBtn;
    private LoadingDialog loadingDialog;

    /**
     * Kept from onAttach and used for the dialog, preferences and input manager, so those calls do
     * not depend on getContext() at the moment they run.
     */
    private Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.fragment_log_in, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTittleView(view);
        // A new dialog is made each time the view is created, bound to the stored context.
        loadingDialog = new LoadingDialog(mContext);
        emailText = view.findViewById(R.id.email_text);
        passwordText = view.findViewById(R.id.password_text);

        currentUser = AUser.currentUser(mContext);

        logInBtn = view.findViewById(R.id.log_in_button);

        view.findViewById(R.id.log_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission check runs first; without the storage permissions granted, the
                // log-in request is never sent.
                LogInFragmentPermissionsDispatcher.loadingUserPhotoWithPermissionCheck(LogInFragment.this);
            }
        });
        view.findViewById(R.id.forgot_password_textview).setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_logInFragment_to_forgotPasswordFragment));
        view.findViewById(R.id.sign_up_textview).setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_logInFragment_to_signUpFragment));

        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);
    }

    private void setTittleView(View view){
        TextView tvTittle = view.findViewById(R.id.tv_title);
        ImageView btnBack = view.findViewById(R.id.btn_back);
        ImageView btnCancel = view.findViewById(R.id.btn_cancel);

        tvTittle.setText(R.string.log_in);
        btnBack.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.VISIBLE);

        btnBack.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_logInFragment_to_launchFragment));
        btnCancel.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_logInFragment_to_launchFragment));
    }

    /**
     * The view argument is only used to find the NavController after the creator query finishes,
     * so it has to be this fragment's view.
     */
    private void logIn(AUser currentUser, @NonNull final View view){
        logInBtn.setEnabled(false);
        currentUser.loginWithEmail(emailText.getText().toString(), passwordText.getText().toString(), new AUser.ApiListener() {
            @Override
            public void onSuccess() {
                // The preference object is read after loginWithEmail reports success, so it is
                // expected to hold the new user's id by then.
                final AccountPreference accountPreference = new AccountPreference(mContext);
                Util.setCrashlyticsLog(mContext);
                ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
                // The channel list has two entries, the user's own id and the shared "public"
                // channel, matching the two subscriptions below.
                ArrayList<String> list = new ArrayList<>();
                list.add(accountPreference.getUserId());
                list.add("public");
                parseInstallation.put("GCMSenderId", "YOUR_GCM_SENDER_ID");
                parseInstallation.put("channels", list);
                // Saved without a callback, so the outcome of the save is not observed and does
                // not hold up log-in.
                parseInstallation.saveInBackground();

                ParsePush.subscribeInBackground(accountPreference.getUserId());
                ParsePush.subscribeInBackground("public");

                // Mark the account as a brew guide creator if it is listed in BrewguideUser. The
                // server looks up this user's rows, so the answer holds no other row.
                ParseQuery<ParseObject> query = ParseQuery.getQuery("BrewguideUser");
                query.whereEqualTo("userId", accountPreference.get("userid"));
                query.selectKeys(Arrays.asList("userId"));
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {

                        if (e == null) {
                            // Any row whose userId matches sets the flag to "1"; when no row
                            // matches, the stored creator value is left as it was.
                            for (ParseObject object : objects) {
                                String userId = object.getString("userId");
                                if (userId.equals(accountPreference.get("userid")))
                                    accountPreference.setBrewGuideCreator("1");
                            }
                        } else {
                            // A failed query is only logged; the user is still taken forward, just
                            // without the creator flag.
                            Log.e(TAG, "Error " + e);
                        }
                        // Runs for both the success and error branches, so the dialog always
                        // closes and navigation always happens once the query returns.
                        loadingDialog.dismiss();
                        Navigation.findNavController(view).navigate(R.id.action_logInFragment_to_getStartedFragment);
                        logInBtn.setEnabled(true);
                    }
                });

            }

            @Override
            public void onFailed(String code, String message) {
                // Shows the message from AUser as given, whatever the error code.
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.error)
                        .setMessage(message)
                        .setPositiveButton(R.string.dismiss, null)
                        .show();
                logInBtn.setEnabled(true);
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Package-private so the permissions dispatcher can call it once the permissions are granted.
     */
    void loadingUserPhoto(){
        loadingDialog.show();
        logIn(currentUser, getView());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so the dispatcher can resume log-in when the request code matches
        // and every permission was granted.
        LogInFragmentPermissionsDispatcher.onRequestPermissionsResult(this,requestCode,grantResults);
    }

    /**
     * Called by the dispatcher when the system says a rationale should be shown; proceed asks for
     * the permissions again, while cancel does nothing, so log-in does not start.
     */
    void onShowRationale(final PermissionRequest request){
        new AlertDialog.Builder(mContext)
                .setMessage("Not allowed\u300c" + getString(R.string.app_name) + "\u300dwrite external storage,\u300c" + getString(R.string.app_name) + "\u300dcan\'t work.\nReset permissions?")
                .setPositiveButton("Reset permissions", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .create().show();
    }
}
