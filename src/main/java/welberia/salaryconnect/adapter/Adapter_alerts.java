/*
 * Turns parallel arrays of sender, message, date and status into list rows for an alerts screen.
 * getView reuses inflated rows through a ViewHolder, colours each row's background by its status
 * code, and, for two alert types, sets a send icon. The click handler has an empty body.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import welberia.salaryconnect.R;

public class Adapter_alerts extends BaseAdapter implements OnClickListener {

	private Activity activity;
	/**
	 * Static, so it is shared by all instances and replaced by each constructor.
	 */
	private static LayoutInflater inflater = null;
	private String[] array_date, array_message, array_sender, array_status;
	String alertType;

	public Adapter_alerts(Activity activity, String[] array_sender,
			String[] array_message, String[] array_date, String[] array_status,
			String type) {
		this.activity = activity;
		this.array_date = array_date;
		this.array_message = array_message;
		this.array_sender = array_sender;
		this.array_status = array_status;
		this.alertType = type;
		inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The row count comes from array_message, so the other arrays must be at least that long.
		return array_message.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the index, not the alert data.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		public TextView tv_sender, tv_date, tv_mobile;
		ImageView statusIcon;
		LinearLayout mainLayout;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_alerts, null);
			holder = new ViewHolder();
			holder.tv_sender = (TextView) convertView
					.findViewById(R.id.tv_sender);
			holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			holder.tv_mobile = (TextView) convertView
					.findViewById(R.id.tv_mobile);
			holder.statusIcon = (ImageView) convertView
					.findViewById(R.id.iv_status);
			holder.mainLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_main);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tv_sender.setText(Html.fromHtml(array_sender[position]));
		holder.tv_mobile.setText(Html.fromHtml(array_message[position]));
		holder.tv_date.setText(Html.fromHtml(array_date[position]));

		// Status "1" or "5" gives a blue background, and every other value, including an empty
		// string, gives green. Because all cases set a background, recycled rows never keep an old
		// colour.
		if (array_status[position].equalsIgnoreCase("1")) {
			holder.mainLayout.setBackground(activity.getResources()
					.getDrawable(R.drawable.button_blue));
		} else if (array_status[position].equalsIgnoreCase("5")) {
			holder.mainLayout.setBackground(activity.getResources()
					.getDrawable(R.drawable.button_blue));
		} else {
			holder.mainLayout.setBackground(activity.getResources()
					.getDrawable(R.drawable.button_green));
		}

		// Other alert types do not set the icon here, so a recycled row keeps whichever image it
		// showed before.
		if (alertType.equalsIgnoreCase("BirthdayAlert")
				|| alertType.equalsIgnoreCase("AttendanceAlert")) {

			holder.statusIcon
					.setImageResource(android.R.drawable.ic_menu_send);
		}
		return convertView;
	}

	@Override
	public void onClick(View arg0) {

	}

}
