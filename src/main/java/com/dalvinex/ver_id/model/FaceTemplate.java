package com.dalvinex.ver_id.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.dalvinex.detreclib.authentication.FaceAuthentication;
import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.ver_id.VerID;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Face template
 * <i>Serializable as JSON, Gson</i>
 */
@JsonAdapter(FaceTemplate.class)
public class FaceTemplate implements Parcelable, JsonDeserializer<FaceTemplate>, JsonSerializer<FaceTemplate>  {

    private int version;
    private byte[] data;

    /**
     * Maximum supported version
     */
    public final static int MAX_SUPPORTED_VERSION = 1;

    protected FaceTemplate(Parcel in) {
        version = in.readInt();
        // The length comes before the bytes. A zero length, which writeToParcel also writes for
        // null data, reads back as an empty array, never null.
        data = new byte[in.readInt()];
        if (data.length > 0) {
            in.readByteArray(data);
        }
    }

    /**
     * Create a face template with the provided data
     *
     * @param data Template binary data
     * @param version Template version
     */
    public FaceTemplate(byte[] data, int version) {
        // Copies the input, so later changes to the caller's array do not alter this template.
        // Null data throws NullPointerException.
        this.data = new byte[data.length];
        this.version = version;
        System.arraycopy(data, 0, this.data, 0, data.length);
    }

    /**
     * Create a face template from a JSON string
     *
     * @param jsonString JSON or Base64 string
     * @return Face template instance
     * @throws JSONException If the JSON string couldn't be decoded
     * @throws UnsupportedVersionError If the version of the template is higher than the maximum supported version
     */
    public static FaceTemplate fromJSON(String jsonString) throws JSONException, UnsupportedVersionError {
        // The bare Base64 form carries no version, so it is treated as version 1.
        int version = 1;
        byte[] data;
        // Any JSON failure falls through to the Base64 branch, including a missing "data" or
        // "version" key or a non-integer version.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String dataString = jsonObject.getString("data");
            version = jsonObject.getInt("version");
            data = Base64.decode(dataString, Base64.NO_WRAP);
        } catch (JSONException e) {
            // Try instead to decode it using the Base64 scheme
            try {
                data = Base64.decode(jsonString, Base64.DEFAULT);
            } catch (IllegalArgumentException illegalArgumentException) {
                // Throw the JSONException we received instead
                throw e;
            }
        }
        // This applies to both input forms. Bare Base64 always passes as version 1.
        if (version > MAX_SUPPORTED_VERSION) {
            throw new UnsupportedVersionError(MAX_SUPPORTED_VERSION, version);
        }
        return new FaceTemplate(data, version);
    }

    /**
     * Get the face template data
     *
     * @return Binary face template data
     */
    public byte[] getData() {
        // Returns the internal array, so changes made by the caller alter this template.
        return data;
    }

    /**
     * Get the face template version
     *
     * @return Version
     */
    public int getVersion() {
        return version;
    }

    /**
     * Check if the data in this template is equal to the data in another template
     * @param otherFaceTemplate Other face template
     * @return True if the binary data in both templates is equal
     */
    public boolean isEqualTo(FaceTemplate otherFaceTemplate) {
        // Only the binary data is compared; the versions are ignored. A null argument throws
        // NullPointerException.
        return Arrays.equals(data, otherFaceTemplate.data);
    }

    /**
     * Get the underlying comparison template float array
     *
     * @return Float array containing the comparison template
     * @throws Exception If the float array couldn't be obtained
     */
    public float[] getComparisonTemplate() throws Exception {
        // If the binary holds faces, the first one is used. Otherwise a temporary face is built
        // from the data and discarded after its template is read.
        FBFace[] fBFaces = FaceAuthentication.getFBFacesFromBinaryTemplate(data);
        if (fBFaces.length > 0) {
            return FaceAuthentication.getTemplateForFace(fBFaces[0]);
        } else {
            FBFace fbFace = FaceAuthentication.createFBFaceFromBinaryTemplate(data);
            float[] template = FaceAuthentication.getTemplateForFace(fbFace);
            FaceAuthentication.discardFace(fbFace);
            return template;
        }
    }

    /**
     * Get the recorded bearing for the face
     *
     * @return Recorded bearing
     * @throws Exception If the comparison template couldn't be extracted from the binary data
     */
    public VerID.Bearing getBearing() throws Exception {
        // Same lookup as getComparisonTemplate. A temporary face is discarded once its angle has
        // been turned into a bearing.
        FBFace[] fBFaces = FaceAuthentication.getFBFacesFromBinaryTemplate(data);
        VerID.Bearing bearing;
        if (fBFaces.length > 0) {
            bearing = new VerID.EulerAngleF(fBFaces[0]).toBearing();
        } else {
            FBFace fbFace = FaceAuthentication.createFBFaceFromBinaryTemplate(data);
            bearing = new VerID.EulerAngleF(fbFace).toBearing();
            FaceAuthentication.discardFace(fbFace);
        }
        return bearing;
    }

    @Override
    public FaceTemplate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        // Unlike fromJSON, this accepts only an object with both keys and takes any version
        // number.
        if (!jsonObject.has("data") || !jsonObject.has("version")) {
            throw new JsonParseException("Invalid input object");
        }
        byte[] data = Base64.decode(jsonObject.get("data").getAsString(), Base64.NO_WRAP);
        int version = jsonObject.get("version").getAsInt();
        return new FaceTemplate(data, version);
    }

    @Override
    public JsonElement serialize(FaceTemplate src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        // Same shape as toJSON, so the output can be read by either fromJSON or deserialize.
        jsonObject.addProperty("data", Base64.encodeToString(src.data, Base64.NO_WRAP));
        jsonObject.addProperty("version", src.version);
        return jsonObject;
    }

    /**
     * Get a JSON representation of the face template
     *
     * @return JSON string
     * @throws JSONException If the face template couldn't be converted to JSON
     */
    public String toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
        jsonObject.put("version", version);
        return jsonObject.toString();
    }

    @Override
    public String toString() {
        // Returns "invalid" instead of throwing when JSON conversion fails.
        String str = "invalid";
        try {
            str = toJSON();
        } catch (JSONException e) {}
        return str;
    }

    public static final Creator<FaceTemplate> CREATOR = new Creator<FaceTemplate>() {
        @Override
        public FaceTemplate createFromParcel(Parcel in) {
            return new FaceTemplate(in);
        }

        @Override
        public FaceTemplate[] newArray(int size) {
            return new FaceTemplate[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor: version, then length, then bytes.
        dest.writeInt(version);
        if (data != null) {
            dest.writeInt(data.length);
            dest.writeByteArray(data);
        } else {
            dest.writeInt(0);
        }
    }

    /**
     * Error thrown if the face template version is higher than the maximum supported version
     */
    public static class UnsupportedVersionError extends Exception {

        public final int maxSupportedVersion;
        public final int receivedVersion;

        /**
         * Carries both versions so callers can report what was received and what is supported.
         */
        public UnsupportedVersionError(int maxSupportedVersion, int receivedVersion) {
            this.maxSupportedVersion = maxSupportedVersion;
            this.receivedVersion = receivedVersion;
        }
    }
}
