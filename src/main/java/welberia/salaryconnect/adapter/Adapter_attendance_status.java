package welberia.salaryconnect.adapter;

import android.app.Activity;

/**
 * Grid cells of an attendance summary: cell i shows array_count[i] over array_label[i]. Cell count
 * comes from array_label.
 */
public class Adapter_attendance_status extends Adapter_salaryconnect {

    public Adapter_attendance_status(Activity activity, String[] array_count, String[] array_label) {
        super(activity, array_label, array_count, true);
    }
}
