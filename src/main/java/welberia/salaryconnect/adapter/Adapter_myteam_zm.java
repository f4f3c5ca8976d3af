/*
 * Backs a three-column team list, binding row i to entry i of parallel arrays and writing name,
 * dstcount and foscount into t1, t2 and t3 as HTML. The row count comes from array_name, so the
 * other arrays must be at least as long.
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

public class Adapter_myteam_zm extends BaseAdapter implements View.OnClickListener {

    private String[] array_name,array_dstcount,array_foscount,array_mobile;
    /**
     * Static, so it is shared by every instance and reassigned by each constructor.
     */
    private static LayoutInflater inflater = null;
    private Activity activity;
    public Adapter_myteam_zm(Activity activity, String[] array_name, String[] array_mobile,
                             String[] array_dstcount, String[] array_foscount)    {
        this.activity = activity;
        this.array_name = array_name;
        this.array_dstcount = array_dstcount;
        this.array_foscount=array_foscount;
        this.array_mobile=array_mobile;
        inflater = (LayoutInflater)this.activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public static class ViewHolder {
       /**
        * t1, t2 and t3 receive name, dstcount and foscount, in that order.
        */
       public TextView t1,t2,t3;

    }
    @Override
    public int getCount() {
        return array_name.length;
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
            convertView = inflater.inflate(R.layout.list_item_team_rm, null);
            holder = new ViewHolder();

            holder.t1= (TextView) convertView.findViewById(R.id.t1);
            holder.t2= (TextView) convertView.findViewById(R.id.t2);
            holder.t3= (TextView) convertView.findViewById(R.id.t3);


            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        // Html.fromHtml interprets markup in each value, so tags render as styling rather than as
        // literal text.
        holder.t1.setText(Html.fromHtml(array_name[position]));

        holder.t2.setText(Html.fromHtml(array_dstcount[position]));
        holder.t3.setText(Html.fromHtml(array_foscount[position]));



        return convertView;
    }

    @Override
    public void onClick(View view) {
    }


}
