package com.dalvinex.shared.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.HashSet;

/**
 * Relative layout that draws the views added with {@link #addTransformableView(View)} through
 * its transformation matrix, e.g. mirrored
 */
public class TransformableRelativeLayout extends RelativeLayout {

    private final HashSet<View> transformableViews = new HashSet<>();
    private final Matrix transformationMatrix = new Matrix();

    public TransformableRelativeLayout(Context context) {
        super(context);
    }

    public TransformableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Add a view drawn through the transformation matrix. A view without layout parameters fills
     * the layout.
     * @param view View
     */
    public void addTransformableView(View view) {
        transformableViews.add(view);
        if (view.getLayoutParams() == null) {
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            addView(view);
        }
    }

    /**
     * @param matrix Transformation in the layout's coordinates
     */
    public void setTransformationMatrix(Matrix matrix) {
        transformationMatrix.set(matrix);
        invalidate();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (!transformableViews.contains(child) || transformationMatrix.isIdentity()) {
            return super.drawChild(canvas, child, drawingTime);
        }
        int saveCount = canvas.save();
        canvas.concat(transformationMatrix);
        boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(saveCount);
        return result;
    }
}
