/*
 * Binds five parallel string arrays to concern rows, one index per row, and reuses recycled rows
 * through a ViewHolder kept in each view's tag. Subject and message are parsed as HTML; date and
 * status are plain text. Every array must be at least as long as array_subject, or getView throws
 * for the extra rows.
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
 * Concern rows: subject, first message, date, and the concern id with its status. Row count comes
 * from array_subject.
 */
public class Adapter_concern_list extends BaseAdapter {

    private String[] array_date, array_status, array_cid, array_subject, array_message;
    /**
     * Static, so all instances share it, and each constructor replaces it with one from the newest
     * activity.
     */
    private static LayoutInflater inflater = null;
    private Activity activity;

    public Adapter_concern_list(Activity activity, String[] array_date, String[] array_status, String[] array_cid,
                                String[] array_subject, String[] array_message) {
        this.activity = activity;
        this.array_date = array_date;
        this.array_status = array_status;
        this.array_cid = array_cid;
        this.array_subject = array_subject;
        this.array_message = array_message;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps a row's four text views, so a recycled row skips the findViewById lookups.
     */
    public static class ViewHolder {
        public TextView tv_subject, tv_message, tv_date, tv_status;
    }

    @Override
    public int getCount() {
        return array_subject.length;
    }

    @Override
    public Object getItem(int position) {
        // Items are identified only by position; no row data is returned.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            // With a null parent, the root layout params of the item layout are not applied.
            convertView = inflater.inflate(R.layout.list_item_concern_list, null);
            holder = new ViewHolder();
            holder.tv_subject = (TextView) convertView.findViewById(R.id.tv_subject);
            holder.tv_message = (TextView) convertView.findViewById(R.id.tv_message);
            holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
            holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tv_subject.setText(Html.fromHtml(array_subject[position]));
        holder.tv_message.setText(Html.fromHtml(array_message[position]));
        holder.tv_date.setText(array_date[position]);
        // Example: id "12" and status "Open" show as "Concern Id: 12  Open", with two spaces
        // between.
        holder.tv_status.setText("Concern Id: " + array_cid[position] + "  " + array_status[position]);
        return convertView;
    }
}
