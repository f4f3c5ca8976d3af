/*
 * Draws correction arrows that show which way to turn a head, based on the signs of the yaw, pitch
 * and roll of a deviation passed to setDeviation. Yaw picks a left or right arrow at the middle of
 * a side edge, and pitch picks a down or up arrow at the middle of the bottom or top edge. A
 * non-zero roll adds a curved arc with a corner arrowhead. Only the signs of the components are
 * read, never their sizes, and the path is rebuilt on every onDraw.
 */
package com.dalvinex.ver_id.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dalvinex.ver_id.VerID;

public class FaceBearingCorrectionView extends View {

    /**
     * Starts as a default angle, so onDraw has something to test before setDeviation is first
     * called.
     */
    VerID.EulerAngle deviation = new VerID.EulerAngle();
    Path path = new Path();
    Paint strokePaint;
    RectF boundsRect = new RectF();
    RectF insetRect = new RectF();
    RectF arcRect = new RectF();
    /**
     * Margin, inset and arrow size are given in density-independent units and converted to pixels
     * in init.
     */
    float margin = 20f;
    float inset = 40f;
    float arrowSize = 15f;

    public FaceBearingCorrectionView(Context context) {
        super(context);
        init(context);
    }


    public FaceBearingCorrectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Each constructor calls this once, so the density multiplications happen exactly once per
     * instance.
     */
    private void init(Context context) {
        float density = getResources().getDisplayMetrics().density;
        margin *= density;
        inset *= density;
        arrowSize *= density;
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(4f * density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (deviation.isStraight()) {
            return;
        }

        // Example at density 1 in a 400×600 view: the bounds are 20..380 by 20..580 and the inset
        // rectangle is 60..340 by 60..540, so each straight arrow's shaft is 40 long.
        boundsRect.left = margin;
        boundsRect.top = margin;
        boundsRect.bottom = getHeight()-margin;
        boundsRect.right = getWidth()-margin;

        insetRect = new RectF(boundsRect);
        insetRect.inset(inset, inset);

        // The arc box spans the full width of the bounds, with a height of half that width, and is
        // centred on the top edge. For bounds 360 wide it runs vertically from 20-90 = -70 to 110.
        arcRect.left = boundsRect.centerX()-boundsRect.width()/2f;
        arcRect.top = boundsRect.top-boundsRect.width()/4f;
        arcRect.right = arcRect.left+boundsRect.width();
        arcRect.bottom = arcRect.top+boundsRect.width()/2f;

        path.reset();
        // Each arrow is a shaft from the bounds edge to the inset edge plus two arms that meet at
        // the bounds edge, so the tip sits on the outer side. A yaw of 0 draws no horizontal
        // arrow.
        if (deviation.yaw < 0) {
            // Turn head left
            path.moveTo(boundsRect.left, boundsRect.centerY());
            path.lineTo(insetRect.left, insetRect.centerY());
            path.moveTo(boundsRect.left+arrowSize, boundsRect.centerY()-arrowSize);
            path.lineTo(boundsRect.left, boundsRect.centerY());
            path.lineTo(boundsRect.left+arrowSize, boundsRect.centerY()+arrowSize);
        } else if (deviation.yaw > 0) {
            // Turn head right
            path.moveTo(boundsRect.right, boundsRect.centerY());
            path.lineTo(insetRect.right, insetRect.centerY());
            path.moveTo(boundsRect.right-arrowSize, boundsRect.centerY()-arrowSize);
            path.lineTo(boundsRect.right, boundsRect.centerY());
            path.lineTo(boundsRect.right-arrowSize, boundsRect.centerY()+arrowSize);
        }

        // A pitch of 0 draws no vertical arrow.
        if (deviation.pitch < 0) {
            // Turn head down
            path.moveTo(boundsRect.centerX(), boundsRect.bottom);
            path.lineTo(insetRect.centerX(), insetRect.bottom);
            path.moveTo(boundsRect.centerX()-arrowSize, boundsRect.bottom-arrowSize);
            path.lineTo(boundsRect.centerX(), boundsRect.bottom);
            path.lineTo(boundsRect.centerX()+arrowSize, boundsRect.bottom-arrowSize);
        } else if (deviation.pitch > 0) {
            // Turn head up
            path.moveTo(boundsRect.centerX(), boundsRect.top);
            path.lineTo(insetRect.centerX(), insetRect.top);
            path.moveTo(boundsRect.centerX()-arrowSize, boundsRect.top+arrowSize);
            path.lineTo(boundsRect.centerX(), boundsRect.top);
            path.lineTo(boundsRect.centerX()+arrowSize, boundsRect.top+arrowSize);
        }

        if (deviation.roll != 0) {
            // When there is an up arrow at the top, the arc box moves to straddle the bottom edge
            // instead, which keeps the arc away from that arrow.
            if (deviation.pitch > 0) {
                arcRect.top = boundsRect.bottom-boundsRect.width()/4f;
                arcRect.bottom = boundsRect.bottom+boundsRect.width()/4f;

                path.moveTo(arcRect.left, arcRect.top);
                // The control point sits on the box's bottom, so the curve's lowest point lands
                // halfway down the box, exactly on the bottom edge of the bounds.
                path.quadTo(arcRect.centerX(), arcRect.bottom, arcRect.right, arcRect.top);
                // Tilt until the head is straight
                if (deviation.roll > 0) {
                    path.moveTo(arcRect.right, arcRect.top+arrowSize);
                    path.lineTo(arcRect.right, arcRect.top);
                    path.lineTo(arcRect.right-arrowSize, arcRect.top);
                } else {
                    path.moveTo(arcRect.left, arcRect.top+arrowSize);
                    path.lineTo(arcRect.left, arcRect.top);
                    path.lineTo(arcRect.left+arrowSize, arcRect.top);
                }
            } else {
                // Invert the arc
                path.moveTo(arcRect.left, arcRect.bottom);
                path.quadTo(arcRect.centerX(), arcRect.top, arcRect.right, arcRect.bottom);
                // Tilt until the head is straight
                if (deviation.roll > 0) {
                    path.moveTo(arcRect.left, arcRect.bottom-arrowSize);
                    path.lineTo(arcRect.left, arcRect.bottom);
                    path.lineTo(arcRect.left+arrowSize, arcRect.bottom);
                } else {
                    path.moveTo(arcRect.right, arcRect.bottom-arrowSize);
                    path.lineTo(arcRect.right, arcRect.bottom);
                    path.lineTo(arcRect.right-arrowSize, arcRect.bottom);
                }
            }
        }

        canvas.drawPath(path, strokePaint);
    }

    /**
     * postInvalidate allows this to be called from a thread other than the UI thread. The angle
     * object is kept by reference.
     */
    public void setDeviation(VerID.EulerAngle deviation) {
        this.deviation = deviation;
        postInvalidate();
    }
}
