package co.priveza.android.brewguide.object;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.priveza.android.brewguide.util.DisplayUtil;

/**
 * A coloured line after each row of a list. Thickness and margins are in dp.
 */
public class RecyclerViewColorDivider extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int size, marginLeft, marginTop, marginRight, marginBottom;
    private final boolean vertical;

    /**
     * colorId is a colour resource; orientation is the list's (RecyclerView.VERTICAL puts the
     * line under each row, HORIZONTAL to its right). Margins along the line inset it from the
     * list's edges; the others add space on either side of it.
     */
    public RecyclerViewColorDivider(Context context, Resources resources, int colorId, int size,
                                    int marginLeft, int marginTop, int marginRight, int marginBottom,
                                    int orientation) {
        paint.setColor(resources.getColor(colorId, context.getTheme()));
        this.size = DisplayUtil.dip2px(context, size);
        this.marginLeft = DisplayUtil.dip2px(context, marginLeft);
        this.marginTop = DisplayUtil.dip2px(context, marginTop);
        this.marginRight = DisplayUtil.dip2px(context, marginRight);
        this.marginBottom = DisplayUtil.dip2px(context, marginBottom);
        this.vertical = orientation == RecyclerView.VERTICAL;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (vertical) {
            outRect.set(0, 0, 0, marginTop + size + marginBottom);
        } else {
            outRect.set(0, 0, marginLeft + size + marginRight, 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (vertical) {
                int top = child.getBottom() + (int) child.getTranslationY() + marginTop;
                c.drawRect(parent.getPaddingLeft() + marginLeft, top,
                        parent.getWidth() - parent.getPaddingRight() - marginRight, top + size, paint);
            } else {
                int left = child.getRight() + (int) child.getTranslationX() + marginLeft;
                c.drawRect(left, parent.getPaddingTop() + marginTop,
                        left + size, parent.getHeight() - parent.getPaddingBottom() - marginBottom, paint);
            }
        }
    }
}
