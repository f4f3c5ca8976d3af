/*
 * Gson adapter for VerIDUser that writes bearings by constant name, unlike the ordinals used by
 * VerIDUser.toString, so the two JSON forms are not interchangeable.
 */
package com.dalvinex.ver_id.model;

import com.dalvinex.ver_id.VerID.Bearing;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.EnumSet;

public class VerIDUserCoder implements JsonDeserializer<VerIDUser>, JsonSerializer<VerIDUser> {
    @Override
    public VerIDUser deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        // The userId key must be present; a missing one makes get return null and this call throw.
        String userId = jsonObject.get("userId").getAsString();
        // Users without bearings are serialized without the "bearings" key
        JsonElement bearingsElement = jsonObject.get("bearings");
        // A bearings value that is not an array is treated like an absent key and gives an empty
        // set.
        JsonArray bearingsArray = bearingsElement != null && bearingsElement.isJsonArray() ? bearingsElement.getAsJsonArray() : null;
        EnumSet<Bearing> bearings = EnumSet.noneOf(Bearing.class);
        if (bearingsArray != null) {
            for (JsonElement element : bearingsArray) {
                String bearingName = element.getAsString();
                // valueOf matches the exact constant name and throws IllegalArgumentException for
                // any other string, which aborts the whole deserialization.
                Bearing bearing = Bearing.valueOf(bearingName);
                if (bearing != null) {
                    bearings.add(bearing);
                }
            }
        }
        return new VerIDUser(userId, bearings);
    }

    @Override
    public JsonElement serialize(VerIDUser src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("userId", src.getUserId());
        JsonArray bearingsArray = new JsonArray();
        // EnumSet iterates in declaration order, so the array lists bearings in that order
        // whatever order they were added in.
        for (Bearing bearing : src.getBearings()) {
            bearingsArray.add(bearing.name());
        }
        if (bearingsArray.size() > 0) {
            jsonObject.add("bearings", bearingsArray);
        }
        return jsonObject;
    }
}
