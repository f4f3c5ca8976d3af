/*
 * Builds one attendance row per entry of several parallel string arrays (date, check-in,
 * check-out, working hours, check-in and check-out distances, status) for an Android list. The
 * constructor stores the arrays and fetches the inflater. getView inflates list_item_attendance
 * only when no recycled view is offered, keeps its four TextViews in a ViewHolder tag, and then
 * fills them. When viewType is "viewattendance", the arrays are shown as given. Any other viewType
 * builds the three right-hand cells from the status string, showing non-working days in red and
 * adding distances under the times.
 */
package welberia.salaryconnect.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import welberia.salaryconnect.R;

public class Adapter_attendance extends BaseAdapter implements
		OnClickListener {

	private Activity activity;
	String viewType;
	private String[] array_date, array_ci, array_co, array_status, array_wh, array_co_distance, array_ci_distance;
	/**
	 * Static, so each new adapter replaces the inflater used by every instance, taken from the
	 * activity passed to the latest constructor.
	 */
	private static LayoutInflater inflater = null;

	public Adapter_attendance(Activity act, String[] array_date, String[] array_ci, String[] array_co, String[] array_wh, String[] array_ci_distance,  String[] array_co_distance, String[] array_status,String viewType) {
		this.activity = act;
		this.array_date = array_date;
		this.array_ci = array_ci;
		this.array_co = array_co;
		this.array_status = array_status;
		this.array_wh = array_wh;
		this.array_co_distance = array_co_distance;
		this.array_ci_distance = array_ci_distance;
		this.viewType = viewType;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	} 

	/**
	 * Only array_date sets the row count, so every other array read in getView must be at least
	 * this long for each position.
	 */
	public int getCount() {
		return array_date.length;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		final ViewHolder holder;
		// findViewById runs only for a freshly inflated row; recycled rows reuse the holder stored
		// in the tag.
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_attendance, null);
			holder = new ViewHolder();
			holder.tv_ci = (TextView) view.findViewById(R.id.tv_ci);
			holder.tv_date = (TextView) view.findViewById(R.id.tv_date);
			holder.tv_co = (TextView) view.findViewById(R.id.tv_co);
			holder.tv_wh = (TextView) view.findViewById(R.id.tv_wh);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.tv_date.setText(Html.fromHtml(array_date[position]));

	    // Matched ignoring case; on this path every cell is parsed as HTML straight from the
	    // arrays, with no status logic.
	    if(viewType.equalsIgnoreCase("viewattendance")){
    		holder.tv_ci.setText(Html.fromHtml(array_ci[position]));
			holder.tv_co.setText(Html.fromHtml(array_co[position]));
			holder.tv_wh.setText(Html.fromHtml(array_wh[position]));
		}
		else{
			// Statuses are matched ignoring case, and the status text itself fills both time cells
			// in red with 0 Hrs, e.g. "holiday" appears twice.
			if (array_status[position].equalsIgnoreCase("Leave") ||
					array_status[position].equalsIgnoreCase("Absent") ||
					array_status[position].equalsIgnoreCase("Weekly Off") ||
					array_status[position].equalsIgnoreCase("Holiday")
			  	)
			{
				holder.tv_wh.setText(Html.fromHtml("<font color=\"#FF0000\">0 Hrs</font>"));
				holder.tv_ci.setText(Html.fromHtml("<font color=\"#FF0000\">"+array_status[position]+"</font>"));
				holder.tv_co.setText(Html.fromHtml("<font color=\"#FF0000\">"+array_status[position]+"</font>"));
			}
			else if (array_status[position].equalsIgnoreCase("Leave") ||
					array_status[position].equalsIgnoreCase("Absent")
				)
			{
				holder.tv_wh.setText(Html.fromHtml("<font color=\"#FF0000\">0 Hrs</font>"));
				holder.tv_ci.setText(Html.fromHtml("<font color=\"#FF0000\">Not marked</font>"));
				holder.tv_co.setText(Html.fromHtml("<font color=\"#FF0000\">Not marked</font>"));
			}
			else if (array_status[position].contains("Half Day")) {
				holder.tv_wh.setText(Html.fromHtml("<font color=\"#FF0000\">"+array_wh[position]+" Hrs</font>"));
				holder.tv_ci.setText(Html.fromHtml("<u>"+array_ci[position]+"</u>" +
						"<br><font color=\"#00AFC2\">"+array_ci_distance[position]+" Mtr. away</font>"));
				holder.tv_co.setText(Html.fromHtml("<font color=\"#FF0000\">"+array_status[position]+"</font>"));
			}
			else {
				// The literal text "null" counts as zero; any other value, e.g. "8.5", renders as
				// a black "8.5 Hrs".
				if(array_wh[position].equalsIgnoreCase("0") || array_wh[position].equalsIgnoreCase("null")) {
					holder.tv_wh.setText(Html.fromHtml("<font color=\"#FF0000\">0 Hrs</font>"));
				}
				else{
					holder.tv_wh.setText(Html.fromHtml("<font color=\"#000000\">"+array_wh[position]+" Hrs</font>"));
				}
				holder.tv_ci.setText(Html.fromHtml("<u>"+array_ci[position]+"</u>" +
						"<br><font color=\"#00AFC2\">"+array_ci_distance[position]+" Mtr. away</font>"));
				holder.tv_co.setText(Html.fromHtml("<u>"+array_co[position]+"</u>" +
						"<br><font color=\"#00AFC2\">"+array_co_distance[position]+" Mtr. away</font>"));
			}
		}

		return view;
	}

	public void onClick(View v) {

	}

	public static class ViewHolder {
		public TextView tv_date;
		public TextView tv_ci;
		public TextView tv_co;
		public TextView tv_wh;
	}

}
