/*
 * Backs a list of received messages, binding row i to entry i of parallel sender, message, date
 * and status arrays, and renders the three texts as HTML. The status icon depends on source: for
 * "message" it reflects whether the status is "R", and for any other source it is a cloud icon.
 */
package welberia.salaryconnect.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import welberia.salaryconnect.R;

public class Adapter_messageforme extends BaseAdapter implements View.OnClickListener {

    /**
     * Parallel arrays indexed by position; each must be at least as long as array_message, which
     * sets the row count.
     */
    private String[] array_message,array_date,array_status,array_sender;
    private static LayoutInflater inflater = null;
    private Activity activity;
    /**
     * Fixed per adapter, so every row follows the same icon rule.
     */
    String source;
    public Adapter_messageforme(Activity activity, String[] array_sender, String[] array_message,String[] array_date,String[] array_status,String source)    {
        this.activity = activity;
        this.array_date = array_date;
        this.array_message = array_message;
        this.array_sender=array_sender;
        this.array_status=array_status;
        this.source=source;
        inflater = (LayoutInflater)this.activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public static class ViewHolder {
       public TextView tv_date,tv_message,tv_sender;
        ImageView ivStatus;
    }
    @Override
    public int getCount() {
        return array_message.length;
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
            convertView = inflater.inflate(R.layout.list_item_messageforme, null);
            holder = new ViewHolder();

            holder.tv_sender= (TextView) convertView.findViewById(R.id.tv_sender);
            holder.tv_message= (TextView) convertView.findViewById(R.id.tv_message);

            holder.tv_date= (TextView) convertView.findViewById(R.id.tv_date);
            holder.ivStatus= (ImageView) convertView.findViewById(R.id.iv_status);

            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tv_sender.setText(Html.fromHtml(array_sender[position]));
        holder.tv_date.setText(Html.fromHtml(array_date[position]));


        holder.tv_message.setText(Html.fromHtml(array_message[position]));

        // The last else pairs with this source check, because the inner status check already has
        // its own else. So with source "message", "R" (case ignored) gives icon_viewed and any
        // other status gives icon_new; any other source always gives icon_cloud.
        if(source.equalsIgnoreCase("message"))
        if(array_status[position].equalsIgnoreCase("R")){
            holder.ivStatus.setImageResource(R.drawable.icon_viewed);
        }
        else{
            holder.ivStatus.setImageResource(R.drawable.icon_new);
        }
        else{
            holder.ivStatus.setImageResource(R.drawable.icon_cloud);
        }


        return convertView;
    }

    @Override
    public void onClick(View v) {

    }

}
