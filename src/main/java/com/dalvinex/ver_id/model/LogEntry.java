/*
 * Immutable record of one logged event with the face details that went with it: rectangle, eye
 * points, angle, template flag and image aspect ratio. Arrays and objects are stored as passed,
 * not copied. hasTemplate is a boxed Boolean, so it may be null when the template state is
 * unknown.
 */
package com.dalvinex.ver_id.model;

import android.graphics.PointF;
import android.graphics.RectF;

import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.util.ILogger;

/**
 * Log entry
 * @deprecated
 */
@Deprecated
public class LogEntry {
    public final ILogger.EventType eventType;
    public final String description;
    public final String filePath;
    public final long timestamp;
    public final RectF faceRect;
    public final PointF[] eyeCoordinates;
    public final Boolean hasTemplate;
    public final VerID.EulerAngleF faceAngle;
    public final float imageAspectRatio;

    /**
     * Note the argument order: timestamp comes before filePath here, although the fields are
     * declared the other way round.
     */
    public LogEntry(ILogger.EventType eventType, String description, long timestamp, String filePath, RectF faceRect, PointF[] eyeCoordinates, Boolean hasTemplate, VerID.EulerAngleF faceAngle, float imageAspectRatio) {
        this.eventType = eventType;
        this.description = description;
        this.filePath = filePath;
        this.timestamp = timestamp;
        this.faceRect = faceRect;
        this.eyeCoordinates = eyeCoordinates;
        this.hasTemplate = hasTemplate;
        this.faceAngle = faceAngle;
        this.imageAspectRatio = imageAspectRatio;
    }
}
