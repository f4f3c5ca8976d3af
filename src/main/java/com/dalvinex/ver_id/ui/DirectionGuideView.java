/*
 * Draws a single arrow, optionally capped by a stop bar, pointing along a direction vector set
 * from layout attributes or from setParams. onDraw first builds the arrow at the right edge
 * pointing right. It then rotates the arrow about the view centre by the vector's angle and
 * mirrors it horizontally, so the arrow on screen points along (-x, y). A null or zero vector
 * draws nothing, and setParams replaces the direction, colour and stop flag together and requests
 * a redraw.
 */
package com.dalvinex.ver_id.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.dalvinex.ver_id.R;

public class DirectionGuideView extends View {

    private int mColour = Color.WHITE;
    private Point mDirection;
    private boolean mShowStop = false;
    /**
     * Pixels per density-independent pixel, used to turn the 8-unit stroke width into pixels.
     */
    private float mScreenDensity;

    private Paint strokePaint;
    private Matrix matrix;
    private Path path;

    public DirectionGuideView(Context context) {
        super(context);
        mScreenDensity = context.getResources().getDisplayMetrics().density;
    }


    public DirectionGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScreenDensity = context.getResources().getDisplayMetrics().density;

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DirectionGuideView, 0, 0);

        try {
            // Both components default to 0, so a layout that sets neither gets a zero vector and
            // the view stays blank.
            int x = a.getInteger(R.styleable.DirectionGuideView_direction_x, 0);
            int y = a.getInteger(R.styleable.DirectionGuideView_direction_y, 0);
            mDirection = new Point(x, y);
        } finally {
            a.recycle();
        }
    }

    public Point getDirection() {
        return mDirection;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDirection == null || (mDirection.x == 0 && mDirection.y == 0))
            return;
        path = new Path();

        float strokeWidth = 8f * mScreenDensity;
        float w = getWidth();
        float h = getHeight();
        float size = Math.min(w, h);
        // The arrow's geometry scales with the shorter side. In a 400×400 view the shaft is 100
        // long, each arrowhead arm reaches 37.5 back and 37.5 out, and the tip sits 33.3 in from
        // the right edge.
        float l = size / 4;
        float x = l / 8 * 3;
        float r = l / 3f;
        float hh = h / 2;
        float hw = w / 2;

        // Calculate angle from direction vector
        double angle = Math.atan2(mDirection.y, mDirection.x) * 180.0 / Math.PI;
        // atan2 gives degrees in (-180, 180]. Adding 360 before the final modulo maps negative
        // angles into [0, 360), so (0, -1) gives -90 and then 270.
        angle = (360.0 + angle % 360.0) % 360.0;

        path.moveTo(w - r - l, hh);
        path.lineTo(w - r, hh);
        path.moveTo(w - r - x, hh - x);
        path.lineTo(w - r, hh);
        path.lineTo(w - r - x, hh + x);
        if (mShowStop) {
            path.moveTo(w - r + strokeWidth / 2f, hh - 1.5f * x);
            path.lineTo(w - r + strokeWidth / 2f, hh + 1.5f * x);
        }

        matrix = new Matrix();
        matrix.postRotate((float) angle, hw, hh);
        // Scaling x by -1 about the origin and then shifting by the width mirrors the path across
        // the vertical centre line. For direction (1, 0) the angle is 0, so the arrow ends up at
        // the left edge pointing left. Direction (0, 1) rotates it to the bottom pointing down,
        // and the mirror leaves that unchanged.
        matrix.postScale(-1, 1);
        matrix.postTranslate(w, 0);

        path.transform(matrix);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(mColour);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);

        canvas.drawPath(path, strokePaint);
    }

    public void setParams(Point direction, int color, boolean showStop) {
        mDirection = direction;
        mColour = color;
        mShowStop = showStop;
        invalidate();
    }
}
