/*
 * Shows an attendance list whose content depends on what get_spdata returns for "utype". Each of
 * the three loader methods posts the values get_spdata returns for "mobile", "session_id" and
 * "circlename" (plus a TM number in one case) to a server endpoint on a worker thread. It parses
 * the JSON reply into parallel String arrays held in fields, then on the UI thread either binds
 * those arrays to an Adapter_attendance or shows the status message. The arrays and
 * statusCode/statusMessage are written by the worker thread and read by the UI runnable that
 * follows it. viewLevel drives the drill-down: for type "E", level 1 lists TMs, a row click loads
 * level 2 for that TM, and Back returns to level 1; other row clicks open a detail activity with
 * that row's values.
 */
package welberia.salaryconnect.activities.tm;

import welberia.salaryconnect.constants.Main_url;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.adapter.Adapter_attendance;
import welberia.salaryconnect.utils.CShowProgress;

import java.util.ArrayList;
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

public class View_attendance extends BaseActivity {
    ListView listView;
	TextView errorText,headerOne,headerTwo,headerThree,headerFour;
    CShowProgress progress;
	/**
	 * Set from the reply's "XCNF1" and "XCNF2" keys on the worker thread and read in the
	 * runUiThread block that follows; "0X1" in statusCode (any case) means the list is shown,
	 * anything else shows statusMessage.
	 */
	String statusCode,statusMessage;
 /**
  * Parallel arrays: index i in each holds one field of list row i. Each loader replaces only the
  * arrays it uses, so arrays from an earlier load can remain alongside new ones.
  */
 String[] distributorNames,distributorNos,fosCounts,presentCounts,absentCounts,imagePaths,officeOpenTimes,officeCloseTimes,addresses,
 workingHours,distributorLatitudes,distributorLongitudes,latitudes,longitudes,checkOutLatitudes,checkOutLongitudes,attendanceTimes,
		 attendanceOutTimes,retailerNames,checkOutDistances,distances,attendanceStatuses,mobileNos,checkOutDistanceList,distanceList;
	/**
	 * Running sums of the per-row counts, written into the extra total row; only get_attendance
	 * and get_tmlists use them.
	 */
	int totalFosCount=0,totalPresent=0,totalAbsent=0;
	/**
	 * "0" is the single-level list for user types other than "C" and "E"; "1" is the TM list and
	 * "2" is one TM's distributor list, both only for type "E".
	 */
	String viewLevel="0";
    public void get_attendance(final String url,final String tmNo)
	{
		// The totals are added to row by row, so they must start at zero or a reload (for example
		// after Back) would add onto the previous sums.
		totalFosCount=0;
		totalPresent=0;
		totalAbsent=0;
		// The list stays hidden until a new adapter is set, so a failed load shows only the error
		// text.
		listView.setVisibility(listView.INVISIBLE);
		errorText.setText("");
		progress.showProgress(View_attendance.this);
		// The HTTP call runs off the main thread; every view change it causes is posted back with
		// runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				try {
					HttpPost httppost = new HttpPost(url);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
					nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(View_attendance.this, "mobile")));
					nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(View_attendance.this, "session_id")));
					nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(View_attendance.this, "circlename")));
					nameValuePairs.add(new BasicNameValuePair("TMNo", tmNo));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					// BasicResponseHandler returns the body as a string and throws for an HTTP
					// status of 300 or more, which lands in the outer catch and shows the
					// connectivity message.
					String response = httpclient.execute(httppost, responseHandler);
					try {
						// Wrapping the body in brackets lets a single JSON object be read as a
						// one-element array. If several elements were present, the last one's
						// status would win.
						JSONArray arry=new JSONArray("["+response+"]");
						JSONObject jo;
						for (int i=0;i<arry.length();i++) {
							jo = (JSONObject)arry.get(i);
							statusCode=jo.getString("XCNF1");
							statusMessage=jo.getString("XCNF2");
							if("0X1".equalsIgnoreCase(statusCode)) {
								String brJson=jo.getString("dstlists");
								try {
									JSONArray arry2=new JSONArray(brJson);
									JSONObject brObj;
									// Each array gets one slot more than there are rows; the last
									// slot becomes the total row filled on the UI thread. With an
									// empty "dstlists" the arrays have length 1 and only a total
									// row of zeros is shown.
									distributorNames=new String[arry2.length()+1];
									distributorNos=new String[arry2.length()+1];
									fosCounts=new String[arry2.length()+1];
									absentCounts=new String[arry2.length()+1];
									presentCounts=new String[arry2.length()+1];
									imagePaths=new String[arry2.length()+1];
									officeOpenTimes=new String[arry2.length()+1];
									officeCloseTimes=new String[arry2.length()+1];
									addresses=new String[arry2.length()+1];
									workingHours=new String[arry2.length()+1];
									latitudes=new String[arry2.length()+1];
									longitudes=new String[arry2.length()+1];
									for (int n=0;n<arry2.length();n++) {
										brObj = (JSONObject) arry2.get(n);
										distributorNames[n] = brObj.getString("DistributorName");
										distributorNos[n] = brObj.getString("DistributorNo");
										fosCounts[n] = brObj.getString("FosCount");
										absentCounts[n] = brObj.getString("TotalAbsent");
										presentCounts[n] = brObj.getString("TotalPresent");
										imagePaths[n] = brObj.getString("imagepath");
										officeOpenTimes[n] = brObj.getString("OfficeOpenTime");
										officeCloseTimes[n] = brObj.getString("OfficeCloseTime");
										addresses[n] = brObj.getString("Address");
										workingHours[n] = brObj.getString("WorkingHours");
										latitudes[n] = brObj.getString("Latitude");
										longitudes[n] = brObj.getString("Longitude");
										// The totals are summed while parsing. A non-numeric count
										// makes Integer.parseInt throw, which ends this loop in
										// the catch below. The slots not yet filled stay null,
										// so the list is not shown.
										totalFosCount = Integer.parseInt(fosCounts[n]) + totalFosCount;
										totalPresent = Integer.parseInt(presentCounts[n]) + totalPresent;
										totalAbsent = Integer.parseInt(absentCounts[n]) + totalAbsent;
									}
								} catch (Exception e) {
									// A missing key or bad row in "dstlists" forces the error
									// branch, while the server's statusMessage is kept for
									// display.
									statusCode=null;
								}
							}
						}

					} catch (Exception ex) {
						// The reply was not the expected JSON, so both values are cleared and the
						// UI runnable takes the error branch.
						statusCode=null;
						statusMessage=null;
					}
					runOnUiThread(new Runnable() {
						public void run() {
							progress.hideProgress();

							if("0X1".equalsIgnoreCase(statusCode)) {
								// The total row sits at the last index, and
								// distributorNames.length is used for every array because all were
								// created with the same size. For example, rows with FosCount "5"
								// and "3", TotalPresent "4" and "2", TotalAbsent "1" and "1" give
								// arrays of length 3, with index 2 holding "<b>8</b>", "<b>6</b>"
								// and "<b>2</b>".
								distributorNames[distributorNames.length-1]="<b>Total</b>";
								distributorNos[distributorNames.length-1]="";
								fosCounts[distributorNames.length-1]="<b>"+totalFosCount+"</b>";
								absentCounts[distributorNames.length-1]="<b>"+totalAbsent+"</b>";
								presentCounts[distributorNames.length-1]="<b>"+totalPresent+"</b>";
								imagePaths[distributorNames.length-1]="";
								officeOpenTimes[distributorNames.length-1]="";
								officeCloseTimes[distributorNames.length-1]="";
								addresses[distributorNames.length-1]="";
								workingHours[distributorNames.length-1]="";
								listView.setVisibility(listView.VISIBLE);
								// distributorNos is passed in three argument positions, and the
								// mode string is "viewattendance".
								Adapter_attendance adapter_attendance=new Adapter_attendance(View_attendance.this,distributorNames,fosCounts,presentCounts,absentCounts,distributorNos,distributorNos,distributorNos,"viewattendance");
								listView.setAdapter(adapter_attendance);
							}else {
								errorText.setText(statusMessage);
							}
						}
					});
				}catch (Exception e) {
					// Any failure in building, sending or reading the request, including a
					// non-success HTTP status, ends here with the fixed connectivity message
					// instead of the server's message.
					runOnUiThread(new Runnable() {
						public void run() {
							progress.hideProgress();
							errorText.setText("We can not detect any internet connectivity. Please check your internet connection and try again.");
						}
					});
				}finally {
					// Runs on both success and failure paths, releasing the client's connections
					// once the thread is done with them.
					httpclient.getConnectionManager().shutdown();
				}
			}}).start();
	}
	/**
	 * Loads the per-person check-in list for user type "C". The arrays are sized exactly to the
	 * rows, with no total row, and clicks on these rows read retailerNames and mobileNos.
	 */
	public void get_attendance_distributor()
	{
		listView.setVisibility(listView.INVISIBLE);
		errorText.setText("");
		progress.showProgress(View_attendance.this);
		new Thread(new Runnable() {
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				try {
					// Unlike get_attendance, the endpoint is fixed here and no "TMNo" field is
					// sent.
					HttpPost httppost = new HttpPost(Main_url.urll+"FosTodayAttendanceList");
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
					nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(View_attendance.this, "mobile")));
					nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(View_attendance.this, "session_id")));
					nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(View_attendance.this, "circlename")));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String response = httpclient.execute(httppost, responseHandler);
					try {
						JSONArray arry=new JSONArray("["+response+"]");
						JSONObject jo;
						for (int i=0;i<arry.length();i++) {
							jo = (JSONObject)arry.get(i);
							statusCode=jo.getString("XCNF1");
							statusMessage=jo.getString("XCNF2");
							if("0X1".equalsIgnoreCase(statusCode)) {
								String brJson=jo.getString("dstlists");
								try {
									JSONArray arry2=new JSONArray(brJson);
									JSONObject brObj;
									distributorLatitudes=new String[arry2.length()];
									distributorLongitudes=new String[arry2.length()];
									latitudes=new String[arry2.length()];
									longitudes=new String[arry2.length()];
									checkOutLatitudes=new String[arry2.length()];
									checkOutLongitudes=new String[arry2.length()];
									attendanceTimes=new String[arry2.length()];
									attendanceOutTimes=new String[arry2.length()];
									retailerNames=new String[arry2.length()];
									checkOutDistances=new String[arry2.length()];
									distances=new String[arry2.length()];
									attendanceStatuses=new String[arry2.length()];
									mobileNos=new String[arry2.length()];
									checkOutDistanceList=new String[arry2.length()];
									distanceList=new String[arry2.length()];
									workingHours=new String[arry2.length()];
									for (int n=0;n<arry2.length();n++) {
										brObj = (JSONObject) arry2.get(n);
										distributorLatitudes[n] = brObj.getString("DistributorLatitude");
										distributorLongitudes[n] = brObj.getString("DistributorLongitude");
										latitudes[n] = brObj.getString("Latitude");
										longitudes[n] = brObj.getString("Longitude");
										checkOutLatitudes[n] = brObj.getString("LatitudeOut");
										checkOutLongitudes[n] = brObj.getString("LongitudeOut");
										attendanceTimes[n] = brObj.getString("Attendance_Time");
										attendanceOutTimes[n] = brObj.getString("AttendanceOut_Time");
										retailerNames[n] = brObj.getString("RetailerName");
										checkOutDistances[n] = brObj.getString("DistanceCheckOut");
										distances[n] = brObj.getString("Distance");
										attendanceStatuses[n] = brObj.getString("Status");
										mobileNos[n] = brObj.getString("MobileNo");
										// These two arrays get the same "DistanceCheckOut" and
										// "Distance" values as checkOutDistances and distances.
										checkOutDistanceList[n] = brObj.getString("DistanceCheckOut");
										distanceList[n] = brObj.getString("Distance");
										// workingHours is also used by the other loaders, so this
										// load replaces whatever they stored there.
										workingHours[n] = brObj.getString("UserWorkingHour");
									}
								} catch (Exception e) {

								}
							}
						}

					} catch (Exception ex) {

					}
					// Parse errors in this method are ignored, so which branch runs depends only
					// on the status value last read.
					runOnUiThread(new Runnable() {
						public void run() {
							progress.hideProgress();

							if("0X1".equalsIgnoreCase(statusCode)) {

								listView.setVisibility(listView.VISIBLE);
								// The mode string is "" here, unlike the "viewattendance" used by
								// the summary lists.
								Adapter_attendance adapter_attendance=new Adapter_attendance(View_attendance.this,retailerNames,attendanceTimes,attendanceOutTimes,workingHours,distances,checkOutDistances,attendanceStatuses,"");
								listView.setAdapter(adapter_attendance);
							}else {
								errorText.setText(statusMessage);
							}
						}
					});
				}catch (Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							progress.hideProgress();
							errorText.setText("We can not detect any internet connectivity. Please check your internet connection and try again.");
						}
					});
				}finally {
					httpclient.getConnectionManager().shutdown();
				}
			}}).start();
	}
	/**
	 * Loads the TM-level summary (viewLevel "1") for user type "E". Row layout, total row and
	 * error handling match get_attendance, but names and numbers come from "TMName" and "TMNo".
	 */
	public void get_tmlists()
	{
		totalFosCount=0;
		totalPresent=0;
		totalAbsent=0;
		listView.setVisibility(listView.INVISIBLE);
		errorText.setText("");
		progress.showProgress(View_attendance.this);
		new Thread(new Runnable() {
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				try {
					HttpPost httppost = new HttpPost(Main_url.urll+"RMWiseTMWiseViewAttendance");
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
					nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(View_attendance.this, "mobile")));
					nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(View_attendance.this, "session_id")));
					nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(View_attendance.this, "circlename")));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String response = httpclient.execute(httppost, responseHandler);
					try {
						JSONArray arry=new JSONArray("["+response+"]");
						JSONObject jo;
						for (int i=0;i<arry.length();i++) {
							jo = (JSONObject)arry.get(i);
							statusCode=jo.getString("XCNF1");
							statusMessage=jo.getString("XCNF2");
							if("0X1".equalsIgnoreCase(statusCode)) {
								String brJson=jo.getString("dstlists");
								try {
									JSONArray arry2=new JSONArray(brJson);
									JSONObject brObj;
									distributorNames=new String[arry2.length()+1];
									distributorNos=new String[arry2.length()+1];
									fosCounts=new String[arry2.length()+1];
									absentCounts=new String[arry2.length()+1];
									presentCounts=new String[arry2.length()+1];
									imagePaths=new String[arry2.length()+1];
									officeOpenTimes=new String[arry2.length()+1];
									officeCloseTimes=new String[arry2.length()+1];
									addresses=new String[arry2.length()+1];
									workingHours=new String[arry2.length()+1];
									for (int n=0;n<arry2.length();n++) {
										brObj = (JSONObject) arry2.get(n);
										distributorNames[n] = brObj.getString("TMName");
										distributorNos[n] = brObj.getString("TMNo");
										fosCounts[n] = brObj.getString("FosCount");
										absentCounts[n] = brObj.getString("TotalAbsent");
										presentCounts[n] = brObj.getString("TotalPresent");
										// TM rows carry no image, office times, address or working
										// hours, so empty strings fill those columns. latitudes
										// and longitudes are not touched here.
										imagePaths[n] = "";
										officeOpenTimes[n] = "";
										officeCloseTimes[n] = "";
										addresses[n] = "";
										workingHours[n] = "";
										totalFosCount = Integer.parseInt(fosCounts[n]) + totalFosCount;
										totalPresent = Integer.parseInt(presentCounts[n]) + totalPresent;
										totalAbsent = Integer.parseInt(absentCounts[n]) + totalAbsent;
									}
								} catch (Exception e) {
									statusCode=null;
								}
							}
						}

					} catch (Exception ex) {
						statusCode=null;
						statusMessage=null;
					}
					runOnUiThread(new Runnable() {
						public void run() {
							progress.hideProgress();

							if("0X1".equalsIgnoreCase(statusCode)) {
								distributorNames[distributorNames.length-1]="<b>Total</b>";
								distributorNos[distributorNames.length-1]="";
								fosCounts[distributorNames.length-1]="<b>"+totalFosCount+"</b>";
								absentCounts[distributorNames.length-1]="<b>"+totalAbsent+"</b>";
								presentCounts[distributorNames.length-1]="<b>"+totalPresent+"</b>";
								imagePaths[distributorNames.length-1]="";
								officeOpenTimes[distributorNames.length-1]="";
								officeCloseTimes[distributorNames.length-1]="";
								addresses[distributorNames.length-1]="";
								workingHours[distributorNames.length-1]="";
								listView.setVisibility(listView.VISIBLE);
								Adapter_attendance adapter_attendance=new Adapter_attendance(View_attendance.this,distributorNames,fosCounts,presentCounts,absentCounts,distributorNos,distributorNos,distributorNos,"viewattendance");
								listView.setAdapter(adapter_attendance);
							}else {
								errorText.setText(statusMessage);
							}
						}
					});
				}catch (Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							progress.hideProgress();
							errorText.setText("We can not detect any internet connectivity. Please check your internet connection and try again.");
						}
					});
				}finally {
					httpclient.getConnectionManager().shutdown();
				}
			}}).start();
	}
	/**
	 * Back at level 2 returns to the TM list by restoring the level-1 header and title, then
	 * reloading it. At any other level the activity's normal Back handling runs.
	 */
	@Override
	public void onBackPressed() {
		if(viewLevel.equalsIgnoreCase("2")) {
			headerOne.setText("TL Name");
			tv_head.setText("View Attendance");
			viewLevel="1";
			get_tmlists();
		}else {
			super.onBackPressed();
		}
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates this screen's layout into frameLayout, and sets the title through tv_head; both
        // come from BaseActivity.
        getLayoutInflater().inflate(R.layout.activity_v_iew__attendance, frameLayout);
		tv_head.setText("View Attendance");
		listView=(ListView)findViewById(R.id.lv_dist);
        errorText=(TextView)findViewById(R.id.tv_error);
		headerOne=(TextView)findViewById(R.id.h1);
		headerTwo=(TextView)findViewById(R.id.h2);
		headerThree=(TextView)findViewById(R.id.h3);
		headerFour=(TextView)findViewById(R.id.h4);
        progress=new CShowProgress();
		// Rows are used by position, so the position must index the arrays filled by the most
		// recent load.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				if(get_spdata(View_attendance.this,"utype").equalsIgnoreCase("C")) {
					Intent intent=new Intent(getApplicationContext(),Single_fos_details.class);
					// retailerNames and mobileNos are filled only by get_attendance_distributor,
					// which is the loader used for type "C".
					intent.putExtra("name",retailerNames[position]);
					intent.putExtra("mobile",mobileNos[position]);
					startActivity(intent);
				 }else {
					// At level 1 a row is a TM. Its name becomes the title, its number is sent as
					// "TMNo", and the level moves to 2 before the load starts, so Back can return
					// to level 1.
					if(viewLevel.equalsIgnoreCase("1")) {
						tv_head.setText(distributorNames[position]);
						viewLevel="2";
						headerOne.setText("Shop");
						get_attendance(Main_url.urll+"RMWiseTMWiseDistributorWiseViewAttendance",distributorNos[position]);
					}else {
						// This is reached at level "0" or "2".
						Intent intent = new Intent(View_attendance.this, Distributor_withfos.class);
						intent.putExtra("name", distributorNames[position]);
						intent.putExtra("mobile", distributorNos[position]);
						intent.putExtra("image", imagePaths[position]);
						intent.putExtra("OfficeOpenTime", officeOpenTimes[position]);
						intent.putExtra("OfficeCloseTime", officeCloseTimes[position]);
						intent.putExtra("address", addresses[position]);
						// latitudes and longitudes are set per row only by get_attendance, which
						// is the loader for levels 0 and 2, the levels that reach this branch.
						intent.putExtra("Latitude", latitudes[position]);
						intent.putExtra("Longitude", longitudes[position]);
						intent.putExtra("workinghour", workingHours[position]);
						intent.putExtra("FosCount", fosCounts[position]);
						startActivity(intent);
					}
				}
			}
		});

		// The user type picks the headers and the first load: "C" gets the check-in list, "E"
		// starts at the TM list (level 1), and every other type stays at level 0 with the
		// TMWiseViewAttendance summary.
		if(get_spdata(View_attendance.this,"utype").equalsIgnoreCase("C")) {
			headerOne.setText("Champ");
			headerTwo.setText("Check-In");
			headerThree.setText("Check-Out");
			headerFour.setText("Working Hrs.");
			get_attendance_distributor();
		}else if(get_spdata(View_attendance.this,"utype").equalsIgnoreCase("E")) {
			headerOne.setText("TL Name");
			viewLevel="1";
			get_tmlists();
		}else {
			// An empty TM number is sent here, since this view is not scoped to a single TM.
			get_attendance(Main_url.urll+"TMWiseViewAttendance","");
		}
    }

}
