/*
 * GSON adapter for liveness detection settings, built on the base session coder.
 * createSessionSettings makes the base deserialize build a liveness settings object, which
 * deserialize then fills with bearings, and serialize adds the bearings array to the base output.
 * The override that takes the base settings type forwards to the liveness overload, so calls
 * through the base signature reach it.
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
import java.util.EnumSet;
import java.util.Set;

/**
 * GSON JSON coder for settings of a liveness detection session.
 *
 */

public class VerIDLivenessDetectionSessionSettingsCoder extends VerIDSessionSettingsCoder {

    protected VerIDLivenessDetectionSessionSettings createSettings() {
        return new VerIDLivenessDetectionSessionSettings();
    }

    @Override
    protected VerIDSessionSettings createSessionSettings() {
        return createSettings();
    }

    @Override
    public VerIDLivenessDetectionSessionSettings deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        VerIDLivenessDetectionSessionSettings settings = (VerIDLivenessDetectionSessionSettings)super.deserialize(json, typeOfT, context);
        JsonObject obj = json.getAsJsonObject();
        JsonArray bearingArray = obj.getAsJsonArray("bearings");
        // The JSON bearings replace the constructor's defaults entirely, so an empty array gives
        // an empty set. For example, ["STRAIGHT","FOO","LEFT"] gives STRAIGHT and LEFT.
        settings.bearings = EnumSet.noneOf(VerID.Bearing.class);
        for (JsonElement element : bearingArray) {
            try {
                VerID.Bearing bearing = VerID.Bearing.valueOf(element.getAsString());
                if (bearing != null) {
                    settings.bearings.add(bearing);
                }
            } catch (IllegalArgumentException e) {
                // Unknown bearing names are skipped.
            }
        }
        return settings;
    }

    public JsonElement serialize(VerIDLivenessDetectionSessionSettings src, Type typeOfSrc, JsonSerializationContext context) {
        // super.serialize binds to the base coder's method and not to the routing override below,
        // so the call does not loop.
        JsonElement element = super.serialize(src, typeOfSrc, context);
        JsonObject obj = element.getAsJsonObject();
        Set<VerID.Bearing> bearings = src.bearings;
        JsonArray bearingArray = new JsonArray();
        for (VerID.Bearing bearing : bearings) {
            bearingArray.add(bearing.name());
        }
        obj.add("bearings", bearingArray);
        return obj;
    }

    // Route the base class serializer to the liveness detection overload
    @Override
    public JsonElement serialize(VerIDSessionSettings src, Type typeOfSrc, JsonSerializationContext context) {
        // The cast expects this coder to receive only liveness detection settings or their
        // subclasses.
        return serialize((VerIDLivenessDetectionSessionSettings) src, typeOfSrc, context);
    }
}
