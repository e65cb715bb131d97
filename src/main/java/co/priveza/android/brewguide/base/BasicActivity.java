package co.priveza.android.brewguide.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Base of the app's activities: screen width, keyboard hiding and the album permission check
 * that several screens share.
 */
public class BasicActivity extends AppCompatActivity {

    /**
     * Request code of the album permission prompt started by isPermissionGrantedAlbum;
     * ScanQRCodeActivity matches its REQ_PERMISSION (12) against it.
     */
    protected static final int REQ_PERMISSION_ALBUM = 12;

    /**
     * Screen width in px, set in onCreate.
     */
    protected int screen_w;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen_w = getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Hides the soft keyboard of this window, whichever view has focus (or none).
     */
    protected void hideKeyboard() {
        View view = getCurrentFocus();
        if (view == null) {
            view = getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True when the app may read the user's images. Otherwise asks for the permission with
     * REQ_PERMISSION_ALBUM and returns false; the answer comes to onRequestPermissionsResult.
     */
    protected boolean isPermissionGrantedAlbum() {
        // Android 13 split image access out of READ_EXTERNAL_STORAGE.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{permission}, REQ_PERMISSION_ALBUM);
        return false;
    }
}
