package co.priveza.android.brewguide.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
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

import com.squareup.picasso.Picasso;

/**
 * Full-screen dialog showing a QR image. While it is shown, the activity window is pushed to full
 * brightness, and dismiss writes back the system brightness captured at construction.
 */
public class QrCodeDialog extends Dialog {

    private static final String TAG = QrCodeDialog.class.getSimpleName();
    private ImageView imageView_close, imageView_pop;
    private LinearLayout layout_parent;
    private TextView saveQrBtn;
    private int ori_brightness;
    private Activity context;

    public QrCodeDialog(Activity context, Bitmap bitmap, String coffeeName, String roast) {
        super(context, android.R.style.Theme_Wallpaper);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_qrcode);
        // The system brightness (0–255) is captured before it is overridden, falling back to 255
        // if the setting is absent.
        ori_brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        this.context = context;
        // setView must follow setContentView, because it looks up views in that layout.
        setView(coffeeName,roast);
        imageView_pop.setImageBitmap(bitmap);
        setBrightness(255);
    }

    public QrCodeDialog(final Activity context, String url, final String coffeeName, final String roast) {
        super(context, android.R.style.Theme_Wallpaper);
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_qrcode);
        ori_brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        this.context = context;
        setView(coffeeName, roast);

        // Loads asynchronously, resized to 600×600. The app icon is shown while loading and on
        // failure.
        Picasso.get()
                .load(url)
                .resize(600, 600)
                .placeholder(R.mipmap.app_icon)
                .error(R.mipmap.app_icon)
                .into(imageView_pop);

        saveQrBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try{
                    // Reads whatever drawable is showing, which may still be the placeholder. Any
                    // failure, including a failed cast, is caught and shown as a toast. The file
                    // is named coffeeName_roast.
                    BitmapDrawable bmpDrawable = (BitmapDrawable) imageView_pop.getDrawable();
                    Bitmap bitmap = bmpDrawable.getBitmap();
                    PictureHelper.saveImageToGallery(context, bitmap, coffeeName + "_" + roast);
                    Toast.makeText(context, "Saved!", Toast.LENGTH_SHORT).show();
                }catch (Exception e){
                    Log.e(TAG, "SaveQrCode Exception" + e);
                    Toast.makeText(context, "Error! " + e, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setView(String coffeeName, String roast){
        layout_parent = (LinearLayout) findViewById(R.id.layout_parent);
        imageView_pop = (ImageView) findViewById(R.id.imageView_pop);
        imageView_close = (ImageView) findViewById(R.id.imageView_close);
        ((TextView) findViewById(R.id.tv_coffee_name)).setText(coffeeName);
        ((TextView) findViewById(R.id.tv_roast)).setText(roast);
        imageView_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        saveQrBtn = (TextView)findViewById(R.id.tv_saveQrCode);
    }

    /**
     * Brightness is re-applied on every show, because dismiss restores it; this allows the same
     * dialog to be shown again.
     */
    @Override public void show() {
        setBrightness(255);
        super.show();
    }

    @Override public void dismiss() {
        setBrightness(ori_brightness);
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
