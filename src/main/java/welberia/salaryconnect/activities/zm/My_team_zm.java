/*
 * Fetches the team list for the signed-in user, shows it with a final totals row, and opens a
 * detail screen when a row is tapped. onCreate sets up the views and calls get_tm_list.
 * get_tm_list posts the stored credentials on a background thread and parses the reply into five
 * parallel arrays. It then fills the totals row and binds the adapter on the UI thread. The click
 * listener reads those same arrays, so each tap uses the most recently loaded list.
 */
package welberia.salaryconnect.activities.zm;

import welberia.salaryconnect.constants.Main_url;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.rm.My_team_rm;
import welberia.salaryconnect.adapter.Adapter_myteam_zm;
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

public class My_team_zm extends BaseActivity
{
	TextView errorText;
	ListView teamList;
	String[] teamNames,rmNames,distributorCounts,fosCounts,rmNos;
	String status,message;
	CShowProgress progress;
	int totalDistributors=0,totalFos=0;
	
	/**
	 * Totals are reset first because the parse loop adds into them; without this, a second load
	 * would add onto the previous sums.
	 */
	public void get_tm_list()
	{
		totalDistributors=0;
		totalFos=0;
		// Hides the old list and clears any old error so neither stays on screen while the request
		// runs.
		teamList.setVisibility(View.INVISIBLE);
		errorText.setText("");
		progress.showProgress(this);
		final Thread th=new Thread(new Runnable() { 
		public void run() {  
			try
			{   
				HttpClient httpClient = new DefaultHttpClient();
				String url=Main_url.urll+"ZMWiseRMList";
				HttpPost httpPost = new HttpPost(url);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

				// Mobile number, session key and circle name are read through get_spdata under the
				// keys mobile, session_id and circlename.
				nameValuePairs.add(new BasicNameValuePair("MobileNo",get_spdata(My_team_zm.this,"mobile")));
				nameValuePairs.add(new BasicNameValuePair("s_key",get_spdata(My_team_zm.this,"session_id")));
				nameValuePairs.add(new BasicNameValuePair("CircleName",get_spdata(My_team_zm.this,"circlename")));  
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				final String response;
				try
				{
					response=httpClient.execute(httpPost, responseHandler);
				}
				finally
				{
					// Shutting down in finally releases the connection whether execute returns or
					// throws; BasicResponseHandler throws on an HTTP error status, which lands in
					// the outer catch.
					httpClient.getConnectionManager().shutdown();
				}
				try
				{
					// Wrapping the reply in brackets lets a single JSON object parse as a
					// one-element array, so the loop runs once for it.
					JSONArray jsonArray=new JSONArray("["+response+"]");
						for(int i=0;i<jsonArray.length();i++)
						{
							JSONObject object=(JSONObject)jsonArray.get(i);
							status = object.getString("XCNF1");
							message = object.getString("XCNF2");
							
							if(status.equalsIgnoreCase("0X1"))
							{
								// dstlists holds JSON array text inside a string field, so it is
								// parsed a second time.
								String dstlist=object.getString("dstlists");
								try
								{
									JSONArray jsondstlistArray=new JSONArray(dstlist);
									
									// one extra slot for the totals row
									rmNames=new String[jsondstlistArray.length()+1];
									rmNos=new String[jsondstlistArray.length()+1];
									distributorCounts=new String[jsondstlistArray.length()+1];
									fosCounts=new String[jsondstlistArray.length()+1];
									teamNames=new String[jsondstlistArray.length()+1];
									
									for(int j=0;j<jsondstlistArray.length();j++)
									{
										JSONObject jsondstlistobj=(JSONObject)jsondstlistArray.get(j);
										// The display name carries HTML markup: a name A with
										// number 9 becomes A<br>(<u>9</u>).
										rmNames[j]=jsondstlistobj.getString("RMName")+"<br>"+"(<u>"+jsondstlistobj.getString("RMNo")+"</u>)";
										rmNos[j]=jsondstlistobj.getString("RMNo");
										distributorCounts[j]=jsondstlistobj.getString("DistributorCount");
										fosCounts[j]=jsondstlistobj.getString("FosCount");
										teamNames[j]=jsondstlistobj.getString("RMName");
										
										// With two rows counting 3 and 5 distributors,
										// totalDistributors ends at 8; a non-numeric count throws
										// and is caught below.
										totalDistributors=totalDistributors+Integer.parseInt(distributorCounts[j]);
										totalFos=totalFos+Integer.parseInt(fosCounts[j]);
									}
								}
								catch(Exception exep)
								{
									// Status becomes an empty string rather than null, so the
									// equalsIgnoreCase check on the UI thread takes the error
									// branch.
									status="";
									message="Unable to read the team list. Please try again.";
									
								}							
							}
						}
					}
					catch(Exception exep)
					{
						status="";
						message="Unable to read the team list. Please try again.";
						
					}
				runOnUiThread(new Runnable() {  
				public void run() {
					progress.hideProgress();
					if(status.equalsIgnoreCase("0X1"))
					{
						// With two team members the arrays have length 3, and index 2 becomes the
						// bold Total row.
						rmNames[rmNames.length-1]="<b>"+"Total"+"</b>";
						// The Total row gets number 0 and an empty team name, and these are what a
						// tap on it passes on.
						rmNos[rmNames.length-1]="0";
						distributorCounts[rmNames.length-1]="<b>"+String.valueOf(totalDistributors)+"</b>";
						fosCounts[rmNames.length-1]="<b>"+String.valueOf(totalFos)+"</b>";
						teamNames[teamNames.length-1]="";
						teamList.setVisibility(View.VISIBLE);
						Adapter_myteam_zm adapter=new Adapter_myteam_zm(My_team_zm.this,rmNames,rmNos,distributorCounts,fosCounts);
						teamList.setAdapter(adapter);
					}
					else
					{
						errorText.setText(message);
					}
				}});
							
			}
			catch(Exception exep)
			{
				// Any failure in building or sending the request ends here and shows the
				// connectivity message.
				runOnUiThread(new Runnable() {  
				public void run() {  
				progress.hideProgress();
				errorText.setText("We can not detect any internet connectivity. Please check your internet connection and try again.");
				}});
			}   
		}});
		th.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	 {
		super.onCreate(savedInstanceState);
		
		getLayoutInflater().inflate(R.layout.activity_my_team_zm,frameLayout);
		
		tv_head.setText("My Team");
		
		progress=new CShowProgress();
		errorText=(TextView)findViewById(R.id.tv_error);
		teamList=(ListView)findViewById(R.id.lv_tm);
		get_tm_list();
		
		teamList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				Intent intent=new Intent(getApplicationContext(), My_team_rm.class);
				// The row position indexes the same arrays given to the adapter, including the
				// Total row at the end.
				intent.putExtra("heading", rmNames[position]);
				intent.putExtra("rmmno", rmNos[position]);
				intent.putExtra("tmname", teamNames[position]);
				startActivity(intent);	
			}
		});
	}
	
}
