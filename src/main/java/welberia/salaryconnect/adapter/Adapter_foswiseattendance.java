/*
 * Backs a list of entries, each with an image, a title, a mobile and a count, binding row i to
 * entry i of parallel arrays. The mobile and count lines depend on the utype value returned by
 * baseActivity.get_spdata. For "C" they show the mobile and present count. For "D", "E" and "F"
 * they show either the same pair or a total and a percentage, depending on whether array_mobile
 * equals array_nextmno. The call icon opens the dialer for the row's array_mobile entry.
 */
package welberia.salaryconnect.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.utils.CircleTransform;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class Adapter_foswiseattendance extends BaseAdapter implements View.OnClickListener {

    BaseActivity baseActivity=new BaseActivity();
    /**
     * Parallel arrays indexed by position; each must be at least as long as array_bakery, which
     * sets the row count.
     */
    private String[] array_bakery,array_mobile,array_foscount,array_nextmno,array_image;
    /**
     * Static, so it is shared by every instance and reassigned by each constructor.
     */
    private static LayoutInflater inflater = null;
    private Activity activity;
    public Adapter_foswiseattendance(Activity activity, String[] array_image,String[] array_bakery,
                                     String[] array_mobile, String[] array_foscount, String[] array_nextmno)    {
        this.array_image = array_image;
        this.array_bakery = array_bakery;
        this.array_mobile = array_mobile;
        this.array_foscount = array_foscount;
        this.array_nextmno=array_nextmno;
        this.activity = activity;
        inflater = (LayoutInflater)this.activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public static class ViewHolder {
       public TextView tv_bakery,tv_mobile,tv_foscount;
        ImageView ivBakery,ivCall;
    }
    @Override
    public int getCount() {
        return array_bakery.length;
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
            convertView = inflater.inflate(R.layout.list_item_distributors_list, null);
            holder = new ViewHolder();

            holder.tv_bakery= (TextView) convertView.findViewById(R.id.tv_bakery);
            holder.ivBakery= (ImageView) convertView.findViewById(R.id.iv_bakery);
            holder.tv_foscount= (TextView) convertView.findViewById(R.id.tv_foscount);
            holder.tv_mobile= (TextView) convertView.findViewById(R.id.tv_mobile);
            holder.ivCall= (ImageView) convertView.findViewById(R.id.iv_call);

            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tv_bakery.setText(Html.fromHtml(array_bakery[position]));

        // get_spdata may be called up to four times per bind. For utype values other than C, D, E
        // and F, neither text line is set here.
        if(baseActivity.get_spdata(activity,"utype").equalsIgnoreCase("C")) {
            holder.tv_mobile.setText("Mobile:  " + array_mobile[position]);
            holder.tv_foscount.setText("Present:  " + array_foscount[position]);
        }
        else if(baseActivity.get_spdata(activity,"utype").equalsIgnoreCase("D")||
                baseActivity.get_spdata(activity,"utype").equalsIgnoreCase("E")||
                baseActivity.get_spdata(activity,"utype").equalsIgnoreCase("F")) {
            // Equal values (case ignored) show the mobile and a plain count. Otherwise
            // array_nextmno is shown as a total and the count as a percentage: for example,
            // nextmno "12" and foscount "75" give "Total Champ:  12" and "Present:  75 %".
            if(array_mobile[position].equalsIgnoreCase(array_nextmno[position])){
                holder.tv_mobile.setText("Mobile:  " + array_nextmno[position]);
                holder.tv_foscount.setText("Present:  " + array_foscount[position]);
            }
            else {
                holder.tv_mobile.setText("Total Champ:  " + array_nextmno[position]);
                holder.tv_foscount.setText("Present:  " + array_foscount[position] + " %");
            }
        }
        // An empty string or "null" falls back to the default user drawable. Otherwise Glide loads
        // the URL, crops it to a circle with CircleTransform, caches on disk and shows the stub
        // drawable while loading.
        if(!array_image[position].equalsIgnoreCase("")&&!array_image[position].equalsIgnoreCase("null")) {
            Glide.with(activity)
                    .load(array_image[position])
                    .crossFade()
                    .bitmapTransform(new CircleTransform(activity))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.stub)
                    .into(holder.ivBakery);
        }
        else{
            holder.ivBakery.setImageResource(R.drawable.img_user);
        }

        // Every row gets the same ring background regardless of its data.
        holder.ivBakery.setBackgroundResource(R.drawable.bg_circle_green);


        holder.ivCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + array_mobile[position]));
                activity.startActivity(intent);
            }
        });
        return convertView;
    }


    private class OnItemClickListener implements View.OnClickListener {
        private int mPosition;

        @Override
        public void onClick(View arg0) {
        }
    }

    @Override
    public void onClick(View view) {
    }


}
