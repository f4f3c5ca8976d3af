/*
 * Builds the "Approvals" screen inside the frame supplied by BaseActivity and decides which tiles
 * appear from the stored "utype" value. Tiles are hidden by shrinking their layout params to zero
 * width and height. Holiday-related tiles open Add_holiday for a result under RECOGNITION, and the
 * outcome is shown as an alert in onActivityResult. The other tiles open Messages_list with an
 * HTML heading that starts with the text of tv_head. The views must exist before they are looked
 * up, so the layout is inflated first in onCreate.
 */
package welberia.salaryconnect.activities.tm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.activities.common.Messages_list;
import welberia.salaryconnect.activities.distributor.Add_holiday;
import welberia.salaryconnect.dialoges.Connection_dialog;

public class Attendance_management extends BaseActivity

{
    /**
     * Both image-approval tiles are RelativeLayouts and the rest are LinearLayouts, which matches
     * the casts applied to them in onCreate.
     */
    RelativeLayout imageApprovalLayout, tmImageApprovalLayout;
    LinearLayout messageForMeLayout, concernsLayout, birthdayAlertLayout,leaveRequestLayout,
            attendanceRequestLayout,addHolidayLayout,modifyTimeLayout,holidaysLayout
            ,countLayout;
    LinearLayout createMessageLayout,attendanceAlertLayout;

    TextView infoLabelOne, infoLabelTwo,requestCountView;
    /**
     * One request code is used by all three Add_holiday launches, so onActivityResult cannot tell
     * which tile started the screen that returned.
     */
    private static final int RECOGNITION = 2222;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Result from the Add_holiday screens started below.
        if (requestCode == RECOGNITION)
        {
            try {
                Connection_dialog connection_dialog = new Connection_dialog();
                // The boolean passed to the dialog is true only when the returned heading equals
                // "Success!!", ignoring case, and false for any other heading. If data or its
                // "heading" extra is null, the NullPointerException is caught below and no dialog
                // is shown.
                if(data.getStringExtra("heading").equalsIgnoreCase("Success!!")) {
                    connection_dialog.showAlertDialog(this, data.getStringExtra("heading"), data.getStringExtra("message"), true);
                }
                else
                {
                    connection_dialog.showAlertDialog(this, data.getStringExtra("heading"), data.getStringExtra("message"), false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)

    {
        super.onCreate(savedInstanceState);
        // The message board layout is inflated into BaseActivity's frameLayout, and every
        // findViewById below depends on this step having run first.
        getLayoutInflater().inflate(R.layout.activity_message_board, frameLayout);
        tv_head.setText("Approvals");
        messageForMeLayout = (LinearLayout) findViewById(R.id.ll_messageforme);
        birthdayAlertLayout = (LinearLayout) findViewById(R.id.ll_birthdayalert);
        tmImageApprovalLayout = (RelativeLayout) findViewById(R.id.ll_imageapprovaltm);
        // The team-lead image tile is kept only for utype "E". Any other type, including an empty
        // value, gets a zero-size tile.
        if(!get_spdata(getApplicationContext(),"utype").equalsIgnoreCase("E"))
        {
            // The layout params are changed in place during onCreate, so the zero size applies
            // when the view is first measured.
            tmImageApprovalLayout.getLayoutParams().width = 0;
            tmImageApprovalLayout.getLayoutParams().height = 0;
        }
        infoLabelOne = (TextView) findViewById(R.id.tv6);
        infoLabelTwo = (TextView) findViewById(R.id.tv5);
        requestCountView = (TextView) findViewById(R.id.tv_requestcount);
        createMessageLayout = (LinearLayout) findViewById(R.id.ll_createmessage);
        concernsLayout = (LinearLayout) findViewById(R.id.ll_concerns);
        holidaysLayout = (LinearLayout) findViewById(R.id.ll_holidays);
        attendanceAlertLayout = (LinearLayout) findViewById(R.id.ll_attendancealert);
        // This check is the reverse of the one above: type "E" loses the attendance alert tile,
        // while every other type keeps it.
        if(get_spdata(Attendance_management.this, "utype").equalsIgnoreCase("E"))
        {
            attendanceAlertLayout.getLayoutParams().width = 0;
            attendanceAlertLayout.getLayoutParams().height = 0;
        }
        attendanceRequestLayout = (LinearLayout) findViewById(R.id.ll_attendancerequest);
        leaveRequestLayout = (LinearLayout) findViewById(R.id.ll_leaverequest);
        addHolidayLayout = (LinearLayout) findViewById(R.id.ll_addholiday);
        imageApprovalLayout = (RelativeLayout) findViewById(R.id.ll_imageapproval);
        modifyTimeLayout = (LinearLayout) findViewById(R.id.ll_modifytime);


        // Several tiles of the shared layout are collapsed for every user type, so they never show
        // on this screen.
        messageForMeLayout.getLayoutParams().width = 0;
        messageForMeLayout.getLayoutParams().height = 0;
        countLayout = (LinearLayout) findViewById(R.id.ll_count);
        // The stored count is written into the badge before it is checked. For example, "3" is
        // shown as is.
        requestCountView.setText(get_spdata(Attendance_management.this,"reqcount_image"));
        // The badge is hidden when the stored value is empty, the literal text "null", or "0".
        // INVISIBLE keeps its space in the layout, unlike the zero-size collapsing used for the
        // tiles.
        if(get_spdata(Attendance_management.this,"reqcount_image").equalsIgnoreCase("") || get_spdata(Attendance_management.this,"reqcount_image").equalsIgnoreCase("null")|| get_spdata(Attendance_management.this,"reqcount_image").equalsIgnoreCase("0")) {
            countLayout.setVisibility(View.INVISIBLE);
        }

        concernsLayout.getLayoutParams().width = 0;
        concernsLayout.getLayoutParams().height = 0;

        birthdayAlertLayout.getLayoutParams().width = 0;
        birthdayAlertLayout.getLayoutParams().height = 0;

        createMessageLayout.getLayoutParams().width = 0;
        createMessageLayout.getLayoutParams().height = 0;

        // These three tiles differ only in the "heading" extra given to Add_holiday: "Add
        // Holiday", "Modify Working Time" or "Holidays".
        addHolidayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Add_holiday.class);
                intent.putExtra("heading","Add Holiday");
                startActivityForResult(intent, RECOGNITION);

            }
        });
        modifyTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Add_holiday.class);
                intent.putExtra("heading","Modify Working Time");
                startActivityForResult(intent, RECOGNITION);

            }
        });
        holidaysLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Add_holiday.class);
                intent.putExtra("heading","Holidays");
                startActivityForResult(intent, RECOGNITION);

            }
        });


        // All three holiday tiles remain only for utype "C".
        if(!get_spdata(Attendance_management.this, "utype").equalsIgnoreCase("C"))
        {
            addHolidayLayout.getLayoutParams().width = 0;
            addHolidayLayout.getLayoutParams().height = 0;
            modifyTimeLayout.getLayoutParams().width = 0;
            modifyTimeLayout.getLayoutParams().height = 0;
            holidaysLayout.getLayoutParams().width = 0;
            holidaysLayout.getLayoutParams().height = 0;
        }

        // The champ image tile remains only for utype "D" or "E". Type "E" therefore sees both
        // image tiles.
        if(!get_spdata(Attendance_management.this, "utype").equalsIgnoreCase("D") && !get_spdata(Attendance_management.this, "utype").equalsIgnoreCase("E")) {
            imageApprovalLayout.getLayoutParams().width = 0;
            imageApprovalLayout.getLayoutParams().height = 0;
        }
        leaveRequestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Messages_list.class);
                // The heading is built when the tile is clicked, from tv_head's current text. With
                // the title set above it becomes "Approvals: <small><font color=#00afc2>Leave
                // requests</small>".
                intent.putExtra("heading", tv_head.getText().toString()+": <small><font color=#00afc2>Leave requests</small>");
                startActivity(intent);

            }
        });
        attendanceRequestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Messages_list.class);
                intent.putExtra("heading", tv_head.getText().toString()+": <small><font color=#00afc2>Attendance requests</small>");
                startActivity(intent);

            }
        });
        // This listener is attached even when the tile was collapsed above, so the zero-size view
        // is what keeps it out of reach.
        imageApprovalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Messages_list.class);
                intent.putExtra("heading", tv_head.getText().toString()+": <small><font color=#00afc2>Champ image request</small>");
                startActivity(intent);

            }
        });
        tmImageApprovalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Messages_list.class);
                intent.putExtra("heading", tv_head.getText().toString()+": <small><font color=#00afc2>TL image request</small>");
                startActivity(intent);

            }
        });
        attendanceAlertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type "B" is sent to the "Appreciations" list and every other type to "Attendance
                // alerts". Type "E" never sees this tile because it was collapsed earlier.
                if(get_spdata(Attendance_management.this, "utype").equalsIgnoreCase("B"))
                {
                    Intent intent = new Intent(getApplicationContext(), Messages_list.class);
                    intent.putExtra("heading", tv_head.getText().toString()+": <small><font color=#00afc2>Appreciations</small>");
                    startActivity(intent);
                }
                else {
                    // This branch differs from the one above only in the label that follows the
                    // "Approvals: " prefix.
                    Intent intent = new Intent(getApplicationContext(), Messages_list.class);
                    intent.putExtra("heading", tv_head.getText().toString()+": <small><font color=#00afc2>Attendance alerts</small>");
                    startActivity(intent);
                }

            }
        });
    }

}
