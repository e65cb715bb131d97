package co.priveza.android.brewguide.object;

import android.graphics.Bitmap;

import co.priveza.android.brewguide.util.BitmapUtil;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds a picture's corners. The radius is a share of the shorter
 * side, so pictures loaded at different sizes look alike.
 */
public class CircleCornerForm implements Transformation {

    private static final int RADIUS_DIVISOR = 20;

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = BitmapUtil.getRoundedCornerBitmap(source, Math.min(source.getWidth(), source.getHeight()) / RADIUS_DIVISOR);
        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "CircleCornerForm";
    }
}
