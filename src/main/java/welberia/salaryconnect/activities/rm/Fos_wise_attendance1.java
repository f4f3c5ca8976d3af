/*
 * Fetches a per-distributor attendance summary from the server and shows it in a grid. The
 * endpoint is chosen by the stored user type. onCreate binds the views, stores today's date in
 * monthDate and calls get_fos. get_fos posts the request on a worker thread and parses the reply
 * into five parallel arrays. It then switches to the UI thread to build the adapter or show an
 * error. The worker thread and the UI callbacks share those arrays and the status and message
 * fields.
 */
package welberia.salaryconnect.activities.rm;

import welberia.salaryconnect.constants.Main_url;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.tm.Fos_wise_attendance;
import welberia.salaryconnect.adapter.Adapter_foswiseattendance;
import welberia.salaryconnect.utils.CShowProgress;
import welberia.salaryconnect.utils.MovableFloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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

public class Fos_wise_attendance1 extends BaseActivity {

	Adapter_foswiseattendance adapter;
	LinearLayout searchPanel,searchByLayout;
	CShowProgress progress;
	EditText searchEdit;
	MovableFloatingActionButton addDistributorButton;
	String monthDate;
	ProgressBar progressBar;
	TextView errorText;
	GridView gridView;
	/**
	 * These sample entries are replaced only when a reply has status 0X1 and a parsable dstlists
	 * array; until then the click handler would index these values.
	 */
	String[] distributorNames = {"Radhe","Aadhe","fgtdyfdh vbgd","dftydr"};
	String[] distributorNos = {"Radhe","Aadhe","",""};
	String[] imagePaths = {"Radhe","Aadhe","",""};
	String[] percentages = {"Radhe","Aadhe","fghfr fg","fgthfy vcghnrfyf h"};
	String[] activeEmployees = {"Radhe","Aadhe","fghfr fg","fgthfy vcghnrfyf h"};
	String status,message;
	String searchState = "before_search";
	ArrayList<String> selectedItems = new ArrayList<String>();
	String layoutMode = "1";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		getLayoutInflater().inflate(R.layout.activity_distributor_list, frameLayout); 
		tv_head.setText(getIntent().getStringExtra("name"));
		gridView = (GridView) findViewById(R.id.gv_bakery);
		errorText = (TextView) findViewById(R.id.tv_error);
		progressBar = (ProgressBar) findViewById(R.id.pb_bakery);
		searchEdit = (EditText) findViewById(R.id.et_search);
		addDistributorButton = (MovableFloatingActionButton) findViewById(R.id.fb_add_distributor);
		addDistributorButton.setVisibility(View.INVISIBLE);
		searchPanel = (LinearLayout) findViewById(R.id.ll_searchpannel);
		searchByLayout = (LinearLayout)findViewById(R.id.rl_searchby);
		progress = new CShowProgress();
		layoutMode = "2";
		// Zero width and height hide the search-by row while it keeps its visibility setting.
		searchByLayout.getLayoutParams().height = 0;
		searchByLayout.getLayoutParams().width = 0;
		
		// monthDate holds the full current date as zero-padded year-month-day, not just a month,
		// and is sent as the MonthDate field.
		Date c = Calendar.getInstance().getTime();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		monthDate = df.format(c);
		
		// User type E uses the RM/TM summary endpoint and F the ZM/RM/TM one; for any other type
		// no request is made and the screen stays as inflated.
		if(get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("E"))
		{
			get_fos(Main_url.urll+"RMTMDistrbutorAttendanceSummary");
		}else
		if(get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("F"))
		{
			get_fos(Main_url.urll+"ZMRMTMDistrbutorAttendanceSummary");
		}
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				
				Intent ins = new Intent(getApplicationContext(), Fos_wise_attendance.class);
				// arg2 is the tapped position, which indexes the same arrays the adapter was built
				// from, so the name and number passed on match the tapped cell.
				ins.putExtra("name", distributorNames[arg2]);
				ins.putExtra("mobile", distributorNos[arg2]);
				startActivity(ins);
				
			}
			
		});
		
	}
	
	public void get_fos(final String url) 
	{
		// The grid and search panel are hidden and the old error cleared before loading, so stale
		// results do not show while the request runs.
		gridView.setVisibility(View.INVISIBLE);	
		errorText.setText("");
		progressBar.setVisibility(View.VISIBLE);
		searchPanel.setVisibility(View.INVISIBLE);
				
		// The request runs off the main thread because Android rejects network calls on it.
		new Thread(new Runnable() {
			public void run() 
			{
				try 
				{
				    HttpClient httpclient = new DefaultHttpClient();
		            HttpPost httppost = new HttpPost(url);

		               // Add your data
		       		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(5);
			       		nameValuePair.add(new BasicNameValuePair("MobileNo", get_spdata(getApplicationContext(), "mobile")));
			    		nameValuePair.add(new BasicNameValuePair("s_key", get_spdata(getApplicationContext(), "session_id")));
			    		nameValuePair.add(new BasicNameValuePair("CircleName", get_spdata(getApplicationContext(), "circlename")));
			    		nameValuePair.add(new BasicNameValuePair("MonthDate",monthDate));
			    		// TMNo is taken from the mobile extra of the intent that opened this
			    		// screen.
			    		nameValuePair.add(new BasicNameValuePair("TMNo",getIntent().getStringExtra("mobile")));
		            
		             UrlEncodedFormEntity urlEncodedFormEntity =  new UrlEncodedFormEntity(nameValuePair);
		            httppost.setEntity(urlEncodedFormEntity);

		             // Execute HTTP Post Request
		            String responce;
		            try
		            {
		            	// BasicResponseHandler returns the body as a string and throws for HTTP
		            	// status 300 or above, which lands in the outer catch and shows Network
		            	// Error.
		            	responce = httpclient.execute(httppost, new BasicResponseHandler());
		            }
		            finally
		            {
		            	// Shutting down in finally frees the connection even when execute throws.
		            	httpclient.getConnectionManager().shutdown();
		            }
		           
					try
					{
						// Wrapping the reply in brackets lets a single JSON object parse as a
						// one-element array. If several objects came back, status and message
						// would hold the last one's values.
						String s = "[" + responce + "]";
						JSONArray jr = new JSONArray(s);
						
			            for (int i = 0; i < jr.length(); i++) 
			            {
			            	JSONObject row = (JSONObject) jr.get(i);
			            	status = row.getString("XCNF1");
			            	message = row.getString("XCNF2");
			            	
			            	// Only status 0X1 leads to reading dstlists; any other status leaves
			            	// the arrays unchanged, and message becomes the error text.
			            	if(status.equalsIgnoreCase("0X1"))
			            	{
			            		// If a row lacks one of the five fields, status is set to null and
			            		// message to Network Error, so the UI shows the error. Arrays
			            		// already reallocated stay partly filled.
			            		try
			            		{
			            			String distributorListJson = row.getString("dstlists");
			            			
			            			JSONArray j = new JSONArray(distributorListJson);
			            			
			            			// The arrays are reallocated to the list length. An empty
			            			// dstlists gives zero-length arrays and an empty grid, which
			            			// still counts as success.
			            			distributorNos = new String[j.length()];
			            			distributorNames = new String[j.length()];
			            			imagePaths = new String[j.length()];
			            			percentages = new String[j.length()];
			            			activeEmployees = new String[j.length()];
			            				            			           
			            			for (int subName = 0; subName < j.length(); subName++) 
			            			{
			            				JSONObject distributorDetialsJsonObject = (JSONObject) j.get(subName);
			            				
			                        	distributorNames[subName] = distributorDetialsJsonObject.getString("DistributorName");
			                        	distributorNos[subName] = distributorDetialsJsonObject.getString("DistributorNo");
			                        	imagePaths[subName] = distributorDetialsJsonObject.getString("imagepath");
			                        	percentages[subName] = distributorDetialsJsonObject.getString("Percentage");
			                        	activeEmployees[subName] = distributorDetialsJsonObject.getString("ActiveEmploye");
			            			}     			
			            		}catch(Exception e){ status = null; message = "Network Error"; }
			            	}
			            }
	            	}catch(Exception e){ status = null; message = "Network Error"; }
					
					// View changes must run on the UI thread, so the result is handed over with
					// runOnUiThread.
					runOnUiThread(new Runnable()
					{
	                    public void run() 
	                    {
	                    	progressBar.setVisibility(View.INVISIBLE);
	                    	// Putting the literal first makes a null status compare as false
	                    	// instead of throwing.
	                    	if("0X1".equalsIgnoreCase(status))
	    	            	{
	                    		gridView.setVisibility(View.VISIBLE);	
	    		            	searchPanel.setVisibility(View.VISIBLE);
	    		            	adapter = new Adapter_foswiseattendance(Fos_wise_attendance1.this, imagePaths, distributorNames,distributorNos,
	    		            			percentages,activeEmployees);
	    		            	gridView.setAdapter(adapter);
	    	            	}
	    	            	else
	    	            	{
	    	            		errorText.setText(message);
	    	            	}
	                    }
	                    	
	                });
				}catch (Exception e) 
				{   
					// Any failure not caught inside, such as a connection error or a bad HTTP
					// status, hides the progress bar and shows a fixed Network Error message.
					runOnUiThread(new Runnable() {
						public void run() 
						{
							progressBar.setVisibility(View.INVISIBLE);
		                	errorText.setText("Network Error");
						}
							
					});
				}
			}
		}).start();
		
	}

	
}
