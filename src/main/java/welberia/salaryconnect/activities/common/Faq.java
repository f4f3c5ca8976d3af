/*
 * Shows a list of questions and answers fetched from the server, with one expandable group per
 * question and its answer as the only child. onCreate inflates the layout, wires the list
 * listeners and calls fill_data, which passes the endpoint to get_data_from_server. That method
 * posts stored user details on a worker thread and parses the reply into questionsArray and
 * answersArray. Back on the UI thread, it either builds the list through prepareListData or shows
 * a status message in errorView. onResume and onPause switch the inherited FAQ navigation item
 * between a red, unclickable state and a white, clickable one.
 */
package welberia.salaryconnect.activities.common;

import welberia.salaryconnect.constants.Main_url;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.adapter.ExpandableListAdapterFAQ;
import welberia.salaryconnect.utils.CShowProgress;

import java.util.ArrayList;
import java.util.HashMap;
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

public class Faq extends BaseActivity {

	ExpandableListView faqList;
	ExpandableListAdapterFAQ faqAdapter;
	List<String> questionList;
	HashMap<String, List<String>> questionAnswers;

	TextView errorView;
	String statusCode, statusMessage;
	CShowProgress progress;

	// Group that is currently expanded
	private int lastExpandedPosition = -1;

	
	// For storing Questions
	String questionsArray[] = null;
	// For storing Answers
	String answersArray[] = null;

	// Prepare list
	private void prepareListData() {
		// Both collections are rebuilt from scratch, so a repeated load replaces the list rather
		// than appending to it. Each question maps to a one-item list holding the answer at the
		// same index; the two arrays are always sized together, so the indexes line up.
		questionList = new ArrayList<String>();
		questionAnswers = new HashMap<String, List<String>>();

		// Adding group and child data
		for (int i = 0; i < questionsArray.length; i++) {
			questionList.add(questionsArray[i]);
		}
		for (int i = 0; i < questionsArray.length; i++) {
			List<String> noData = new ArrayList<String>();
			noData.clear();
			noData.add(answersArray[i]);
			// The map is keyed by question text: if two questions have identical text, the later
			// put overwrites the earlier, and both groups then show the later answer.
			questionAnswers.put(questionList.get(i), noData);
		}
	}
	
	
	// For fill data
		public void fill_data() {
			// The endpoint is the shared base URL followed by "Faq".
			String url = Main_url.urll+"Faq";
			get_data_from_server(url);
		}

	
	
	
	
	/**
	 * This runs on the UI thread: it clears any old error and shows the progress dialog before the
	 * worker starts, and each worker path hides the dialog again through runOnUiThread.
	 */
	public void get_data_from_server(final String url) {
		errorView.setText("");
		progress.showProgress(this);
		new Thread(new Runnable() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				try {
					HttpPost post = new HttpPost(url);
					List<NameValuePair> pairs = null;
						pairs = new ArrayList<NameValuePair>(3);
						// The four form fields are read from stored preferences under the keys
						// mobile, session_id, utype and circlename.
						pairs.add(new BasicNameValuePair("MobileNo", get_spdata(Faq.this, "mobile")));
						pairs.add(new BasicNameValuePair("s_key", get_spdata(Faq.this, "session_id")));
						pairs.add(new BasicNameValuePair("UserType", get_spdata(Faq.this, "utype")));
						pairs.add(new BasicNameValuePair("CircleName", get_spdata(Faq.this, "circlename")));
					post.setEntity(new UrlEncodedFormEntity(pairs));
					BasicResponseHandler handler = new BasicResponseHandler();
					final String response = client.execute(post, handler);
					try {
						// Wrapping the body in brackets lets a single JSON object parse as a
						// one-element array, so the loop runs once for such a reply.
						JSONArray jArray = new JSONArray("[" + response + "]");
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jsonResponse = (JSONObject) jArray.get(i);
							statusCode = jsonResponse.getString("XCNF1");
							statusMessage = jsonResponse.getString("XCNF2");

							// Only the "0X1" code carries a list; dstlists is itself a JSON array
							// string whose entries each hold a Question and an Answer.
							if (statusCode.equalsIgnoreCase("0X1")) {
								JSONArray jArrayListsFAQ = new JSONArray(
										jsonResponse.getString("dstlists"));

								questionsArray = new String[jArrayListsFAQ
										.length()];
								answersArray = new String[jArrayListsFAQ
										.length()];
								for (int j = 0; j < jArrayListsFAQ.length(); j++) {
									JSONObject jsonResponseLists = (JSONObject) jArrayListsFAQ
											.get(j);
									// Each question gets a "<u>Q.</u> " prefix and each answer an
									// "<u>Ans.</u> " prefix, matched by the same index j.
									questionsArray[j] = "<u>Q.</u> " + jsonResponseLists.getString("Question");
									answersArray[j] = "<u>Ans.</u> " + jsonResponseLists.getString("Answer");
								}
							}
						}
					} catch (Exception e) {
						// Any parse failure, such as a missing key, clears statusCode, so the UI
						// step shows this fixed message instead of a partial list.
						statusCode = null;
						statusMessage = "Unable to load FAQ";
					}

					runOnUiThread(new Runnable() {
						public void run() {
							progress.hideProgress();
							// Putting the constant first allows for a null statusCode left by a
							// parse failure. prepareListData is reached only on this branch, after
							// the arrays have been filled.
							if ("0X1".equalsIgnoreCase(statusCode)) {
								prepareListData();
								faqAdapter = new ExpandableListAdapterFAQ(Faq.this, questionList, questionAnswers);
								faqList.setAdapter(faqAdapter);
							}else{
								errorView.setText(statusMessage);
							}
						}
					});

				} catch (Exception e) {
					// This is reached when the request itself fails, including a response status
					// of 300 or above, which BasicResponseHandler raises as an exception.
					runOnUiThread(new Runnable() {
						public void run() {
							progress.hideProgress();
							errorView.setText("Network Error");
						}
					});
				} finally {
					// This runs on every path and releases the connections of this one-off client.
					client.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen's layout goes into the base activity's frameLayout container.
		getLayoutInflater().inflate(R.layout.activity_faq, frameLayout);
		tv_head.setText("FAQ");
		progress = new CShowProgress();
		errorView = (TextView)findViewById(R.id.tv_error);
		faqList = (ExpandableListView)findViewById(R.id.faq_list);
		
		// Listview Group click listener
		faqList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Returning false keeps the view's default expand and collapse on click.
				return false;
			}
		});

		// Listview Group expanded listener
		faqList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {

			}
		});

		// Listview Group collapsed listener
		faqList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {

			}
		});

		// Keep only one group expanded at a time
		faqList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
					@Override
					public void onGroupExpand(int groupPosition) {
						// This listener replaces the empty expand listener set above, because the
						// view keeps just one. Example: with group 0 open, expanding group 2
						// collapses group 0 and records 2; re-expanding group 2 after closing it
						// collapses nothing.
						if (lastExpandedPosition != -1 && groupPosition != lastExpandedPosition) {
							faqList.collapseGroup(lastExpandedPosition);
						}
						lastExpandedPosition = groupPosition;
					}
				});

		// This call comes last because get_data_from_server uses errorView, progress and faqList,
		// which are all assigned above.
		fill_data();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// On leaving the screen, the FAQ navigation item goes back to white and clickable;
		// onResume turns it red and unclickable while this screen is in front.
		ll_faqs.setClickable(true);
		tv_faqq.setTextColor(getResources().getColor(R.color.white));
		iv_faqq.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white), PorterDuff.Mode.MULTIPLY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ll_faqs.setClickable(false);
		tv_faqq.setTextColor(getResources().getColor(R.color.red));
		iv_faqq.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.red), PorterDuff.Mode.MULTIPLY);
	}
}
