/*
 * Shows a "Try again" dialog when a head pose does not match a requested bearing. The dialog
 * combines the bearing's head image, the captured face thumbnail and a FaceBearingCorrectionView
 * in an inflated layout, with a text instruction built from the signs of the deviation.
 * newInstance packs the bearing, the bitmap and the deviation components into the arguments, and
 * onCreateDialog rebuilds them. Continue and Cancel report RESULT_OK or RESULT_CANCELED to the
 * target fragment through onActivityResult, so a target fragment must be set before the dialog is
 * shown.
 */
package com.dalvinex.ver_id.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.dalvinex.ver_id.R;
import com.dalvinex.ver_id.VerID;

import java.util.ArrayList;

public class FailedBearingDialogFragment extends DialogFragment {


    /**
     * The deviation is stored as three ints rather than as an object, so only yaw, pitch and roll
     * are kept. The deviation must not be null.
     */
    public static FailedBearingDialogFragment newInstance(VerID.Bearing bearing, Bitmap faceImage, VerID.EulerAngle deviation) {
        FailedBearingDialogFragment fragment = new FailedBearingDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("bearing", bearing);
        args.putParcelable("faceImage", faceImage);
        args.putInt("yaw", deviation.yaw);
        args.putInt("pitch", deviation.pitch);
        args.putInt("roll", deviation.roll);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.view_failed_bearing, null, false);

        // Get deviation instructions
        String instructions = null;

        // Without arguments, the layout shows its default contents and the dialog has no message.
        Bundle args = getArguments();
        if (args != null) {
            VerID.EulerAngle deviation = new VerID.EulerAngle();
            deviation.yaw = args.getInt("yaw", 0);
            deviation.pitch = args.getInt("pitch", 0);
            deviation.roll = args.getInt("roll", 0);

            // Face image resource
            VerID.Bearing bearing = (VerID.Bearing) args.getSerializable("bearing");
            int imageResourceID = VerID.faceImageResourceForBearing(bearing);
            ImageView headImageView = (ImageView)v.findViewById(R.id.headView);
            headImageView.setImageResource(imageResourceID);

            Bitmap faceImage = args.getParcelable("faceImage");

            FaceBearingCorrectionView faceBearingCorrectionView = (FaceBearingCorrectionView)v.findViewById(R.id.correctionView);
            faceBearingCorrectionView.setDeviation(deviation);

            ((ImageView)v.findViewById(R.id.faceThumbnail)).setImageBitmap(faceImage);

            // Directions are collected yaw first, then pitch, so they join into phrases such as
            // "left and up".
            ArrayList<String> yawAndPitch = new ArrayList<>();
            if (deviation.yaw < 0) {
                yawAndPitch.add("left");
            } else if (deviation.yaw > 0) {
                yawAndPitch.add("right");
            }
            if (deviation.pitch < 0) {
                yawAndPitch.add("down");
            } else if (deviation.pitch > 0) {
                yawAndPitch.add("up");
            }

            // For example, yaw -1, pitch 1 and roll 1 yield "Turn your head left and up and tilt
            // it left to match the drawing". A negative roll reads "right" and a positive roll
            // reads "left".
            StringBuilder stringBuilder = new StringBuilder();
            if (yawAndPitch.size() > 0) {
                stringBuilder.append("Turn your head ").append(TextUtils.join(" and ", yawAndPitch));
                if (deviation.roll < 0) {
                    stringBuilder.append(" and tilt it right");
                } else if (deviation.roll > 0) {
                    stringBuilder.append(" and tilt it left");
                }
            } else if (deviation.roll < 0) {
                stringBuilder.append("Tilt your head right");
            } else if (deviation.roll > 0) {
                stringBuilder.append("Tilt your head left");
            } else {
                // When every component is zero there is nothing to correct, and null is returned
                // without building a dialog.
                return null;
            }

            stringBuilder.append(" to match the drawing");
            instructions = stringBuilder.toString();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Try again")
                .setView(v);

        if (instructions != null) {
            builder.setMessage(instructions);
        }

        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The target's request code lets the target fragment tell this result apart from
                // others it receives.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        });

        return builder.create();
    }
}
