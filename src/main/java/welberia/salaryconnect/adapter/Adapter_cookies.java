/*
 * Shows a three-column list of date, type and runs, with one row per index of three parallel
 * string arrays. getView inflates list_item_cookies only for new rows, caches the TextViews in a
 * ViewHolder tag, and sets each cell from the HTML-parsed array value at that position.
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

public class Adapter_cookies extends BaseAdapter implements
		OnClickListener {

	private Activity activity;
	private String[] array_date, array_runs, array_type;
	private static LayoutInflater inflater = null;

	public Adapter_cookies(Activity act, String[] array_date, String[] array_runs, String[] array_type) {
		this.activity = act;
		this.array_date = array_date;
		this.array_runs = array_runs;
		this.array_type = array_type;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * array_date fixes the row count, so array_runs and array_type need at least as many entries.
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
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_cookies, null);
			holder = new ViewHolder();
			holder.tv_type = (TextView) view.findViewById(R.id.tv_type);
			holder.tv_date = (TextView) view.findViewById(R.id.tv_date);
			holder.tv_runs = (TextView) view.findViewById(R.id.tv_runs);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Every bind overwrites all three cells, so a recycled row keeps no text from its previous
		// position.
		holder.tv_runs.setText(Html.fromHtml(array_runs[position]));
		holder.tv_type.setText(Html.fromHtml(array_type[position]));
		holder.tv_date.setText(Html.fromHtml(array_date[position]));

		return view;
	}

	public void onClick(View v) {

	}

	public static class ViewHolder {
		public TextView tv_date;
		public TextView tv_type;
		public TextView tv_runs;
	}

}
