package com.dalvinex.shared.ui;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Constraint layout holding the camera view and the overlay layers of a camera2 session, added
 * with {@link #addTransformableView(View)} so they share the container's layout
 */
public class TransformableConstraintLayout extends ConstraintLayout {

    public TransformableConstraintLayout(Context context) {
        super(context);
    }

    public TransformableConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Add a view with its own layout parameters, or filling the layout if it has none
     * @param view View
     */
    public void addTransformableView(View view) {
        if (view.getLayoutParams() == null) {
            addTransformableView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            addView(view);
        }
    }

    public void addTransformableView(View view, ViewGroup.LayoutParams layoutParams) {
        addView(view, layoutParams);
    }
}
