/*
 * GSON adapter for registration settings, built on the base session coder. createSessionSettings
 * makes the base deserialize build a registration settings object, which deserialize fills with
 * userId, appendIfUserExists and bearings. The liveness detection strength is not written, so on
 * reading it is inferred from the number of bearings. The override that takes the base settings
 * type forwards to the registration overload.
 */
package com.dalvinex.ver_id.session;

import com.dalvinex.ver_id.VerID;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * GSON JSON coder for registration session settings.
 *
 */

public class VerIDRegistrationSessionSettingsCoder extends VerIDSessionSettingsCoder {

    protected VerIDRegistrationSessionSettings createRegistrationSettings() {
        return new VerIDRegistrationSessionSettings();
    }

    @Override
    protected VerIDSessionSettings createSessionSettings() {
        return createRegistrationSettings();
    }

    @Override
    public VerIDRegistrationSessionSettings deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        VerIDRegistrationSessionSettings settings = (VerIDRegistrationSessionSettings) super.deserialize(json, typeOfT, context);
        JsonObject obj = json.getAsJsonObject();
        // The userId and appendIfUserExists keys must both be present in the JSON.
        settings.userId = obj.get("userId").getAsString();
        settings.appendIfUserExists = obj.get("appendIfUserExists").getAsBoolean();
        // The bearing list replaces the default only when the key holds an array. An empty array
        // gives an empty list, and an unknown name makes valueOf throw IllegalArgumentException.
        if (obj.has("bearingsToRegister") && obj.get("bearingsToRegister").isJsonArray()) {
            JsonArray bearingArray = obj.getAsJsonArray("bearingsToRegister");
            ArrayList<VerID.Bearing> bearings = new ArrayList<>();
            for (JsonElement bearingElement : bearingArray) {
                VerID.Bearing bearing = VerID.Bearing.valueOf(bearingElement.getAsString());
                if (bearing != null) {
                    bearings.add(bearing);
                }
            }
            settings.bearingsToRegister = new VerID.Bearing[bearings.size()];
            bearings.toArray(settings.bearingsToRegister);
        }
        // The strength is not in this JSON and is inferred from the bearing count: more than one
        // means STRICT. The bearing list is restored after setLivenessDetection, so the listed
        // bearings stay as they were.
        VerID.Bearing[] bearingsToRegister = settings.bearingsToRegister;
        // For example, three bearings give STRICT, while a single STRAIGHT or an empty list gives
        // REGULAR.
        VerID.LivenessDetection defaultLivenessDetection = settings.bearingsToRegister.length > 1 ? VerID.LivenessDetection.STRICT : VerID.LivenessDetection.REGULAR;
        settings.setLivenessDetection(defaultLivenessDetection);
        settings.bearingsToRegister = bearingsToRegister;
        return settings;
    }

    public JsonElement serialize(VerIDRegistrationSessionSettings src, Type typeOfSrc, JsonSerializationContext context) {
        // super.serialize binds to the base coder's method and not to the routing override below,
        // so the call does not loop.
        JsonElement element = super.serialize(src, typeOfSrc, context);
        JsonObject obj = element.getAsJsonObject();
        obj.addProperty("userId", src.userId);
        obj.addProperty("appendIfUserExists", src.appendIfUserExists);
        JsonArray bearingArray = new JsonArray();
        for (VerID.Bearing bearing : src.bearingsToRegister) {
            bearingArray.add(bearing.name());
        }
        obj.add("bearingsToRegister", bearingArray);
        return obj;
    }

    // Route the base class serializer to the registration overload
    @Override
    public JsonElement serialize(VerIDSessionSettings src, Type typeOfSrc, JsonSerializationContext context) {
        // The cast expects this coder to receive only registration settings.
        return serialize((VerIDRegistrationSessionSettings) src, typeOfSrc, context);
    }
}
