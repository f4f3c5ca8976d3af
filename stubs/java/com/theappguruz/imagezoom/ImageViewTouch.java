/*
 * Stand-in for com.theappguruz.imagezoom.ImageViewTouch, which no registry serves: the served
 * it.sephiroth.android.library.imagezoom ImageViewTouch does the zooming, and this adds the one
 * call that Profile_image makes and the served class lacks.
 */
package com.theappguruz.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;

public class ImageViewTouch extends it.sephiroth.android.library.imagezoom.ImageViewTouch {

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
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
