/*
 * Turns parallel string arrays, one entry per request, into list rows, and sends approve or
 * decline actions for those requests to a web service. getView fills each recycled row from the
 * same index of every array. In "rm" mode it wires the approve and decline icons to
 * dialog_for_confirmation, whose YES button calls method_submit. All three sender methods follow
 * one path: show progress, post form fields from a worker thread, parse the JSON reply into the
 * shared responseCode and responseMessage fields, then hop back to the main thread to hide
 * progress, show the result and ask the hosting activity to reload. Each sender casts the activity
 * to a specific screen class, so it works only when that screen hosts the adapter.
 */
package welberia.salaryconnect.adapter;

import welberia.salaryconnect.constants.Main_url;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.Advance_salary_history;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.Messages_list;
import welberia.salaryconnect.activities.rm.Holiday_management_rm;
import welberia.salaryconnect.dialoges.Connection_dialog;
import welberia.salaryconnect.utils.CShowProgress;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every array passed in is read at the same row index, so each must be at least as long as
 * array_dst, which sets the row count.
 */
public class Adapter_advance_request extends BaseAdapter implements
		OnClickListener {
	private Activity activity;
	/**
	 * array_to is read two ways: getView treats it as a status code ("0", "1" or "2"), while
	 * method_approve_holiday parses it as a dd/MMM/yyyy date.
	 */
	private String[] array_dst, array_from, array_to, array_total,
			array_reason, array_id, array_dstmno, array_aid,array_attendancetype;
	/**
	 * str_type and fromDate are filled by method_approve_holiday with yyyy-MM-dd dates and then
	 * sent as ToDate and FromDate.
	 */
	public String str_type, sort_type;
	String fromDate;
	String mode;
	/**
	 * Static, so every adapter instance shares one inflater and each constructor call overwrites
	 * it with one from its own activity.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * Written by a worker thread and then read inside the Runnable it posts to the main thread. A
	 * newer request overwrites the values left by an older one.
	 */
	String responseCode, responseMessage;
	CShowProgress progress;
	/**
	 * Used here to read stored values such as mobile, circlename, session_id and utype through
	 * get_spdata.
	 */
	BaseActivity baseActivity=new BaseActivity();
	ArrayList<String> itemList = new ArrayList<String>();
	ArrayList<String> secondItemList = new ArrayList<String>();

	public Adapter_advance_request(Activity activity, String[] array_dst,
			String[] array_from, String[] array_to, String[] array_total,
			String[] array_reason, String[] array_id, String[] array_dstmno,
			String[] array_aid,String[] array_attendance, String mode,
			String sort_type) {

		this.activity = activity;
		this.array_dst = array_dst;
		this.array_from = array_from;
		this.array_to = array_to;
		this.array_total = array_total;
		this.array_reason = array_reason;
		this.array_id = array_id;
		this.mode = mode;
		this.array_dstmno = array_dstmno;
		this.array_aid = array_aid;
		this.sort_type = sort_type;
		this.array_attendancetype=array_attendance;
		progress = new CShowProgress();
		inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The choice of action comes from the message text. "Do you want to approve ?" contains
	 * "approve" and sends "Approve", while "Do you want to decline ?" does not, so it sends
	 * "Decline". Both go to the same ApproveAdvanceByRM endpoint for the given row.
	 */
	public void dialog_for_confirmation(final String message,
			final String title, final int position) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(Html.fromHtml(title))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(Html.fromHtml(message))
					.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface arg0,
													int arg1) {
									if (message.contains("approve")) {
										method_submit(Main_url.urll+"ApproveAdvanceByRM",
												"Approve", position);
									} else {
										method_submit(Main_url.urll+"ApproveAdvanceByRM",
												"Decline", position);
									}
								}
							})
					.setNegativeButton("NO",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface arg0,
													int arg1) {
									arg0.cancel();
								}
							});

			Dialog dialog = builder.show();
			// The title divider and title text are looked up by platform resource name and
			// recoloured. If either view is missing, the resulting exception lands in the empty
			// catch, and the dialog stays shown with default styling.
			int dividerID = dialog.getContext().getResources().
					getIdentifier("android:id/titleDivider", null, null);
			View divider = dialog.findViewById(dividerID);
			divider.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
			int textViewID = dialog.getContext().getResources().
					getIdentifier("android:id/alertTitle", null, null);
			TextView tv = (TextView) dialog.findViewById(textViewID);
			tv.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
		} catch (Exception e) {
		}

	}

	/**
	 * The row count comes from array_dst alone.
	 */
	@Override
	public int getCount() {
		return array_dst.length;
	}

	/**
	 * Returns the row index rather than a data object, and callers look up the arrays themselves.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Recycled rows keep whatever colours, visibility and layout sizes an earlier row gave them.
	 * So each branch below has to set those properties again, or the old values show through.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_advancesalary,
					null);
			holder = new ViewHolder();
			holder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
			holder.tv2 = (TextView) convertView.findViewById(R.id.tv2);
			holder.tv3 = (TextView) convertView.findViewById(R.id.tv3);
			holder.tv4 = (TextView) convertView.findViewById(R.id.tv4);
			holder.tv6= (TextView) convertView.findViewById(R.id.tv6);
			holder.tv7= (TextView) convertView.findViewById(R.id.tv7);
			// The original sizes of tv6 and tv7 are captured once at inflation, so a row collapsed
			// in rm mode can be restored when the view is later reused for a non-pending row.
			holder.tv6Height = holder.tv6.getLayoutParams().height;
			holder.tv6Width = holder.tv6.getLayoutParams().width;
			holder.tv7Height = holder.tv7.getLayoutParams().height;
			holder.tv7Width = holder.tv7.getLayoutParams().width;
			holder.tv_dl = (TextView) convertView.findViewById(R.id.tv_dl);
			holder.approveButton = (ImageView) convertView
					.findViewById(R.id.iv_approve);
			holder.declineButton = (ImageView) convertView
					.findViewById(R.id.iv_decline);
			holder.changeImage = (ImageView) convertView
					.findViewById(R.id.iv_changeimage);
			holder.tv5 = (TextView) convertView.findViewById(R.id.tv5);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Hidden on every bind because nothing in this adapter shows it.
		holder.changeImage.setVisibility(View.INVISIBLE);
		holder.tv1.setText(Html.fromHtml(array_dst[position]));

		holder.tv2.setText(Html.fromHtml("<u>Request Date</u>:- "
				+ array_from[position]));
		holder.tv4.setText(Html.fromHtml(array_total[position]));
		holder.tv5.setText(Html.fromHtml("<u>Reason</u>:- " +
				array_reason[position]));
		// Paid and remaining amounts come joined as "paid!remaining"
		if(array_attendancetype[position].contains("!")) {
			// For example, "500!1500" splits into "500" and "1500", which show as "Paid:- Rs.500"
			// and "Remaining:- Rs.1500".
			String[] pasi=  array_attendancetype[position].split("!");
			holder.tv6.setText(Html.fromHtml("<u>Paid</u>:- Rs." + pasi[0]));
			holder.tv7.setText(Html.fromHtml("<u>Remaining</u>:- Rs." +  pasi[1]));
		} else {
			holder.tv6.setText("");
			holder.tv7.setText("");
		}
		holder.tv_dl.setText("(Rs.)");
		holder.tv3.setText(Html.fromHtml("<u>EMI</u>:- " + array_aid[position]));


		// A mode other than "dst" or "rm" matches neither branch and leaves the buttons and
		// colours from the row's last use.
		if (mode.equalsIgnoreCase("dst")) {

			// Status to colour: "1" is dark green, "2" is red and "0" is dark yellow. Any other
			// value keeps the previous text colour.
			if (array_to[position].equals("1")) {
				holder.tv1.setTextColor(activity.getResources().getColor(R.color.dark_green));
			} else if (array_to[position].equals("2")) {

				holder.tv1.setTextColor(activity.getResources().getColor(R.color.red));
			} else if (array_to[position].equals("0")) {
				holder.tv1.setTextColor(activity.getResources().getColor(R.color.darkyellow));
			}

			holder.declineButton.setVisibility(View.INVISIBLE);
			holder.approveButton.setVisibility(View.INVISIBLE);
			// Setting width and height to zero collapses tv1, so in dst mode the colour set above
			// is applied to a view that takes no space.
			holder.tv1.getLayoutParams().height = 0;
			holder.tv1.getLayoutParams().width = 0;

		} else if (mode.equalsIgnoreCase("rm")) {
			// A new listener is attached on each bind, which captures the current position so a
			// recycled view acts on the row it now shows.
			holder.approveButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog_for_confirmation("Do you want to approve ?",
							"Alert", position);
				}
			});

			holder.declineButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog_for_confirmation("Do you want to decline ?",
							"Alert", position);
				}
			});

			holder.tv2.setText(Html.fromHtml("<u>Request Date</u>:- " +
					array_from[position]));

			// Status "0" marks a pending request: the action icons appear and the paid and
			// remaining lines are collapsed to zero size. Any other status hides the icons and
			// restores the sizes saved at inflation.
			if (array_to[position].equals("0")) {
				holder.declineButton.setVisibility(View.VISIBLE);
				holder.approveButton.setVisibility(View.VISIBLE);
				holder.tv6.getLayoutParams().height = 0;
				holder.tv6.getLayoutParams().width = 0;
				holder.tv7.getLayoutParams().height = 0;
				holder.tv7.getLayoutParams().width = 0;
			} else {
				holder.declineButton.setVisibility(View.INVISIBLE);
				holder.approveButton.setVisibility(View.INVISIBLE);
				holder.tv6.getLayoutParams().height = holder.tv6Height;
				holder.tv6.getLayoutParams().width = holder.tv6Width;
				holder.tv7.getLayoutParams().height = holder.tv7Height;
				holder.tv7.getLayoutParams().width = holder.tv7Width;
			}

			if (array_to[position].equals("1")) {
				holder.tv1.setTextColor(activity.getResources().getColor(R.color.dark_green));
			} else if (array_to[position].equals("2")) {
				holder.tv1.setTextColor(activity.getResources().getColor(R.color.red));
			} else if (array_to[position].equals("0")) {
				holder.tv1.setTextColor(activity.getResources().getColor(R.color.darkyellow));
			}

		}

		return convertView;
	}
	/**
	 * Converts the row's from and to dates, posts a holiday action, and on success asks a
	 * Holiday_management_rm host to reload. If date parsing fails, the empty catch keeps the
	 * previous fromDate and str_type values.
	 */
	public void method_approve_holiday(final String url, final String i, final int position) {
		progress.showProgress(activity);
		try {
			// Input dates are read as dd/MMM/yyyy, so a month written as a three-letter name, and
			// written back as yyyy-MM-dd with a two-digit month.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy");
			SimpleDateFormat sdff = new SimpleDateFormat("yyyy-MM-dd");
			Date fromDat = sdf.parse(array_from[position]);
			Date toDet=sdf.parse(array_to[position]);
			 fromDate = sdff.format(fromDat.getTime());
			 str_type = sdff.format(toDet.getTime());
		} catch (Exception e) {
		}
		// The HTTP call runs off the main thread, and every view update is posted back through a
		// Handler on the main looper.
		Thread timerThread = new Thread(new Runnable() {
			public void run() {

				HttpClient client = new DefaultHttpClient();
				try {

					HttpPost httppost = new HttpPost(url);

					List<NameValuePair> pairs = new ArrayList<NameValuePair>(8);
					pairs.add(new BasicNameValuePair("MobileNo",baseActivity.get_spdata(activity,"mobile")));
					pairs.add(new BasicNameValuePair("ActionType", i));
					pairs.add(new BasicNameValuePair("DistributorNo",array_dstmno[position]));
					pairs.add(new BasicNameValuePair("CircleName", baseActivity.get_spdata(activity, "circlename")));
					pairs.add(new BasicNameValuePair("s_key", baseActivity.get_spdata(activity, "session_id")));
					pairs.add(new BasicNameValuePair("HolidayType",array_reason[position]));
					pairs.add(new BasicNameValuePair("FromDate",fromDate));
					pairs.add(new BasicNameValuePair("ToDate",str_type));
					httppost.setEntity(new UrlEncodedFormEntity(pairs));
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					// BasicResponseHandler returns the body as a string and throws for statuses of
					// 300 or above, which sends control to the outer catch.
					String response = client.execute(httppost, responseHandler);
					System.out.println("Response : " + response);

					// The service returns a single object; wrap it so it parses as an array
					try {
						String res = "[" + response + "]";
						JSONArray arr = new JSONArray(res);
						// Since the array holds one wrapped object, the loop runs once. With more
						// elements, the last one's XCNF1 and XCNF2 would win.
						for (int t = 0; t < arr.length(); t++) {
							JSONObject obj = (JSONObject) arr.get(t);
							// In this method a parse failure leaves responseCode and
							// responseMessage as an earlier call stored them.
							responseCode= obj.getString("XCNF1");
							responseMessage= obj.getString("XCNF2");
						}
					} catch (Exception e) {
						}

					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {

						@Override
						public void run() {
							progress.hideProgress();
							// "0X1" is the success code, compared without regard to case.
							if (responseCode.equalsIgnoreCase("0X1")) {
								new Connection_dialog().showAlertDialog(
										activity, "Success!!", responseMessage, true);
								((Holiday_management_rm) activity).leave_requests(Main_url.urll+"GetHolidayRMWise");
							}else {
								new Connection_dialog().showAlertDialog(
										activity, "Oops!!", responseMessage, false);

							}
						}
					});
				} catch (Exception ex) {
					// The exception is copied into a final local so the posted Runnable can read
					// it, and its message is put in front of the connectivity text.
					final Exception ee = ex;
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {

						@Override
						public void run() {
							progress.hideProgress();
							new Connection_dialog().showAlertDialog(activity,
									"Error", ee.getMessage()
											+ "We can not detect any internet connectivity. Please check your internet connection and try again.",
									false);
						}
					});

				} finally {
					// Runs after success or failure, so each call's client is shut down once its
					// request ends.
					client.getConnectionManager().shutdown();
				}
			}
		});
		timerThread.start();
	}

	/**
	 * Sends the advance action chosen in dialog_for_confirmation for one row, using array_id as Id
	 * and array_dstmno as EmployeeId. On success it reloads through an Advance_salary_history
	 * host.
	 */
	public void method_submit(final String url, final String i, final int position) {
		// The progress indicator is shown on the calling thread before the worker starts, and it
		// is hidden in every posted outcome: success, service error or exception.
		progress.showProgress(activity);

		Thread timerThread = new Thread(new Runnable() {
			public void run() {

				HttpClient client = new DefaultHttpClient();
				try {

					HttpPost httppost = new HttpPost(url);

					List<NameValuePair> pairs = new ArrayList<NameValuePair>(6);
					pairs.add(new BasicNameValuePair("MobileNo",baseActivity.get_spdata(activity,"mobile")));
					pairs.add(new BasicNameValuePair("ActionType", i));
					pairs.add(new BasicNameValuePair("Id", array_id[position]));
					pairs.add(new BasicNameValuePair("EmployeeId",array_dstmno[position]));
					pairs.add(new BasicNameValuePair("CircleName", baseActivity.get_spdata(activity, "circlename")));
					pairs.add(new BasicNameValuePair("s_key", baseActivity.get_spdata(activity, "session_id")));

					httppost.setEntity(new UrlEncodedFormEntity(pairs));
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String response = client.execute(httppost, responseHandler);
					System.out.println("Response : " + response);

					// The service returns a single object; wrap it so it parses as an array
					try {
						String res = "[" + response + "]";
						JSONArray arr = new JSONArray(res);
						for (int t = 0; t < arr.length(); t++) {
							JSONObject obj = (JSONObject) arr.get(t);
							responseCode= obj.getString("XCNF1");
							responseMessage= obj.getString("XCNF2");
						}
					} catch (Exception e) {
						// On a parse failure the code is set to null and the message to the
						// exception text, so the check below falls to the "Oops!!" branch.
						responseCode = null;
						responseMessage = e.getMessage();
						}

					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {

						@Override
						public void run() {
							progress.hideProgress();
							// Calling equalsIgnoreCase on the constant handles a null responseCode
							// by returning false instead of throwing.
							if ("0X1".equalsIgnoreCase(responseCode)) {
								new Connection_dialog().showAlertDialog(
										activity, "Success!!", responseMessage, true);
								((Advance_salary_history) activity)
										.leave_requests(Main_url.urll+"GetAdvanceRequestByRM");
							}else {
								new Connection_dialog().showAlertDialog(
										activity, "Oops!!", responseMessage, false);

							}
						}
					});
				} catch (Exception ex) {
					// Any exception from building, sending or reading the request ends up here and
					// shows the same fixed connectivity message.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {

						@Override
						public void run() {
							progress.hideProgress();
							new Connection_dialog()
									.showAlertDialog(
											activity,
											"Error",
											"We can not detect any internet connectivity. Please check your internet connection and try again.",
											false);
						}
					});

				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		});
		timerThread.start();
	}

	/**
	 * Sends a leave or image action. requestType decides which list the Messages_list host reloads
	 * after a success.
	 */
	public void method_submit_leave(final String url, final String i, final int position, final String requestType) {
		progress.showProgress(activity);

		Thread timerThread = new Thread(new Runnable() {
			public void run() {

				HttpClient client = new DefaultHttpClient();
				try {

					HttpPost httppost = new HttpPost(url);

					List<NameValuePair> pairs = new ArrayList<NameValuePair>(7);
					pairs.add(new BasicNameValuePair("MobileNo",baseActivity.get_spdata(activity,"mobile")));
					pairs.add(new BasicNameValuePair("ActionType", i));
					pairs.add(new BasicNameValuePair("Id", array_id[position]));
					// Both DSTMobileNo and TMMobileNo carry the same row's array_dstmno value.
					pairs.add(new BasicNameValuePair("DSTMobileNo",array_dstmno[position]));
					pairs.add(new BasicNameValuePair("TMMobileNo", array_dstmno[position]));
					pairs.add(new BasicNameValuePair("CircleName", baseActivity.get_spdata(activity,"circlename")));
					pairs.add(new BasicNameValuePair("s_key", baseActivity.get_spdata(activity,"session_id")));

					httppost.setEntity(new UrlEncodedFormEntity(pairs));
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String response = client.execute(httppost, responseHandler);
					System.out.println("Response : " + response);

					// The service returns a single object; wrap it so it parses as an array
					try {
						String res = "[" + response + "]";
						JSONArray arr = new JSONArray(res);
						for (int t = 0; t < arr.length(); t++) {
							JSONObject obj = (JSONObject) arr.get(t);
							responseCode= obj.getString("XCNF1");
							responseMessage= obj.getString("XCNF2");
						}
					} catch (Exception e) {
						responseCode = null;
						responseMessage = e.getMessage();
						}

					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {

						@Override
						public void run() {
							progress.hideProgress();
							if ("0X1".equalsIgnoreCase(responseCode)) {
								new Connection_dialog().showAlertDialog(
										activity, "Success!!", responseMessage, true);
								Messages_list messages_list = (Messages_list) activity;
								// Image actions reload an image-approval list, and every other
								// requestType reloads the leave list.
								if(requestType.contains("approve image") || requestType.contains("decline image")) {
									String head = messages_list.getIntent().getStringExtra("heading");
									// The endpoint depends on the heading extra the activity was
									// started with. A "Champ image request" heading uses the
									// stored user type: "D" loads the TM list, "E" loads the RM
									// list, and any other type reloads nothing.
									if(head.contains("Champ image request")) {
										if(baseActivity.get_spdata(activity,"utype").equalsIgnoreCase("D")) {
											messages_list.get_image_request(Main_url.urll+"GetImageForApprovalByTM");
										}else if (baseActivity.get_spdata(activity,"utype").equalsIgnoreCase("E")) {
											messages_list.get_image_request(Main_url.urll+"GetImageForApprovalByRM");
										}

									}else {
										messages_list.get_image_request(Main_url.urll+"GetImageForApprovalOfTMByRM");
									}
								}else {
									messages_list.leave_requests(Main_url.urll+"GetFosLeaveDetailsByTM");
								}
							}else {
								new Connection_dialog().showAlertDialog(
										activity, "Oops!!", responseMessage, false);

							}
						}
					});
				} catch (Exception ex) {
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {

						@Override
						public void run() {
							progress.hideProgress();
							new Connection_dialog()
									.showAlertDialog(
											activity,
											"Error",
											"We can not detect any internet connectivity. Please check your internet connection and try again.",
											false);
						}
					});

				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		});
		timerThread.start();
	}

	/**
	 * Row clicks are handled by the listeners attached in getView, and this override has an empty
	 * body.
	 */
	@Override
	public void onClick(View arg0) {
	}

	/**
	 * mPosition is declared but not read, and onClick has an empty body.
	 */
	private class OnItemClickListener implements OnClickListener {
		private int mPosition;

		@Override
		public void onClick(View view) {
		}
	}

	/**
	 * Cached per inflated row view via setTag, so findViewById runs once per view rather than on
	 * every bind.
	 */
	public static class ViewHolder {
		public TextView tv1, tv2, tv3, tv4, tv5,tv6,tv7,tv_dl;
		/**
		 * These are the layout-param sizes captured at inflation, used to restore tv6 and tv7
		 * after they were collapsed to zero.
		 */
		int tv6Height, tv6Width, tv7Height, tv7Width;
		ImageView approveButton, declineButton, changeImage;
	}
}
