package welberia.salaryconnect.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import welberia.salaryconnect.R;

/**
 * Grid cells of an attendance summary: cell i shows array_count[i] over array_label[i]. Cell count
 * comes from array_label.
 */
public class Adapter_attendance_status extends BaseAdapter {

    private String[] array_count, array_label;
    private static LayoutInflater inflater = null;
    private Activity activity;

    public Adapter_attendance_status(Activity activity, String[] array_count, String[] array_label) {
        this.activity = activity;
        this.array_count = array_count;
        this.array_label = array_label;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public static class ViewHolder {
        public TextView tv_count, tv_label;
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
            convertView = inflater.inflate(R.layout.list_item_attendance_status, null);
            holder = new ViewHolder();
            holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
            holder.tv_label = (TextView) convertView.findViewById(R.id.tv_label);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tv_count.setText(array_count[position]);
        holder.tv_label.setText(array_label[position]);
        return convertView;
    }
}
