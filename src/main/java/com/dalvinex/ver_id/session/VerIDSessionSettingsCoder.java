/*
 * Converts session settings to and from a Gson JsonObject, using the same keys and value formats
 * as VerIDSessionSettings's org.json methods: the enum name for lens facing, a language tag for
 * the locale and a string for the video URI. deserialize starts from whatever
 * createSessionSettings returns and overwrites only the fields whose keys are present. serialize
 * writes every common field, leaving out the locale and video URL when they are null, so a round
 * trip restores them to the created instance's defaults.
 */
package com.dalvinex.ver_id.session;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Locale;

/**
 * GSON coder for the settings common to all sessions, with the keys of
 * {@link VerIDSessionSettings#toJSON()}. Subclasses create their settings type and add their own
 * keys.
 */
public abstract class VerIDSessionSettingsCoder implements JsonSerializer<VerIDSessionSettings>, JsonDeserializer<VerIDSessionSettings> {

    /**
     * Supplies the concrete settings instance; its field initial values are what absent keys fall
     * back to.
     */
    protected abstract VerIDSessionSettings createSessionSettings();

    /**
     * Absent keys keep the defaults of the created settings.
     */
    @Override
    public VerIDSessionSettings deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Gson throws IllegalStateException if the element is not a JSON object.
        JsonObject obj = json.getAsJsonObject();
        VerIDSessionSettings settings = createSessionSettings();
        if (obj.has("cameraId")) {
            // A key that is present but not numeric throws instead of keeping the default.
            settings.cameraId = obj.get("cameraId").getAsInt();
        }
        if (obj.has("cameraLensFacing")) {
            // valueOf is case-sensitive and accepts only FRONT, BACK or EXTERNAL; any other string
            // throws IllegalArgumentException.
            settings.cameraLensFacing = VerIDSessionSettings.CameraLensFacing.valueOf(obj.get("cameraLensFacing").getAsString());
        }
        if (obj.has("cameraMirroring")) {
            settings.cameraMirroring = obj.get("cameraMirroring").getAsBoolean();
        }
        if (obj.has("expiryTime")) {
            settings.expiryTime = obj.get("expiryTime").getAsLong();
        }
        if (obj.has("maxRetryCount")) {
            settings.maxRetryCount = obj.get("maxRetryCount").getAsInt();
        }
        if (obj.has("numberOfResultsToCollect")) {
            settings.numberOfResultsToCollect = obj.get("numberOfResultsToCollect").getAsInt();
        }
        if (obj.has("sessionLocale")) {
            // Reverses toLanguageTag in serialize, e.g. "en-US" becomes the US English locale.
            settings.sessionLocale = Locale.forLanguageTag(obj.get("sessionLocale").getAsString());
        }
        if (obj.has("showResult")) {
            settings.showResult = obj.get("showResult").getAsBoolean();
        }
        if (obj.has("videoURL")) {
            settings.videoURL = Uri.parse(obj.get("videoURL").getAsString());
        }
        if (obj.has("includeFaceTemplatesInResult")) {
            settings.includeFaceTemplatesInResult = obj.get("includeFaceTemplatesInResult").getAsBoolean();
        }
        return settings;
    }

    /**
     * The API secret is left out, as in {@link VerIDSessionSettings#toJSON()}.
     */
    @Override
    public JsonElement serialize(VerIDSessionSettings src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.addProperty("cameraId", src.cameraId);
        // Requires cameraLensFacing to be non-null, since name() is called on it.
        obj.addProperty("cameraLensFacing", src.cameraLensFacing.name());
        obj.addProperty("cameraMirroring", src.cameraMirroring);
        obj.addProperty("expiryTime", src.expiryTime);
        obj.addProperty("maxRetryCount", src.maxRetryCount);
        obj.addProperty("numberOfResultsToCollect", src.numberOfResultsToCollect);
        // A null locale is written as no key at all, not as JSON null, which deserialize would
        // fail to read as a string.
        if (src.sessionLocale != null) {
            obj.addProperty("sessionLocale", src.sessionLocale.toLanguageTag());
        }
        obj.addProperty("showResult", src.showResult);
        if (src.videoURL != null) {
            obj.addProperty("videoURL", src.videoURL.toString());
        }
        obj.addProperty("includeFaceTemplatesInResult", src.includeFaceTemplatesInResult);
        return obj;
    }
}
