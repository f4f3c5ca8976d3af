/*
 * Lists attendance summaries in a grid for the member whose name and mobile number arrive as
 * intent extras, and opens a per-entry summary on tap. onCreate collapses the search-by panel and
 * formats today's date. It then calls get_fos with the summary endpoint. get_fos posts
 * credentials, the date and the member number on a background thread and fills four parallel
 * arrays from the reply. On the UI thread it then either binds the adapter and reveals the grid
 * and search panel, or shows a message. The click listener reads the arrays from the latest
 * successful load.
 */
package welberia.salaryconnect.activities.zm;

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
import welberia.salaryconnect.activities.rm.Attendance_summary_tm;
import welberia.salaryconnect.adapter.Adapter_foswiseattendance;
import welberia.salaryconnect.utils.CShowProgress;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

public class TM_wise_attendance extends BaseActivity 
{
	GridView gridView;
	TextView errorText;
	ProgressBar loadingBar;
	LinearLayout searchPanel,searchByPanel;
	EditText searchInput;
	CShowProgress progress;
	String[] retailerNames={"Radhe","Aadhe","fgtdyfdh vbgd","dftydr"};
	String[] mobileNumbers={"Radhe","Aadhe","",""};
	String[] imagePaths={"Radhe","Aadhe","",""};
	String[] totalPresent={"Radhe","Aadhe","fghfr fg","fgthfy vcghnrfyf h"};
	/**
	 * monthDate is set in onCreate before get_fos starts, and the worker thread reads it from
	 * there.
	 */
	String status,message,monthDate,searchState="before_search";
	Adapter_foswiseattendance adapter;
	ArrayList<String> fosList=new ArrayList<String>();
	String mode="1";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		getLayoutInflater().inflate(R.layout.activity_distributor_list,frameLayout);
		tv_head.setText(getIntent().getStringExtra("name"));
		
		gridView=(GridView)findViewById(R.id.gv_bakery);
		errorText=(TextView)findViewById(R.id.tv_error);
		loadingBar=(ProgressBar)findViewById(R.id.pb_bakery);
		searchInput=(EditText)findViewById(R.id.et_search);
		searchPanel=(LinearLayout)findViewById(R.id.ll_searchpannel);
		searchByPanel=(LinearLayout)findViewById(R.id.rl_searchby);
		
		progress=new CShowProgress();
		
		mode="2";
		
		// hide the search-by panel on this screen
		searchByPanel.getLayoutParams().height=0;
		searchByPanel.getLayoutParams().width=0;
		
		// The whole current date is sent in yyyy-MM-dd form under the MonthDate parameter.
		Date date=Calendar.getInstance().getTime();
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
		 monthDate=simpleDateFormat.format(date);
		
		get_fos(Main_url.urll+"TMAttendanceTMZMAttendanceSummary");
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id)
			{
				Intent intent=new Intent(getApplicationContext(), Attendance_summary_tm.class);
				// The position indexes retailerNames and mobileNumbers, the same arrays bound to
				// the adapter, so each tapped cell matches its entry.
				intent.putExtra("name", retailerNames[position]);	
				intent.putExtra("mobile",mobileNumbers[position]);
				startActivity(intent);
			}
		});		
	}
	
	public void get_fos(final String url)
	{
		// Grid and search panel stay hidden until a successful reply is bound, and the progress
		// bar shows during the request.
		gridView.setVisibility(View.INVISIBLE);
		errorText.setText("");
		loadingBar.setVisibility(View.VISIBLE);
		searchPanel.setVisibility(View.INVISIBLE);
		
		final Thread th=new Thread(new Runnable() { 
		public void run() {  
			// The client is created outside the try so the finally block can shut it down on every
			// path, including a thrown execute.
			HttpClient httpClient = new DefaultHttpClient();
			try
			{   
				
				HttpPost httpPost = new HttpPost(url);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);

				nameValuePairs.add(new BasicNameValuePair("MobileNo",get_spdata(getApplicationContext(),"mobile")));
				nameValuePairs.add(new BasicNameValuePair("s_key",get_spdata(getApplicationContext(),"session_id")));
				nameValuePairs.add(new BasicNameValuePair("CircleName",get_spdata(getApplicationContext(),"circlename")));  
				nameValuePairs.add(new BasicNameValuePair("MonthDate",monthDate));
				// RMNo is taken from the mobile extra of the intent that started this screen.
				nameValuePairs.add(new BasicNameValuePair("RMNo",getIntent().getStringExtra("mobile")));
				
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler throws on an HTTP error status, which sends control to the
				// outer catch and its Network Error text.
				final String response=httpClient.execute(httpPost, responseHandler);
				try
				{
					// The reply is wrapped in brackets so a single JSON object parses as a
					// one-element array.
					JSONArray jsonArray=new JSONArray("["+response+"]");
						for(int i=0;i<jsonArray.length();i++)
						{
							JSONObject object=(JSONObject)jsonArray.get(i);
							status = object.getString("XCNF1");
							message = object.getString("XCNF2");
							
							if(status.equalsIgnoreCase("0X1"))
							{
								String dstlist=object.getString("dstlists");
								try
								{
									JSONArray jsondstlistArray=new JSONArray(dstlist);
									// The arrays are sized to the entry list with no extra row,
									// and they are replaced only once dstlists has parsed.
									mobileNumbers=new String[jsondstlistArray.length()];
									retailerNames=new String[jsondstlistArray.length()];
									imagePaths=new String[jsondstlistArray.length()];
									totalPresent=new String[jsondstlistArray.length()];
									for(int j=0;j<jsondstlistArray.length();j++)
									{
										JSONObject jsondstlistobj=(JSONObject)jsondstlistArray.get(j);
										retailerNames[j]=jsondstlistobj.getString("RetailerName");
										mobileNumbers[j]=jsondstlistobj.getString("MobileNo");
										imagePaths[j]=jsondstlistobj.getString("imagepath");
										totalPresent[j]=jsondstlistobj.getString("TotalPresent");
									}
								}
								catch(Exception exep)
								{
									// Status is set to null here; the UI check puts the constant
									// first so a null status still reaches the error branch.
									status=null;
									message="Network Error";
									
								}							
							}
						}
					}
					catch(Exception exep)
					{
						status=null;
						message="Network Error";
						
					}
				runOnUiThread(new Runnable() {  
								public void run() {
									loadingBar.setVisibility(View.INVISIBLE);
									// Comparing from the literal avoids a NullPointerException
									// when a parse failure has left status null.
									if("0X1".equalsIgnoreCase(status))
									{
										gridView.setVisibility(View.VISIBLE);
										searchPanel.setVisibility(View.VISIBLE);
										// mobileNumbers is passed in two argument positions,
										// alongside image paths, names and attendance totals.
										adapter=new Adapter_foswiseattendance(TM_wise_attendance.this,imagePaths,retailerNames,mobileNumbers,totalPresent,mobileNumbers);
										gridView.setAdapter(adapter); 
									}
									else
									{
										// The message is either the server's XCNF2 text or the
										// Network Error text set by a parse failure.
										errorText.setText(message);
									}
								}
							});
							
			}
			catch(Exception exep)
			{
				// A request failure hides the progress bar and shows a generic error, and the grid
				// stays hidden.
				runOnUiThread(new Runnable() {  
								public void run() {  
								loadingBar.setVisibility(View.INVISIBLE);
								errorText.setText("Network Error");
								}
							});
			}   
			finally
			{
				httpClient.getConnectionManager().shutdown();
			}
		}});
		th.start();
	}
	
}
