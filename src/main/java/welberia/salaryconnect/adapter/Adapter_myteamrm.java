/*
 * Adapter_myteam_zm builds and fills each row; this class then only recolours the row's name view
 * from the status at the same position. array_status needs at least as many entries as there are
 * rows.
 */
package welberia.salaryconnect.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import welberia.salaryconnect.R;

/**
 * The team rows of Adapter_myteam_zm, with the name coloured by the TL's approval status: "0"
 * pending, "1" active, "2" removed. The Total row ("9") stays black.
 */
public class Adapter_myteamrm extends Adapter_myteam_zm {

    private String[] array_status;
    private Activity activity;

    public Adapter_myteamrm(Activity activity, String[] array_name, String[] array_mobile,
                            String[] array_dstcount, String[] array_foscount, String[] array_status) {
        super(activity, array_name, array_mobile, array_dstcount, array_foscount);
        this.activity = activity;
        this.array_status = array_status;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Black is the default for any status other than "0", "1" or "2", so every recycled row
        // gets its colour set and keeps none from an earlier row.
        int color = R.color.black;
        if (array_status[position].equalsIgnoreCase("0")) {
            color = R.color.darkyellow;
        } else if (array_status[position].equalsIgnoreCase("1")) {
            color = R.color.dark_green;
        } else if (array_status[position].equalsIgnoreCase("2")) {
            color = R.color.red;
        }
        ((ViewHolder) view.getTag()).t1.setTextColor(activity.getResources().getColor(color));
        return view;
    }
}
