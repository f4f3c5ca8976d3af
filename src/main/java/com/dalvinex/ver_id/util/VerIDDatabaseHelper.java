/*
 * Stores debug log entries in one SQLite table and reads them back as LogEntry objects. The same
 * createLogTable runs on first open and on any version change. Each row holds an event type as an
 * ordinal of ILogger.EventType, a description, a timestamp, an optional image file path, an
 * optional face as JSON and an image aspect ratio. clearLog reads every entry before deleting
 * rows, because the image paths are only known from the rows.
 */
package com.dalvinex.ver_id.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.PointF;
import android.graphics.RectF;

import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.model.LogEntry;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerIDDatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "VerIDDebug";
    public static final int DATABASE_VERSION = 2;
    public static final String TABLE_LOG = "log";
    public static final String COLUMN_EVENT_TYPE = "event_type";
    public static final String COLUMN_DESCRIPTION = "event_description";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_FILENAME = "filename";
    public static final String COLUMN_FACE = "face";
    public static final String COLUMN_IMAGE_ASPECT_RATIO = "image_aspect_ratio";

    public VerIDDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createLogTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Old and new versions are ignored: an upgrade drops the table and recreates it, so all
        // logged rows are lost rather than migrated.
        createLogTable(db);
    }

    private void createLogTable(SQLiteDatabase db) {
        // Dropping first lets the CREATE below succeed when the table already exists, as it does
        // on upgrade.
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_LOG));
        db.execSQL(String.format("CREATE TABLE %s (%s INTEGER NOT NULL, %s TEXT NOT NULL, %s INTEGER NOT NULL, %s TEXT, %s TEXT, %s REAL)",
                TABLE_LOG, COLUMN_EVENT_TYPE, COLUMN_DESCRIPTION, COLUMN_TIMESTAMP, COLUMN_FILENAME, COLUMN_FACE, COLUMN_IMAGE_ASPECT_RATIO));
    }

    public void clearLog() {
        for (LogEntry entry : getLogEntries()) {
            // File deletion results are not checked, so a missing file does not stop the rows from
            // being cleared.
            if (entry.filePath != null) {
                new File(entry.filePath).delete();
            }
        }
        getWritableDatabase().delete(TABLE_LOG, null, null);
    }

    public void trimLog(int rowsToRetain) {
        // Keeps the newest rowsToRetain rows by timestamp: the subquery skips that many newest
        // rows and selects up to 10000 after them for deletion. For example, with 10 rows and
        // rowsToRetain 3, offset 3 selects the 7 oldest, leaving 3.
        getWritableDatabase().execSQL("DELETE FROM log WHERE ROWID IN (SELECT ROWID FROM log ORDER BY timestamp DESC LIMIT " + (10000) + " OFFSET " + rowsToRetain + ")");
    }

    public LogEntry[] getLogEntries() {
        final ArrayList<LogEntry> entries = new ArrayList<>();
        // Distinct rows ordered by ascending timestamp, so entries come back oldest first and
        // exact duplicate rows appear once.
        Cursor cursor = getReadableDatabase().query(true, TABLE_LOG, new String[]{
                COLUMN_EVENT_TYPE, COLUMN_DESCRIPTION, COLUMN_TIMESTAMP, COLUMN_FILENAME, COLUMN_FACE, COLUMN_IMAGE_ASPECT_RATIO
        }, null, null, null, null, COLUMN_TIMESTAMP, null);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                int eventTypeIndex = cursor.getColumnIndex(COLUMN_EVENT_TYPE);
                int filePathIndex = cursor.getColumnIndex(COLUMN_FILENAME);
                int timestampIndex = cursor.getColumnIndex(COLUMN_TIMESTAMP);
                int eventIndex = cursor.getColumnIndex(COLUMN_DESCRIPTION);
                int faceIndex = cursor.getColumnIndex(COLUMN_FACE);
                int aspectIndex = cursor.getColumnIndex(COLUMN_IMAGE_ASPECT_RATIO);
                RectF face = null;
                PointF[] eyes = null;
                VerID.EulerAngleF angle = null;
                Boolean hasTemplate = null;
                // Expected face JSON has a "rect" object with left, top, right and bottom, an
                // "eyes" array whose first two objects give x and y, an "angle" object with yaw,
                // pitch and roll, and an optional "has_template" that defaults to false.
                if (!cursor.isNull(faceIndex)) {
                    try {
                        JSONObject faceJson = new JSONObject(cursor.getString(faceIndex));
                        JSONObject rectJson = faceJson.getJSONObject("rect");
                        face = new RectF((float) rectJson.getDouble("left"), (float) rectJson.getDouble("top"), (float) rectJson.getDouble("right"), (float) rectJson.getDouble("bottom"));
                        JSONArray eyesJson = faceJson.getJSONArray("eyes");
                        eyes = new PointF[]{
                                new PointF((float) eyesJson.getJSONObject(0).getDouble("x"), (float) eyesJson.getJSONObject(0).getDouble("y")),
                                new PointF((float) eyesJson.getJSONObject(1).getDouble("x"), (float) eyesJson.getJSONObject(1).getDouble("y"))
                        };
                        JSONObject angleJson = faceJson.getJSONObject("angle");
                        angle = new VerID.EulerAngleF();
                        angle.yaw = (float) angleJson.getDouble("yaw");
                        angle.pitch = (float) angleJson.getDouble("pitch");
                        angle.roll = (float) angleJson.getDouble("roll");
                        hasTemplate = faceJson.optBoolean("has_template", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The stored integer is used as an index into EventType.values(), so the enum's
                // order decides how existing rows are read.
                entries.add(new LogEntry(ILogger.EventType.values()[cursor.getInt(eventTypeIndex)], cursor.getString(eventIndex), cursor.getLong(timestampIndex), cursor.getString(filePathIndex), face, eyes, hasTemplate, angle, cursor.getFloat(aspectIndex)));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return entries.toArray(new LogEntry[0]);
    }
}
