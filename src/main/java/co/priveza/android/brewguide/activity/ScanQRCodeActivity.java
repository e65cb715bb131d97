/*
 * Scans a brew guide QR code, either live through the camera or from an image picked on the
 * device. The camera path is run by a CaptureManager bound to the DecoratedBarcodeView; the
 * activity only forwards its lifecycle, saved state, other permission results and key presses to
 * it. The folder button opens an image picker with request code 105. onActivityResult decodes the
 * chosen file, extracts the URL from its QR code, posts it as a ShowBrewGuideEvent on the default
 * EventBus and finishes. The guide button shows a QRCodeGuideDialog that is created once and
 * reused.
 */
package co.priveza.android.brewguide.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.dialog.QRCodeGuideDialog;
import co.priveza.android.brewguide.event.ShowBrewGuideEvent;
import co.priveza.android.brewguide.util.BitmapUtil;
import co.priveza.android.brewguide.util.DialogHelper;
import co.priveza.android.brewguide.util.PermissionUtil;
import co.priveza.android.brewguide.util.StringUtil;
import co.priveza.android.brewguide.util.Util;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.greenrobot.eventbus.EventBus;

public class ScanQRCodeActivity extends BasicActivity implements View.OnClickListener{

    private DecoratedBarcodeView barcodeScannerView;
    private QRCodeGuideDialog qrCodeGuideDialog;
    private CaptureManager capture;

    /**
     * Request code that onRequestPermissionsResult treats as the album permission request; other
     * codes are passed to CaptureManager.
     */
    private final int REQ_PERMISSION = 12;
    private String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qrcode);

        setTitle();

        barcodeScannerView = (DecoratedBarcodeView) findViewById(R.id.dbv_custom);
        capture = new CaptureManager(this, barcodeScannerView);
        // Reads the scan options from the launch Intent and any saved state before decode starts
        // scanning.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
    }

    private void setTitle() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(getResources().getText(R.string.qrcode_reader));

        TextView tv_guide = (TextView) findViewById(R.id.tv_right);
        tv_guide.setText(getResources().getText(R.string.guide));
        tv_guide.setVisibility(View.VISIBLE);
        tv_guide.setOnClickListener(this);

        View btn_folder = findViewById(R.id.btn_folder);
        btn_folder.setVisibility(View.VISIBLE);
        btn_folder.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // CaptureManager opens and closes the camera through these calls, so they must follow the
        // activity lifecycle.
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets CaptureManager keep its own state across recreation, which initializeFromIntent
        // reads back in onCreate.
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSION:
                String noPermissionMsg = getResources().getString(R.string.permission_denied_msg);
                // An empty grantResults array means the request was interrupted, and it is treated
                // like a denial.
                if (grantResults.length > 0) {
                    if(PermissionUtil.allPermissionsGranted(grantResults)) {
                        openAlbum();
                    }
                    else if(PermissionUtil.somePermissionForeverDenied(this, permissions)) {
                        DialogHelper.showGoSettingDialog(DialogHelper.Action.SETTING, this, getResources().getString(R.string.permission_request_title), getResources().getString(R.string.permission_request_msg));
                    }
                    else {
                        Toast.makeText(this, noPermissionMsg, Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(this, noPermissionMsg, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys that the scanner view handles are consumed there, and all others get the default
        // handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a missing result Intent goes straight to the superclass.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case 105:
                    // The content Uri is turned into a file path so that BitmapFactory can decode
                    // the image from disk.
                    String imagePath = Util.handleImageOnKitKat(this, data.getData());
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                    String url = Util.getQRCodeInUrl(BitmapUtil.getQRCodeFromBitmap(bitmap));

                    // A null or empty URL means the image had no QR code that the app accepts, and
                    // the screen stays open for another try.
                    if(StringUtil.isNullOrEmpty(url)) {
                        Toast.makeText(this, "Please select a brewguide QRcode picture", Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The URL is sent as an event rather than an activity result, and the
                        // scanner closes right after posting it.
                        EventBus.getDefault().post(new ShowBrewGuideEvent(url));
                        finish();
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_folder:
                pickImage();
                break;
            case R.id.tv_right:
                // Created on first use and kept, so the window animation is set only once.
                if (qrCodeGuideDialog == null) {
                    qrCodeGuideDialog = new QRCodeGuideDialog(this);
                    qrCodeGuideDialog.getWindow().setWindowAnimations(R.style.QrCodeGuideDialog);
                }
                qrCodeGuideDialog.show();
                break;
        }
    }

    private void pickImage() {
        // openAlbum runs here only when isPermissionGrantedAlbum returns true; the REQ_PERMISSION
        // branch of onRequestPermissionsResult also opens it after a grant.
        if(isPermissionGrantedAlbum()) {
            openAlbum();
        }
    }

    private void openAlbum() {
        // GET_CONTENT with an image type lets the chosen picker return one image Uri, which is
        // read back in onActivityResult under code 105.
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("image/*");
        startActivityForResult(intent, 105);
    }
}
