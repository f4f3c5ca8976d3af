/*
 * One adapter class serves two looks, fixed at construction by the cell flag. The public
 * constructor gives list rows whose label and value are parsed as HTML. The package-private
 * constructor with cell true gives grid cells with plain text. The flag picks the layout, the
 * value view id and whether text is parsed, so all rows of one adapter share a layout and recycled
 * views always match.
 */
package welberia.salaryconnect.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import welberia.salaryconnect.R;

/**
 * Salary rows: a label and its value, both rendered as HTML. Row count comes from array_label.
 * Adapter_attendance_status shows the same pairs as plain grid cells, the value over the label.
 */
public class Adapter_salaryconnect extends BaseAdapter {

    private String[] array_label, array_value;
    private boolean cell;
    /**
     * Static, so it is shared by all instances and replaced by each constructor.
     */
    private static LayoutInflater inflater = null;
    private Activity activity;

    public Adapter_salaryconnect(Activity activity, String[] array_label, String[] array_value) {
        this(activity, array_label, array_value, false);
    }

    /**
     * Package-private, so only code in this package, such as Adapter_attendance_status, can ask
     * for cells.
     */
    Adapter_salaryconnect(Activity activity, String[] array_label, String[] array_value, boolean cell) {
        this.activity = activity;
        this.array_label = array_label;
        this.array_value = array_value;
        this.cell = cell;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public static class ViewHolder {
        public TextView tv_label, tv_value;
    }

    @Override
    public int getCount() {
        return array_label.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(cell ? R.layout.list_item_attendance_status : R.layout.list_item_salaryconnect, null);
            holder = new ViewHolder();
            holder.tv_label = (TextView) convertView.findViewById(R.id.tv_label);
            // The cell layout names its value view tv_count; both layouts end up in tv_value, so
            // binding needs no further branch.
            holder.tv_value = (TextView) convertView.findViewById(cell ? R.id.tv_count : R.id.tv_value);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Cells show text as given, while rows parse HTML, so "<b>Net</b>" shows literally in a
        // cell and as bold "Net" in a row.
        holder.tv_label.setText(cell ? array_label[position] : Html.fromHtml(array_label[position]));
        holder.tv_value.setText(cell ? array_value[position] : Html.fromHtml(array_value[position]));
        return convertView;
    }
}
