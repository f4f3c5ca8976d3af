/*
 * Backs a list of messages by binding row i to entry i of several parallel string arrays. The
 * arrays hold date, sender, text, status code, type and decision text, and all must be at least as
 * long as array_date, which sets the row count. getView colours each row by its status code and
 * shows or collapses the accept/decline area and the send icon. It also wires clicks: accept and
 * decline open dialog_for_confirmation, whose YES button calls update_status on the hosting
 * Messages_list, and the send icon opens a Send_message dialog for the row's type.
 */
package welberia.salaryconnect.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.Messages_list;
import welberia.salaryconnect.dialoges.Send_message;

public class Adapter_for_messages extends BaseAdapter implements View.OnClickListener {

    BaseActivity baseActivity=new BaseActivity();
    /**
     * Parallel arrays indexed by list position. In array_atatus, an empty string or the literal
     * text "null" (case ignored) means the row has no decision yet.
     */
    private String[] array_date,array_status,array_type,array_message,array_by,array_atatus;
    /**
     * Static, so it is shared by every instance of this adapter and reassigned by each
     * constructor.
     */
    private static LayoutInflater inflater = null;
    private Activity activity;
    String messageType;
    ProgressDialog progressDialog;
    /**
     * Unboxed in getView, so it must not be null there.
     */
    Boolean canAccept;
    public Adapter_for_messages(Activity activity, String[] array_date,String[] array_status,
                                String[] array_type, String[] array_by, String[] array_message,Boolean canAccept,String[] array_atatus,String messageType)    {
        this.activity = activity;
        this.array_date = array_date;
        this.array_status = array_status;
        this.array_type = array_type;
        this.array_message = array_message;
        this.array_by = array_by;
        this.canAccept=canAccept;
        this.messageType=messageType;
        this.array_atatus=array_atatus;
        inflater = (LayoutInflater)this.activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        progressDialog=new ProgressDialog(this.activity);
        progressDialog.setMessage("Please Wait..");
    }
    /**
     * Caches a row's child views in the row's tag so findViewById runs only when a row is first
     * inflated.
     */
    public static class ViewHolder {
       public TextView tv_date,tv_by,tv_message,tv_acstatus,tv_accept,tv_decline;
        LinearLayout llHeader,llMessage,llView,llViewed,llMessageBg,llEdit;
        ImageView ivSend;
    }

    /**
     * Shows a YES/NO dialog with dialog_message. YES passes status (for example "Accepted") and
     * type to update_status on the host; this requires the adapter's activity to be a
     * Messages_list, otherwise the click throws ClassCastException. NO only dismisses.
     */
    public void dialog_for_confirmation(String dialog_message ,final String status,final String type)
    {
        try{
            AlertDialog.Builder al_build_dialog = new AlertDialog.Builder(activity);
            al_build_dialog.setTitle("Confirmation")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(dialog_message)
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((Messages_list)activity).update_status(status,type);
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });
            AlertDialog al_alert_dialog = al_build_dialog.show();
            // Recolours the platform title divider and title text red, found by their android id
            // names. The dialog is already showing at this point, and any exception from the
            // lookup or recolouring is caught and ignored below.
            int dividerId = al_alert_dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider =  al_alert_dialog.findViewById(dividerId);
            divider.setBackgroundColor(activity.getResources().getColor(R.color.red));
            int textViewId = al_alert_dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            TextView tv = (TextView) al_alert_dialog.findViewById(textViewId);
            tv.setTextColor(activity.getResources().getColor(R.color.red));
        }catch(Exception e){

        }
    }
    @Override
    public int getCount() {
        // Row count comes from array_date alone.
        return array_date.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than any row data.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a ListView only passes back a recycled view that
        // was built for this same position.
        return position;
    }

    /**
     * ListView needs at least one view type, so this never returns less than one, even when
     * array_date is empty.
     */
    @Override
    public int getViewTypeCount() {
        return Math.max(1, getCount());
    }


    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_items_for_messages, null);
            holder = new ViewHolder();

            holder.tv_date= (TextView) convertView.findViewById(R.id.tv_date);
            holder.tv_by= (TextView) convertView.findViewById(R.id.tv_by);
            holder.tv_message= (TextView) convertView.findViewById(R.id.tv_message);

            holder.llHeader= (LinearLayout) convertView.findViewById(R.id.ll_header);
            holder.llMessage= (LinearLayout) convertView.findViewById(R.id.ll_message);
            holder.llView= (LinearLayout) convertView.findViewById(R.id.ll_view);
            holder.llViewed= (LinearLayout) convertView.findViewById(R.id.ll_viewed);
            holder.llMessageBg= (LinearLayout) convertView.findViewById(R.id.ll_messagebg);
            holder.llEdit= (LinearLayout) convertView.findViewById(R.id.ll_edit);

            holder.tv_acstatus= (TextView) convertView.findViewById(R.id.tv_acstatus);
            holder.ivSend= (ImageView) convertView.findViewById(R.id.iv_send);
            holder.tv_accept= (TextView) convertView.findViewById(R.id.tv_accept);
            holder.tv_decline= (TextView) convertView.findViewById(R.id.tv_decline);
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tv_date.setText("Date:-  "+array_date[position]);
        holder.tv_by.setText("Initiated by:- "+array_by[position]);

        holder.tv_message.setText(array_message[position]);
        // Spaces are stripped and case is ignored, so " r" and "R" both match. Matching rows turn
        // gray, show llViewed and give llMessage full width with wrap-content height. Other rows
        // turn green, show llView and collapse llMessage to 0x0.
        if(array_status[position].replace(" ","").equalsIgnoreCase("R")) {
            holder.llHeader.setBackgroundResource(R.color.gray);
            holder.llMessageBg.setBackgroundResource(R.color.gray);
            // New LayoutParams are needed here because the other branch zeroes the existing params
            // object in place.
            holder.llMessage.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder.llViewed.setVisibility(View.VISIBLE);
            holder.llView.setVisibility(View.INVISIBLE);
        }
        else{
            holder.llHeader.setBackgroundResource(R.color.green);
            holder.llMessageBg.setBackgroundResource(R.color.green);
            holder.llViewed.setVisibility(View.INVISIBLE);
            holder.llView.setVisibility(View.VISIBLE);

            holder.llMessage.getLayoutParams().height=0;
            holder.llMessage.getLayoutParams().width=0;
        }

        // llEdit is laid out full width only when canAccept is true and the row has no decision
        // ("" or "null"); in every other case it collapses to 0x0.
        if(canAccept){
            if(array_atatus[position].equalsIgnoreCase("null")||array_atatus[position].equalsIgnoreCase(""))
                holder.llEdit.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            else {
                holder.llEdit.getLayoutParams().height=0;
                holder.llEdit.getLayoutParams().width=0;
            }
        }
        else {
            holder.llEdit.getLayoutParams().height=0;
            holder.llEdit.getLayoutParams().width=0;
        }

        // The decision text is visible only when a decision exists, for example "Declined" renders
        // as "Declined By You.". INVISIBLE still reserves the view's space.
        if(!array_atatus[position].equalsIgnoreCase("")&&!array_atatus[position].equalsIgnoreCase("null"))
            holder.tv_acstatus.setVisibility(View.VISIBLE);
        else
            holder.tv_acstatus.setVisibility(View.INVISIBLE);

        holder.tv_acstatus.setText(array_atatus[position]+" By You."
        );


        // Listeners are replaced on every bind and capture the final position, so a click always
        // acts on this row's array_type entry.
        holder.tv_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_for_confirmation("Do you want to Accept","Accepted",array_type[position]);
            }
        });
        holder.tv_decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_for_confirmation("Do you want to Decline","Declined",array_type[position]);
            }
        });

        // Only a "Concern" list keeps the send icon at its inflated size. messageType is fixed per
        // adapter, so every row takes the same branch.
        if(messageType.equalsIgnoreCase("Concern")) {

        }
        else{
            holder.ivSend.getLayoutParams().height=0;
            holder.ivSend.getLayoutParams().width=0;
        }

        // The listener is attached even when the icon has been collapsed to 0x0.
        holder.ivSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Send_message().
                        show_dialog_method(activity,array_type[position],"Concern",2);
            }
        });

        return convertView;
    }


    /**
     * Holds a position field and has an empty onClick; row actions come from the anonymous
     * listeners set in getView.
     */
    private class OnItemClickListener implements View.OnClickListener {
        private int mPosition;

        @Override
        public void onClick(View arg0) {
        }
    }

    /**
     * Empty handler that satisfies View.OnClickListener.
     */
    @Override
    public void onClick(View view) {
    }


}
