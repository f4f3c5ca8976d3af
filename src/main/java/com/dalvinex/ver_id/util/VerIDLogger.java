/*
 * Records diagnostic events in a SQLite table named log and reads them back as LogEntry arrays.
 * log() echoes each event to Android's log at a level chosen by its type and stores the face data
 * as a JSON column. It saves an optional image as a JPEG under "Ver-ID
 * debug/<undetected|suitable|unsuitable>", then trims old rows and inserts the new one. getLog and
 * isLogEmpty share the same event-type filter and decode what log() stored; types are stored by
 * enum ordinal, so the EventType order must stay fixed for stored rows to read back correctly.
 */
package com.dalvinex.ver_id.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.text.TextUtils;
import android.util.Log;

import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.model.LogEntry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default logger implementation, storing logs in a SQLite database
 */

public class VerIDLogger implements ILogger {

    /**
     * Logger tag
     */
    public static final String TAG = "VerIDLog";
    /**
     * Every query and insert goes through this helper's database.
     */
    private final VerIDDatabaseHelper databaseHelper;
    /**
     * Held weakly so the logger does not keep a Context alive; once it has been collected, log()
     * still inserts the row but saves no image.
     */
    private WeakReference<Context> context;

    /**
     * Create a new instance
     * @param context Context
     */
    public VerIDLogger(Context context) {
        this.context = new WeakReference<>(context);
        databaseHelper = new VerIDDatabaseHelper(context);
    }

    @Override
    public void clearLog() {
        databaseHelper.clearLog();
    }

    @NonNull
    @Override
    public LogEntry[] getLog(EventType... eventTypes) {
        ArrayList<LogEntry> logEntries = new ArrayList<>();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String[] selectionArgs = new String[eventTypes.length];
        int i=0;
        for (EventType eventType : eventTypes) {
            // Each requested type becomes its ordinal as a string, the same value log() stored.
            selectionArgs[i] = Integer.toString(eventType.ordinal());
            i++;
        }
        String[] placeholders = new String[selectionArgs.length];
        Arrays.fill(placeholders, "?");
        String selection = null;
        // Two types give "event_type IN (?,?)"; with no types both the selection and its args are
        // null, so every row is returned.
        if (selectionArgs.length > 0) {
            selection = "event_type IN (" + TextUtils.join(",",placeholders) + ")";
        } else {
            selectionArgs = null;
        }
        // A distinct query, sorted by timestamp ascending so the oldest entry comes first.
        Cursor cursor = db.query(true, "log", new String[]{"event_type", "event_description", "timestamp", "filename", "face", "image_aspect_ratio"}, selection, selectionArgs, null, null, "timestamp", null);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                RectF face = null;
                PointF[] eyeCoordinates = null;
                VerID.EulerAngleF angle = null;
                Boolean hasTemplate = null;
                int eventTypeColumn = cursor.getColumnIndex("event_type");
                int filenameColumn = cursor.getColumnIndex("filename");
                int timestampColumn = cursor.getColumnIndex("timestamp");
                int descriptionColumn = cursor.getColumnIndex("event_description");
                int faceColumn = cursor.getColumnIndex("face");
                int imageAspectRatioColumn = cursor.getColumnIndex("image_aspect_ratio");
                // A null face column leaves face, eyes, angle and hasTemplate all null. Parsing
                // goes rect, eyes, angle; a JSONException partway keeps what was already built and
                // leaves the rest null.
                if (!cursor.isNull(faceColumn)) {
                    try {
                        JSONObject faceJson = new JSONObject(cursor.getString(faceColumn));
                        JSONObject faceRectJson = faceJson.getJSONObject("rect");
                        face = new RectF((float)faceRectJson.getDouble("left"), (float)faceRectJson.getDouble("top"), (float)faceRectJson.getDouble("right"), (float)faceRectJson.getDouble("bottom"));
                        JSONArray eyeCoordinatesJson = faceJson.getJSONArray("eyes");
                        eyeCoordinates = new PointF[]{new PointF((float)eyeCoordinatesJson.getJSONObject(0).getDouble("x"), (float)eyeCoordinatesJson.getJSONObject(0).getDouble("y")), new PointF((float)eyeCoordinatesJson.getJSONObject(1).getDouble("x"), (float)eyeCoordinatesJson.getJSONObject(1).getDouble("y"))};
                        JSONObject angleJson = faceJson.getJSONObject("angle");
                        angle = new VerID.EulerAngleF();
                        angle.yaw = (float)angleJson.getDouble("yaw");
                        angle.pitch = (float)angleJson.getDouble("pitch");
                        angle.roll = (float)angleJson.getDouble("roll");
                        // A missing has_template key reads as false rather than failing the parse.
                        hasTemplate = faceJson.optBoolean("has_template", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Maps the stored ordinal back through values(), which is correct only while the
                // enum order matches the one used when the row was written.
                EventType eventType = EventType.values()[cursor.getInt(eventTypeColumn)];
                logEntries.add(new LogEntry(eventType, cursor.getString(descriptionColumn), cursor.getLong(timestampColumn), cursor.getString(filenameColumn), face, eyeCoordinates, hasTemplate, angle, cursor.getFloat(imageAspectRatioColumn)));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return logEntries.toArray(new LogEntry[0]);
    }

    @Override
    public boolean isLogEmpty(EventType... eventTypes) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String[] selectionArgs = new String[eventTypes.length];
        int i=0;
        for (EventType eventType : eventTypes) {
            selectionArgs[i] = Integer.toString(eventType.ordinal());
            i++;
        }
        String[] placeholders = new String[selectionArgs.length];
        Arrays.fill(placeholders, "?");
        String selection = null;
        if (selectionArgs.length > 0) {
            selection = "event_type IN (" + TextUtils.join(",",placeholders) + ")";
        } else {
            selectionArgs = null;
        }
        // Same filter as getLog, limited to one row since only whether a row exists matters.
        Cursor cursor = db.query(true, "log", new String[]{"timestamp"}, selection, selectionArgs, null, null, null, "1");
        boolean isEmpty = cursor.getCount() == 0;
        cursor.close();
        return isEmpty;
    }

    @Override
    public void log(@NonNull EventType eventType, @NonNull String description, @NonNull long timestamp, @Nullable Bitmap faceImage, @Nullable RectF face, @Nullable @Size(2) PointF[] eyeCoordinates, @Nullable VerID.EulerAngleF angle, @Nullable Boolean hasTemplate) {
        // ERROR and WARNING get their own levels; every other type is logged at debug.
        switch (eventType) {
            case ERROR:
                Log.e(TAG, description);
                break;
            case WARNING:
                Log.w(TAG, description);
                break;
            default:
                Log.d(TAG, description);
                break;
        }
        ContentValues values = new ContentValues();
        values.put("event_type", eventType.ordinal());
        values.put("event_description", description);
        values.put("timestamp", timestamp);
        // Stays "undetected" unless all four face arguments are given, then becomes suitable or
        // unsuitable by hasTemplate; this word names the image folder that the submitter later
        // uses as zip directory and CSS class.
        String facePresence = "undetected";
        // All four are required, so a face given without an angle, for example, stores no face
        // JSON and keeps the "undetected" folder.
        if (face != null && eyeCoordinates != null && angle != null && hasTemplate != null) {
            try {
                JSONObject faceJson = new JSONObject();
                JSONObject faceRectJson = new JSONObject();
                faceRectJson.put("left", face.left);
                faceRectJson.put("top", face.top);
                faceRectJson.put("right", face.right);
                faceRectJson.put("bottom", face.bottom);
                faceJson.put("rect", faceRectJson);
                JSONArray eyeCoordinatesJson = new JSONArray();
                JSONObject eye1Json = new JSONObject();
                eye1Json.put("x", eyeCoordinates[0].x);
                eye1Json.put("y", eyeCoordinates[0].y);
                eyeCoordinatesJson.put(eye1Json);
                JSONObject eye2Json = new JSONObject();
                eye2Json.put("x", eyeCoordinates[1].x);
                eye2Json.put("y", eyeCoordinates[1].y);
                eyeCoordinatesJson.put(eye2Json);
                faceJson.put("eyes", eyeCoordinatesJson);
                JSONObject angleJson = new JSONObject();
                angleJson.put("yaw", angle.yaw);
                angleJson.put("pitch", angle.pitch);
                angleJson.put("roll", angle.roll);
                faceJson.put("angle", angleJson);
                faceJson.put("has_template", hasTemplate.booleanValue());
                // If building the JSON throws, the face column is left unset, yet the folder
                // choice below still follows hasTemplate.
                values.put("face", faceJson.toString());
            } catch (Exception ignore) {
            }
            if (hasTemplate) {
                facePresence = "suitable";
            } else {
                facePresence = "unsuitable";
            }
        }
        if (faceImage != null) {
            Context context = this.context.get();
            if (context != null) {
                File rootDir = new File(context.getFilesDir(), "Ver-ID debug");
                File dir = new File(rootDir, facePresence);
                // mkdirs creates both "Ver-ID debug" and the category folder; if the folder still
                // does not exist the method returns before the insert, so the event row is not
                // stored either.
                dir.mkdirs();
                if (!dir.exists() || !dir.isDirectory()) {
                    return;
                }
                // The file is named by the current time, not by the event's timestamp argument.
                String fileTimestamp = Long.toString(System.currentTimeMillis());
                File file = new File(dir, fileTimestamp + ".jpg");
                try {
                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file.getPath()));
                    try {
                        // JPEG at quality 95, written through a buffered stream that is closed in
                        // finally even if compression throws.
                        faceImage.compress(Bitmap.CompressFormat.JPEG, 95, out);
                        out.flush();
                    } finally {
                        out.close();
                    }
                    // Path and ratio are set only after the JPEG was written, so a failed write
                    // leaves both columns empty while the row is still inserted.
                    values.put("filename", file.getPath());
                    // Width over height, e.g. 480x640 gives 0.75; the submitter divides its 200px
                    // thumbnail width by this to get the height.
                    values.put("image_aspect_ratio",(float)faceImage.getWidth()/(float) faceImage.getHeight());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Before inserting, rows ranked after the 50 newest by timestamp are deleted, up to 10000
        // per call, which keeps the table near 50 rows plus the new one.
        db.execSQL("DELETE FROM log WHERE ROWID IN (SELECT ROWID FROM log ORDER BY timestamp DESC LIMIT 10000 OFFSET 50)");
        db.insert("log", null, values);
    }
}
