/*
 * Draws an oval face outline centred in the view, whose stroke fills in clockwise from the top as
 * progress rises from 0 to 1. getFaceRect sizes the oval from a dimension fraction of the view
 * with a 4:5 width-to-height ratio. getRelativeFaceRect reports the same oval as fractions of the
 * view size. setColor and setProgress update the paints or the fill amount and then redraw.
 */
package com.dalvinex.ver_id.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dalvinex.ver_id.R;

public class FaceTemplateView extends View {

    /**
     * Kept within 0..1 by setProgress.
     */
    private double progress = 0;
    private int color = Color.WHITE;
    private Path ovalPath = new Path();
    Paint opaquePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint translucentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FaceTemplateView(Context context) {
        super(context);
        initPaints(context);
    }

    public FaceTemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    /**
     * Both paints share the colour's RGB and a 12-unit stroke. The filled part is fully opaque,
     * and the rest uses alpha 0x99.
     */
    void initPaints(Context context) {
        float screenDensity = context.getResources().getDisplayMetrics().density;

        opaquePaint.setStyle(Paint.Style.STROKE);
        opaquePaint.setColor(Color.argb(0xff, Color.red(color), Color.green(color), Color.blue(color)));
        opaquePaint.setStrokeWidth(12 * screenDensity);
        translucentPaint.setStyle(Paint.Style.STROKE);
        translucentPaint.setColor(Color.argb(0x99, Color.red(color), Color.green(color), Color.blue(color)));
        translucentPaint.setStrokeWidth(12 * screenDensity);

        // Clears the skip-drawing flag so that onDraw is called for this view.
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public RectF getFaceRect() {
        TypedValue outValueWidth = new TypedValue();
        TypedValue outValueHeight = new TypedValue();
        getResources().getValue(R.dimen.face_template_width, outValueWidth, true);
        getResources().getValue(R.dimen.face_template_height, outValueHeight, true);
        float fw, fh;
        // In portrait the width comes from the width fraction and the height is width/0.8; in
        // landscape the height comes from the height fraction and the width is height×0.8. For
        // example, a portrait view 1000 wide with fraction f gets an oval 1000f wide and 1250f
        // tall.
        if (getWidth() < getHeight()) {
            // Calculate width and height for portrait mode
            fw = getWidth() * outValueWidth.getFloat();
            fh = fw / 0.8f;
        } else {
            // Calculate width and height for landscape mode
            fh = getHeight() * outValueHeight.getFloat();
            fw = fh * 0.8f;
        }
        float fx = getWidth() / 2 - fw / 2;
        float fy = getHeight() / 2 - fh / 2;
        return new RectF(fx, fy, fx+fw, fy+fh);
    }

    public RectF getRelativeFaceRect() {
        RectF rect = getFaceRect();
        Matrix scale = new Matrix();
        // Dividing by the width and height maps the oval into 0..1 coordinates, so (100, 200, 900,
        // 1200) in a 1000×1600 view becomes (0.1, 0.125, 0.9, 0.75).
        scale.setScale(1f/getWidth(), 1f/getHeight());
        scale.mapRect(rect);
        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float sweep = (float)progress * 360f;
        // Angles start at 270, the top of the oval, and grow clockwise. At progress 0.25 the
        // opaque arc covers 270..360, and the translucent arc runs the remaining 270 degrees from
        // 360 back to the top.
        float start = 270 + sweep;
        float finalSweep = 360 - sweep;

        RectF rect = getFaceRect();

        // Full and empty progress each draw a whole oval in one paint, instead of two arcs where
        // one would have zero sweep.
        if (sweep == 360f) {
            canvas.drawOval(rect, opaquePaint);
        } else if (sweep == 0f) {
            canvas.drawOval(rect, translucentPaint);
        } else {
            ovalPath.reset();
            ovalPath.addArc(rect, 270, sweep);
            canvas.drawPath(ovalPath, opaquePaint);

            ovalPath.reset();
            ovalPath.addArc(rect, start, finalSweep);
            canvas.drawPath(ovalPath, translucentPaint);
        }
    }

    public void setColor(int color) {
        this.color = color;
        // The colour's own alpha is dropped and replaced by the fixed opacities.
        opaquePaint.setColor(Color.argb(0xff, Color.red(color), Color.green(color), Color.blue(color)));
        translucentPaint.setColor(Color.argb(0x99, Color.red(color), Color.green(color), Color.blue(color)));
        invalidate();
    }

    public void setProgress(double progress) {
        // Out-of-range values are clamped, so 1.3 becomes 1 and -0.2 becomes 0.
        this.progress = Math.max(Math.min(progress, 1), 0);
        invalidate();
    }
}
