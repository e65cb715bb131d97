/*
 * Lets the signed-in user change their display name and profile photo. onCreate fills the screen
 * from AccountPreference and the photo stored for the user id. Tapping the photo opens a dialog to
 * choose camera or album. The camera path first checks the camera permission. Either source
 * returns through onActivityResult, which crops and scales the image into current_bitmap and shows
 * a rounded copy. Save sends the name, and the photo if one was picked, through AUser. The
 * ApiListener callbacks then close the loading dialog and either finish the screen or show an
 * alert.
 */
package co.priveza.android.brewguide.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.controller.AUser;
import co.priveza.android.brewguide.dialog.LoadingDialog;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.util.BitmapUtil;
import co.priveza.android.brewguide.util.DialogHelper;
import co.priveza.android.brewguide.util.DisplayUtil;
import co.priveza.android.brewguide.util.NetWorkUtil;
import co.priveza.android.brewguide.util.PermissionUtil;
import co.priveza.android.brewguide.util.PictureHelper;
import co.priveza.android.brewguide.util.StringUtil;
import co.priveza.android.brewguide.util.Util;

import java.io.File;

public class EditProfileActivity extends BasicActivity implements View.OnClickListener, AUser.ApiListener {

    /**
     * REQ_PERMISSION tags the camera permission request, and REQ_CAMERA tags the capture launched
     * by openCamera. The album uses the literal 105 in both openAlbum and onActivityResult, so
     * those two must change together.
     */
    private final int REQ_PERMISSION = 12;
    private final int REQ_CAMERA = 11;

    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private String permissionImage = Manifest.permission.READ_MEDIA_IMAGES;

    /**
     * The source the user chose is kept in c_todo, so that onRequestPermissionsResult can carry on
     * with it once the permission prompt is answered.
     */
    private enum TODO {
        CAMERA,
        ALBUM
    }

    private TextView tv_mail;
    private ImageView imageView_photo;
    private EditText editText_name;
    /**
     * current_bitmap stays null until a photo is picked, and updateProfile reads null as "keep the
     * old photo". current_path holds the camera's target file, set before launch and decoded on
     * return.
     */
    private Bitmap current_bitmap;
    private String current_path;

    private LoadingDialog loadingDialog;
    private AccountPreference accountPreference;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves current_bitmap and the shown image unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_CAMERA:
                    // Decodes the full-size file the camera wrote to current_path. If nothing was
                    // written the decode gives null, and the view is left as it was.
                    this.current_bitmap = BitmapFactory.decodeFile(current_path);
                    if (this.current_bitmap != null) {
                        this.current_bitmap = BitmapUtil.cropBitmap(current_bitmap);
                        this.current_bitmap = BitmapUtil.scaleBitmapIfTooLarge(current_bitmap);
                        // The rotation angle is read from the original file at current_path, not
                        // from the cropped bitmap, and is applied after the crop and scale.
                        this.current_bitmap =  BitmapUtil.rotateBitmapByDegree(current_bitmap, BitmapUtil.getBitmapDegree(current_path));
                        // Only the displayed copy gets rounded corners, with a radius of 10dp
                        // converted to pixels; current_bitmap, which is what gets saved, is not
                        // rounded.
                        imageView_photo.setImageBitmap(BitmapUtil.getRoundedCornerBitmap(current_bitmap, DisplayUtil.dip2px(EditProfileActivity.this, 10)));
                    }
                    break;
                case 105:
                    // Util.handleImageOnKitKat turns the returned Uri into a path for
                    // displayImage; a null path ends in a toast there.
                    displayImage(Util.handleImageOnKitKat(this, data.getData()));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        // accountPreference must exist before iniView reads the email, name and user id from it.
        accountPreference = new AccountPreference(this);
        setTitle();
        iniView();
    }

    private void setTitle() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("");
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getResources().getText(R.string.edit_profile));

        TextView tv_right = (TextView) findViewById(R.id.tv_right);
        tv_right.setText(getResources().getText(R.string.save));
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setOnClickListener(this);

        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }
    private void iniView() {
        tv_mail = (TextView) findViewById(R.id.tv_mail);
        imageView_photo = (ImageView) findViewById(R.id.imageView_photo);
        editText_name = (EditText) findViewById(R.id.editText_name);
        findViewById(R.id.tv_edit_photo).setOnClickListener(this);

        tv_mail.setText(accountPreference.getEmail());
        // The saved photo is looked up by user id; if none is found, the layout's own image stays.
        Bitmap b = PictureHelper.getProfileImage(EditProfileActivity.this, accountPreference.getUserId());
        if (b != null) {
            imageView_photo.setImageBitmap(BitmapUtil.getRoundedCornerBitmap(b, DisplayUtil.dip2px(EditProfileActivity.this, 10)));
        }
        editText_name.setText(accountPreference.getName());

        // One dialog is reused for every save: updateProfile shows it, and onSuccess or onFailed
        // dismisses it.
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.tv_edit_photo) {
            showDialog();
        } else if (id == R.id.tv_right) {
            // Checking the network first means no loading dialog opens for a request that cannot
            // be sent.
            if (!NetWorkUtil.isNetworkAvailable(EditProfileActivity.this)) {
                Toast.makeText(EditProfileActivity.this, getResources().getString(R.string.network_state_err), Toast.LENGTH_SHORT).show();
            } else {
                updateProfile();
            }
        }
    }

    private void updateProfile() {
        // The name must be non-empty, while the photo is optional.
        if (editText_name.getText() != null && !StringUtil.isNullOrEmpty(editText_name.getText().toString())) {
            loadingDialog.show();
            // With no new photo, false and a null bitmap go to saveProfileAccount. Otherwise the
            // image is stored locally under the user id before the account call, so the local copy
            // is written whatever the call's outcome.
            if (current_bitmap == null) {
                AUser.currentUser(getBaseContext()).saveProfileAccount(editText_name.getText().toString(), false, current_bitmap, this);
            } else {
                PictureHelper.saveProfileImages(this, current_bitmap, accountPreference.getUserId());
                AUser.currentUser(getBaseContext()).saveProfileAccount(editText_name.getText().toString(), true, current_bitmap, this);
            }
        } else {
            Toast.makeText(EditProfileActivity.this, "Please fill in all fields", Toast.LENGTH_SHORT).show();
        }
    }

    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
        builder.setTitle("Pick a picture");
        builder.setNegativeButton(getResources().getString(R.string.open_camera), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // c_todo is set before getImage so that a permission prompt can resume this
                // choice.
                c_todo = TODO.CAMERA;
                getImage(c_todo);
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.open_album), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                c_todo = TODO.ALBUM;
                getImage(c_todo);
            }
        });
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String msg = getResources().getString(R.string.permission_denied_msg);
        // An empty grantResults array, as when the request is interrupted, is treated like a
        // denial.
        if (grantResults.length > 0) {
            if (!PermissionUtil.allPermissionsGranted(grantResults)) {
                // A permanent denial gets a dialog pointing to settings, because the system will
                // not show the prompt again.
                if (PermissionUtil.somePermissionForeverDenied(EditProfileActivity.this, permissions)) {
                    DialogHelper.showGoSettingDialog(DialogHelper.Action.SETTING, EditProfileActivity.this, getResources().getString(R.string.permission_request_title), getResources().getString(R.string.permission_request_msg));
                } else {
                    Toast.makeText(EditProfileActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            } else if (c_todo != null) {
                // Permission granted: resume the action chosen in showDialog. A screen recreated
                // while the prompt was open no longer knows it, and the user taps the photo again.
                switch (c_todo) {
                    case CAMERA:
                        openCamera();
                        break;
                    case ALBUM:
                        openAlbum();
                        break;
                }
            }
        } else {
            Toast.makeText(EditProfileActivity.this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    private TODO c_todo;
    private void getImage(final TODO todo) {
        switch (todo) {
            case CAMERA:
                // Only the camera permission, entry 1 of permissions, is checked. When it is
                // already granted the camera opens at once; otherwise it opens from
                // onRequestPermissionsResult after a grant.
                String permissionCamera = permissions[1];
                if (ContextCompat.checkSelfPermission(EditProfileActivity.this, permissionCamera) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{permissionCamera}, REQ_PERMISSION);
                } else {
                    openCamera();
                }
                break;
            case ALBUM:
                // When isPermissionGrantedAlbum returns false, nothing more happens here.
                if (isPermissionGrantedAlbum()) {
                    openAlbum();
                }
                break;
        }
    }

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app handles the capture intent or no file is created, the method returns without a
        // message.
        if (intent.resolveActivity(getPackageManager()) != null) {

            File photoFile = PictureHelper.createImageFile(EditProfileActivity.this, PictureHelper.getProfileIconName(accountPreference.getUserId()), ".jpg");
            if (photoFile != null) {
                current_path = photoFile.getPath();
                // The authority must match the FileProvider declared for the app; the content Uri
                // lets the camera app write into this app's file.
                Uri photoURI = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider",
                        photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(intent, REQ_CAMERA);
            }
        }
    }

    private void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Accepts any image type, and the result comes back as request 105.
        intent.setType("image/*");
        startActivityForResult(intent, 105);
    }

    private void displayImage(String imagePath) {
        if (imagePath != null) {
            this.current_bitmap = BitmapFactory.decodeFile(imagePath);
            if (this.current_bitmap != null) {
                // current_path is replaced only after a successful decode.
                this.current_path = imagePath;
                this.current_bitmap = BitmapUtil.cropBitmap(current_bitmap);
                this.current_bitmap = BitmapUtil.scaleBitmapIfTooLarge(current_bitmap);
                imageView_photo.setImageBitmap(BitmapUtil.getRoundedCornerBitmap(current_bitmap, DisplayUtil.dip2px(EditProfileActivity.this, 10)));
            } else {
                Toast.makeText(this, "failed to get image, null data", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "failed to get image, illegal path", Toast.LENGTH_SHORT).show();
        }
    }

    private void showAlert(String title, String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(EditProfileActivity.this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setNegativeButton(getResources().getString(R.string.close), null);
        dialog.show();
    }

    @Override
    public void onSuccess() {
        // Success closes the screen, while failure keeps it open with an alert so the user can try
        // again.
        loadingDialog.dismiss();
        finish();
    }

    @Override
    public void onFailed(String errorCode, String message) {
        loadingDialog.dismiss();
        showAlert("Error", message);
    }
}
