/*
 * GSON adapter for authentication settings, built on the liveness detection coder. The factory
 * overrides make the base coder start from an authentication settings object; deserialize and
 * serialize then add userId and the liveness detection strength. Anti-spoofing methods are not
 * stored in the JSON and are derived from the strength on reading.
 */
package com.dalvinex.ver_id.session;

import com.dalvinex.ver_id.VerID;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.EnumSet;

/**
 * GSON coder for authentication session settings.
 *
 */

public class VerIDAuthenticationSessionSettingsCoder extends VerIDLivenessDetectionSessionSettingsCoder {

    protected VerIDAuthenticationSessionSettings createAuthenticationSettings() {
        return new VerIDAuthenticationSessionSettings();
    }

    /**
     * Both factory overrides return the authentication subclass, and the cast in deserialize
     * depends on that.
     */
    @Override
    protected VerIDLivenessDetectionSessionSettings createSettings() {
        return createAuthenticationSettings();
    }

    @Override
    protected VerIDSessionSettings createSessionSettings() {
        return createAuthenticationSettings();
    }

    @Override
    public VerIDAuthenticationSessionSettings deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        VerIDAuthenticationSessionSettings settings = (VerIDAuthenticationSessionSettings) super.deserialize(json, typeOfT, context);
        JsonObject obj = json.getAsJsonObject();
        settings.userId = obj.get("userId").getAsString();
        // Both userId and livenessDetection must be present, and an unknown strength name makes
        // valueOf throw IllegalArgumentException.
        VerID.LivenessDetection livenessDetection = VerID.LivenessDetection.valueOf(obj.get("livenessDetection").getAsString());
        if (livenessDetection != null) {
            // This sets the anti-spoofing methods from the strength, as the JSON does not carry
            // them. The bearings that super.deserialize read are restored afterwards.
            EnumSet<VerID.Bearing> bearings = settings.bearings;
            settings.setLivenessDetection(livenessDetection);
            settings.bearings = bearings;
        }
        return settings;
    }

    @Override
    public JsonElement serialize(VerIDLivenessDetectionSessionSettings src, Type typeOfSrc, JsonSerializationContext context) {
        JsonElement element = super.serialize(src, typeOfSrc, context);
        JsonObject obj = element.getAsJsonObject();
        obj.addProperty("userId", ((VerIDAuthenticationSessionSettings)src).userId);
        // Writes the strength by enum name so that deserialize can read it back with valueOf.
        obj.addProperty("livenessDetection", ((VerIDAuthenticationSessionSettings)src).getLivenessDetection().name());
        return obj;
    }
}
