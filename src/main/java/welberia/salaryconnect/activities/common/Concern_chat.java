/*
 * Shows the message thread for one concern and lets the user post a text reply, or an image with a
 * caption, to it. onCreate wires up the views and loads the thread through get_chat_data. That
 * method picks a history endpoint from the stored user type, fills parallel arrays on a worker
 * thread, and passes them to an adapter on the UI thread. Every send first goes through
 * dialog_for_chatstatus, which sets concernStatus and then calls send_answer for text, or
 * save_image_to_memory and then send_answer_withimage for an image. A successful send clears its
 * input and reloads the thread. The network methods share statusCode and statusMessage between
 * their worker threads and the UI callbacks.
 */
package welberia.salaryconnect.activities.common;

import welberia.salaryconnect.constants.Main_url;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.adapter.Adapter_discussion;
import welberia.salaryconnect.dialoges.Connection_dialog;
import welberia.salaryconnect.utils.CShowProgress;

import java.io.ByteArrayOutputStream;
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

/**
 * Inflates its own layout into the inherited frameLayout and writes the header into the inherited
 * tv_head. Every request reads the stored "mobile", "session_id", "circlename" and "utype" values
 * through get_spdata, and reads the "cid" and "discussion_type" extras from the launching intent.
 */
public class Concern_chat extends BaseActivity {

    ImageView sendButton, cameraButton, saveButton, cancelButton, attachmentButton;
    RelativeLayout imagePreviewLayout;
    ImageView imagePreview;
    EditText messageInput, titleInput;
    ListView complaintList;
    TextView errorText;
    /**
     * Written by whichever request's worker thread finishes parsing, and read afterwards in that
     * request's runOnUiThread callback. A later request overwrites them.
     */
    String statusCode, statusMessage;
    LinearLayout chatLayout;
    /**
     * Parallel per-message arrays that stay null until the first successful history load. Each
     * successful load replaces all six together.
     */
    String[] senderMobiles = null, messages = null, messageDates = null, imagePaths = null, userImages = null;
    String[] retailerNames = null;
    /**
     * Starts as "0" but is set to "Resolved" or "In Progress" in the status dialog before any
     * send. It is posted as the ConcernStatus field.
     */
    String concernStatus = "0";
    /**
     * Holds the last captured or picked image. The preview's cancel button sets it back to null.
     */
    Bitmap selectedBitmap = null;
    CShowProgress progressDialog;
    /**
     * These codes only need to differ from each other. onActivityResult uses them to tell a camera
     * result from a gallery result.
     */
    private static final int CAMERA_REQUEST = 1888;
    private static final int GALLERY_REQUEST = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes into the inherited container rather than through setContentView, so the
        // findViewById lookups below resolve views inside it.
        getLayoutInflater().inflate(R.layout.activity_concern_chat, frameLayout);
        progressDialog = new CShowProgress();
        complaintList = (ListView) findViewById(R.id.lv_complaints);
        errorText = (TextView) findViewById(R.id.tv_error);
        cameraButton = (ImageView) findViewById(R.id.iv_camera);
        sendButton = (ImageView) findViewById(R.id.iv_send);
        messageInput = (EditText) findViewById(R.id.et_message);
        chatLayout = (LinearLayout) findViewById(R.id.ll_chat);
        imagePreviewLayout = (RelativeLayout) findViewById(R.id.rl_image);
        imagePreview = (ImageView) findViewById(R.id.iv_image);
        saveButton = (ImageView) findViewById(R.id.iv_save);
        cancelButton = (ImageView) findViewById(R.id.iv_cancell);
        titleInput = (EditText) findViewById(R.id.et_title);
        attachmentButton = (ImageView) findViewById(R.id.iv_attachment);
        // The same "discussion_type" extra is later posted as the Subject field of every send.
        tv_head.setText("Concern:- " + getIntent().getStringExtra("discussion_type"));
        // The preview and chatLayout are toggled as a pair here, in onActivityResult, in the
        // cancel handler and after an image send, so normally only one of them is visible.
        imagePreviewLayout.setVisibility(View.INVISIBLE);
        // Swaps the camera and send buttons on every edit. For example, typing "a" gives length 1,
        // which shows send and hides camera; deleting back to length 0 reverses the swap.
        messageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    cameraButton.setVisibility(View.INVISIBLE);
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    cameraButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With status "text", only send_answer runs, so the bitmap passed here plays no
                // part.
                dialog_for_chatstatus(selectedBitmap, "text");
            }
        });

        // Starts the first history load. It runs on its own thread, so onCreate finishes before
        // any messages arrive.
        get_chat_data();
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If selectedBitmap is null at this point, compress in save_image_to_memory
                // throws, the catch hides the progress, and nothing is sent.
                dialog_for_chatstatus(selectedBitmap, "image");
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imagePreviewLayout.setVisibility(View.INVISIBLE);
                chatLayout.setVisibility(View.VISIBLE);
                selectedBitmap = null;
            }
        });
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No EXTRA_OUTPUT is supplied, so the camera app returns only a small thumbnail
                // bitmap in the "data" extra, which is what onActivityResult reads.
                Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(cameraIntent, CAMERA_REQUEST);
            }
        });
        attachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_PICK on external images returns a content Uri. onActivityResult turns it
                // into a file path through the DATA column.
                Intent pickIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickIntent, GALLERY_REQUEST);
            }
        });
        complaintList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    /**
     * Offers the same two sources as the camera and attachment buttons, but through a list dialog.
     * The click handler matches the tapped label by its text, so a renamed label has to be changed
     * in its equals check too.
     */
    private void selectImage() {
        final CharSequence[] items = {"Take Photo", "Choose from Gallery",
                "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(pictureIntent,
                            CAMERA_REQUEST);

                } else if (items[item].equals("Choose from Gallery")) {
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(pickPhoto, GALLERY_REQUEST);

                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result leaves the screen unchanged. Any OK result swaps to the
        // preview before the request code is checked.
        if (resultCode == RESULT_OK) {
            imagePreviewLayout.setVisibility(View.VISIBLE);
            chatLayout.setVisibility(View.INVISIBLE);
            if (requestCode == CAMERA_REQUEST) {
                // The thumbnail is stored in selectedBitmap, so it is what gets compressed and
                // uploaded.
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                imagePreview.setImageBitmap(photo);
                selectedBitmap = photo;
            } else if (requestCode == GALLERY_REQUEST) {
                Uri selectedImage = data.getData();
                // picturePath stays null in three cases: the cursor is null, the cursor is empty,
                // or the DATA column is missing.
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor c = getContentResolver().query(selectedImage, filePath, null, null, null);
                String picturePath = null;
                if (c != null) {
                    int columnIndex = c.getColumnIndex(filePath[0]);
                    if (c.moveToFirst() && columnIndex >= 0) {
                        picturePath = c.getString(columnIndex);
                    }
                    c.close();
                }
                // decodeFile gives null for an unreadable file. The null branch then undoes the
                // earlier swap, and selectedBitmap keeps its previous value.
                Bitmap bitmap = picturePath == null ? null : (BitmapFactory.decodeFile(picturePath));
                if (bitmap == null) {
                    imagePreviewLayout.setVisibility(View.INVISIBLE);
                    chatLayout.setVisibility(View.VISIBLE);
                    return;
                }
                imagePreview.setImageBitmap(bitmap);
                selectedBitmap = bitmap;
            }
        }
    }

    /**
     * Compresses the bitmap as JPEG at quality 50, Base64-encodes the bytes, and then chooses an
     * upload endpoint from the user type. The progress shown here covers only the encoding on the
     * UI thread; send_answer_withimage shows its own while uploading.
     */
    public void save_image_to_memory(Bitmap bitmap2) {
        progressDialog.showProgress(Concern_chat.this);
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap2.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // The DEFAULT flag adds line breaks to the output. UrlEncodedFormEntity in the upload
            // percent-encodes them along with everything else.
            String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
            progressDialog.hideProgress();
            // User type C goes to InsertConcernsDistributorWise, D to InsertConcernsTMWise and F
            // to InsertConcernsTL3Wise. Any other value goes to InsertConcerns. Comparison ignores
            // case, so "c" routes like "C".
            if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("C")) {
                send_answer_withimage(encoded, Main_url.urll+"InsertConcernsDistributorWise");
            } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
                send_answer_withimage(encoded, Main_url.urll+"InsertConcernsTMWise");
            } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("F")) {
                send_answer_withimage(encoded, Main_url.urll+"InsertConcernsTL3Wise");
            } else {
                send_answer_withimage(encoded, Main_url.urll+"InsertConcerns");
            }

        } catch (Exception e) {
            // Any failure here, such as a null bitmap, hides the progress without showing a
            // message or sending anything.
            progressDialog.hideProgress();
        }
    }

    /**
     * Posts the text reply as eleven URL-encoded form fields; the capacity of 10 is only an
     * initial size. The Message field is read from messageInput on the worker thread, at the
     * moment the request is built.
     */
    public void send_answer(final String url) {
        progressDialog.showProgress(Concern_chat.this);
        Thread loginThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each call builds its own client. The finally block shuts down its connection
                // manager on success, on a server refusal and on an exception alike.
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpPost httpPost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(getApplicationContext(), "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(getApplicationContext(), "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("SenderMobileNo", get_spdata(getApplicationContext(), "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(getApplicationContext(), "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("Subject", getIntent().getStringExtra("discussion_type")));
                    nameValuePairs.add(new BasicNameValuePair("Message", messageInput.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("SenderType", get_spdata(getApplicationContext(), "utype")));
                    nameValuePairs.add(new BasicNameValuePair("ConcernId", getIntent().getStringExtra("cid")));
                    // An empty ImagePath is what separates a text post from the image variant,
                    // which fills this field with the Base64 JPEG.
                    nameValuePairs.add(new BasicNameValuePair("ImagePath", ""));
                    nameValuePairs.add(new BasicNameValuePair("ConcernStatus", concernStatus));
                    nameValuePairs.add(new BasicNameValuePair("ConcernInProgressTillDate", ""));
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    // BasicResponseHandler throws for HTTP statuses of 300 and above. Such a
                    // response therefore reaches the outer catch and shows the connectivity
                    // message, the same as a real network failure.
                    String response = httpClient.execute(httpPost, new BasicResponseHandler());

                    try {
                        // The response is wrapped in brackets so that a single JSON object parses
                        // as a one-element array. The loop keeps the values of the last element.
                        // These fields are shared by all three network methods, so they are
                        // cleared first and stay null if parsing throws.
                        statusCode = null;
                        statusMessage = null;
                        JSONArray jr = new JSONArray("[" + response + "]");
                        for (int i = 0; i < jr.length(); i++) {
                            JSONObject job = (JSONObject) jr.get(i);
                            statusCode = job.getString("XCNF1");
                            statusMessage = job.getString("XCNF2");
                        }
                    } catch (Exception e) {
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.hideProgress();
                            // Putting the constant first keeps the check null-safe. If parsing
                            // failed and statusCode is still null, the else branch shows a dialog
                            // whose message is null.
                            if ("0X1".equalsIgnoreCase(statusCode)) {
                                messageInput.setText("");
                                // The input is cleared before the reload, so the TextWatcher has
                                // already swapped send back to camera by the time the new list
                                // arrives.
                                get_chat_data();
                            } else {
                                Connection_dialog connection_dialog = new Connection_dialog();
                                connection_dialog.showAlertDialog(Concern_chat.this, "Oops!!", statusMessage, false);
                            }
                        }
                    });
                } catch (Exception e1) {
                    // Reached when the request cannot be built or sent, or when the server answers
                    // with an error status. All of these show the same fixed connectivity text.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.hideProgress();
                            Connection_dialog connection_dialog = new Connection_dialog();
                            connection_dialog.showAlertDialog(Concern_chat.this, "Error",
                                    "We can not detect any internet connectivity. Please check your internet connection and try again.",
                                    false);
                        }
                    });
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        });
        loginThread.start();
    }

    /**
     * Both buttons first set concernStatus and then dispatch the same way: status "image"
     * (compared ignoring case) goes to save_image_to_memory, and anything else goes to
     * send_answer. The dialog has no cancel button; dismissing it without a button sends nothing.
     */
    public void dialog_for_chatstatus(final Bitmap bitmap, final String status) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Concern Status")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("Status of Concern is...")
                    .setPositiveButton("Resolved", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            concernStatus = "Resolved";
                            if (status.equalsIgnoreCase("image")) {
                                save_image_to_memory(bitmap);
                            } else {
                                // For text sends, C maps to DistributorWise, D to TMWise, E to
                                // TL2Wise and F to TL3Wise, and anything else to InsertConcerns.
                                // The negative button below repeats this same mapping.
                                if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("C")) {
                                    send_answer(Main_url.urll+"InsertConcernsDistributorWise");
                                } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
                                    send_answer(Main_url.urll+"InsertConcernsTMWise");
                                } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("E")) {
                                    send_answer(Main_url.urll+"InsertConcernsTL2Wise");
                                } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("F")) {
                                    send_answer(Main_url.urll+"InsertConcernsTL3Wise");
                                } else {
                                    send_answer(Main_url.urll+"InsertConcerns");
                                }
                            }
                        }
                    })
                    .setNegativeButton("In Progress", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            concernStatus = "In Progress";
                            if (status.equalsIgnoreCase("image")) {
                                save_image_to_memory(bitmap);
                            } else {
                                if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("C")) {
                                    send_answer(Main_url.urll+"InsertConcernsDistributorWise");
                                } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
                                    send_answer(Main_url.urll+"InsertConcernsTMWise");
                                } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("E")) {
                                    send_answer(Main_url.urll+"InsertConcernsTL2Wise");
                                } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("F")) {
                                    send_answer(Main_url.urll+"InsertConcernsTL3Wise");
                                } else {
                                    send_answer(Main_url.urll+"InsertConcerns");
                                }
                            }
                        }
                    });
            // After showing the dialog, looks up the framework's title divider and title views by
            // id name and recolors them. If a lookup returns id 0, findViewById gives null and the
            // resulting exception is caught, leaving the dialog shown with its default colors.
            final AlertDialog dialog = builder.show();
            int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = dialog.findViewById(dividerId);
            divider.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            TextView tv = (TextView) dialog.findViewById(textViewId);
            tv.setTextColor(getResources().getColor(R.color.colorPrimary));
        } catch (Exception e) {
        }
    }

    /**
     * Chooses the history endpoint from the user type: C, D and F each have their own endpoint,
     * and every other value uses GetConcernsDetails. Both onCreate and every successful send call
     * this.
     */
    public void get_chat_data() {
        if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("C")) {
            get_complaint_history(Main_url.urll+"GetConcernsDistributorByDetails");
        } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
            get_complaint_history(Main_url.urll+"GetConcernsTMByDetails");
        } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("F")) {
            get_complaint_history(Main_url.urll+"GetConcernsTL3ByDetails");
        } else {
            get_complaint_history(Main_url.urll+"GetConcernsDetails");
        }

    }

    /**
     * Posts four form fields and, on success, rebuilds the message arrays before handing them to a
     * new adapter. errorText is cleared on the UI thread before the worker starts, so an old error
     * does not stay on screen during the reload.
     */
    public void get_complaint_history(final String url) {
        progressDialog.showProgress(Concern_chat.this);
        errorText.setText("");
        Thread loginThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpPost httpPost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(getApplicationContext(), "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(getApplicationContext(), "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("ConcernId", getIntent().getStringExtra("cid")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(getApplicationContext(), "circlename")));
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    String response = httpClient.execute(httpPost, new BasicResponseHandler());

                    try {
                        // Uses the same bracket wrapping as send_answer. Only a response whose
                        // XCNF1 equals "0X1", ignoring case, has its message list read.
                        JSONArray jr = new JSONArray("[" + response + "]");
                        for (int i = 0; i < jr.length(); i++) {
                            JSONObject job = (JSONObject) jr.get(i);
                            statusCode = job.getString("XCNF1");
                            statusMessage = job.getString("XCNF2");
                            if (statusCode.equalsIgnoreCase("0X1")) {
                                // Android's getString also returns text when dstlists is an array
                                // value, so this works whether the list arrives as an array or as
                                // a string holding one. The JSONArray constructor then parses that
                                // text again.
                                String lists = job.getString("dstlists");
                                try {
                                    JSONArray jr1 = new JSONArray(lists);
                                    // All six arrays are sized to the same length, so index j
                                    // describes one message across all of them. The adapter
                                    // depends on this, since it receives them side by side. If an
                                    // entry lacks one of the keys, that value is left empty.
                                    senderMobiles = new String[jr1.length()];
                                    retailerNames = new String[jr1.length()];
                                    messages = new String[jr1.length()];
                                    messageDates = new String[jr1.length()];
                                    imagePaths = new String[jr1.length()];
                                    userImages = new String[jr1.length()];
                                    for (int j = 0; j < jr1.length(); j++) {
                                        JSONObject job1 = (JSONObject) jr1.get(j);
                                        senderMobiles[j] = job1.optString("SenderMobileNo");
                                        retailerNames[j] = job1.optString("RetailerName");
                                        messages[j] = job1.optString("Message");
                                        messageDates[j] = job1.optString("MessageDate");
                                        imagePaths[j] = job1.optString("ImagePath");
                                        userImages[j] = job1.optString("UserImage");
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.hideProgress();
                            if ("0X1".equalsIgnoreCase(statusCode)) {
                                // The adapter takes the arrays by position, in this order:
                                // senderMobiles, messages, messageDates, imagePaths,
                                // retailerNames, then a fixed "Suggestions" literal, then
                                // userImages. This differs from the field declaration order, so
                                // any change must keep the constructor order.
                                Adapter_discussion adp = new Adapter_discussion(Concern_chat.this, senderMobiles, messages, messageDates, imagePaths, retailerNames, "Suggestions", userImages);
                                complaintList.setAdapter(adp);
                                // Scrolls to the last row so the newest message is visible. For
                                // example, with 5 rows the selection is position 4.
                                complaintList.setSelection(complaintList.getAdapter().getCount() - 1);
                            } else {
                                // On a server refusal, the list keeps whatever adapter it had
                                // before and errorText shows the server's XCNF2 text.
                                errorText.setText(statusMessage);
                            }
                        }
                    });
                } catch (Exception e1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.hideProgress();
                            // Network failures and HTTP error statuses both end here with the
                            // fixed text, and the list is left unchanged.
                            errorText.setText("Network Error");
                        }
                    });
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        });
        loginThread.start();
    }

    /**
     * Sends the same eleven fields as send_answer, except that Message comes from the caption in
     * titleInput and ImagePath carries the Base64 JPEG. On success it clears the caption, swaps
     * the preview back to the chat input and reloads the thread.
     */
    public void send_answer_withimage(final String imageString, final String url) {
        progressDialog.showProgress(Concern_chat.this);
        Thread loginThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpPost httpPost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
                    nameValuePairs.add(new BasicNameValuePair("MobileNo", get_spdata(getApplicationContext(), "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("s_key", get_spdata(getApplicationContext(), "session_id")));
                    nameValuePairs.add(new BasicNameValuePair("SenderMobileNo", get_spdata(getApplicationContext(), "mobile")));
                    nameValuePairs.add(new BasicNameValuePair("CircleName", get_spdata(getApplicationContext(), "circlename")));
                    nameValuePairs.add(new BasicNameValuePair("Subject", getIntent().getStringExtra("discussion_type")));
                    nameValuePairs.add(new BasicNameValuePair("Message", titleInput.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("SenderType", get_spdata(getApplicationContext(), "utype")));
                    nameValuePairs.add(new BasicNameValuePair("ConcernId", getIntent().getStringExtra("cid")));
                    nameValuePairs.add(new BasicNameValuePair("ImagePath", imageString));
                    nameValuePairs.add(new BasicNameValuePair("ConcernStatus", concernStatus));
                    nameValuePairs.add(new BasicNameValuePair("ConcernInProgressTillDate", ""));
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    String response = httpClient.execute(httpPost, new BasicResponseHandler());

                    try {
                        // Both fields are cleared before parsing, so an unparseable response takes
                        // the failure branch rather than reusing the result of an earlier request.
                        statusCode = null;
                        statusMessage = null;
                        JSONArray jr = new JSONArray("[" + response + "]");
                        for (int i = 0; i < jr.length(); i++) {
                            JSONObject job = (JSONObject) jr.get(i);
                            statusCode = job.getString("XCNF1");
                            statusMessage = job.getString("XCNF2");
                        }
                    } catch (Exception e) {
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.hideProgress();
                            if ("0X1".equalsIgnoreCase(statusCode)) {
                                titleInput.setText("");
                                chatLayout.setVisibility(View.VISIBLE);
                                imagePreviewLayout.setVisibility(View.INVISIBLE);
                                // The reload only starts after the visibility swap, so the chat
                                // input is already back in place when the new list is shown.
                                get_chat_data();
                            } else {
                                Connection_dialog connection_dialog = new Connection_dialog();
                                connection_dialog.showAlertDialog(Concern_chat.this, "Oops!!", statusMessage, false);
                            }
                        }
                    });
                } catch (Exception e3) {
                    // Reached on request failure or an HTTP error status. The preview stays open
                    // with the image and caption, so the user can press save again.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.hideProgress();
                            Connection_dialog connection_dialog = new Connection_dialog();
                            connection_dialog.showAlertDialog(Concern_chat.this, "Error",
                                    "We can not detect any internet connectivity. Please check your internet connection and try again.",
                                    false);
                        }
                    });
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }

            }
        });
        loginThread.start();
    }
}
