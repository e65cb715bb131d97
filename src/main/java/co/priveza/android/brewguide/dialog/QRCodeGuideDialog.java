package co.priveza.android.brewguide.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import co.priveza.android.brewguide.R;

/**
 * Explains how to read a brew guide's QR code: with the camera or from a saved picture.
 */
public class QRCodeGuideDialog extends Dialog {

    public QRCodeGuideDialog(Activity context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_qrcode_guide);
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
