package welberia.salaryconnect.utils;

import android.content.Context;

/**
 * The same circular crop as CircleTransform, under the name some screens use.
 */
public class CircleTransform_new extends CircleTransform {

    public CircleTransform_new(Context context) {
        super(context);
    }
}
