package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the PageIndicatorView library, which is not served here: a row of dots, one a
 * page, with the selected page's dot in another colour.
 */
public class PageIndicatorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotSize;
    private int count;
    private int selection;

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotSize = 8 * context.getResources().getDisplayMetrics().density;
    }

    public void setCount(int count) {
        this.count = count;
        requestLayout();
        invalidate();
    }

    public int getCount() {
        return count;
    }

    public void setSelection(int selection) {
        this.selection = selection;
        invalidate();
    }

    public int getSelection() {
        return selection;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot takes twice its size, so a dot's width of space separates two dots.
        setMeasuredDimension((int) (Math.max(count * 2 - 1, 0) * dotSize), (int) dotSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = dotSize / 2;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selection ? Color.rgb(0x3F, 0x51, 0xB5) : Color.LTGRAY);
            canvas.drawCircle(radius + i * 2 * dotSize, radius, radius, paint);
        }
    }
}
