/*
 * Image view that clips everything it draws to a rounded rectangle filling the view. The corner
 * radius is read from the corner_radius XML attribute, or is 16 pixels when the view is created
 * without attributes or the attribute is absent.
 */
package com.dalvinex.ver_id.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.dalvinex.ver_id.R;

public class RoundedCornersImageView extends AppCompatImageView {

    private Path clipPath = new Path();
    private RectF rect = new RectF();
    private float cornerRadius = 16f;

    public RoundedCornersImageView(Context context) {
        super(context);
        init(context, null);
    }

    public RoundedCornersImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RoundedCornersImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.RoundedCornersImageView);
            // getDimension returns pixels, so a dp value given in XML is converted, while the
            // fallback of 16 is already raw pixels.
            cornerRadius = attributes.getDimension(R.styleable.RoundedCornersImageView_corner_radius, 16f);
            attributes.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is reused on each draw, so it is reset first to keep earlier outlines from
        // accumulating.
        clipPath.reset();
        // Left and top stay at 0, so the rectangle spans the view's full current size.
        rect.right = getWidth();
        rect.bottom = getHeight();
        clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
