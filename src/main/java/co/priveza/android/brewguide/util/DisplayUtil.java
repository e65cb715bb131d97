package co.priveza.android.brewguide.util;

import android.content.Context;

public class DisplayUtil {

    /**
     * dp to px for this screen's density, rounded to the nearest pixel.
     */
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
