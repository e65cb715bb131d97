/*
 * Drives the edit-profile screen through its photo dialog and checks what the account service ends
 * up holding. pickPhoto clicks the photo label and then one dialog button, and the test answers
 * the started request with a made-up result; save presses the save label and waits until the
 * activity is finishing. The camera case first grants the camera permission and registers an
 * activity that resolves ACTION_IMAGE_CAPTURE. The album case grants the media permission and
 * writes a JPEG into the cache. Afterwards the name is read back from AccountPreference, and the
 * photo is downloaded from the service's images path keyed by the user id.
 */
package co.priveza.android.brewguide.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.priveza.android.brewguide.Accounts;
import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.Wait;
import co.priveza.android.brewguide.model.AccountPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Edit profile saves the name and a photo from the camera or the album through the account
 * service stand-in; the service then serves the photo (cropped square) under the account's id.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProfileActivityTest {

    private Application app;
    /**
     * Built after sign-up so it reads the account just stored; both tests compare against it only
     * after saving.
     */
    private AccountPreference account;

    @Before
    public void signedUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts from a freshly signed-up "Ann", which the album test relies on when it
        // expects the name to stay unchanged.
        Accounts.signUp("Ann", "secret1");
        account = new AccountPreference(app);
    }

    @Test
    public void savesNewNameAndPhotoFromTheCamera() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registers an activity for ACTION_IMAGE_CAPTURE so the capture intent has a target and
        // the camera branch can be taken.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class).setup().get();

        ((TextView) activity.findViewById(R.id.editText_name)).setText("Ann Lee");
        // The negative button leads to the camera, as the EXTRA_OUTPUT check that follows shows.
        pickPhoto(activity, DialogInterface.BUTTON_NEGATIVE);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture target must come from the app's own FileProvider, whose authority is the
        // package name plus ".fileprovider".
        assertEquals(app.getPackageName() + ".fileprovider", output.getAuthority());
        // The camera app writes its picture through the app's FileProvider.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            // The picture is 300x200, and the service is expected to return it as 200x200, a
            // square cut to the shorter side.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, so the activity has to read the picture from the URI
        // it passed as EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(capture, EditProfileActivity.RESULT_OK, null);
        save(activity);

        assertEquals("Ann Lee", account.getName());
        // Each photoOnService call opens a new download, so width and height come from two
        // separate fetches.
        assertEquals(200, photoOnService().getWidth());
        assertEquals(200, photoOnService().getHeight());
    }

    @Test
    public void savesPhotoFromTheAlbum() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        File picked = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class).setup().get();

        // The positive button leads to the album, which the ACTION_GET_CONTENT check confirms.
        pickPhoto(activity, DialogInterface.BUTTON_POSITIVE);
        Intent album = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        // The album answers with a file URI to the JPEG written into the cache above.
        shadowOf(activity).receiveResult(album, EditProfileActivity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        save(activity);

        // The name field is never edited in this test, so the signed-up name has to survive the
        // save.
        assertEquals("Ann", account.getName());
        // A 120x160 picture cut square to its shorter side leaves a height of 120.
        assertEquals(120, photoOnService().getHeight());
    }

    private static void pickPhoto(EditProfileActivity activity, int button) {
        activity.findViewById(R.id.tv_edit_photo).performClick();
        Wait.until(() -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Wait.until(() -> true);
    }

    private static void save(EditProfileActivity activity) {
        activity.findViewById(R.id.tv_right).performClick();
        // Name and photo are checked only after the activity is finishing, so the save must have
        // completed by the time it finishes.
        Wait.until(activity::isFinishing);
    }

    private Bitmap photoOnService() throws Exception {
        // The service URL resource is followed directly by "images/", so it has to end with a
        // slash.
        try (InputStream in = new URL(app.getString(R.string.account_service_url) + "images/" + account.getUserId()).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
