/*
 * Full-screen dialog that explains one scale mode. The position passed in picks that mode's image
 * from a fixed list, and its title and description from two string arrays at the same index. The
 * cancel button closes it.
 */
package co.priveza.android.brewguide.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import co.priveza.android.brewguide.R;

import java.util.ArrayList;

public class SacleModeDialog extends Dialog{

    /**
     * Raw list of image resource ids, stored as Integer; each index must name the same mode as
     * that index in the sacle_mode_tittle and sacle_mode_description arrays.
     */
    private ArrayList imageList = new ArrayList();

    public SacleModeDialog(Context context, int position, Boolean isConnected) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Makes the status bar translucent so the full-screen layout can draw under it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.dialog_sacle_mode);
        // Show and hide animations come from the CustomDialog style.
        getWindow().setWindowAnimations(R.style.CustomDialog);

        // Order matters: position 0 shows img_07weighingmode with the first title and description,
        // and position 8 shows the countdown image. There are nine entries, so valid positions run
        // from 0 to 8.
        imageList.add(R.mipmap.img_07weighingmode);
        imageList.add(R.mipmap.img_02dualdisplaymode);
        imageList.add(R.mipmap.img_01brewguidemode);
        imageList.add(R.mipmap.img_08pouroverautostartmode);
        imageList.add(R.mipmap.img_05portafiltermode);
        imageList.add(R.mipmap.img_03espressomode);
        imageList.add(R.mipmap.img_06flowratemode);
        imageList.add(R.mipmap.img_04flowratepracticemode);
        imageList.add(R.mipmap.img_09countdownmode);

        // The cast back to Integer is needed because the list is raw; the id is applied as the
        // view's background.
        findViewById(R.id.imageview_mode).setBackgroundResource((Integer) imageList.get(position));
        TextView tv_title = (TextView) findViewById(R.id.mode_tittle_textview);
        TextView tv_description = (TextView) findViewById(R.id.mode_description_textview);
        tv_title.setText(getContext().getResources().getStringArray(R.array.sacle_mode_tittle)[position]);
        tv_description.setText(getContext().getResources().getStringArray(R.array.sacle_mode_description)[position]);

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only dismisses the dialog; no result goes back to the caller.
                SacleModeDialog.this.dismiss();
            }
        });
    }

}
