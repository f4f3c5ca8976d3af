/*
 * Stand-in for com.theappguruz.imagezoom.ImageViewTouch, which no registry serves: the served
 * it.sephiroth.android.library.imagezoom ImageViewTouch does the zooming, and this adds the one
 * call that Profile_image makes and the served class lacks; it shows the layout's src at once and
 * keeps bitmaps as BitmapDrawables, as Profile_image reads them back.
 */
package com.theappguruz.imagezoom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class ImageViewTouch extends it.sephiroth.android.library.imagezoom.ImageViewTouch {

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The served view drops a drawable set before its first layout, as the layout's src is;
        // Profile_image reads that one back at once, so it is shown here.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src});
        Drawable src = a.getDrawable(0);
        a.recycle();
        if (src != null) {
            setImageDrawableInternal(src, null, -1, -1);
        }
    }

    /** Keeps a bitmap as a BitmapDrawable (the served view wraps it in its own kind); Profile_image reads it back as one. */
    @Override
    public void setImageBitmap(Bitmap bitmap, Matrix matrix, float minZoom, float maxZoom) {
        setImageDrawable(bitmap == null ? null : new BitmapDrawable(getResources(), bitmap), matrix, minZoom, maxZoom);
    }

    /** Shows the bitmap turned by rotation degrees; reset puts the zoom back to fit the view. */
    public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset) {
        if (rotation % 360 != 0) {
            Matrix turn = new Matrix();
            turn.setRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), turn, true);
        }
        setImageBitmap(bitmap, reset ? null : getDisplayMatrix(), -1, -1);
    }
}
