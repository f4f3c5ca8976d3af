package com.dalvinex.ver_id.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Session overlay: shades the view outside the face oval, outlines the face and points an arrow
 * from the face towards the requested bearing.
 */
public class DetectedFaceView extends View {

    private RectF faceRect;
    private RectF secondaryRect;
    private int colour;
    private int backgroundColour;
    private Double angleToBearing;
    private Double distanceToBearing;
    private final Path path = new Path();
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DetectedFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(6 * density);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * @param faceRect Detected face bounds in view coordinates, outlined; null if no face is detected
     * @param secondaryRect Expected face bounds, left unshaded; null to leave the detected face unshaded
     * @param colour Colour of the outline and the arrow
     * @param backgroundColour Colour shading the view outside the face
     * @param angleToBearing Direction in radians from the face to the requested bearing, or null for no arrow
     * @param distanceToBearing Distance to the requested bearing relative to the bearing thresholds, or null for no arrow
     */
    public void setFaceRect(RectF faceRect, RectF secondaryRect, int colour, int backgroundColour, Double angleToBearing, Double distanceToBearing) {
        this.faceRect = faceRect != null ? new RectF(faceRect) : null;
        this.secondaryRect = secondaryRect != null ? new RectF(secondaryRect) : null;
        this.colour = colour;
        this.backgroundColour = backgroundColour;
        this.angleToBearing = angleToBearing;
        this.distanceToBearing = distanceToBearing;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF windowRect = secondaryRect != null ? secondaryRect : faceRect;
        RectF outlineRect = faceRect != null ? faceRect : secondaryRect;
        if (windowRect == null) {
            return;
        }
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        path.addOval(windowRect, Path.Direction.CW);
        backgroundPaint.setColor(backgroundColour);
        canvas.drawPath(path, backgroundPaint);

        strokePaint.setColor(colour);
        canvas.drawOval(outlineRect, strokePaint);
        if (angleToBearing != null && distanceToBearing != null) {
            // The arrow grows with the distance, up to half the face width at the threshold.
            float length = (float) Math.min(distanceToBearing, 1.0) * outlineRect.width() / 2f;
            float headSize = strokePaint.getStrokeWidth() * 2;
            if (length > headSize) {
                float startX = outlineRect.centerX();
                float startY = outlineRect.centerY();
                float endX = startX + (float) Math.cos(angleToBearing) * length;
                float endY = startY + (float) Math.sin(angleToBearing) * length;
                double headAngle = Math.toRadians(30);
                path.reset();
                path.moveTo(startX, startY);
                path.lineTo(endX, endY);
                path.moveTo(endX - (float) Math.cos(angleToBearing - headAngle) * headSize, endY - (float) Math.sin(angleToBearing - headAngle) * headSize);
                path.lineTo(endX, endY);
                path.lineTo(endX - (float) Math.cos(angleToBearing + headAngle) * headSize, endY - (float) Math.sin(angleToBearing + headAngle) * headSize);
                canvas.drawPath(path, strokePaint);
            }
        }
    }
}
