/*
 * Drives MainActivity, the launcher, through its navigation graph and checks where each step lands
 * by the NavController's current destination. launch builds a fresh activity from a launcher
 * Intent and keeps its NavController for at(); helpers then type into TextInputLayouts, tap
 * buttons and wait on alerts or destinations. Results are read back from AccountPreference on the
 * phone and, for push channels, from the server's _Installation row. setUp grants the storage
 * permissions log-in asks for and registers Picasso's provider, and tearDown deletes the server
 * rows the tests added through Brews.
 */
package co.priveza.android.brewguide.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import co.priveza.android.brewguide.Accounts;
import co.priveza.android.brewguide.Brews;
import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.Wait;
import co.priveza.android.brewguide.activity.HomeActivity;
import co.priveza.android.brewguide.activity.MainActivity;
import co.priveza.android.brewguide.flow.PersonalizationActivity;
import co.priveza.android.brewguide.model.AccountPreference;

import com.google.android.material.textfield.TextInputLayout;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.squareup.picasso.PicassoProvider;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The account flow of the launcher against the account service stand-in and the local Parse
 * Server: sign up, log in, a wrong password, forgot password, then on from get started.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {

    private Application app;
    private MainActivity activity;
    /**
     * Set by launch and read by at(); it always belongs to the most recently launched activity.
     */
    private NavController nav;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Log-in asks for storage access first; the user allows it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric creates no provider of the manifest by itself; Android would.
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
    }

    @After
    public void tearDown() throws Exception {
        // Clears the rows the tests put on the server through Brews, such as the BrewguideUser
        // rows.
        Brews.deleteServerRows();
    }

    @Test
    public void signUpThenLogInReachesGetStartedAsCreator() throws Exception {
        // A unique address keeps repeated runs from colliding with an already registered email.
        String email = Brews.unique("ann") + "@example.com";
        launch();
        activity.findViewById(R.id.launch_sign_up_btn).performClick();
        Wait.until(() -> true);
        type(R.id.first_name_textinput, "Ann");
        type(R.id.last_name_textinput, "Lee");
        type(R.id.email_textinput, email);
        type(R.id.password_textinput, "secret1");
        activity.findViewById(R.id.sign_up_btn).performClick();
        // Sign-up logs the user in and lands on get started, so AccountPreference should now hold
        // the new account.
        Wait.until(() -> at(R.id.getStartedFragment));

        AccountPreference account = new AccountPreference(app);
        String userId = account.getUserId();
        assertTrue(account.isLoggedIn());
        assertEquals("Ann Lee", account.getName());
        assertEquals(email, account.getEmail());
        // The installation's channels on the server become the user id plus "public"; this waits
        // because the save can finish after the screen changes.
        Wait.until(() -> Arrays.asList(userId, "public").equals(channelsOnServer()));

        // Signed out, listed as a creator, then back to the launch screen and log in.
        account.clear();
        // Clearing the channels and saving means the later check can only pass if log-in sets them
        // again.
        ParseInstallation.getCurrentInstallation().remove("channels");
        ParseInstallation.getCurrentInstallation().save();
        // A BrewguideUser row holding this userId marks the account as a creator for the next
        // log-in; the second row has no userId and must not break that lookup.
        ParseObject creator = new ParseObject("BrewguideUser");
        creator.put("userId", userId);
        Brews.onServer(creator);
        Brews.onServer(new ParseObject("BrewguideUser")); // a row without a user
        // Back from get started returns to the launch screen.
        activity.onBackPressed();
        Wait.until(() -> at(R.id.launchFragment));
        activity.findViewById(R.id.launch_log_in_textview).performClick();
        Wait.until(() -> true);
        logIn(email, "secret1");
        Wait.until(() -> at(R.id.getStartedFragment));

        assertEquals(userId, account.getUserId());
        assertEquals(email, account.getEmail());
        // The creator flag can only come from the log-in, since the creator row was added after
        // sign-up.
        assertTrue(account.isBrewGuideCreator());
        Wait.until(() -> Arrays.asList(userId, "public").equals(channelsOnServer()));
    }

    @Test
    public void wrongPasswordShowsTheServiceMessageAndStays() {
        String email = newAccount();
        launch();
        activity.findViewById(R.id.launch_log_in_textview).performClick();
        Wait.until(() -> true);
        logIn(email, "not the password");

        // The alert shows the service's own message, and the screen stays on log-in with nobody
        // logged in.
        AlertDialog alert = waitForAlert();
        assertEquals("Wrong password.", message(alert));
        assertTrue(at(R.id.logInFragment));
        assertFalse(new AccountPreference(app).isLoggedIn());
        // The log-in button is enabled again so the user can retry.
        assertTrue(activity.findViewById(R.id.log_in_button).isEnabled());
    }

    @Test
    public void logInStartsOnceStorageAccessIsAllowed() {
        String email = newAccount();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With storage denied, log-in asks for both permissions instead of going on.
        shadowOf(app).denyPermissions(storage);
        launch();
        activity.findViewById(R.id.launch_log_in_textview).performClick();
        Wait.until(() -> true);
        logIn(email, "secret2");
        Wait.until(() -> true);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(storage), Arrays.asList(request.requestedPermissions));
        assertTrue(at(R.id.logInFragment));

        shadowOf(app).grantPermissions(storage);
        // The result callback is called by hand with the recorded request code and both grants,
        // after which log-in goes on to get started.
        activity.onRequestPermissionsResult(request.requestCode, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Wait.until(() -> at(R.id.getStartedFragment));
        assertTrue(new AccountPreference(app).isLoggedIn());
    }

    @Test
    public void forgotPasswordForUnknownThenKnownAddress() {
        String email = newAccount();
        launch();
        activity.findViewById(R.id.launch_log_in_textview).performClick();
        Wait.until(() -> true);
        activity.findViewById(R.id.forgot_password_textview).performClick();
        Wait.until(() -> at(R.id.forgotPasswordFragment));

        // An address with no account gets the second error message; dismissing it lets
        // waitForAlert pick up the next alert rather than this one.
        type(R.id.forgot_password_email_textinput, Brews.unique("nobody") + "@example.com");
        activity.findViewById(R.id.forgot_password_send_button).performClick();
        AlertDialog unknown = waitForAlert();
        assertEquals(app.getString(R.string.fp_error2_message), message(unknown));
        unknown.dismiss();

        type(R.id.forgot_password_email_textinput, email);
        activity.findViewById(R.id.forgot_password_send_button).performClick();
        AlertDialog sent = waitForAlert();
        assertEquals(app.getString(R.string.fp_send_message), message(sent));
        // Confirming the sent message leads back to log-in.
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> at(R.id.logInFragment));
    }

    @Test
    public void loggedInAccountGoesOnToHome() {
        // An account left logged in makes the launcher skip its screens: it starts HomeActivity
        // and finishes at once.
        Accounts.signUp("Cat", "secret3");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void getStartedLeadsToPersonalizationHomeOrAbout() {
        // Customization opens personalization marked as from MainActivity and keeps the launcher
        // open; skip goes home and finishes it, so a fresh launcher is needed for the about path.
        getStarted();
        activity.findViewById(R.id.customization_button).performClick();
        Intent personalization = shadowOf(activity).getNextStartedActivity();
        assertEquals(PersonalizationActivity.class.getName(), personalization.getComponent().getClassName());
        assertEquals("MainActivity", personalization.getStringExtra("from"));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.skip_button).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        getStarted();
        activity.findViewById(R.id.don_t_have_pearl_textview).performClick();
        Wait.until(() -> at(R.id.aboutPearlFragment));
        activity.findViewById(R.id.start_using_button).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** A fresh launcher at get started, where log-in and sign-up lead. */
    private void getStarted() {
        launch();
        // Navigates straight to get started without logging in.
        nav.navigate(R.id.getStartedFragment);
        Wait.until(() -> at(R.id.getStartedFragment));
    }

    /** An account on the service, not logged in on this device. */
    private String newAccount() {
        String email = Accounts.signUp("Bob", "secret2");
        new AccountPreference(app).clear();
        return email;
    }

    private void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Each launch replaces activity and nav; earlier launchers are not ended here.
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        nav = ((NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main)).getNavController();
        Wait.until(() -> true);
    }

    private void logIn(String email, String password) {
        ((TextView) activity.findViewById(R.id.email_text)).setText(email);
        ((TextView) activity.findViewById(R.id.password_text)).setText(password);
        activity.findViewById(R.id.log_in_button).performClick();
    }

    private boolean at(int destination) {
        // Compares ids with the current destination; tests call it inside waits because navigation
        // can land after the tap returns.
        return nav.getCurrentDestination().getId() == destination;
    }

    private void type(int textInput, String text) {
        ((TextInputLayout) activity.findViewById(textInput)).getEditText().setText(text);
    }

    private static AlertDialog waitForAlert() {
        // The latest dialog must be an AlertDialog and still showing, so one dismissed earlier is
        // not taken.
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static List<Object> channelsOnServer() {
        try {
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            // Fetches the installation's row by object id fresh from the server.
            ParseObject onServer = ParseObject.createWithoutData("_Installation", installation.getObjectId()).fetch();
            return onServer.getList("channels");
        } catch (Exception e) {
            // Any failure gives null, which never equals the expected list, so a wait on it keeps
            // polling.
            return null;
        }
    }
}
