package com.dalvinex.ver_id.model;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalvinex.detreclib.authentication.FaceAuthentication;
import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.detreclib.detection.FBFace.DimensionF;
import com.dalvinex.detreclib.detection.FBFace.Rotation;
import com.dalvinex.detreclib.detection.IFace;
import com.dalvinex.detreclib.util.TemplateUtil;
import com.dalvinex.ver_id.VerID;
import com.google.gson.annotations.JsonAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gson reads and writes this class through VerIDFaceCoder, which encodes the face template but not
 * the raw FBFace.
 */
@JsonAdapter(VerIDFaceCoder.class)
public class VerIDFace implements Parcelable, IFace {

    private FBFace fbFace;
    private float[] template;
    private FaceTemplate faceTemplate;

    /**
     * The template is extracted only for faces suitable for recognition. If extraction fails,
     * faceTemplate stays null, so isSuitableForRecognition() returns false and toJSON() throws.
     */
    public VerIDFace(FBFace fbFace) {
        this.fbFace = fbFace;
        if (this.fbFace != null && this.fbFace.isSuitableForRecognition()) {
            try {
                byte[] templateData = FaceAuthentication.getBinaryTemplateForFace(this.fbFace);
                this.faceTemplate = new FaceTemplate(templateData, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the face from template data. Throws when the template, its data or the resulting
     * face is missing, so a constructed instance always has both fbFace and faceTemplate.
     */
    public VerIDFace(FaceTemplate faceTemplate) throws Exception {
        FBFace face = null;
        if (faceTemplate != null) {
            byte[] faceTemplateData = faceTemplate.getData();
            if (faceTemplateData != null) {
                FBFace[] fbFaces = FaceAuthentication.getFBFacesFromBinaryTemplate(faceTemplateData);
                // The first face encoded in the template is used. When none are listed, a face is
                // created directly from the data.
                if (fbFaces.length > 0) {
                    face = fbFaces[0];
                } else {
                    face = FaceAuthentication.createFBFaceFromBinaryTemplate(faceTemplateData);
                }
            }
        }
        if (face == null) {
            throw new Exception("Unable to create face from template");
        }
        this.fbFace = face;
        this.faceTemplate = faceTemplate;
    }

    public static VerIDFace fromJSON(JSONObject jsonObject) throws Exception {
        FaceTemplate faceTemplate = FaceTemplate.fromJSON(jsonObject.toString());
        return new VerIDFace(faceTemplate);
    }

    /**
     * Get coordinate relative to rectangle around the face
     * @param originalCoordinate Coordinate in the original image
     * @return Coordinate relative to the bounding box around the face
     */
    private PointF getCoordinateRelativeToFace(PointF originalCoordinate) {
        if (originalCoordinate != null) {
            RectF boundingBox = getBoundingBox();
            if (boundingBox != null) {
                Matrix matrix = new Matrix();
                matrix.setScale(1f/boundingBox.width(), 1f/boundingBox.height());
                float[] coordinate = new float[]{originalCoordinate.x - boundingBox.left, originalCoordinate.y - boundingBox.top};
                matrix.mapPoints(coordinate);
                return new PointF(coordinate[0], coordinate[1]);
            }
        }
        return null;
    }

    private float getHorizontalScale() {
        return 1f;
    }

    private PointF getPointRelativeToImageSize(PointF point) {
        if (point != null) {
            float[] points = new float[]{point.x, point.y};
            getScaleMatrix().mapPoints(points);
            return new PointF(points[0], points[1]);
        }
        return null;
    }

    /**
     * Both scale factors come from getHorizontalScale() and getVerticalScale() above.
     */
    private Matrix getScaleMatrix() {
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(getHorizontalScale(), getVerticalScale());
        return scaleMatrix;
    }

    private float getVerticalScale() {
        return 1f;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Get the bounding box around the face
     * @return RectF bounding box around the face
     */
    public RectF getBoundingBox() {
        DimensionF boundingBoxSize = this.fbFace.getBoundingBox();
        PointF center = this.fbFace.getCenterOfFace();
        RectF boundingBox = null;
        if (boundingBoxSize != null && center != null) {
            boundingBox = new RectF(center.x - boundingBoxSize.width / 2, center.y - boundingBoxSize.height / 2,
                    center.x + boundingBoxSize.width / 2, center.y + boundingBoxSize.height / 2);
        }
        return boundingBox;
    }

    public PointF getBoundingBoxSize() {
        DimensionF boundingBoxSize = this.fbFace.getBoundingBox();
        return boundingBoxSize != null ? getPointRelativeToImageSize(new PointF(boundingBoxSize.width, boundingBoxSize.height)) : null;
    }

    public RectF getBounds() {
        return fbFace.getBounds();
    }

    /**
     * Get the position of the center of the face
     * @return Coordinate in the original image at the center of the face
     */
    public PointF getCenter() {
        return getPointRelativeToImageSize(this.fbFace.getCenterOfFace());
    }

    public PointF getCenterOfFace() {
        return this.fbFace.getCenterOfFace();
    }

    /**
     * Get the distance between the eyes relative to the width of the bounding box
     * @return Distance between the eyes or null if eye coordinates are not available from the face detector
     */
    public Float getDistanceBetweenEyesRelativeToFaceWidth() {
        Float distanceRelativeToFaceWidth = null;
        if (hasEyes()) {
            PointF[] eyeCoordinates = getEyeCoordinatesRelativeToFace();
            PointF delta = new PointF(eyeCoordinates[1].x - eyeCoordinates[0].x, eyeCoordinates[1].y - eyeCoordinates[0].y);
            distanceRelativeToFaceWidth = delta.length();
        }
        return distanceRelativeToFaceWidth;
    }

    public PointF[] getEyeCoordinates() {
        return this.fbFace.getEyeCoordinates();
    }

    /**
     * Get coordinates of eyes relative to the rectangle around the face
     * @return Array of PointF objects, where first element is the left eye in the image and the second element is the right eye in the image
     */
    public PointF[] getEyeCoordinatesRelativeToFace() {
        PointF[] eyeCoordinates = getEyeCoordinates();
        return eyeCoordinates != null ? new PointF[]{getCoordinateRelativeToFace(eyeCoordinates[0]), getCoordinateRelativeToFace(eyeCoordinates[1])} : null;
    }

    /**
     * Get the Y coordinate of the eyes relative to the height of the rectangle around the face
     * @return Y coordinate of the eyes relative to the height of the rectangle around the face
     */
    public Float getEyeHeightRelativeToFaceHeight() {
        Float yRelativeToFaceHeight = null;
        if (hasEyes()) {
            PointF[] eyeCoordinates = getEyeCoordinatesRelativeToFace();
            yRelativeToFaceHeight = eyeCoordinates[0].y + (eyeCoordinates[1].y - eyeCoordinates[0].y)/2f;
        }
        return yRelativeToFaceHeight;
    }

    /**
     * Get the FBFace representation of the face
     * @return FBFace or null if unable to create an FBFace object
     */
    public FBFace getFBFace() {
        return fbFace;
    }

    public FaceTemplate getFaceTemplate() {
        return faceTemplate;
    }

    /**
     * Get the face width/height ratio
     * @return Face width/height ratio
     */
    public float getFaceWidthHeightRatio() {
        DimensionF boundingBoxSize = this.fbFace.getBoundingBox();
        return boundingBoxSize.width / boundingBoxSize.height;
    }

    public FBFace getFbFace() {
        return fbFace;
    }

    public long getId() {
        return fbFace.getId();
    }

    /**
     * Camera image size is not available
     * @return Always null
     */
    @Deprecated
    public PointF getImageSize() {
        return null;
    }

    public PointF getMouth() {
        return this.fbFace.getMouthCoordinates();
    }

    /**
     * Get coordinates of the mouth or null if unable to estimate them
     * @return PointF with x and y coordinates of the mouth
     */
    @Deprecated
    public PointF getMouthCoordinates() {
        PointF mouth = this.fbFace.getMouthCoordinates();
        if (mouth != null) {
            mouth = getPointRelativeToImageSize(mouth);
        }
        return mouth;
    }

    public PointF getNose() {
        return this.fbFace.getNoseCoordinates();
    }

    /**
     * Get coordinates of the nose
     * @return PointF with x and y coordinates of the tip of the nose
     */
    @Deprecated
    public PointF getNoseCoordinates() {
        PointF nose = this.fbFace.getNoseCoordinates();
        if (nose != null) {
            nose = getPointRelativeToImageSize(nose);
        }
        return nose;
    }

    public float getPitch() {
        return this.fbFace.getRotation().pitch;
    }

    public float getQuality() {
        return this.fbFace.getFaceQuality();
    }

    public float getRoll() {
        return this.fbFace.getRotation().roll;
    }

    public Rotation getRotation() {
        return this.fbFace.getRotation();
    }

    /**
     * Get the face data template or null if the template is not available
     * @return float[] face data template array
     */
    @Deprecated
    public float[] getTemplate() {
        return template;
    }

    /**
     * Get the face template as base64 string or null if the template is not available
     * @return base64 encoded face data template string
     */
    @Deprecated
    public String getTemplateBase64() {
        return template != null ? TemplateUtil.floatArrayToBase64(template) : null;
    }

    public float getYaw() {
        return this.fbFace.getRotation().yaw;
    }

    /**
     * Estimate the yaw (face looking left/right) angle
     * @return Yaw angle in degrees or null if it can not be estimated
     */
    public Float getYawEstimate() {
        PointF[] eyeCoordinates = this.fbFace.getEyeCoordinates();
        if (eyeCoordinates != null) {
            PointF noseCoordinates = fbFace.getNoseCoordinates();
            if (noseCoordinates != null) {
                float[] points = new float[]{eyeCoordinates[1].x, eyeCoordinates[1].y, eyeCoordinates[0].x, eyeCoordinates[0].y, noseCoordinates.x, noseCoordinates.y};
                double eyeLineRadians = Math.atan2(eyeCoordinates[0].y - eyeCoordinates[1].y, eyeCoordinates[0].x - eyeCoordinates[1].x);
                double eyeLineDegrees = Math.toDegrees(eyeLineRadians);
                Matrix tm = new Matrix();
                // The pivot does not change the result because the translation below re-anchors
                // the points. A bounding box is still required here.
                tm.setRotate(0f-(float)eyeLineDegrees,getBoundingBox().centerX(), getBoundingBox().centerY());
                tm.mapPoints(points);
                float xMin = Math.min(points[0], points[2]);
                tm = new Matrix();
                tm.setTranslate(0f-xMin,0f-points[1]);
                tm.mapPoints(points);
                // After the translation points[2] is the eye distance, so half of it is the eye
                // midpoint.
                float faceWidth = points[2]/2f;
                float noseX = points[4];
                return (noseX - faceWidth) * (30f / faceWidth);
            }
        }
        return null;
    }

    public boolean hasExtractedTemplate() {
        return this.fbFace.hasExtractedTemplate();
    }

    public boolean hasEyes() {
        return this.fbFace.hasEyes();
    }

    public boolean isBackgroundProcessing() {
        return this.fbFace.isBackgroundProcessing();
    }

    public boolean isDiscardable() {
        return this.fbFace.isDiscardable();
    }

    public boolean isSuitableForRecognition() {
        // Also requires the template made by a constructor. A face whose template extraction
        // failed is reported as unsuitable.
        return (this.fbFace.isSuitableForRecognition() && faceTemplate != null);
    }

    public boolean isTrackable() {
        return this.fbFace.isTrackable();
    }

    /**
     * Fills only the deprecated float template read by getTemplate() and getTemplateBase64(). Runs
     * synchronously. On any failure the previous value is kept.
     */
    public void saveTemplate() {
        if (this.fbFace != null && this.fbFace.isSuitableForRecognition()) {
            try {
                this.template = VerID.shared.executeSync(new VerID.VerIDTaskRunnable<float[]>() {
                    @Override
                    public float[] getResult() throws Exception {
                        return FaceAuthentication.getTemplateForFace(fbFace);
                    }
                });
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Same JSON shape as fromJSON() reads. A face without a template cannot be encoded.
     */
    public JSONObject toJSON() throws JSONException {
        if (faceTemplate == null) {
            throw new JSONException("Unable to encode face without a template");
        }
        return new JSONObject(faceTemplate.toJSON());
    }

    /**
     * Layout: flag 1 then the FaceTemplate, or flag 0 then a second flag and the FBFace if that
     * flag is 1. The template takes precedence because the face is rebuilt from it on read.
     */
    public void writeToParcel(Parcel dest, int flags) {
        if (faceTemplate != null) {
            dest.writeByte((byte) 1);
            dest.writeParcelable(faceTemplate, flags);
        } else {
            dest.writeByte((byte) 0);
            if (this.fbFace != null) {
                dest.writeByte((byte) 1);
                dest.writeParcelable(this.fbFace, flags);
            } else {
                dest.writeByte((byte) 0);
            }
        }
    }

    public static final Creator<VerIDFace> CREATOR = new Creator() {
        public VerIDFace createFromParcel(Parcel source) {
            VerIDFace verIDFace = null;
            // The second readByte runs only when the first flag was 0, which matches the layout
            // written above. A template that cannot be rebuilt yields null.
            if (source.readByte() == (byte) 1) {
                FaceTemplate faceTemplate = source.readParcelable(FaceTemplate.class.getClassLoader());
                try {
                    verIDFace = new VerIDFace(faceTemplate);
                } catch (Exception e) {
                }
            } else if (source.readByte() == (byte) 1) {
                FBFace fbFace = source.readParcelable(FBFace.class.getClassLoader());
                verIDFace = new VerIDFace(fbFace);
            }
            return verIDFace;
        }

        public VerIDFace[] newArray(int size) {
            return new VerIDFace[size];
        }
    };
}
