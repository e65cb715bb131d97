/*
 * Feeds a ViewPager with pages that are ImageViews, either handed in ready-made or built from
 * bitmaps as center-cropped views. Each page's view is itself the key object: it is added to the
 * pager's container when instantiated and removed again when destroyed.
 */
package co.priveza.android.brewguide.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends PagerAdapter {

    private List<ImageView> imageViews;

    public ImageAdapter (List<ImageView> imageViews) {
        this.imageViews = imageViews;
    }


    public ImageAdapter (Context context, List<Bitmap> bitmaps) {
        if (bitmaps != null && bitmaps.size() > 0) {
            imageViews = new ArrayList<>();

            for (Bitmap bitmap : bitmaps) {
                // Null bitmaps get no page, so three bitmaps with one null give two pages.
                if (bitmap == null) continue;

                ImageView img = new ImageView(context);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img.setImageBitmap(bitmap);

                imageViews.add(img);
            }
        }
    }


    @Override
    public void destroyItem (ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem (ViewGroup container, int position) {
        ImageView imageView = imageViews.get(position);
        container.addView(imageView);

        return imageView;
    }

    @Override
    public int getCount () {
        return imageViews.size();
    }

    @Override
    public boolean isViewFromObject (View view, Object object) {
        // Matches by identity because instantiateItem returns the view itself as the key.
        return view == object;
    }
}
