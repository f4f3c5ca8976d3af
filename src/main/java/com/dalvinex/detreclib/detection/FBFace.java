/*
 * Holds one detected face and carries it between the detector, JSON and Android Parcels: position,
 * size, head rotation, quality and expression scores, optional eye, nose, mouth and gaze points,
 * and a landmark list. Three constructors fill it. The field-by-field one is paired with setters
 * for the optional points, the JSON one mirrors toJson, and the private Parcel one, called through
 * CREATOR, mirrors writeToParcel. A nullable field travels in JSON as an absent key and in a
 * Parcel behind a one-byte presence flag, so read and write sides must list fields in the same
 * order. Landmarks stay in memory only; neither serialised form includes them.
 */
package com.dalvinex.detreclib.detection;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalvinex.detreclib.DetRecLib;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBFace implements Parcelable, IFace {

    /**
     * Every constructor assigns id; isBackgroundProcessing treats only values below -1 specially,
     * so -1 does not count.
     */
    private long id = -1;
    private long external_id = -1;
    private int candidate_id = -1;
    private String suggestion = "";
    /**
     * center, dimension and rotation are null only after the JSON or Parcel constructor when the
     * source lacks them; getBounds needs center and dimension to be set.
     */
    private PointF center;
    private DimensionF dimension;
    private Rotation rotation;
    private float confidence;
    private float smile_confidence;
    private float quality;
    private float mouth_open;
    private float mouth_curve;
    private float eyes_open;
    private boolean has_template;
    /**
     * The optional points stay null until a setter or reader fills them, and hasEyes, hasNose,
     * hasMouth and hasEyesGaze report exactly that null test.
     */
    private PointF[] eye_coordinates = null;
    private PointF nose = null;
    private PointF mouth = null;
    private PointF eyes_gaze = null;

    /**
     * Filled only by addLandmark; toJson and writeToParcel do not write it, so landmarks are lost
     * on either round trip.
     */
    private ArrayList<PointF> landmarks = new ArrayList<>();

    /**
     * Takes the face box as a center (x, y) plus width and height, not as corners; suggestion and
     * the optional points keep their defaults until the setters run.
     */
    public FBFace(long id, long external_id, int candidate_id, float x, float y, float width, float height, float yaw, float pitch, float roll, float confidence, float smile_confidence, float quality, float mouth_open, float mouth_curve, float eyes_open, boolean has_template) {
        this.center = new PointF(x, y);
        this.dimension = new DimensionF(width, height);
        this.rotation = new Rotation(yaw, pitch, roll);
        this.confidence = confidence;
        this.smile_confidence = smile_confidence;
        this.quality = quality;
        this.mouth_open = mouth_open;
        this.mouth_curve = mouth_curve;
        this.eyes_open = eyes_open;
        this.has_template = has_template;
        this.candidate_id = candidate_id;
        this.id = id;
        this.external_id = external_id;
    }
    /**
     * Required keys use get*, which throws JSONException when a key is missing or has the wrong
     * type. Center, dimension, rotation and the four optional points use opt* and stay null when
     * absent. Each number goes from double through BigDecimal to float, narrowing to float
     * precision.
     */
    public FBFace(JSONObject json) throws JSONException {
        this.id = json.getLong("id");
        this.external_id = json.getLong("external_id");
        this.candidate_id = json.getInt("candidate_id");
        JSONObject jsonCenter = json.optJSONObject("center");
        if (jsonCenter != null) {
            this.center = new PointF(BigDecimal.valueOf(jsonCenter.getDouble("x")).floatValue(), BigDecimal.valueOf(jsonCenter.getDouble("y")).floatValue());
        }
        JSONObject jsonDim = json.optJSONObject("dimension");
        if (jsonDim != null) {
            this.dimension = new DimensionF(BigDecimal.valueOf(jsonDim.getDouble("width")).floatValue(), BigDecimal.valueOf(jsonDim.getDouble("height")).floatValue());
        }
        JSONObject jsonRot = json.optJSONObject("rotation");
        if (jsonRot != null) {
            this.rotation = new Rotation(BigDecimal.valueOf(jsonRot.getDouble("yaw")).floatValue(), BigDecimal.valueOf(jsonRot.getDouble("pitch")).floatValue(), BigDecimal.valueOf(jsonRot.getDouble("roll")).floatValue());
        }
        this.confidence = BigDecimal.valueOf(json.getDouble("confidence")).floatValue();
        this.smile_confidence = BigDecimal.valueOf(json.getDouble("smile_confidence")).floatValue();
        this.quality = BigDecimal.valueOf(json.getDouble("quality")).floatValue();
        this.mouth_open = BigDecimal.valueOf(json.getDouble("mouth_open")).floatValue();
        this.mouth_curve = BigDecimal.valueOf(json.getDouble("mouth_curve")).floatValue();
        this.eyes_open = BigDecimal.valueOf(json.getDouble("eyes_open")).floatValue();
        this.has_template = json.getBoolean("has_template");
        // optString returns a default instead of throwing when the key is missing, so this
        // constructor never leaves suggestion null.
        this.suggestion = json.optString("suggestion");

        // The array length is taken as given, so eye_coordinates may hold any number of points,
        // not only the two that setEyes writes; each element must be an object with x and y.
        JSONArray jsonEyeCoordinates = json.optJSONArray("eye_coordinates");
        if (jsonEyeCoordinates != null) {
            this.eye_coordinates = new PointF[jsonEyeCoordinates.length()];
            for (int i=0; i<jsonEyeCoordinates.length(); i++) {
                JSONObject jsonEye = jsonEyeCoordinates.getJSONObject(i);
                this.eye_coordinates[i] = new PointF(BigDecimal.valueOf(jsonEye.getDouble("x")).floatValue(), BigDecimal.valueOf(jsonEye.getDouble("y")).floatValue());
            }
        }

        JSONObject jsonNose = json.optJSONObject("nose");
        if (jsonNose != null) {
            this.nose = new PointF(BigDecimal.valueOf(jsonNose.getDouble("x")).floatValue(), BigDecimal.valueOf(jsonNose.getDouble("y")).floatValue());
        }

        JSONObject jsonMouth = json.optJSONObject("mouth");
        if (jsonMouth != null) {
            this.mouth = new PointF(BigDecimal.valueOf(jsonMouth.getDouble("x")).floatValue(), BigDecimal.valueOf(jsonMouth.getDouble("y")).floatValue());
        }

        JSONObject jsonEyesGaze = json.optJSONObject("eyes_gaze");
        if (jsonEyesGaze != null) {
            this.eyes_gaze = new PointF(BigDecimal.valueOf(jsonEyesGaze.getDouble("x")).floatValue(), BigDecimal.valueOf(jsonEyesGaze.getDouble("y")).floatValue());
        }
    }
    /**
     * Reads in exactly writeToParcel's order. A flag byte of 0x1 precedes each nullable field, and
     * any other byte leaves that field at its default. Reordering either side shifts every later
     * read, because Parcel values carry no names.
     */
    private FBFace(Parcel parcel) {
        this.id = parcel.readLong();
        this.external_id = parcel.readLong();
        this.candidate_id = parcel.readInt();
        if (parcel.readByte() == 0x1) {
            this.suggestion = parcel.readString();
        }
        if (parcel.readByte() == 0x1) {
            this.center = parcel.readParcelable(PointF.class.getClassLoader());
        }
        if (parcel.readByte() == 0x1) {
            // Width is read before height, matching the write order; DimensionF is an inner class,
            // so this instance is its enclosing object.
            this.dimension = new DimensionF(parcel.readFloat(), parcel.readFloat());
        }
        if (parcel.readByte() == 0x1) {
            this.rotation = new Rotation(parcel.readFloat(), parcel.readFloat(), parcel.readFloat());
        }
        this.confidence = parcel.readFloat();
        this.smile_confidence = parcel.readFloat();
        this.quality = parcel.readFloat();
        this.mouth_open = parcel.readFloat();
        this.mouth_curve = parcel.readFloat();
        this.eyes_open = parcel.readFloat();
        // has_template travels as one byte, 1 for true and 0 for false.
        this.has_template = parcel.readByte() == 0x1;
        if (parcel.readByte() == 0x1) {
            this.eye_coordinates = parcel.createTypedArray(PointF.CREATOR);
        }
        if (parcel.readByte() == 0x1) {
            this.nose = parcel.readParcelable(PointF.class.getClassLoader());
        }
        if (parcel.readByte() == 0x1) {
            this.mouth = parcel.readParcelable(PointF.class.getClassLoader());
        }
        if (parcel.readByte() == 0x1) {
            this.eyes_gaze = parcel.readParcelable(PointF.class.getClassLoader());
        }
    }
    /**
     * Appends to the in-memory list; duplicate points are kept.
     */
    public void addLandmark(float x, float y) {
        this.landmarks.add(new PointF(x, y));
    }
    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * Returns the stored width/height object itself, so changing its fields changes this face.
     */
    public DimensionF getBoundingBox() {
        return this.dimension;
    }
    @Override
    public RectF getBounds() {
        // Converts center-plus-size to corners. A center of (100, 80) with width 40 and height 60
        // gives left 80, top 50, right 120 and bottom 110. Throws NullPointerException when center
        // or dimension is null.
        return new RectF(this.center.x - this.dimension.width / 2.0f, this.center.y - this.dimension.height / 2.0f, this.center.x + this.dimension.width / 2.0f, this.center.y + this.dimension.height / 2.0f);
    }
    public long getCandidateId() {
        // The int candidate id is widened to long here.
        return this.candidate_id;
    }
    @Override
    public PointF getCenterOfFace() {
        return this.center;
    }
    public float getConfidence() {
        return this.confidence;
    }
    public float getDegreeEyesOpen() {
        return this.eyes_open;
    }
    public float getDegreeMouthCurve() {
        return this.mouth_curve;
    }
    public float getDegreeMouthOpen() {
        return this.mouth_open;
    }
    public long getExternalId() {
        return this.external_id;
    }
    @Override
    public PointF[] getEyeCoordinates() {
        return this.eye_coordinates;
    }
    public PointF getEyesGaze() {
        return this.eyes_gaze;
    }
    public float getFaceQuality() {
        return this.quality;
    }
    @Override
    public long getId() {
        return this.id;
    }
    public PointF[] getLandmarks() {
        // Copies the list into a new array on each call, but the PointF objects inside are the
        // ones this face holds.
        return this.landmarks.toArray(new PointF[0]);
    }
    @Override
    public PointF getMouth() {
        return this.mouth;
    }
    /**
     * Returns the same reference as getMouth; getNoseCoordinates likewise returns what getNose
     * does.
     */
    public PointF getMouthCoordinates() {
        return this.mouth;
    }
    @Override
    public PointF getNose() {
        return this.nose;
    }
    public PointF getNoseCoordinates() {
        return this.nose;
    }
    @Override
    public Rotation getRotation() {
        return this.rotation;
    }
    public float getSmileConfidence() {
        return this.smile_confidence;
    }
    public String getSuggestion() {
        return this.suggestion;
    }

    @Override
    public boolean hasExtractedTemplate() {
        return false;
    }

    public boolean hasEyes() {
        return this.eye_coordinates != null;
    }

    public boolean hasEyesGaze() {
        return this.eyes_gaze != null;
    }
    public boolean hasMouth() {
        return this.mouth != null;
    }
    public boolean hasNose() {
        return this.nose != null;
    }
    @Override
    public boolean isBackgroundProcessing() {
        // True only for ids of -2 or lower; -1 and every id from 0 up give false.
        return this.id < -0x1;
    }
    @Override
    public boolean isDiscardable() {
        // Gives the same answer as isSuitableForRecognition, so a face is discardable exactly when
        // has_template is true.
        return this.isSuitableForRecognition();
    }
    @Override
    public boolean isSuitableForRecognition() {
        return this.has_template;
    }
    public boolean isTrackable() {
        // Compares against a shared static threshold on DetRecLib. A quality equal to the
        // threshold counts as trackable, and changing the threshold changes the answer for faces
        // that already exist.
        return this.quality >= DetRecLib.face_quality_threshold;
    }
    public void setCenterOfFace(float x, float y) {
        this.center = new PointF(x, y);
    }
    /**
     * Replaces the array with exactly two points, left eye at index 0 and right eye at index 1,
     * dropping any earlier entries.
     */
    public void setEyes(float leftEyeX, float leftEyeY, float rightEyeX, float rightEyeY) {
        this.eye_coordinates = new PointF[2];
        this.eye_coordinates[0] = new PointF(leftEyeX, leftEyeY);
        this.eye_coordinates[1] = new PointF(rightEyeX, rightEyeY);
    }
    public void setEyesGaze(float x, float y) {
        this.eyes_gaze = new PointF(x, y);
    }
    public void setMouth(float x, float y) {
        this.mouth = new PointF(x, y);
    }
    public void setNose(float x, float y) {
        this.nose = new PointF(x, y);
    }
    public void setSuggestion(String str) {
        this.suggestion = str;
    }
    /**
     * Mirrors the JSON constructor with the same keys. Center, dimension, rotation and the
     * optional points are left out when null, so the reader's opt* calls see them as missing.
     * Float values are widened to double by put.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonFace = new JSONObject();
        jsonFace.put("id", this.id);
        jsonFace.put("external_id", this.external_id);
        jsonFace.put("candidate_id", this.candidate_id);
        if (this.center != null) {
            JSONObject jsonCenter = new JSONObject();
            jsonCenter.put("x", this.center.x);
            jsonCenter.put("y", this.center.y);
            jsonFace.put("center", jsonCenter);
        }
        if (this.dimension != null) {
            JSONObject jsonDimension = new JSONObject();
            jsonDimension.put("width", this.dimension.width);
            jsonDimension.put("height", this.dimension.height);
            jsonFace.put("dimension", jsonDimension);
        }
        if (this.rotation != null) {
            JSONObject jsonRotation = new JSONObject();
            jsonRotation.put("yaw", this.rotation.yaw);
            jsonRotation.put("pitch", this.rotation.pitch);
            jsonRotation.put("roll", this.rotation.roll);
            jsonFace.put("rotation", jsonRotation);
        }
        jsonFace.put("confidence", this.confidence);
        jsonFace.put("smile_confidence", this.smile_confidence);
        jsonFace.put("quality", this.quality);
        jsonFace.put("mouth_open", this.mouth_open);
        jsonFace.put("mouth_curve", this.mouth_curve);
        jsonFace.put("eyes_open", this.eyes_open);
        jsonFace.put("has_template", this.has_template);
        // putOpt adds nothing when suggestion is null, so the key is absent in that case.
        jsonFace.putOpt("suggestion", this.suggestion);
        if (this.eye_coordinates != null) {
            JSONArray jsonEyeCoordinates = new JSONArray();
            for (PointF p : this.eye_coordinates) {
                JSONObject jsonEye = new JSONObject();
                jsonEye.put("x", p.x);
                jsonEye.put("y", p.y);
                jsonEyeCoordinates.put(jsonEye);
            }
            jsonFace.put("eye_coordinates", jsonEyeCoordinates);
        }
        if (this.nose != null) {
            JSONObject jsonNose = new JSONObject();
            jsonNose.put("x", this.nose.x);
            jsonNose.put("y", this.nose.y);
            jsonFace.put("nose", jsonNose);
        }
        if (this.mouth != null) {
            JSONObject jsonMouth = new JSONObject();
            jsonMouth.put("x", this.mouth.x);
            jsonMouth.put("y", this.mouth.y);
            jsonFace.put("mouth", jsonMouth);
        }
        if (this.eyes_gaze != null) {
            JSONObject jsonEyesGaze = new JSONObject();
            jsonEyesGaze.put("x", this.eyes_gaze.x);
            jsonEyesGaze.put("y", this.eyes_gaze.y);
            jsonFace.put("eyes_gaze", jsonEyesGaze);
        }
        return jsonFace;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.external_id);
        dest.writeInt(this.candidate_id);
        dest.writeByte((byte) (this.suggestion != null ? 0x1 : 0x0));
        if (this.suggestion != null) {
            dest.writeString(this.suggestion);
        }
        dest.writeByte((byte) (this.center != null ? 0x1 : 0x0));
        if (this.center != null) {
            // writeParcelable also records the class name, which readParcelable uses with PointF's
            // class loader to find PointF.CREATOR.
            dest.writeParcelable(this.center, 0);
        }
        dest.writeByte((byte) (this.dimension != null ? 0x1 : 0x0));
        if (this.dimension != null) {
            dest.writeFloat(this.dimension.width);
            dest.writeFloat(this.dimension.height);
        }
        dest.writeByte((byte) (this.rotation != null ? 0x1 : 0x0));
        if (this.rotation != null) {
            dest.writeFloat(this.rotation.yaw);
            dest.writeFloat(this.rotation.pitch);
            dest.writeFloat(this.rotation.roll);
        }
        dest.writeFloat(this.confidence);
        dest.writeFloat(this.smile_confidence);
        dest.writeFloat(this.quality);
        dest.writeFloat(this.mouth_open);
        dest.writeFloat(this.mouth_curve);
        dest.writeFloat(this.eyes_open);
        dest.writeByte((byte) (this.has_template ? 0x1 : 0x0));
        dest.writeByte((byte) (this.eye_coordinates != null ? 0x1 : 0x0));
        if (this.eye_coordinates != null) {
            // Paired with createTypedArray(PointF.CREATOR) on the read side, which expects the
            // length followed by each element.
            dest.writeTypedArray(this.eye_coordinates, 0);
        }
        dest.writeByte((byte) (this.nose != null ? 0x1 : 0x0));
        if (this.nose != null) {
            dest.writeParcelable(this.nose, 0);
        }
        dest.writeByte((byte) (this.mouth != null ? 0x1 : 0x0));
        if (this.mouth != null) {
            dest.writeParcelable(this.mouth, 0);
        }
        dest.writeByte((byte) (this.eyes_gaze != null ? 0x1 : 0x0));
        if (this.eyes_gaze != null) {
            dest.writeParcelable(this.eyes_gaze, 0);
        }
    }
    /**
     * Yaw, pitch and roll of the head, parcelled in that fixed order when used on its own; FBFace
     * writes the same three floats inline instead of calling this class's writeToParcel.
     */
    public static class Rotation implements Parcelable {
        public final static Creator<Rotation> CREATOR;
        public float yaw;
        public float pitch;
        public float roll;
        public Rotation(float yaw, float pitch, float roll) {
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
        }
        protected Rotation(Parcel in) {
            this.yaw = in.readFloat();
            this.pitch = in.readFloat();
            this.roll = in.readFloat();
        }
        /**
         * Android finds a Parcelable's factory through a public static CREATOR field, so this
         * field must keep that name.
         */
        static
        {
            CREATOR = new Creator<Rotation>() {
                @Override
                public Rotation createFromParcel(final Parcel parcel) {
                    return new Rotation(parcel);
                }

                @Override
                public Rotation[] newArray(final int n) {
                    return new Rotation[n];
                }
            };
        }
        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(this.yaw);
            dest.writeFloat(this.pitch);
            dest.writeFloat(this.roll);
        }
    }
    /**
     * Not static, so each instance is bound to an enclosing FBFace and is normally built inside
     * one. Unlike Rotation it is not Parcelable. The constructor takes width before height.
     */
    public class DimensionF
    {
        public float height;
        public float width;

        public DimensionF(final float width, final float height) {
            this.width = width;
            this.height = height;
        }
    }
    /**
     * Lets readParcelable and createTypedArray rebuild FBFace through the private Parcel
     * constructor.
     */
    public static final Creator<FBFace> CREATOR;
    static
    {
        CREATOR = new Creator<FBFace>() {
            public FBFace createFromParcel(final Parcel parcel) {
                return new FBFace(parcel);
            }

            public FBFace[] newArray(final int n) {
                return new FBFace[n];
            }
        };
    }
}
