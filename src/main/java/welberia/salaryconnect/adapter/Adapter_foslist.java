/*
 * Backs a list of people, binding row i to entry i of parallel arrays for image URL, name, mobile,
 * status and approval code. getView renders the three texts as HTML and loads a circular profile
 * image with Glide or falls back to a default drawable. It picks a ring background from the
 * approval code and shows the edit icon only for utype "D" in "change" mode. The edit icon opens a
 * Change_name dialog, and the call icon opens the dialer with the row's number.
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
import welberia.salaryconnect.dialoges.Change_name;
import welberia.salaryconnect.utils.CircleTransform_new;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class Adapter_foslist extends BaseAdapter implements View.OnClickListener {

    BaseActivity baseActivity=new BaseActivity();
    /**
     * Parallel arrays indexed by position; each must be at least as long as array_name.
     */
    private String[] array_name,array_mobile,array_status,array_UserApprovedStatus,array_image;
    /**
     * Static, so it is shared by every instance and reassigned by each constructor.
     */
    private static LayoutInflater inflater = null;
    private Activity activity;
    /**
     * Compared case-insensitively with "change" to decide whether the edit icon may show.
     */
    String mode;
    public Adapter_foslist(Activity activity, String[] array_image, String[] array_name,
                           String[] array_mobile, String[] array_status, String[] array_UserApprovedStatus,String mode)    {
        this.array_image = array_image;
        this.array_name = array_name;
        this.array_mobile = array_mobile;
        this.array_status = array_status;
        this.mode=mode;
        this.array_UserApprovedStatus=array_UserApprovedStatus;
        this.activity = activity;
        inflater = (LayoutInflater)this.activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public static class ViewHolder {
       public TextView tv_name,tv_mobile,tv_attendance;
        ImageView ivProfile,ivEdit,ivCall;
    }
    @Override
    public int getCount() {
        // Row count comes from array_name alone.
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
            convertView = inflater.inflate(R.layout.list_item_fos_list, null);
            holder = new ViewHolder();

            holder.tv_name= (TextView) convertView.findViewById(R.id.tv_name);
            holder.ivProfile= (ImageView) convertView.findViewById(R.id.iv_profile);
            holder.tv_mobile= (TextView) convertView.findViewById(R.id.tv_mobile);
            holder.tv_attendance= (TextView) convertView.findViewById(R.id.tv_attendance);
            holder.ivEdit= (ImageView) convertView.findViewById(R.id.iv_edit);
            holder.ivCall= (ImageView) convertView.findViewById(R.id.iv_call);

            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        // Html.fromHtml interprets markup in the values, so tags such as <b> render as styling
        // rather than as text.
        holder.tv_name.setText(Html.fromHtml(array_name[position]));
        holder.tv_mobile.setText(Html.fromHtml(array_mobile[position]));
        holder.tv_attendance.setText(Html.fromHtml(array_status[position]));

        // An empty string or the literal "null" (case ignored) means no image, and the default
        // user drawable is set. Otherwise Glide loads the URL, crops it to a circle with
        // CircleTransform_new, caches on disk, and shows the stub drawable until the image
        // arrives.
        if(!array_image[position].equalsIgnoreCase("")&&!array_image[position].equalsIgnoreCase("null")) {
            Glide.with(activity)
                    .load(array_image[position])
                    .crossFade()
                    .bitmapTransform(new CircleTransform_new(activity))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.stub)
                    .into(holder.ivProfile);
        }
        else{
            holder.ivProfile.setImageResource(R.drawable.img_user);
        }

        // The approval code picks the ring behind the image: "0" gives circle_green, "1" gives
        // bg_circle_green, and anything else, including an empty string, gives circle_red.
        if(array_UserApprovedStatus[position].equalsIgnoreCase("0"))
            holder.ivProfile.setBackgroundResource(R.drawable.circle_green);
        else if(array_UserApprovedStatus[position].equalsIgnoreCase("1"))
            holder.ivProfile.setBackgroundResource(R.drawable.bg_circle_green);
        else
            holder.ivProfile.setBackgroundResource(R.drawable.circle_red);

         // The utype value is read from baseActivity.get_spdata on every row bind, with the
         // adapter's activity as context.
         if(baseActivity.get_spdata(activity,"utype").equalsIgnoreCase("D")) {
             if(mode.equalsIgnoreCase("change"))
                 holder.ivEdit.setVisibility(View.VISIBLE);
             else
                 holder.ivEdit.setVisibility(View.INVISIBLE);
         }
         else {
             holder.ivEdit.setVisibility(View.INVISIBLE);
         }

        // Passes the raw array strings, not the HTML-rendered text, to the dialog.
        holder.ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Change_name().
                        show_dialog_method(activity,array_name[position],array_mobile[position]);
            }
        });
        holder.ivCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call itself.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + array_mobile[position]));
                activity.startActivity(intent);
            }
        });
        return convertView;
    }


    /**
     * Holds a position field and has an empty onClick; row clicks are wired in getView instead.
     */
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
