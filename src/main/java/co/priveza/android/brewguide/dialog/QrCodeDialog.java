package co.priveza.android.brewguide.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.util.PictureHelper;
import co.priveza.communications.scaleService.gatt.Log;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Full-screen dialog showing a QR image. While it is shown, the activity window is pushed to full
 * brightness, and dismiss clears that override, so the window follows the system brightness again.
 */
public class QrCodeDialog extends Dialog {

    private static final String TAG = QrCodeDialog.class.getSimpleName();
    private ImageView imageView_close, imageView_pop;
    private LinearLayout layout_parent;
    private TextView saveQrBtn;
    private boolean qrLoaded;
    private Activity context;

    public QrCodeDialog(Activity context, Bitmap bitmap, String coffeeName, String roastery) {
        super(context, android.R.style.Theme_Wallpaper);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_qrcode);
        this.context = context;
        // setView must follow setContentView, because it looks up views in that layout.
        setView(coffeeName,roastery);
        imageView_pop.setImageBitmap(bitmap);
        setBrightness(255);
    }

    public QrCodeDialog(final Activity context, String url, final String coffeeName, final String roastery) {
        super(context, android.R.style.Theme_Wallpaper);
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_qrcode);
        this.context = context;
        setView(coffeeName, roastery);

        // Loads asynchronously, resized to 600×600. The app icon is shown while loading and on
        // failure, and only a loaded QR code can be saved.
        Picasso.get()
                .load(url)
                .resize(600, 600)
                .placeholder(R.mipmap.app_icon)
                .error(R.mipmap.app_icon)
                .into(imageView_pop, new Callback.EmptyCallback() {
                    @Override public void onSuccess() { qrLoaded = true; }
                });

        saveQrBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try{
                    // The app icon still showing is not saved. Any failure, including a failed
                    // cast, is caught and shown as a toast. The file is named coffeeName_roastery.
                    if (!qrLoaded) throw new IllegalStateException("QR code not loaded");
                    BitmapDrawable bmpDrawable = (BitmapDrawable) imageView_pop.getDrawable();
                    Bitmap bitmap = bmpDrawable.getBitmap();
                    PictureHelper.saveImageToGallery(context, bitmap, coffeeName + "_" + roastery);
                    Toast.makeText(context, "Saved!", Toast.LENGTH_SHORT).show();
                }catch (Exception e){
                    Log.e(TAG, "SaveQrCode Exception" + e);
                    Toast.makeText(context, "Error! " + e, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setView(String coffeeName, String roastery){
        layout_parent = findViewById(R.id.layout_parent);
        imageView_pop = findViewById(R.id.imageView_pop);
        imageView_close = findViewById(R.id.imageView_close);
        ((TextView) findViewById(R.id.tv_coffee_name)).setText(coffeeName);
        ((TextView) findViewById(R.id.tv_roast)).setText(roastery);
        imageView_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        saveQrBtn = findViewById(R.id.tv_saveQrCode);
    }

    /**
     * Brightness is re-applied on every show, because dismiss clears it; this allows the same
     * dialog to be shown again.
     */
    @Override public void show() {
        setBrightness(255);
        super.show();
    }

    @Override public void dismiss() {
        WindowManager.LayoutParams layout = context.getWindow().getAttributes();
        layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        context.getWindow().setAttributes(layout);
        super.dismiss();
    }

    private void setBrightness(int level) {
        WindowManager.LayoutParams layout = context.getWindow().getAttributes();
        // Maps the 0–255 level onto the window's 0–1 scale: 255 → 1.0, 128 → about 0.502. Only the
        // activity window changes, not the system setting.
        layout.screenBrightness = Float.valueOf(level) * (1f / 255f);
        context.getWindow().setAttributes(layout);
    }
}
