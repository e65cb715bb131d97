package co.priveza.android.brewguide.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import co.priveza.android.brewguide.R;

/**
 * Spinner shown while a request runs; the caller dismisses it when the answer arrives.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.loading);
        // A stray tap must not hide it; back still does.
        setCanceledOnTouchOutside(false);
    }
}
