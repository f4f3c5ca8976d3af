/*
 * Builds the message board menu and routes each row to a list or compose screen, changing which
 * rows show by the user type that get_spdata returns for "utype". Rows are hidden by zeroing their
 * layout width and height, not through visibility. Most list rows open Messages_list and differ
 * only in the "heading" extra, an HTML-styled string whose label names the list. Type "B" relabels
 * two rows as Cautions and Appreciations and restores one collapsed row, type "E" hides more, and
 * the create-message row picks a compose screen by type.
 */
package welberia.salaryconnect.activities.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.distributor.Create_message_distributor;
import welberia.salaryconnect.activities.rm.Create_message_rm;
import welberia.salaryconnect.activities.tm.Create_message_tm;

public class Message_board extends BaseActivity {

    /**
     * Row containers; several are collapsed in onCreate and most also get click handlers.
     */
    LinearLayout messageForMeLayout, concernsLayout, birthdayAlertLayout, createMessageLayout, leaveRequestLayout, attendanceAlertLayout, addHolidayLayout, attendanceRequestLayout, holidaysLayout, modifyTimeLayout;
    RelativeLayout imageApprovalLayout, imageApprovalTmLayout;
    /**
     * Label and icon views that type "B" rewrites in place.
     */
    TextView appreciationText, cautionText;
    ImageView appreciationIcon, cautionIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The board's layout goes inside the inherited frameLayout.
        getLayoutInflater().inflate(R.layout.activity_message_board, frameLayout);

        leaveRequestLayout = (LinearLayout) findViewById(R.id.ll_leaverequest);
        attendanceAlertLayout = (LinearLayout) findViewById(R.id.ll_attendancealert);
        addHolidayLayout = (LinearLayout) findViewById(R.id.ll_addholiday);
        modifyTimeLayout = (LinearLayout) findViewById(R.id.ll_modifytime);
        imageApprovalLayout = (RelativeLayout) findViewById(R.id.ll_imageapproval);
        holidaysLayout = (LinearLayout) findViewById(R.id.ll_holidays);
        attendanceRequestLayout = (LinearLayout) findViewById(R.id.ll_attendancerequest);
        imageApprovalTmLayout = (RelativeLayout) findViewById(R.id.ll_imageapprovaltm);
        // These rows start collapsed for every user type; of them only the attendance-alert row is
        // brought back, and only for type "B" further down.
        imageApprovalTmLayout.getLayoutParams().height = 0;
        imageApprovalTmLayout.getLayoutParams().width = 0;

        // Zeroed here so type "B" can restore this row with new params below; other types keep it
        // hidden.
        attendanceAlertLayout.getLayoutParams().height = 0;
        attendanceAlertLayout.getLayoutParams().width = 0;
        holidaysLayout.getLayoutParams().height = 0;
        holidaysLayout.getLayoutParams().width = 0;
        leaveRequestLayout.getLayoutParams().height = 0;
        leaveRequestLayout.getLayoutParams().width = 0;
        attendanceRequestLayout.getLayoutParams().height = 0;
        attendanceRequestLayout.getLayoutParams().width = 0;
        addHolidayLayout.getLayoutParams().height = 0;
        addHolidayLayout.getLayoutParams().width = 0;
        modifyTimeLayout.getLayoutParams().height = 0;
        modifyTimeLayout.getLayoutParams().width = 0;
        imageApprovalLayout.getLayoutParams().height = 0;
        imageApprovalLayout.getLayoutParams().width = 0;


        tv_head.setText("Message Board");
        messageForMeLayout = (LinearLayout) findViewById(R.id.ll_messageforme);
        appreciationText = (TextView) findViewById(R.id.tv6);
        cautionText = (TextView) findViewById(R.id.tv5);
        appreciationIcon = (ImageView) findViewById(R.id.iv6);
        cautionIcon = (ImageView) findViewById(R.id.iv5);


        messageForMeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent go_to_contact = new Intent(getApplicationContext(), Messages_list.class);
                // Messages_list serves several rows; the text after the colon in the heading names
                // which list opens.
                go_to_contact.putExtra("heading", "MESSAGE BOARD: <small><font color=#00afc2>Message for me</small>");
                startActivity(go_to_contact);
            }
        });

        concernsLayout = (LinearLayout) findViewById(R.id.ll_concerns);
        concernsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Concerns open their own list screen with no extra.
                Intent go_to_contact = new Intent(getApplicationContext(), Concerns_list.class);
                startActivity(go_to_contact);
            }
        });

        leaveRequestLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent go_to_contact = new Intent(getApplicationContext(), Messages_list.class);
                go_to_contact.putExtra("heading", "MESSAGE BOARD: <small><font color=#00afc2>Leave requests</small>");
                startActivity(go_to_contact);
            }
        });

        attendanceRequestLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent go_to_contact = new Intent(getApplicationContext(), Messages_list.class);
                go_to_contact.putExtra("heading", "MESSAGE BOARD: <small><font color=#00afc2>Attendance requests</small>");
                startActivity(go_to_contact);
            }
        });

        birthdayAlertLayout = (LinearLayout) findViewById(R.id.ll_birthdayalert);
        birthdayAlertLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Type "B" uses this row for cautions, matching the relabeling at the end of
                // onCreate; other types get birthday alerts.
                if (get_spdata(Message_board.this, "utype").equalsIgnoreCase("B")) {
                    Intent go_to_contact = new Intent(getApplicationContext(), Messages_list.class);
                    go_to_contact.putExtra("heading", "MESSAGE BOARD: <small><font color=#00afc2>Cautions</small>");
                    startActivity(go_to_contact);
                } else {
                    Intent go_to_contact = new Intent(getApplicationContext(), Messages_list.class);
                    go_to_contact.putExtra("heading", "MESSAGE BOARD: <small><font color=#00afc2>Birthday alerts</small>");
                    startActivity(go_to_contact);
                }
            }
        });

        attendanceAlertLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same switch for the attendance-alert row: appreciations for "B", attendance
                // alerts otherwise.
                if (get_spdata(Message_board.this, "utype").equalsIgnoreCase("B")) {
                    Intent go_to_contact = new Intent(getApplicationContext(), Messages_list.class);
                    go_to_contact.putExtra("heading", "MESSAGE BOARD: <small><font color=#00afc2>Appreciations</small>");
                    startActivity(go_to_contact);
                } else {
                    Intent go_to_contact = new Intent(getApplicationContext(), Messages_list.class);
                    go_to_contact.putExtra("heading", "MESSAGE BOARD: <small><font color=#00afc2>Attendance alerts</small>");
                    startActivity(go_to_contact);
                }
            }
        });

        createMessageLayout = (LinearLayout) findViewById(R.id.ll_createmessage);
        createMessageLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Compose screen by type: "C" opens the distributor screen, "E" the rm screen, any
                // other value the tm screen. The type is read again on each click rather than
                // cached.
                if (get_spdata(Message_board.this, "utype").equalsIgnoreCase("C")) {
                    Intent go_to_contact = new Intent(getApplicationContext(), Create_message_distributor.class);
                    startActivity(go_to_contact);
                } else if (get_spdata(Message_board.this, "utype").equalsIgnoreCase("E")) {
                    Intent go_to_contact = new Intent(getApplicationContext(), Create_message_rm.class);
                    startActivity(go_to_contact);
                } else {
                    Intent go_to_contact = new Intent(getApplicationContext(), Create_message_tm.class);
                    startActivity(go_to_contact);
                }
            }
        });


        // These type checks run after every listener is set, so they change only sizes, labels and
        // icons, not what a click does.
        if (get_spdata(this, "utype").equalsIgnoreCase("B")) {
            // Collapsing this row keeps type "B" from reaching the tm fallback of the
            // create-message handler.
            createMessageLayout.getLayoutParams().height = 0;
            createMessageLayout.getLayoutParams().width = 0;

            attendanceRequestLayout.getLayoutParams().height = 0;
            attendanceRequestLayout.getLayoutParams().width = 0;
            // New params replace the zeroed ones, giving the attendance-alert row full width and a
            // height fitting its content; it then serves as the Appreciations row.
            attendanceAlertLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            appreciationText.setText("Appreciations");
            cautionText.setText("Cautions");
            // The caution icon is a platform alert drawable, the appreciation icon an app
            // drawable.
            cautionIcon.setImageResource(android.R.drawable.ic_dialog_alert);
            appreciationIcon.setImageResource(R.drawable.apperciation);
        } else if (get_spdata(this, "utype").equalsIgnoreCase("E")) {

            // Type "E" also loses the concerns row; the leave and attendance request rows stay
            // collapsed.
            concernsLayout.getLayoutParams().height = 0;
            concernsLayout.getLayoutParams().width = 0;
            leaveRequestLayout.getLayoutParams().height = 0;
            leaveRequestLayout.getLayoutParams().width = 0;


            attendanceRequestLayout.getLayoutParams().height = 0;
            attendanceRequestLayout.getLayoutParams().width = 0;
        }
    }
}
