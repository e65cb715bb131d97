package co.priveza.android.brewguide.anim;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.util.DisplayUtil;

/**
 * A row of dots lit one after another while something is in progress. It draws nothing while
 * stopped, so the screen needs no visibility change around it.
 */
public class DotsLoading extends View {

    private static final int DOTS = 3;
    private static final long STEP_MS = 300;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int radius, gap, activeColor, defaultColor;
    private ValueAnimator animator;
    private int activeDot;

    public DotsLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = DisplayUtil.dip2px(context, 4);
        gap = DisplayUtil.dip2px(context, 6);
        activeColor = ContextCompat.getColor(context, R.color.dot_active);
        defaultColor = ContextCompat.getColor(context, R.color.dot_default);
    }

    /**
     * Starts (or restarts) the animation.
     */
    public void startAnimator() {
        stopAnimator();
        animator = ValueAnimator.ofInt(0, DOTS);
        animator.setDuration(DOTS * STEP_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                activeDot = (int) animation.getAnimatedValue() % DOTS;
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * Stops the animation and clears the dots; harmless when not running.
     */
    public void stopAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimator();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(DOTS * 2 * radius + (DOTS - 1) * gap, widthMeasureSpec),
                resolveSize(2 * radius, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (animator == null) {
            return;
        }
        // The row is centred in whatever space the layout gives the view.
        float x = (getWidth() - (DOTS * 2 * radius + (DOTS - 1) * gap)) / 2f + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < DOTS; i++) {
            paint.setColor(i == activeDot ? activeColor : defaultColor);
            canvas.drawCircle(x, y, radius, paint);
            x += 2 * radius + gap;
        }
    }
}
