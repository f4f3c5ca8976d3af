/*
 * Shows a tabbed list of advance-salary requests filtered by approval status, with an add button
 * for some user types. onCreate wires three tabs. Each tab sets selectedTab to "0", "1" or "2",
 * restyles all tabs and calls leave_requests with an endpoint chosen by the stored utype.
 * leave_requests clears the shared lists and posts session values on a background thread. The
 * worker fills the lists from matching records, then the UI thread copies them into parallel
 * arrays for an Adapter_advance_request. The status and message fields carry the server result
 * from the worker thread to that UI callback.
 */
package welberia.salaryconnect.activities.common;

import welberia.salaryconnect.constants.Main_url;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.adapter.Adapter_advance_request;
import welberia.salaryconnect.dialoges.Advance_request;
import welberia.salaryconnect.utils.CShowProgress;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Advance_salary_history extends BaseActivity {

	FloatingActionButton addQueryButton;
	LinearLayout searchLayout, searchBar;
	ImageView searchIcon;
	EditText searchField;
	ListView listView;
	TextView errorText, pendingTab, approvedTab, rejectedTab;
	CShowProgress csp;
	String status, message;
	/**
	 * Parallel arrays rebuilt on each successful load from the lists below; index i in every array
	 * describes the same request.
	 */
	String[] retailerArray, mobileArray, dateAddedArray, statusArray,
			amountArray, messageArray, querySnoArray, installmentArray, PaidRemainingArray;
	/**
	 * Parallel lists filled by the worker thread, with one entry per accepted record in each, read
	 * back by the UI callback.
	 */
	ArrayList<String> retailerList = new ArrayList<>();
	ArrayList<String> mobileList = new ArrayList<>();
	ArrayList<String> dateList = new ArrayList<>();
	ArrayList<String> statusList = new ArrayList<>();
	ArrayList<String> amountList = new ArrayList<>();
	ArrayList<String> messageList = new ArrayList<>();
	ArrayList<String> querySnoList = new ArrayList<>();
	ArrayList<String> installmentList = new ArrayList<>();
	ArrayList<String> paidremainingList = new ArrayList<>();

	/**
	 * Approval status code that records must match: "0", "1" or "2" for the pending, approved and
	 * rejected tabs. It is also passed to the adapter.
	 */
	String selectedTab = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getLayoutInflater().inflate(R.layout.activity_messages_list,
				frameLayout);
		// The heading extra is parsed as HTML, so markup passed by the caller is rendered in the
		// title.
		tv_head.setText(Html.fromHtml(getIntent().getStringExtra("heading")));
		addQueryButton = (FloatingActionButton) findViewById(R.id.fb_addquery);
		addQueryButton.setVisibility(View.VISIBLE);
		csp = new CShowProgress();
		listView = (ListView) findViewById(R.id.lv_messages);
		searchBar = (LinearLayout) findViewById(R.id.rl_searchby);
		errorText = (TextView) findViewById(R.id.tv_error);
		searchLayout = (LinearLayout) findViewById(R.id.ll_search2);
		searchIcon = (ImageView) findViewById(R.id.iv_search);
		searchField = (EditText) findViewById(R.id.et_search);
		pendingTab = (TextView) findViewById(R.id.tv_b1);
		approvedTab = (TextView) findViewById(R.id.tv_b2);
		rejectedTab = (TextView) findViewById(R.id.tv_b3);
		// Only users whose stored utype is B or D keep the add button; others get INVISIBLE, which
		// hides it but keeps its layout space.
		if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("B")
        || get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")){
			
		}else{
			addQueryButton.setVisibility(View.INVISIBLE);
		}
		// Each tab handler restyles all three tabs, then reloads. Filtering by status happens on
		// the client, so every tab calls the same endpoint.
		pendingTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				selectedTab = "0";
				pendingTab
						.setBackground(getResources()
								.getDrawable(
										R.drawable.tab_selected));
				approvedTab.setBackgroundColor(getResources().getColor(
						R.color.transparent));
				pendingTab.setTextColor(getResources()
						.getColor(R.color.black));
				approvedTab.setTextColor(getResources()
						.getColor(R.color.gray));

				rejectedTab.setBackgroundColor(getResources().getColor(
						R.color.transparent));
				rejectedTab
						.setTextColor(getResources().getColor(R.color.gray));
				// utype B or D reads from GetAdvanceRequest; other users call
				// GetAdvanceRequestByRM.
				if (get_spdata(getApplicationContext(), "utype")
						.equalsIgnoreCase("B")
	            || get_spdata(getApplicationContext(), "utype")
					.equalsIgnoreCase("D")){
					
				
				leave_requests(Main_url.urll+"GetAdvanceRequest");
				}else{
				leave_requests(Main_url.urll+"GetAdvanceRequestByRM");

				}
			}
		});

		approvedTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				selectedTab = "1";
				approvedTab
						.setBackground(getResources()
								.getDrawable(
										R.drawable.tab_selected));
				pendingTab.setBackgroundColor(getResources().getColor(
						R.color.transparent));
				pendingTab.setTextColor(getResources()
						.getColor(R.color.gray));
				approvedTab.setTextColor(getResources().getColor(
						R.color.black));

				rejectedTab.setBackgroundColor(getResources().getColor(
						R.color.transparent));
				rejectedTab
						.setTextColor(getResources().getColor(R.color.gray));
				if (get_spdata(getApplicationContext(), "utype")
						.equalsIgnoreCase("B") 
						|| get_spdata(getApplicationContext(), "utype")
								.equalsIgnoreCase("D")){
					
				
				leave_requests(Main_url.urll+"GetAdvanceRequest");
				}else{
				leave_requests(Main_url.urll+"GetAdvanceRequestByRM");

				}
			}
		});

		rejectedTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				selectedTab = "2";
				rejectedTab.setBackground(getResources().getDrawable(
						R.drawable.tab_selected));
				pendingTab.setBackgroundColor(getResources().getColor(
						R.color.transparent));
				pendingTab.setTextColor(getResources()
						.getColor(R.color.gray));
				rejectedTab.setTextColor(getResources().getColor(
						R.color.black));

				approvedTab.setBackgroundColor(getResources().getColor(
						R.color.transparent));
				approvedTab.setTextColor(getResources()
						.getColor(R.color.gray));
				if (get_spdata(getApplicationContext(), "utype")
						.equalsIgnoreCase("B") || get_spdata(getApplicationContext(), "utype")
								.equalsIgnoreCase("D")){
					
				
				leave_requests(Main_url.urll+"GetAdvanceRequest");
				}else{
				leave_requests(Main_url.urll+"GetAdvanceRequestByRM");

				}
			}
		});
		
		// The initial state mirrors a click on the pending tab, so the first load filters on
		// status "0".
		selectedTab = "0";
		pendingTab.setBackground(getResources().getDrawable(
						R.drawable.tab_selected));
		approvedTab.setBackgroundColor(getResources().getColor(R.color.transparent));
		pendingTab.setTextColor(getResources().getColor(R.color.black));
		approvedTab.setTextColor(getResources().getColor(R.color.gray));

		rejectedTab.setBackgroundColor(getResources().getColor(
						R.color.transparent));
		rejectedTab.setTextColor(getResources().getColor(R.color.gray));
		if (get_spdata(getApplicationContext(), "utype")
				.equalsIgnoreCase("B") || get_spdata(getApplicationContext(), "utype")
						.equalsIgnoreCase("D")) {
			
		
		leave_requests(Main_url.urll+"GetAdvanceRequest");
		}else{
		leave_requests(Main_url.urll+"GetAdvanceRequestByRM");

		}

		addQueryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the request dialog bound to this activity.
				Advance_request aq = new Advance_request();
				aq.show_dialog_method(Advance_salary_history.this);
			}

		});

	}
	/**
	 * Loads requests from url and shows those matching selectedTab. It must be called on the UI
	 * thread, since it touches views before starting the worker.
	 */
	public void leave_requests(final String url) {
		// The lists are cleared here, on the UI thread, before the worker appends, so each load
		// starts from empty lists.
		retailerList.clear();
		mobileList.clear();
		dateList.clear();
		statusList.clear();
		amountList.clear();
		messageList.clear();
		querySnoList.clear();
		installmentList.clear();
		paidremainingList.clear();

		csp.showProgress(Advance_salary_history.this);
		listView.setVisibility(View.INVISIBLE);
		errorText.setText("");
		// Network work runs off the UI thread; the lists and the status and message fields are
		// shared with the callback below.
		new Thread(new Runnable() {

			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				try {
					// Making HTTP Request
					HttpPost httppost = new HttpPost(url);
					// The form fields are session values read through get_spdata under the keys
					// mobile, session_id and circlename.
					List<NameValuePair> pairs = new ArrayList<NameValuePair>(3);
					pairs.add(new BasicNameValuePair("MobileNo",
							get_spdata(Advance_salary_history.this, "mobile")));
					pairs.add(new BasicNameValuePair("s_key",
							get_spdata(Advance_salary_history.this, "session_id")));

					pairs.add(new BasicNameValuePair("CircleName",
							get_spdata(Advance_salary_history.this, "circlename")));

					// Url Encoding the POST parameters
					httppost.setEntity(new UrlEncodedFormEntity(pairs));

					// BasicResponseHandler returns the body as text and throws for a status of 300
					// or above. That failure lands in the outer catch and shows Network Error.
					String response = httpclient.execute(httppost,
							new BasicResponseHandler());
					try {
						// Wrapping the body in brackets lets a single JSON object parse as a
						// one-element array, so this loop handles an object response.
						JSONArray jarray = new JSONArray("[" + response + "]");
						for (int i = 0; i < jarray.length(); i++) {

							JSONObject responce_json = (JSONObject) jarray
									.get(i);
							status = responce_json.getString("XCNF1");
							message = responce_json.getString("XCNF2");

							// Only status 0X1 reads dstlists. Any other status leaves the lists
							// empty, and its message is shown later.
							if (status.equalsIgnoreCase("0X1")) {
								String dstlists = responce_json
										.getString("dstlists");

								try {
									// dstlists holds a JSON array encoded as a string, so it is
									// parsed a second time.
									JSONArray dst_array = new JSONArray(
											dstlists);
									for (int j = 0; j < dst_array.length(); j++) {
										JSONObject dst_json = (JSONObject) dst_array
												.get(j);

										// Keep only the requests whose status matches the selected tab
										if (dst_json
												.getString("ApproveStatus")
												.equalsIgnoreCase(selectedTab)) {
											
											// For utype B or D the name column is left blank.
											// Otherwise the record's own utype adds a (FOS) or
											// (TM) suffix to RetailerName.
											if(get_spdata(getApplicationContext(), "utype")
											.equalsIgnoreCase("B") ||
											get_spdata(getApplicationContext(), "utype")
											.equalsIgnoreCase("D"))
											{
												
												retailerList.add("");
											}else{
												if(dst_json
												.getString("utype").equalsIgnoreCase("B"))
												{
													retailerList.add(dst_json.getString("RetailerName") + " (FOS)");
												}else if(dst_json
												.getString("utype").equalsIgnoreCase("D"))
												{
													retailerList.add(dst_json.getString("RetailerName") + " (TM)");
												}else{
													retailerList.add(dst_json.getString("RetailerName"));
													
												}
											}
											mobileList.add(dst_json
													.getString("MobileNo"));
											dateList.add(dst_json
													.getString("AddedOn"));
											statusList.add(dst_json
													.getString("ApproveStatus"));
											amountList.add(dst_json
													.getString("AdvanceAmount"));
											messageList.add(dst_json
													.getString("Reason"));
											querySnoList.add(dst_json
													.getString("Id"));
														// Example: Installment 3 and AmountPerMonth 500 give
														// "3 Month(s) ,<u>Rs.500</u>", an HTML string with
														// the amount underlined.
														installmentList.add(dst_json.getString("Installment")+" Month(s) ,<u>Rs."+dst_json.getString("AmountPerMonth")+"</u>");
														// Paid and remaining amounts share one string joined
														// by '!'; for example, 1000 and 2000 become
														// "1000!2000".
														paidremainingList.add(dst_json.getString("AmountPaid") + "!" + dst_json.getString("Remaining"));

										}

									}
								} catch (Exception e) {

								}

							}

						}
					} catch (Exception e) {
						// Clearing both makes the UI callback take the error branch; with message
						// null, the error text is set to null.
						status = null;
						message = null;
					}

					// Views may only be changed on the UI thread, so the results are handed over
					// here.
					runOnUiThread(new Runnable() {

						public void run() {
							csp.hideProgress();
							// The constant comes first, so a null status from the catch above
							// yields false instead of throwing.
							if ("0X1".equalsIgnoreCase(status)) {

								listView.setVisibility(View.VISIBLE);
								// The arrays are sized from retailerList; toArray fills the given
								// array in place when the list fits.
								retailerArray = new String[retailerList.size()];
								mobileArray = new String[retailerList.size()];
								dateAddedArray = new String[retailerList.size()];
								statusArray = new String[retailerList.size()];
								amountArray = new String[retailerList.size()];
								messageArray = new String[retailerList.size()];
								querySnoArray = new String[retailerList.size()];
								installmentArray = new String[retailerList.size()];
								PaidRemainingArray = new String[retailerList.size()];

								retailerArray = retailerList
										.toArray(retailerArray);
								mobileArray = mobileList
										.toArray(mobileArray);
								dateAddedArray = dateList
										.toArray(dateAddedArray);
								statusArray = statusList
										.toArray(statusArray);
								amountArray = amountList
										.toArray(amountArray);
								messageArray = messageList
										.toArray(messageArray);
								querySnoArray = querySnoList
										.toArray(querySnoArray);
									installmentArray=installmentList.toArray(installmentArray);
									PaidRemainingArray=paidremainingList.toArray(PaidRemainingArray);
	
								if (get_spdata(getApplicationContext(), "utype")
				.equalsIgnoreCase("B") || get_spdata(getApplicationContext(), "utype")
				.equalsIgnoreCase("D")) {
							// The adapter is told which view to render: dst for utype B or D, rm
							// otherwise, plus the current tab code.
							Adapter_advance_request advance_request_adapter=new Adapter_advance_request(Advance_salary_history.this,retailerArray, dateAddedArray, statusArray, amountArray, messageArray, querySnoArray, mobileArray, installmentArray, PaidRemainingArray,"dst",selectedTab);			
								listView.setAdapter(advance_request_adapter);
								}else{
								Adapter_advance_request advance_request_adapter=new Adapter_advance_request(Advance_salary_history.this,retailerArray, dateAddedArray, statusArray, amountArray, messageArray, querySnoArray, mobileArray, installmentArray, PaidRemainingArray,"rm",selectedTab);			
								listView.setAdapter(advance_request_adapter);
								}
								// An empty result still installs an empty adapter, which replaces
								// the old rows, and then adds this note.
								if(retailerList.size()<=0)
								{
									errorText.setText("No Data Found");
								}
							} else {
								errorText.setText(message);
							}
						}
					});
				} catch (Exception e) {
					// Network or HTTP failures only hide the progress and show a fixed message;
					// the list stays invisible from the start of the load.
					runOnUiThread(new Runnable() {

						public void run() {
							csp.hideProgress();
							errorText.setText("Network Error");
						}
					});

				} finally {
					// This runs on success and failure alike and releases this call's connections;
					// each load creates a new client.
					httpclient.getConnectionManager().shutdown();
				}
			}

		}).start();

	}


}
