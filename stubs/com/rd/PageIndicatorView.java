// Stand-in for com.rd:pageindicatorview (not served here): draws one dot per page, the selected one highlighted.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    private int selection;

    public PageIndicatorView(Context context) {
        super(context);
    }

    /**
     * XML attributes such as radius or colors are ignored; size and colors are fixed in onDraw,
     * and selection changes without animation.
     */
    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    public int getSelection() {
        return selection;
    }

    public void setSelection(int selection) {
        this.selection = selection;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = 4 * getResources().getDisplayMetrics().density;
        float step = 3 * radius;
        float x = (getWidth() - (count - 1) * step) / 2;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selection ? 0xFF2263A5 : 0xFFCCCCCC);
            canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
        }
    }
}
