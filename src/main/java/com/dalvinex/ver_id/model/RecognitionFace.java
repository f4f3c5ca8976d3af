/*
 * Face record for recognition that carries its landmarks, bounds, rotation and a float template.
 * It can be built from a detected FBFace plus a template, from JSON or from a Parcel, and it can
 * be written back to JSON or to a Parcel. toJson and the JSON constructor share key names, and the
 * Parcel constructor reads fields in the same order that writeToParcel writes them. Through the
 * IFace methods it always reports itself as holding an extracted template that is fit for
 * recognition.
 */
package com.dalvinex.ver_id.model;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.detreclib.detection.IFace;
import com.dalvinex.detreclib.util.TemplateUtil;
import com.dalvinex.ver_id.VerID;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Face for face recognition
 * @deprecated
 */

@Deprecated
public class RecognitionFace implements Parcelable, IFace {

    private final long id;
    private final PointF[] eyeCoordinates;
    private final PointF nose;
    private final PointF mouth;
    private final RectF bounds;
    private final float[] template;
    private final FBFace.Rotation rotation;

    /**
     * Read order must match writeToParcel: id, eye array, nose, mouth, bounds, template, rotation.
     */
    protected RecognitionFace(Parcel in) {
        id = in.readLong();
        eyeCoordinates = in.createTypedArray(PointF.CREATOR);
        nose = in.readParcelable(PointF.class.getClassLoader());
        mouth = in.readParcelable(PointF.class.getClassLoader());
        bounds = in.readParcelable(RectF.class.getClassLoader());
        template = in.createFloatArray();
        rotation = in.readParcelable(VerID.EulerAngleF.class.getClassLoader());
    }

    /**
     * Bounds are rebuilt from the face centre and the bounding box size. A centre of (100, 80)
     * with a 40×60 box gives left 80, top 50, right 120, bottom 110. The template array is stored
     * by reference.
     */
    public RecognitionFace(@NonNull FBFace f, @NonNull float[] template) {
        this.id = f.getId();
        this.eyeCoordinates = f.getEyeCoordinates();
        this.nose = f.getNoseCoordinates();
        this.mouth = f.getMouthCoordinates();
        this.bounds = new RectF(
                f.getCenterOfFace().x-f.getBoundingBox().width/2f,
                f.getCenterOfFace().y-f.getBoundingBox().height/2f,
                f.getCenterOfFace().x+f.getBoundingBox().width/2f,
                f.getCenterOfFace().y+f.getBoundingBox().height/2f
        );
        // The rotation is copied into a new Rotation object instead of sharing the FBFace's own
        // instance.
        this.rotation = new FBFace.Rotation(f.getRotation().yaw, f.getRotation().pitch, f.getRotation().roll);
        this.template = template;
    }

    /**
     * The keys id, bounds and template are required, and the get calls throw JSONException if any
     * is missing. eyeCoordinates, nose and mouth are optional and become null when absent. Doubles
     * are converted to float through BigDecimal.
     */
    public RecognitionFace(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getLong("id");
        JSONObject boundsDict = jsonObject.getJSONObject("bounds");
        bounds = new RectF(BigDecimal.valueOf(boundsDict.getDouble("left")).floatValue(),
                BigDecimal.valueOf(boundsDict.getDouble("top")).floatValue(),
                BigDecimal.valueOf(boundsDict.getDouble("right")).floatValue(),
                BigDecimal.valueOf(boundsDict.getDouble("bottom")).floatValue());
        JSONArray eyeCoordinatesArray = jsonObject.optJSONArray("eyeCoordinates");
        if (eyeCoordinatesArray != null) {
            // Only the first two entries are read. An array with fewer than two entries throws
            // JSONException.
            eyeCoordinates = new PointF[]{
                    new PointF(BigDecimal.valueOf(eyeCoordinatesArray.getJSONObject(0).getDouble("x")).floatValue(), BigDecimal.valueOf(eyeCoordinatesArray.getJSONObject(0).getDouble("y")).floatValue()),
                    new PointF(BigDecimal.valueOf(eyeCoordinatesArray.getJSONObject(1).getDouble("x")).floatValue(), BigDecimal.valueOf(eyeCoordinatesArray.getJSONObject(1).getDouble("y")).floatValue())
            };
        } else {
            eyeCoordinates = null;
        }
        JSONObject noseObject = jsonObject.optJSONObject("nose");
        if (noseObject != null) {
            nose = new PointF(BigDecimal.valueOf(noseObject.getDouble("x")).floatValue(), BigDecimal.valueOf(noseObject.getDouble("y")).floatValue());
        } else {
            nose = null;
        }
        JSONObject mouthObject = jsonObject.optJSONObject("mouth");
        if (mouthObject != null) {
            mouth = new PointF(BigDecimal.valueOf(mouthObject.getDouble("x")).floatValue(), BigDecimal.valueOf(mouthObject.getDouble("y")).floatValue());
        } else {
            mouth = null;
        }
        JSONObject rotationObject = jsonObject.optJSONObject("rotation");
        if (rotationObject != null) {
            rotation = new FBFace.Rotation(BigDecimal.valueOf(rotationObject.getDouble("yaw")).floatValue(),
                    BigDecimal.valueOf(rotationObject.getDouble("pitch")).floatValue(),
                    BigDecimal.valueOf(rotationObject.getDouble("roll")).floatValue());
        } else {
            // When no rotation is given, this path falls back to zero yaw, pitch and roll rather
            // than null.
            rotation = new FBFace.Rotation(0.0f, 0.0f, 0.0f);
        }
        template = TemplateUtil.base64ToFloatArray(jsonObject.getString("template"));
    }

    @Override
    public PointF[] getEyeCoordinates() {
        return eyeCoordinates;
    }

    @Override
    public PointF getNose() {
        return nose;
    }

    @Override
    public PointF getMouth() {
        return mouth;
    }

    @Override
    public boolean isBackgroundProcessing() {
        // These four flags are fixed: the face is never background processing or discardable, and
        // it always claims an extracted template that is suitable for recognition.
        return false;
    }

    @Override
    public boolean isDiscardable() {
        return false;
    }

    @Override
    public boolean hasExtractedTemplate() {
        return true;
    }

    @Override
    public boolean isSuitableForRecognition() {
        return true;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public RectF getBounds() {
        return bounds;
    }

    @Override
    public PointF getCenterOfFace() {
        // Computed from bounds on each call, so a new PointF is returned every time.
        return new PointF(bounds.centerX(), bounds.centerY());
    }

    /**
     * Get the face template array
     *
     * @return Float array
     */
    public float[] getTemplate() {
        return template;
    }

    /**
     * Get the Base64 representation of the face template
     *
     * @return Base64 representation of the face template
     */
    public String getTemplateString() {
        // Uses the same Base64 encoding that toJson writes and the JSON constructor decodes.
        return TemplateUtil.floatArrayToBase64(template);
    }

    @Override
    public FBFace.Rotation getRotation() {
        return rotation;
    }

    /**
     * Produces the keys that the JSON constructor reads. Rotation is always written, while eye,
     * nose and mouth entries appear only when non-null, so they read back as null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        JSONObject boundsObject = new JSONObject();
        boundsObject.putOpt("left", bounds.left);
        boundsObject.putOpt("top", bounds.top);
        boundsObject.putOpt("right", bounds.right);
        boundsObject.putOpt("bottom", bounds.bottom);
        jsonObject.put("bounds", boundsObject);
        JSONObject rotationObject = new JSONObject();
        rotationObject.put("yaw", rotation.yaw);
        rotationObject.put("pitch", rotation.pitch);
        rotationObject.put("roll", rotation.roll);
        jsonObject.put("rotation", rotationObject);
        if (this.eyeCoordinates != null) {
            JSONArray eyeCoordinatesArray = new JSONArray();
            // Every eye point is written, but the JSON constructor reads back only the first two.
            for (PointF eyeCoor : this.eyeCoordinates) {
                JSONObject coorObject = new JSONObject();
                coorObject.put("x", eyeCoor.x);
                coorObject.put("y", eyeCoor.y);
                eyeCoordinatesArray.put(coorObject);
            }
            jsonObject.put("eyeCoordinates", eyeCoordinatesArray);
        }
        if (this.nose != null) {
            JSONObject noseObject = new JSONObject();
            noseObject.put("x", this.nose.x);
            noseObject.put("y", this.nose.y);
            jsonObject.put("nose", noseObject);
        }
        if (this.mouth != null) {
            JSONObject mouthObject = new JSONObject();
            mouthObject.put("x", this.mouth.x);
            mouthObject.put("y", this.mouth.y);
            jsonObject.put("mouth", mouthObject);
        }
        jsonObject.put("template", TemplateUtil.floatArrayToBase64(template));
        return jsonObject;
    }

    public static final Creator<RecognitionFace> CREATOR = new Creator<RecognitionFace>() {
        @Override
        public RecognitionFace createFromParcel(Parcel in) {
            return new RecognitionFace(in);
        }

        @Override
        public RecognitionFace[] newArray(int size) {
            return new RecognitionFace[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        // A null eye array is accepted here, and createTypedArray in the Parcel constructor reads
        // it back as null.
        dest.writeTypedArray(this.eyeCoordinates, flags);
        dest.writeParcelable(this.nose, flags);
        dest.writeParcelable(this.mouth, flags);
        dest.writeParcelable(this.bounds, flags);
        // The template is written after bounds and before rotation, matching the read order.
        dest.writeFloatArray(template);
        dest.writeParcelable(rotation, flags);
    }
}
