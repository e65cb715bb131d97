/*
 * Drives PersonalizationActivity through Robolectric and taps its connect button under three
 * blocked conditions: Bluetooth or location off, the permission request refused with the rationale
 * flag set, and the request refused without it. Each case reads the AlertDialog message that
 * tapConnect returns. It then follows the dialog button, or the permission result that deny feeds
 * back, and checks which settings screen starts or which toast shows. assertNotScanning finally
 * checks that the button and message still show their idle texts.
 */
package co.priveza.android.brewguide.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.Scales;
import co.priveza.android.brewguide.Wait;
import co.priveza.android.brewguide.flow.PersonalizationActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Why ConnectFragment does not start a scan: Bluetooth or location off, permission refused. */
@RunWith(RobolectricTestRunner.class)
public class ConnectFragmentTest {

    private ActivityController<PersonalizationActivity> controller;
    private PersonalizationActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(PersonalizationActivity.class).setup();
        activity = controller.get();
        Wait.until(() -> true);
    }

    @After
    public void tearDown() {
        // Runs the activity through the rest of its lifecycle, so each test ends with its activity
        // destroyed before the next test builds another.
        controller.pause().stop().destroy();
    }

    private String tapConnect() {
        activity.findViewById(R.id.connect_button).performClick();
        Wait.until(() -> true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is an AlertDialog that is showing, so a tap that opened
        // no dialog fails here and not later as a missing message view.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void assertNotScanning() {
        // The idle state is recognised by the button's connect label together with the
        // connect_to_pearl_s_message prompt.
        assertEquals(activity.getString(R.string.connect), ((TextView) activity.findViewById(R.id.connect_button)).getText().toString());
        assertEquals(activity.getString(R.string.connect_to_pearl_s_message),
                ((TextView) activity.findViewById(R.id.connect_message_textview)).getText().toString());
    }

    @Test
    public void bluetoothOrLocationOffOffersItsSettings() {
        // The settings screen each case expects shows that the first flag governs Bluetooth and
        // the second governs location: Bluetooth off leads to ACTION_BLUETOOTH_SETTINGS, location
        // off to ACTION_LOCATION_SOURCE_SETTINGS.
        Scales.readyPhone(false, true);
        assertEquals(activity.getString(R.string.connect_to_pearl_s_message), tapConnect());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Wait.until(() -> true);
        // The negative button is the one that opens settings, and getNextStartedActivity takes the
        // recorded intent off the queue, so the location case below sees only its own intent.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNotScanning();

        Scales.readyPhone(true, false);
        assertEquals(activity.getString(R.string.connect_to_pearl_s_message_gps), tapConnect());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Wait.until(() -> true);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNotScanning();
    }

    @Test
    public void permissionRefusedOnceExplainsAndTells() {
        // With no readyPhone call, the tap shows permission_bt_desc and records one permission
        // request, which must include both Bluetooth permissions and fine location.
        assertEquals(activity.getString(R.string.permission_bt_desc), tapConnect());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)));

        // The system would ask again.
        for (String permission : request.requestedPermissions) {
            // With the rationale flag true for every requested permission, the denial counts as
            // one the system may ask about again, and it gets a toast instead of the settings
            // dialog.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        deny(request);
        assertEquals(activity.getString(R.string.permission_denied_msg), ShadowToast.getTextOfLatestToast());
        assertNotScanning();
    }

    @Test
    public void permissionRefusedForGoodLeadsToSettings() {
        // The rationale flag is left unset here, so the denial counts as refused for good, and the
        // answer is a dialog whose positive button opens Bluetooth settings.
        tapConnect();
        deny(shadowOf(activity).getLastRequestedPermission());

        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permission_request_msg),
                ((TextView) settings.findViewById(android.R.id.message)).getText().toString());
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> true);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNotScanning();
    }

    private void deny(ShadowActivity.PermissionsRequest request) {
        // Holds one PERMISSION_DENIED per requested permission, because the result array pairs
        // with the permission array by index; three permissions give three DENIED entries.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Robolectric records the request but delivers no result, so the callback is invoked by
        // hand with the request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        Wait.until(() -> true);
    }
}
