/*
 * Sizes a frame layout to the largest box of a fixed width-to-height ratio that fits the size
 * offered by its parent, then measures its children at exactly that size. The ratio comes from
 * constructor arguments or from two layout attributes, and each part defaults to 1.
 */
package com.dalvinex.ver_id.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dalvinex.ver_id.R;

/**
 * A {@link android.widget.FrameLayout} that enforces aspect ratio between its width and its height.
 */
public class FixedAspectRatioFrameLayout extends FrameLayout {

    // Default to a square when no ratio is given
    private int mAspectRatioWidth = 1;
    private int mAspectRatioHeight = 1;

    public FixedAspectRatioFrameLayout(Context context) {
        super(context);
    }

    public FixedAspectRatioFrameLayout(Context context, int aspectWidth, int aspectHeight) {
        super(context);
        mAspectRatioWidth = aspectWidth;
        mAspectRatioHeight = aspectHeight;
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * An unset attribute falls back to 1, so giving only one of them yields a ratio of n:1 or 1:n.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectRatioFrameLayout);
        mAspectRatioWidth = a.getInt(R.styleable.FixedAspectRatioFrameLayout_aspect_ratio_width, 1);
        mAspectRatioHeight = a.getInt(R.styleable.FixedAspectRatioFrameLayout_aspect_ratio_height, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Integer arithmetic truncates toward zero. Example with ratio 4:3 and a 1000×600 offer:
        // the height at full width is 750, which exceeds 600, so the width is cut to 600*4/3 = 800
        // and the box is 800×600. A 1000×900 offer gives 1000×750.
        int calculatedHeight = originalWidth * mAspectRatioHeight / mAspectRatioWidth;
        int finalWidth, finalHeight;
        if (calculatedHeight > originalHeight) {
            finalWidth = originalHeight * mAspectRatioWidth / mAspectRatioHeight;
            finalHeight = originalHeight;
        } else {
            finalWidth = originalWidth;
            finalHeight = calculatedHeight;
        }
        // Both dimensions are passed on as EXACTLY, whatever modes the parent used, so the
        // children are laid out inside the chosen box.
        super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
    }
}
