/*
 * Contract for a log of session events that records an event with optional face data, reads
 * entries back filtered by event type, checks for emptiness and clears the log. EventType gives
 * each level a readable label.
 */
package com.dalvinex.ver_id.util;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.model.LogEntry;

@Deprecated
public interface ILogger {

    @Deprecated
    public enum EventType {
        ERROR,
        WARNING,
        INFO;

        @Override
        public String toString() {
            // Default label, kept only when no case below matches.
            String text = "Unknown event";
            switch (this) {
                case ERROR:
                    text = "Error";
                    break;
                case WARNING:
                    text = "Warning";
                    break;
                case INFO:
                    text = "Info";
                    break;
                default:
                    break;
            }
            return text;
        }
    }

    /**
     * The image, face rectangle, two landmarks, pose angles and dark-background flag are all
     * optional.
     */
    void log(@NonNull EventType eventType, @NonNull String message, @NonNull long timestamp, @Nullable Bitmap image, @Nullable RectF faceRect, @Nullable @Size(2) PointF[] faceLandmarks, @Nullable VerID.EulerAngleF yawPitchRoll, @Nullable Boolean faceOnDark);
    /**
     * The filter lists the event types to return; how an empty filter is handled is up to the
     * implementation.
     */
    @NonNull LogEntry[] getLog(EventType... filter);
    boolean isLogEmpty(EventType... filter);
    void clearLog();

}
