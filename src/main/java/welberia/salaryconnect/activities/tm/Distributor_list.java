/*
 * Loads a list of distributors, or of the people returned by the FOS endpoints, from the server
 * and shows it in a grid. The grid can be filtered by name or mobile, and a tapped entry opens a
 * detail or selection screen. The user can also activate or deactivate entries. get_distributor
 * and get_fos fill eleven parallel row arrays on a worker thread, then rebind the adapter on the
 * UI thread. The search watcher copies matching rows into parallel filtered arrays and keeps their
 * original positions in matchedIndexes, which the click handlers use to reach the full arrays.
 * Activation goes through Add_distributor_timing and a reload; deactivation goes through
 * approve_fos.
 */
package welberia.salaryconnect.activities.tm;

import welberia.salaryconnect.constants.Main_url;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.adapter.Adapter_distributor_list;
import welberia.salaryconnect.dialoges.Connection_dialog;
import welberia.salaryconnect.utils.CShowProgress;
import welberia.salaryconnect.utils.MovableFloatingActionButton;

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

/**
 * Relies on BaseActivity for frameLayout, tv_head and get_spdata. All list state lives in instance
 * fields that worker threads write and the UI thread reads.
 */
public class Distributor_list extends BaseActivity {
    GridView gridView;

    /**
     * The eleven full-list arrays are parallel: index j in each one describes the same row. While
     * searchState is "before_search", a grid position is used directly as that index. They hold
     * four literal entries until a successful load replaces every one of them with arrays sized to
     * the server list.
     */
    String[] names={"Radhe","Aadhe","fgtdyfdh vbgd","dftydr"};
    String[] mobiles={"Radhe","Aadhe","",""};
    String[] images={"Radhe","Aadhe","",""};
    String[] openTimes={"Radhe","Aadhe","fghfr fg","fgthfy vcghnrfyf h"};
    String[] closeTimes={"Radhe","Aadhe","fghfr fg","fgthfy vcghnrfyf h"};
    String[] addresses={"Radhe","Aadhe","",""};
    String[] latitudes={"Radhe","Aadhe","fghfr fg","fgthfy vcghnrfyf h"};
    String[] longitudes={"Radhe","Aadhe","fghfr fg","fgthfy vcghnrfyf h"};
    String[] workingHours={"Radhe","Aadhe","fghfr fg","fgthfy vcghnrfyf h"};
    String[] fosCounts={"Radhe","Aadhe","fghfr fg","fgthfy vcghnrfyf h"};
    String[] approvedStatuses={"Radhe","Aadhe","fghfr fg","fgthfy vcghnrfyf h"};

    /** filtered copies of the lists above, filled while searching */
    String[] filteredNames={"Radhe","Aadhe","fgtdyfdh vbgd","dftydr"};
    /**
     * Each filtered array is reallocated to matchedIndexes.size() on every non-empty search, so
     * filtered index k always describes full row matchedIndexes.get(k).
     */
    String[] filteredMobiles={"Radhe","Aadhe","",""};
    String[] filteredImages={"Radhe","Aadhe","",""};
    String[] filteredOpenTimes={"Radhe","Aadhe","fghfr fg","fgthfy vcghnrfyf h"};
    String[] filteredCloseTimes={"Radhe","Aadhe","fghfr fg","fgthfy vcghnrfyf h"};
    String[] filteredAddresses={"Radhe","Aadhe","",""};
    String[] filteredLatitudes={"Radhe","Aadhe","fghfr fg","fgthfy vcghnrfyf h"};
    String[] filteredLongitudes={"Radhe","Aadhe","fghfr fg","fgthfy vcghnrfyf h"};
    String[] filteredWorkingHours={"Radhe","Aadhe","fghfr fg","fgthfy vcghnrfyf h"};
    String[] filteredFosCounts={"Radhe","Aadhe","fghfr fg","fgthfy vcghnrfyf h"};
    String[] filteredStatuses={"Radhe","Aadhe","fghfr fg","fgthfy vcghnrfyf h"};

    ProgressBar progressBar;
    LinearLayout searchPanel;
    LinearLayout searchByPanel;
    /**
     * Modal progress shown only around approve_fos; list loads use progressBar instead.
     */
    CShowProgress progressHelper;
    /**
     * Shows server failure messages, "Network Error", and the empty-search text; each load and
     * each non-empty search clears it first.
     */
    TextView errorText;

    EditText searchEdit;
    /**
     * Takes the values "before_search" or "after_search" and decides whether a clicked grid
     * position indexes the full arrays or the filtered ones. A successful load and an emptied
     * search box both reset it to "before_search".
     */
    String searchState="before_search";
    /**
     * Original row indexes stored as decimal strings and read back with Integer.parseInt. For
     * example, if rows 0 and 3 match, it holds ["0","3"], so filtered row 1 maps to full row 3.
     */
    ArrayList<String> matchedIndexes =new ArrayList<>();

    Adapter_distributor_list adapter;
    /**
     * Written by worker threads from the "XCNF1" and "XCNF2" keys and read inside runOnUiThread.
     * They keep the last parsed values, so a reply that fails to parse leaves the previous
     * request's status to pick the branch.
     */
    String status;
    String statusMessage;
    /**
     * Request code for Add_distributor_timing; onActivityResult reloads the distributor list when
     * this code returns.
     */
    private static final int TIME_REQUEST=1999;
    TextView tabOne;
    TextView tabTwo;
    /**
     * Holds "1" or "2". Item clicks check for "2" to open Single_fos_details instead of
     * Distributor_withfos; startup sets it to "2" when utype is "C".
     */
    String selectedTab="1";
    MovableFloatingActionButton addButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates into the base activity's frameLayout, so every findViewById below depends on
        // this call running first.
        getLayoutInflater().inflate(R.layout.activity_distributor_list, frameLayout);
        // The same "heading" extra also steers later logic: exactly "Shop" keeps the search-by
        // panel visible, and any heading containing "Select" sends item clicks to Add_fos.
        tv_head.setText(getIntent().getStringExtra("heading"));
        gridView=(GridView)findViewById(R.id.gv_bakery);
        errorText=(TextView)findViewById(R.id.tv_error);
        progressBar=(ProgressBar)findViewById(R.id.pb_bakery);
        searchEdit=(EditText)findViewById(R.id.et_search);
        searchPanel=(LinearLayout)findViewById(R.id.ll_searchpannel);
        searchByPanel=(LinearLayout)findViewById(R.id.rl_searchby);
        addButton=(MovableFloatingActionButton) findViewById(R.id.fb_add_distributor);
        progressHelper=new CShowProgress();
        // Acts only when utype is "D". It opens Add_distributor and finishes this screen, so this
        // list is not on the back stack when that screen closes.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (get_spdata(Distributor_list.this,"utype").equalsIgnoreCase("D")){
                    Intent intent=new Intent(Distributor_list.this,Add_distributor.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        // Visibility follows the same utype check that the click handler repeats.
        if (get_spdata(Distributor_list.this,"utype").equalsIgnoreCase("D")) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
        }

        tabOne=(TextView)findViewById(R.id.tv_b1);
        tabTwo=(TextView)findViewById(R.id.tv_b2);
        // Selecting tab one restyles both tabs and reloads through get_distributor. Utype "E" uses
        // the RM-wise endpoint; any other value, "F" included, uses TMWiseDistributorList.
        tabOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab="1";
                tabOne.setBackground(getResources().getDrawable(R.drawable.tab_selected));
                tabTwo.setBackgroundColor(getResources().getColor(R.color.transparent));
                tabOne.setTextColor(getResources().getColor(R.color.black));
                tabTwo.setTextColor(getResources().getColor(R.color.gray));
                if (get_spdata(Distributor_list.this,"utype").equalsIgnoreCase("E")){
                    get_distributor(Main_url.urll+"RMWiseTMWiseDistributorListWithFOSCount");
                }else{
                    get_distributor(Main_url.urll+"TMWiseDistributorList");
                }
            }
        });

        // Selecting tab two mirrors tab one, but loads through get_fos, so the same grid and
        // arrays then hold the FOS-style rows.
        tabTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab="2";
                tabTwo.setBackground(getResources().getDrawable(R.drawable.tab_selected));
                tabOne.setBackgroundColor(getResources().getColor(R.color.transparent));
                tabOne.setTextColor(getResources().getColor(R.color.gray));
                tabTwo.setTextColor(getResources().getColor(R.color.black));
                if(get_spdata(Distributor_list.this,"utype").equalsIgnoreCase("E")){
                    get_fos(Main_url.urll+"RMWiseTMWiseFOSList");
                }else{
                    get_fos(Main_url.urll+"TMWiseFOSList");
                }
            }
        });


        // Only utype "D" or "E" can deactivate, and only rows whose status is not "2" are offered
        // it. Returning true consumes the long press, so the ordinary item click does not also
        // fire.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                if (get_spdata(Distributor_list.this,"utype").equalsIgnoreCase("D")||get_spdata(Distributor_list.this,"utype").equalsIgnoreCase("E")){
                    if (searchState.equalsIgnoreCase("before_search")){
                        if (!approvedStatuses[i].equalsIgnoreCase("2")){
                            dialog_for_confirmation(Distributor_list.this,i,"Do you want to deactivate this shop now ?");
                        }
                    }else{
                        // While searching, i is a filtered position: the status is read from
                        // filteredStatuses, but the dialog gets the original index from
                        // matchedIndexes, because dialog_for_confirmation and approve_fos read the
                        // full arrays.
                        if (!filteredStatuses[i].equalsIgnoreCase("2")){
                            dialog_for_confirmation(Distributor_list.this,Integer.parseInt(matchedIndexes.get(i)),"Do you want to deactivate this shop now ?");
                        }
                    }
                }


                return true;
            }
        });


        // Branches are tried in this order: status "0", status "2", a "Select" heading, tab "2",
        // then the distributor detail screen. The first match wins, so an inactive row never
        // reaches a detail or selection screen, even in selection mode.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (searchState.equalsIgnoreCase("before_search")){
                    // For status "0", users of type "D" or "E" get an activation prompt; everyone
                    // else gets only an alert.
                    if (approvedStatuses[i].equalsIgnoreCase("0")){
                        if (get_spdata(Distributor_list.this,"utype").equalsIgnoreCase("D")||get_spdata(Distributor_list.this,"utype").equalsIgnoreCase("E")){
                            dialog_for_confirmation(Distributor_list.this,i,"This shop is not activated yet. Do you want to activate now ?");
                        }else{
                            new Connection_dialog().showAlertDialog(Distributor_list.this,"Oops!!","This shop is not activated yet.",false);
                        }
                    }else if(approvedStatuses[i].equalsIgnoreCase("2")){
                        if (get_spdata(Distributor_list.this,"utype").equalsIgnoreCase("D")||get_spdata(Distributor_list.this,"utype").equalsIgnoreCase("E")){
                            dialog_for_confirmation(Distributor_list.this,i,"This shop is deactivated . Do you want to activate now ?");
                        }else{
                            new Connection_dialog().showAlertDialog(Distributor_list.this,"Oops!!","This shop is deactivated now.",false);
                        }
                    } else if(getIntent().getStringExtra("heading").contains("Select")){
                        Intent intent=new Intent(Distributor_list.this,Add_fos.class);
                        intent.putExtra("name",names[i]);
                        intent.putExtra("mobile",mobiles[i]);
                        intent.putExtra("image",images[i]);
                        intent.putExtra("OfficeOpenTime",openTimes[i]);
                        intent.putExtra("OfficeCloseTime",closeTimes[i]);
                        intent.putExtra("address",addresses[i]);
                        intent.putExtra("Latitude",latitudes[i]);
                        intent.putExtra("Longitude",longitudes[i]);
                        intent.putExtra("workinghour",workingHours[i]);
                        intent.putExtra("FosCount",fosCounts[i]);
                        intent.putExtra("UserApprovedStatus",approvedStatuses[i]);
                        intent.putExtra("fosname","");
                        intent.putExtra("fosmobile","");
                        startActivity(intent);
                        // This screen finishes only when the working-hours text is "null", empty
                        // or "0"; otherwise it stays under the new screen. The "null" case matches
                        // the text org.json's getString returns for a JSON null.
                        if(workingHours[i].equalsIgnoreCase("null")||workingHours[i].equalsIgnoreCase("")||workingHours[i].equalsIgnoreCase("0")){
                            finish();
                        }
                    }else if(selectedTab.equalsIgnoreCase("2")){
                        Intent intent =new Intent(getApplicationContext(),Single_fos_details.class);
                        intent.putExtra("name",names[i]);
                        intent.putExtra("mobile",mobiles[i]);
                        startActivity(intent);
                    } else{
                        Intent intent=new Intent(Distributor_list.this,Distributor_withfos.class);
                        intent.putExtra("name",names[i]);
                        intent.putExtra("mobile",mobiles[i]);
                        intent.putExtra("image",images[i]);
                        intent.putExtra("OfficeOpenTime",openTimes[i]);
                        intent.putExtra("OfficeCloseTime",closeTimes[i]);
                        intent.putExtra("address",addresses[i]);
                        intent.putExtra("Latitude",latitudes[i]);
                        intent.putExtra("Longitude",longitudes[i]);
                        intent.putExtra("workinghour",workingHours[i]);
                        intent.putExtra("FosCount",fosCounts[i]);
                        intent.putExtra("UserApprovedStatus",approvedStatuses[i]);
                        startActivity(intent);
                        if(workingHours[i].equalsIgnoreCase("null")||workingHours[i].equalsIgnoreCase("")||workingHours[i].equalsIgnoreCase("0")){
                            finish();
                        }
                    }

                }else{
                        // Mirrors the branch above, using the filtered arrays with the filtered
                        // position i. Only dialog_for_confirmation receives the mapped original
                        // index.
                        if (filteredStatuses[i].equalsIgnoreCase("0")){
                            if (get_spdata(Distributor_list.this,"utype").equalsIgnoreCase("D")||get_spdata(Distributor_list.this,"utype").equalsIgnoreCase("E")){
                                dialog_for_confirmation(Distributor_list.this,Integer.parseInt(matchedIndexes.get(i)),"This shop is not activated yet. Do you want to activate now ?");
                            }else{
                                new Connection_dialog().showAlertDialog(Distributor_list.this,"Oops!!","This shop is not activated yet.",false);
                            }
                        }else if(filteredStatuses[i].equalsIgnoreCase("2")){
                            if (get_spdata(Distributor_list.this,"utype").equalsIgnoreCase("D")||get_spdata(Distributor_list.this,"utype").equalsIgnoreCase("E")){
                                dialog_for_confirmation(Distributor_list.this,Integer.parseInt(matchedIndexes.get(i)),"This shop is deactivated . Do you want to activate now ?");
                            }else{
                                new Connection_dialog().showAlertDialog(Distributor_list.this,"Oops!!","This shop is deactivated now.",false);
                            }
                        } else if(getIntent().getStringExtra("heading").contains("Select")){
                            Intent intent=new Intent(Distributor_list.this,Add_fos.class);
                            intent.putExtra("name",filteredNames[i]);
                            intent.putExtra("mobile",filteredMobiles[i]);
                            intent.putExtra("image",filteredImages[i]);
                            intent.putExtra("OfficeOpenTime",filteredOpenTimes[i]);
                            intent.putExtra("OfficeCloseTime",filteredCloseTimes[i]);
                            intent.putExtra("address",filteredAddresses[i]);
                            intent.putExtra("Latitude",filteredLatitudes[i]);
                            intent.putExtra("Longitude",filteredLongitudes[i]);
                            intent.putExtra("workinghour",filteredWorkingHours[i]);
                            intent.putExtra("FosCount",filteredFosCounts[i]);
                            intent.putExtra("UserApprovedStatus",filteredStatuses[i]);
                            intent.putExtra("fosname","");
                            intent.putExtra("fosmobile","");
                            startActivity(intent);
                            if(filteredWorkingHours[i].equalsIgnoreCase("null")||filteredWorkingHours[i].equalsIgnoreCase("")||filteredWorkingHours[i].equalsIgnoreCase("0")){
                                finish();
                            }
                        }else if(selectedTab.equalsIgnoreCase("2")){
                            Intent intent =new Intent(getApplicationContext(),Single_fos_details.class);
                            intent.putExtra("name",filteredNames[i]);
                            intent.putExtra("mobile",filteredMobiles[i]);
                            startActivity(intent);
                        } else{
                            Intent intent=new Intent(Distributor_list.this,Distributor_withfos.class);
                            intent.putExtra("name",filteredNames[i]);
                            intent.putExtra("mobile",filteredMobiles[i]);
                            intent.putExtra("image",filteredImages[i]);
                            intent.putExtra("OfficeOpenTime",filteredOpenTimes[i]);
                            intent.putExtra("OfficeCloseTime",filteredCloseTimes[i]);
                            intent.putExtra("address",filteredAddresses[i]);
                            intent.putExtra("Latitude",filteredLatitudes[i]);
                            intent.putExtra("Longitude",filteredLongitudes[i]);
                            intent.putExtra("workinghour",filteredWorkingHours[i]);
                            intent.putExtra("FosCount",filteredFosCounts[i]);
                            intent.putExtra("UserApprovedStatus",filteredStatuses[i]);
                            startActivity(intent);
                            if(filteredWorkingHours[i].equalsIgnoreCase("null")||filteredWorkingHours[i].equalsIgnoreCase("")||filteredWorkingHours[i].equalsIgnoreCase("0")){
                                finish();
                            }
                        }

                }
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any non-empty text switches to search mode and rebuilds the match list from
                // scratch on every keystroke.
                if (charSequence.length()>0){
                    searchState="after_search";
                    matchedIndexes.clear();
                    try {
                        // The loop uses openTimes.length as the row count, which relies on both
                        // loaders always giving the eleven arrays the same length.
                        for (int j = 0; j < openTimes.length; j++) {
                            // Case-insensitive substring match on name or mobile. For example,
                            // with names Ravi, Asha and Arun, typing "ar" matches only row 2, so
                            // matchedIndexes becomes ["2"].
                            if (names[j].toLowerCase().contains(searchEdit.getText().toString().toLowerCase())||mobiles[j].toLowerCase().contains(searchEdit.getText().toString().toLowerCase())){
                                matchedIndexes.add(""+j);
                            }
                            // The filtered arrays and adapter are built once, on the last
                            // iteration. If the list has zero rows, the loop never runs, and the
                            // grid and searchState label are left as they were.
                            if (j==openTimes.length-1){
                                filteredNames=new String[matchedIndexes.size()];
                                filteredMobiles=new String[matchedIndexes.size()];
                                filteredImages=new String[matchedIndexes.size()];
                                filteredOpenTimes=new String[matchedIndexes.size()];
                                filteredCloseTimes=new String[matchedIndexes.size()];
                                filteredAddresses=new String[matchedIndexes.size()];
                                filteredLatitudes=new String[matchedIndexes.size()];
                                filteredLongitudes=new String[matchedIndexes.size()];
                                filteredWorkingHours=new String[matchedIndexes.size()];
                                filteredFosCounts=new String[matchedIndexes.size()];
                                filteredStatuses=new String[matchedIndexes.size()];
                                // Copies each matched row, field by field, from the full arrays
                                // into position k of the filtered arrays.
                                for (int k = 0; k < matchedIndexes.size(); k++) {
                                    filteredNames[k]=names[Integer.parseInt(matchedIndexes.get(k))];
                                    filteredWorkingHours[k]=workingHours[Integer.parseInt(matchedIndexes.get(k))];
                                    filteredFosCounts[k]=fosCounts[Integer.parseInt(matchedIndexes.get(k))];
                                    filteredStatuses[k]=approvedStatuses[Integer.parseInt(matchedIndexes.get(k))];
                                    filteredMobiles[k]=mobiles[Integer.parseInt(matchedIndexes.get(k))];
                                    filteredImages[k]=images[Integer.parseInt(matchedIndexes.get(k))];
                                    filteredOpenTimes[k]=openTimes[Integer.parseInt(matchedIndexes.get(k))];
                                    filteredCloseTimes[k]=closeTimes[Integer.parseInt(matchedIndexes.get(k))];
                                    filteredAddresses[k]=addresses[Integer.parseInt(matchedIndexes.get(k))];
                                    filteredLatitudes[k]=latitudes[Integer.parseInt(matchedIndexes.get(k))];
                                    filteredLongitudes[k]=longitudes[Integer.parseInt(matchedIndexes.get(k))];

                                }
                                errorText.setText("");
                                // Rebinding a new adapter over the filtered arrays makes grid
                                // positions filtered positions; isEmpty then decides whether "This
                                // shop not found" is shown.
                                adapter=new Adapter_distributor_list(Distributor_list.this,filteredImages, filteredNames, filteredMobiles,filteredFosCounts,filteredStatuses);
                                gridView.setAdapter(adapter);
                                if (adapter.isEmpty()){
                                    errorText.setText("This shop not found");
                                }
                            }
                        }

                    }catch (Exception e){

                    }
                }else{
                    // Clearing the box restores the full arrays and resets searchState, so grid
                    // positions index the full arrays again.
                    errorText.setText("");
                    searchState="before_search";
                    adapter=new Adapter_distributor_list(Distributor_list.this,images, names, mobiles,fosCounts,approvedStatuses);
                    gridView.setAdapter(adapter);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });



        // At startup, utype "C" forces tab two, collapses the search-by panel, and loads through
        // get_fos from DistributorWiseFosList.
        if(get_spdata(Distributor_list.this,"utype").equalsIgnoreCase("C")){
            selectedTab="2";
            // Collapses the panel by setting its layout params to zero width and height, rather
            // than changing its visibility.
            searchByPanel.getLayoutParams().height=0;
            searchByPanel.getLayoutParams().width=0;
            get_fos(Main_url.urll+"DistributorWiseFosList");
        }else{
            // For other types, the panel stays only when the heading is "Shop", compared without
            // case.
            if (!getIntent().getStringExtra("heading").equalsIgnoreCase("Shop")){
                searchByPanel.getLayoutParams().height=0;
                searchByPanel.getLayoutParams().width=0;
            }

            // The startup endpoint is chosen by utype: "E" and "F" each have their own distributor
            // endpoint, and any other value uses TMWiseDistributorList.
            if (get_spdata(Distributor_list.this,"utype").equalsIgnoreCase("E")){
                get_distributor(Main_url.urll+"RMWiseTMWiseDistributorListWithFOSCount");
            }else if(get_spdata(Distributor_list.this,"utype").equalsIgnoreCase("F")){
                get_distributor(Main_url.urll+"ZMWiseRMWiseTMWiseDistributorListWithFOSCount");
            }else{
                get_distributor(Main_url.urll+"TMWiseDistributorList");
            }
        }
    }


    /**
     * Shows a YES/NO alert. The message text itself picks the action: text containing "Do you want
     * to activate" opens Add_distributor_timing for a result, and any other text runs approve_fos
     * with "Decline". Callers must keep that wording. The position must be an index into the full
     * arrays.
     */
    public void dialog_for_confirmation(final Context context, final int position, final String message){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Alert")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(message)
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (message.contains("Do you want to activate")){
                                Intent intent=new Intent(getApplicationContext(),Add_distributor_timing.class);
                                intent.putExtra("name",names[position]);
                                intent.putExtra("mobile",mobiles[position]);
                                intent.putExtra("type","");
                                // The TIME_REQUEST code makes onActivityResult reload the list
                                // once the timing screen returns.
                                startActivityForResult(intent,TIME_REQUEST);
                            }else{
                                // The deactivation endpoint follows utype the same way as the list
                                // reloads: "E" uses the RM variant, and all other types use the TM
                                // variant.
                                if (get_spdata(Distributor_list.this,"utype").equalsIgnoreCase("E")){
                                    approve_fos(position,"Decline",Main_url.urll+"ApproveDistributorAndDSTByRM");
                                }else{
                                    approve_fos(position,"Decline",Main_url.urll+"ApproveDistributorAndDSTByTM");
                                }
                            }

                        }
                    })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            // After showing the dialog, it looks up the title divider and the title view by system
            // identifier names and tints them. If either lookup gives null, the exception is
            // caught below and the dialog stays up untinted.
            Dialog dialog=  builder.show();
            int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = dialog.findViewById(dividerId);
            divider.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
            int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            TextView title = (TextView) dialog.findViewById(textViewId);
            title.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        }catch (Exception e){

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if(requestCode== TIME_REQUEST){
                if (get_spdata(Distributor_list.this,"utype").equalsIgnoreCase("E")){
                    get_distributor(Main_url.urll+"RMWiseTMWiseDistributorListWithFOSCount");
                }else{
                    get_distributor(Main_url.urll+"TMWiseDistributorList");
                }
            }
        }catch (Exception e){

        }
    }



    /**
     * Shows modal progress, then posts six form fields on a new thread, taking EmployeeId from
     * mobiles[position] in the full arrays. On the success status it shows an alert and reloads
     * the distributor list; otherwise it shows the server message. Transport and HTTP failures
     * hide progress and set "Network Error".
     */
    public  void approve_fos(final int position,final String actionType, final String url){

        progressHelper.showProgress(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
                    // The caller's mobile, session key and circle name come from stored
                    // preferences through get_spdata on every request.
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Distributor_list.this,"mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Distributor_list.this,"session_id")));
                    nameValuePairs.add(new BasicNameValuePair("EmployeeId", mobiles[position]));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Distributor_list.this,"circlename")));
                    nameValuePairs.add(new BasicNameValuePair("ActionType", actionType));
                    nameValuePairs.add(new BasicNameValuePair("BasicSalary", ""));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    // BasicResponseHandler returns the body as a string and throws for status
                    // codes of 300 and above, so those replies reach the outer catch and show
                    // "Network Error".
                    String response = httpclient.execute(httppost, responseHandler);
                    try {
                        // The reply is a single JSON object. Wrapping it in brackets turns it into
                        // a one-element array, so the loop body runs once and sets status and
                        // statusMessage.
                        JSONArray jsonArray=new JSONArray("["+response+"]");
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject jsonObject=(JSONObject)jsonArray.get(i);
                            status=jsonObject.getString("XCNF1");
                            statusMessage=jsonObject.getString("XCNF2");

                        }
                    }catch (Exception e){}

                    // Dialogs and progress must change on the main thread, so results are posted
                    // back with runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressHelper.hideProgress();
                            // Success shows the server message and then reloads the list, so the
                            // grid reflects the changed status.
                            if("0X1".equalsIgnoreCase(status)){
                                new Connection_dialog().showAlertDialog(Distributor_list.this,"Success!!",statusMessage,true);
                                if (get_spdata(Distributor_list.this,"utype").equalsIgnoreCase("E")){
                                    get_distributor(Main_url.urll+"RMWiseTMWiseDistributorListWithFOSCount");
                                }else{
                                    get_distributor(Main_url.urll+"TMWiseDistributorList");
                                }
                            }else{
                                new Connection_dialog().showAlertDialog(Distributor_list.this,"Oops!!",statusMessage,false);
                            }
                        }
                    });
                }catch (Exception e){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressHelper.hideProgress();
                            errorText.setText("Network Error");
                        }
                    });

                }finally{
                    // Runs on both the success and failure paths, releasing the client's
                    // connections after each request.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Hides the grid and search panel and shows the spinner, then posts four fields on a worker
     * thread, including TMMobileNo from the "tmmno" extra. On the success status it replaces all
     * eleven arrays with arrays sized to "dstlists" and rebinds the adapter, resetting
     * searchState; the text in the search box is left as is.
     */
    public  void get_distributor(final String url){
        gridView.setVisibility(View.INVISIBLE);
        errorText.setText("");
        progressBar.setVisibility(View.VISIBLE);
        searchPanel.setVisibility(View.INVISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Distributor_list.this,"mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Distributor_list.this,"session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Distributor_list.this,"circlename")));
                    nameValuePairs.add(new BasicNameValuePair("TMMobileNo", getIntent().getStringExtra("tmmno")));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    String response = httpclient.execute(httppost, responseHandler);
                    try {
                        // The same bracket wrapping as in approve_fos makes the one-object reply a
                        // one-element array.
                        JSONArray jsonArray=new JSONArray("["+response+"]");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject=(JSONObject)jsonArray.get(i);
                            status=jsonObject.getString("XCNF1");
                            statusMessage=jsonObject.getString("XCNF2");
                            if ("0X1".equalsIgnoreCase(status)){
                                // The "dstlists" value is read as text and parsed again as a JSON
                                // array of row objects.
                                String distList=jsonObject.getString("dstlists");
                                try {
                                    JSONArray jsonArray1=new JSONArray(distList);
                                    // All eleven arrays are reallocated to the same length before
                                    // filling, so their lengths stay equal. If a row lacks a key,
                                    // getString throws, the inner catch stops filling, and the
                                    // remaining entries stay null.
                                    mobiles=new String[jsonArray1.length()];
                                    names=new String[jsonArray1.length()];
                                    images=new String[jsonArray1.length()];
                                    openTimes=new String[jsonArray1.length()];
                                    closeTimes=new String[jsonArray1.length()];
                                    addresses=new String[jsonArray1.length()];
                                    latitudes=new String[jsonArray1.length()];
                                    longitudes=new String[jsonArray1.length()];
                                    workingHours=new String[jsonArray1.length()];
                                    fosCounts=new String[jsonArray1.length()];
                                    approvedStatuses=new String[jsonArray1.length()];
                                    // Row j of the reply fills index j of every array, which keeps
                                    // grid position, array index and reply order aligned.
                                    for (int j = 0; j < jsonArray1.length(); j++) {
                                        JSONObject jsonObject1=(JSONObject)jsonArray1.get(j);
                                        names[j]=jsonObject1.getString("DistributorName");
                                        mobiles[j]=jsonObject1.getString("DistributorNo");
                                        images[j]=jsonObject1.getString("imagepath");
                                        addresses[j]=jsonObject1.getString("Address");
                                        openTimes[j]=jsonObject1.getString("OfficeOpenTime");
                                        closeTimes[j]=jsonObject1.getString("OfficeCloseTime");
                                        latitudes[j]=jsonObject1.getString("Latitude");
                                        longitudes[j]=jsonObject1.getString("Longitude");
                                        workingHours[j]=jsonObject1.getString("WorkingHours");
                                        fosCounts[j]=jsonObject1.getString("FosCount");
                                        approvedStatuses[j]=jsonObject1.getString("UserApprovedStatus");
                                    }
                                }catch (Exception e){}
                            }
                        }
                    }catch (Exception e){}

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            // On success, the grid and search panel become visible again and
                            // search mode ends, because the new adapter is bound over the full
                            // arrays.
                            if ("0X1".equalsIgnoreCase(status)){
                                searchState="before_search";
                                gridView.setVisibility(View.VISIBLE);
                                searchPanel.setVisibility(View.VISIBLE);
                                adapter=new Adapter_distributor_list(Distributor_list.this,images, names, mobiles,fosCounts,approvedStatuses);
                                gridView.setAdapter(adapter);
                            }else{
                                // On a non-success status, the grid and search panel stay
                                // invisible, and only the server message is shown.
                                errorText.setText(statusMessage);
                            }
                        }
                    });

                }catch (Exception e){
                    // The network path only hides the spinner and shows "Network Error"; the
                    // arrays keep their previous contents.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            errorText.setText("Network Error");
                        }
                    });

                }finally{
                    httpclient.getConnectionManager().shutdown();
                }

            }
        }).start();
    }


    /**
     * Works like get_distributor, but sends TMNo instead of TMMobileNo and reads a reply with
     * fewer fields. It still fills all eleven arrays, so search and item clicks treat both kinds
     * of list the same way.
     */
    public  void get_fos(final String url){
        gridView.setVisibility(View.INVISIBLE);
        errorText.setText("");
        progressBar.setVisibility(View.VISIBLE);
        searchPanel.setVisibility(View.INVISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(Distributor_list.this,"mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(Distributor_list.this,"session_id")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(Distributor_list.this,"circlename")));
                    nameValuePairs.add(new BasicNameValuePair("TMNo", getIntent().getStringExtra("tmmno")));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    String response = httpclient.execute(httppost, responseHandler);
                    try {
                        JSONArray jsonArray=new JSONArray("["+response+"]");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject=(JSONObject)jsonArray.get(i);
                            status=jsonObject.getString("XCNF1");
                            statusMessage=jsonObject.getString("XCNF2");
                            if ("0X1".equalsIgnoreCase(status)){
                                String distList=jsonObject.getString("dstlists");
                                try {
                                    JSONArray jsonArray1=new JSONArray(distList);
                                    mobiles=new String[jsonArray1.length()];
                                    names=new String[jsonArray1.length()];
                                    images=new String[jsonArray1.length()];
                                    openTimes=new String[jsonArray1.length()];
                                    closeTimes=new String[jsonArray1.length()];
                                    addresses=new String[jsonArray1.length()];
                                    latitudes=new String[jsonArray1.length()];
                                    longitudes=new String[jsonArray1.length()];
                                    workingHours=new String[jsonArray1.length()];
                                    fosCounts=new String[jsonArray1.length()];
                                    approvedStatuses=new String[jsonArray1.length()];
                                    for (int j = 0; j < jsonArray1.length(); j++) {
                                        JSONObject jsonObject1=(JSONObject)jsonArray1.get(j);
                                        // Utype "C" reads names from "RetailerName"; all other
                                        // types read them from "Name".
                                        if (get_spdata(Distributor_list.this,"utype").equalsIgnoreCase("C")){
                                            names[j]=jsonObject1.getString("RetailerName");
                                        }else{
                                            names[j]=jsonObject1.getString("Name");
                                        }
                                        mobiles[j]=jsonObject1.getString("MobileNo");
                                        images[j]=jsonObject1.getString("imagepath");
                                        // Fields the reply does not carry are set to empty strings
                                        // rather than left null, so the search and intent extras
                                        // always have a string to use.
                                        addresses[j]="";
                                        openTimes[j]="";
                                        closeTimes[j]="";
                                        latitudes[j]="";
                                        longitudes[j]="";
                                        workingHours[j]="";
                                        fosCounts[j]="";
                                        approvedStatuses[j]=jsonObject1.getString("UserApprovedStatus");
                                    }
                                }catch (Exception e){}
                            }
                        }
                    }catch (Exception e){}

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            // Success handling matches get_distributor: the grid and search panel
                            // are shown, and the adapter is rebound over the full arrays.
                            if ("0X1".equalsIgnoreCase(status)){
                                searchState="before_search";
                                gridView.setVisibility(View.VISIBLE);
                                searchPanel.setVisibility(View.VISIBLE);
                                adapter=new Adapter_distributor_list(Distributor_list.this,images, names, mobiles,fosCounts,approvedStatuses);
                                gridView.setAdapter(adapter);
                            }else{
                                errorText.setText(statusMessage);
                            }
                        }
                    });

                }catch (Exception e){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            errorText.setText("Network Error");
                        }
                    });

                }finally{
                    httpclient.getConnectionManager().shutdown();
                }

            }
        }).start();
    }
}
