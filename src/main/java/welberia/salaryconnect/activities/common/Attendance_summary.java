/*
 * Shows fourteen attendance counts as labelled tiles in a grid. onCreate picks a server endpoint
 * from the stored user type and calls get_count. get_count posts the stored mobile number, session
 * key and circle name on a background thread and copies the reply's counts into years. Back on the
 * UI thread it binds years and month through Adapter_attendance_status, or shows the server
 * message. A message mentioning "Session" also wipes stored preferences and restarts at
 * LoginActivity. Tapping a tile opens Messages_list with that tile's label in the heading.
 */
package welberia.salaryconnect.activities.common;

import welberia.salaryconnect.constants.Main_url;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.adapter.Adapter_attendance_status;
import welberia.salaryconnect.dialoges.Connection_dialog;
import welberia.salaryconnect.utils.CShowProgress;

import com.github.rtoshiro.secure.SecureSharedPreferences;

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

public class Attendance_summary extends BaseActivity {
	TextView errorText;
	

	GridView summaryGrid;
	CShowProgress progress;

	String statusCode;
	String statusMessage;

	/**
	 * Index i of years is the count shown under label month[i]. Both arrays must stay fourteen
	 * long and in the same order, because the adapter and the click handler address them by grid
	 * position.
	 */
	String[] years={"0","0","0","0","0","0","0","0","0","0","0","0","0","0"};
	String[] month={"Total Champ","Activated","Pending","Removed","Registered\n(Login)","Not Registered\n(Not Login)","Present","Not Marked","Not on Time\n& Not on Location","On Time &\nOn Location","Late","Far from Office","On Leave","Weekly Off"};

	/**
	 * Returns at once; the request runs on a new thread. statusCode and statusMessage are written
	 * there and read later inside the runOnUiThread block.
	 */
	public void get_count(final String url){
		progress.showProgress(Attendance_summary.this);
		errorText.setText("");
		new Thread(new Runnable() {

			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				try
				{
					HttpPost httppost = new HttpPost(url);
					// Add your data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);

					nameValuePairs.add(new BasicNameValuePair("MobileNo",get_spdata(Attendance_summary.this, "mobile")));
					nameValuePairs.add(new BasicNameValuePair("s_key",get_spdata(Attendance_summary.this, "session_id")));
					nameValuePairs.add(new BasicNameValuePair("CircleName",get_spdata(Attendance_summary.this,"circlename")));
					nameValuePairs.add(new BasicNameValuePair("ActionType","ALL"));


					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Execute HTTP Post Request
					String response = httpclient.execute(httppost,new BasicResponseHandler());

					System.out.println("Response : " + response);
					String object;

					try {
						// The reply is wrapped in brackets so a single JSON object parses as a
						// one-element array, so this loop normally runs once.
						JSONArray j = new JSONArray("["+response+"]");
						for(int i=0; i<j.length(); i++){
							JSONObject k = (JSONObject) j.get(i);
							statusCode=k.getString("XCNF1");
							statusMessage=k.getString("XCNF2");

							// Counts are read from the "dstlists" array only when the status
							// equals "0X1"; any other status leaves years unchanged.
							if(statusCode.equalsIgnoreCase("0X1")){
								object=k.getString("dstlists");
								JSONArray array;
								try{
									array = new JSONArray(object);
									// Each entry overwrites all fourteen slots, so with several
									// entries the last one wins. An empty list keeps the initial
									// "0" values.
									for(int o=0; o<array.length(); o++){
										JSONObject l = (JSONObject) array.get(o);

									years[0]=l.getString("AllFosCount");
									years[1]=l.getString("ActiveApprovedByTmCount");
									years[2]=l.getString("PendingApprovedByTmCount");
									years[3]=l.getString("DeActiveApprovedByTmCount");
									years[4]=l.getString("LoginRegisteredCount");
									years[5]=l.getString("LoginNotRegisteredCount");
									years[6]=l.getString("TotalPresent");
									years[7]=l.getString("TotalNotMarked");
									years[8]=l.getString("TotalPresentNotOnLocationAndNotOnTime");
									years[9]=l.getString("TotalPresentOnLocationAndOnTime");
									years[10]=l.getString("Late");
									years[11]=l.getString("FarFromLocation");
									years[12]=l.getString("Leave");
									years[13]=l.getString("WeeklyOff");

									}
								}catch(Exception e){

								}
							}
						}
					} catch (Exception e)
					{
						// Rethrowing sends a malformed reply to the outer catch, which reports it
						// with the same connectivity dialog as a network failure.
						throw e;
					}

					runOnUiThread(new Runnable() {

						public void run() {
							progress.hideProgress();
							if(statusCode.equalsIgnoreCase("0X1"))
							{

								Adapter_attendance_status adapter_attendance_status=new Adapter_attendance_status(Attendance_summary.this, years, month);
								summaryGrid.setAdapter(adapter_attendance_status);
							}else{
								// Clears all secure preferences and starts LoginActivity with
								// CLEAR_TASK and NEW_TASK so the back stack is dropped. The error
								// dialog and text are still set on this activity afterwards.
								if(statusMessage.contains("Session"))
								{
									new SecureSharedPreferences(Attendance_summary.this).edit().clear().commit();
									Intent logout=new Intent(Attendance_summary.this, LoginActivity.class);
									logout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
									logout.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(logout);
								}
								Connection_dialog dialog=new Connection_dialog();
								dialog.showAlertDialog(Attendance_summary.this, "Oops!!", statusMessage, false);
								errorText.setText(statusMessage);
							}
						}
					});



				}
				catch(Exception j)
				{
					runOnUiThread(new Runnable() {

						public void run() {
							progress.hideProgress();
							Connection_dialog dialog=new Connection_dialog();
							dialog.showAlertDialog(Attendance_summary.this, "Error", "We can not detect any internet connectivity. Please check your internet connection and try again.", false);
						}
					});


				}
				finally
				{
					// Runs on both the success and the failure path, so the connection manager is
					// released either way.
					httpclient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getLayoutInflater().inflate(R.layout.activity_attendance_summary, frameLayout);
		tv_head.setText("Attendance Summary");

		progress=new CShowProgress();

		errorText=(TextView)findViewById(R.id.tv_error);
		summaryGrid=(GridView)findViewById(R.id.gv_summary);
		
		// Types "C", "D", "E" and "F" each map to an endpoint path appended to Main_url.urll. Any
		// other value, including "" when nothing is stored, sends no request and leaves the grid
		// empty.
		if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("C") ) 
		{
			get_count(Main_url.urll+"DistributorDashBoardFosAttendanceCountNew1");
		}else if(get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D"))
		{
			get_count(Main_url.urll+"TMDashBoardFosAttendanceCountNew1");	
		}else if(get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("E"))
		{
			get_count(Main_url.urll+"RMDashBoardFosAttendanceCountNew1");
		}else if(get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("F"))
		{
			get_count(Main_url.urll+"ZMDashBoardFosAttendanceCountNew1");		
		}
				
		
		summaryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				
				Intent intent=new Intent(getApplicationContext(), Messages_list.class);
				// The heading is HTML markup; month[position] assumes grid positions line up with
				// month indices.
				intent.putExtra("heading", "Champ:<small><font color=#00afc2>  "+month[position]+"</small>");
				startActivity(intent);

			}
		});
		
	}

}
