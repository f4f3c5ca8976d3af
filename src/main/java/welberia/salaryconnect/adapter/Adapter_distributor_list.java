/*
 * Lists distributors with a photo, name, mobile number, optional champ count and a call button,
 * one row per index of parallel string arrays. getView caches row views in a ViewHolder tag. On
 * each bind it sets the texts and loads the photo through Glide, or a default icon. It picks the
 * photo background from the approval status and attaches a fresh listener that opens the dialer
 * for that row's number.
 */
package welberia.salaryconnect.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.utils.CircleTransform;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class Adapter_distributor_list extends BaseAdapter implements
        OnClickListener {

    private Activity activity;
    private String[] array_bakery, array_mobile,array_image,array_UserApprovedStatus, array_foscount;
    private static LayoutInflater inflater = null;

    public Adapter_distributor_list(Activity act, String[] array_image,  String[] array_bakery, String[] array_mobile, String[] array_foscount,String[] array_UserApprovedStatus) {
        this.array_image = array_image;
        this.array_bakery = array_bakery;
        this.array_mobile = array_mobile;
        this.array_UserApprovedStatus = array_UserApprovedStatus;
        this.array_foscount = array_foscount;
        activity = act;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // Row count follows array_bakery, so the image, mobile, count and status arrays must be at
        // least this long.
        return array_bakery.length;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_distributors_list, null);
            holder = new ViewHolder();
            holder.tv_bakery = (TextView) view.findViewById(R.id.tv_bakery);
            holder.bakeryImage = (ImageView) view.findViewById(R.id.iv_bakery);
            holder.tv_foscount = (TextView) view.findViewById(R.id.tv_foscount);
            holder.tv_mobile = (TextView) view.findViewById(R.id.tv_mobile);
            holder.callButton = (ImageView) view.findViewById(R.id.iv_call);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.tv_bakery.setText(Html.fromHtml(array_bakery[position]));
        holder.tv_mobile.setText("Mobile:  " + array_mobile[position]);
        // INVISIBLE rather than GONE keeps the row height steady when the count is empty;
        // visibility is set on both paths so recycled rows stay correct.
        if(array_foscount[position].equalsIgnoreCase("")){
            holder.tv_foscount.setVisibility(View.INVISIBLE);
        }
        else{
            holder.tv_foscount.setVisibility(View.VISIBLE);
            holder.tv_foscount.setText("Champ:  " + array_foscount[position]);
        }
        // Empty or "null" paths show img_user; otherwise stub is displayed until Glide finishes
        // loading and cropping the image into a circle.
        if(array_image[position].equalsIgnoreCase("") || array_image[position].equalsIgnoreCase("null")){
            holder.bakeryImage.setImageResource(R.drawable.img_user);
        }
        else{
            Glide.with(activity).load(array_image[position])
                    .crossFade()
                    .bitmapTransform(new CircleTransform(activity))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.stub)
                    .into(holder.bakeryImage);
        }


        // Status "0" gives circle_green, "1" gives bg_circle_green, and any other value, including
        // an empty one, gives circle_red behind the photo.
        if(array_UserApprovedStatus[position].equalsIgnoreCase("0")){
            holder.bakeryImage.setBackgroundResource(R.drawable.circle_green);
        }
        else if(array_UserApprovedStatus[position].equalsIgnoreCase("1")){
            holder.bakeryImage.setBackgroundResource(R.drawable.bg_circle_green);
        }
        else {
            holder.bakeryImage.setBackgroundResource(R.drawable.circle_red);
        }

        // A new listener is set on every bind, replacing the one from the row's previous position.
        // The final position parameter lets it dial the number of the row now shown.
        holder.callButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to start the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + array_mobile[position]));
                activity.startActivity(intent);
            }
        });

        return view;
    }

    public void onClick(View v) {

    }

    private class OnItemClickListener implements View.OnClickListener {
        private int mPosition;

        @Override
        public void onClick(View arg0) {


        }
    }

    public static class ViewHolder {
        public TextView tv_bakery;
        public TextView tv_foscount;
        public TextView tv_mobile;
        ImageView bakeryImage,callButton;
    }
}
