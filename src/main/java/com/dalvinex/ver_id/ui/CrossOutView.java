package com.dalvinex.ver_id.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Crosses out what is under it with a red X, marking what to avoid on the tip pages
 */
public class CrossOutView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CrossOutView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8 * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.RED);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A square X in the middle of the view, inset by a tenth of its side
        float side = Math.min(getWidth(), getHeight());
        float inset = side / 10f;
        float left = (getWidth() - side) / 2f + inset;
        float top = (getHeight() - side) / 2f + inset;
        float right = left + side - 2 * inset;
        float bottom = top + side - 2 * inset;
        canvas.drawLine(left, top, right, bottom, paint);
        canvas.drawLine(right, top, left, bottom, paint);
    }
}
