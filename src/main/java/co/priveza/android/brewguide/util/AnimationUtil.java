/*
 * Runs short ValueAnimators on a view: one tweens its layout height in pixels, the other its
 * rotation. Both take their duration from the anim_duration integer resource and start at once.
 */
package co.priveza.android.brewguide.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import co.priveza.android.brewguide.R;

public class AnimationUtil {

    public static void doValueScale(final Context context, final View view, int from, int to) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(from, to);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // On each frame the view's current LayoutParams are reused, given the animated
                // height and set back, which requests a new layout pass. The view therefore needs
                // LayoutParams before the animation starts.
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = (int) animation.getAnimatedValue();
                view.setLayoutParams(layoutParams);
            }
        });
        valueAnimator.setDuration(context.getResources().getInteger(R.integer.anim_duration));
        valueAnimator.start();
    }

    public static void doValueRotate(final Context context, final View view, float from, float to) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(from, to);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Values are degrees, as View.setRotation takes them. For example, 0 to 180 turns
                // the view half a turn about its pivot.
                view.setRotation((float) animation.getAnimatedValue());
            }
        });
        valueAnimator.setDuration(context.getResources().getInteger(R.integer.anim_duration));
        valueAnimator.start();
    }

}
