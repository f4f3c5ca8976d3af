/*
 * Converts VerIDFace to and from Gson JSON and is attached to VerIDFace through its JsonAdapter
 * annotation. Serialization writes bounds, rotation angles and, when present, the nested template
 * with a base64 comparison template. Deserialization reads back only the nested template and
 * rebuilds the face from it.
 */
package com.dalvinex.ver_id.model;

import com.dalvinex.detreclib.util.TemplateUtil;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class VerIDFaceCoder implements JsonDeserializer<VerIDFace>, JsonSerializer<VerIDFace> {
    @Override
    public VerIDFace deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        VerIDFace face = null;
        JsonObject jsonObject = json.getAsJsonObject();
        // Decode face
        if (jsonObject.has("faceTemplate") && jsonObject.get("faceTemplate").isJsonObject()) {
            // Only the template is read and keys such as x or yaw are ignored; the face's geometry
            // comes from the FBFace that the VerIDFace constructor rebuilds from the template
            // data.
            FaceTemplate faceTemplate = context.deserialize(jsonObject.getAsJsonObject("faceTemplate"), FaceTemplate.class);
            try {
                face = new VerIDFace(faceTemplate);
            } catch (Exception e) {
                e.printStackTrace();
                // The constructor throws when no face can be rebuilt, for example when the
                // template data is null, and the cause is wrapped so Gson callers get a
                // JsonParseException.
                throw new JsonParseException(e);
            }
        } else {
            // A face serialized without a template has no faceTemplate key, so its JSON cannot be
            // read back and ends here.
            throw new JsonParseException("The face may not be suitable for recognition");
        }
        return face;
    }

    @Override
    public JsonElement serialize(VerIDFace face, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        object.addProperty("x", face.getBounds().left);
        object.addProperty("y", face.getBounds().top);
        object.addProperty("width", face.getBounds().width());
        object.addProperty("height", face.getBounds().height());
        object.addProperty("yaw", face.getRotation().yaw);
        object.addProperty("pitch", face.getRotation().pitch);
        object.addProperty("roll", face.getRotation().roll);
        FaceTemplate template = face.getFaceTemplate();
        if (template != null) {
            object.add("faceTemplate", context.serialize(template));
            try {
                // If the comparison template cannot be produced or encoded, the error is printed
                // and the object is still returned with faceTemplate but without
                // comparisonTemplate.
                String base64Template = TemplateUtil.floatArrayToBase64(template.getComparisonTemplate());
                object.addProperty("comparisonTemplate", base64Template);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return object;
    }
}
