/*
 * Converts a VerIDSessionResult to and from a Gson JSON object; the @JsonAdapter annotation on the
 * result class routes Gson here. serialize writes the outcome, face, bearing, the image file as a
 * base64 data URI, the constituent results and a users object mapping each user ID to bearing
 * names. deserialize reads the same keys back: it writes an embedded image to a temporary file and
 * rebuilds constituents and users through the result's own add methods. Constituents go through
 * the context, so nested results pass through this coder again.
 */
package com.dalvinex.ver_id.session;

import android.net.Uri;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.model.VerIDFace;
import com.dalvinex.ver_id.model.VerIDUser;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Session result GSON coder
 */
public class VerIDSessionResultCoder implements JsonDeserializer<VerIDSessionResult>, JsonSerializer<VerIDSessionResult> {

    @Override
    public VerIDSessionResult deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jObj = json.getAsJsonObject();
        // The outcome key is required, and its value must be an Outcome constant name, because
        // valueOf throws on any other string.
        VerIDSessionResult.Outcome outcome = VerIDSessionResult.Outcome.valueOf(jObj.get("outcome").getAsString());
        VerIDFace face = jObj.has("face") ? context.deserialize(jObj.get("face"), VerIDFace.class) : null;
        VerID.Bearing bearing;
        // A missing or JSON null bearing falls back to STRAIGHT, the same default the
        // four-argument constructor applies.
        if (jObj.has("bearing") && !jObj.get("bearing").isJsonNull()) {
            bearing = VerID.Bearing.valueOf(jObj.get("bearing").getAsString());
        } else {
            bearing = VerID.Bearing.STRAIGHT;
        }
        VerIDSessionResult result;
        if (jObj.has("image")) {
            String dataUri = jObj.get("image").getAsString();
            // Group 1 is the image subtype, reused as the temp file extension, and group 2 is the
            // base64 payload. For example, "data:image/png;base64,AAAA" gives "png" and "AAAA".
            // The match is case-insensitive.
            Pattern pattern = Pattern.compile("^data:image\\/(.+?);base64,(.+)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(dataUri);
            Uri imageUri;
            if (matcher.matches()) {
                MatchResult matchResult = matcher.toMatchResult();
                String imageExtension = matchResult.group(1);
                byte[] bytes = matchResult.group(2).getBytes();
                if (imageExtension != null) {
                    try {
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
                        // Decodes while reading, so the file receives the decoded bytes in
                        // 512-byte chunks rather than from one decoded array.
                        Base64InputStream base64InputStream = new Base64InputStream(inputStream, Base64.NO_WRAP);
                        File tmpFile = File.createTempFile("image", "." + imageExtension);
                        FileOutputStream fileOutputStream = new FileOutputStream(tmpFile);
                        try {
                            byte[] buffer = new byte[512];
                            int read;
                            while ((read = base64InputStream.read(buffer, 0, buffer.length)) > 0) {
                                fileOutputStream.write(buffer, 0, read);
                            }
                        } catch (IOException e) {
                            // On a copy failure the partial file is closed and deleted before
                            // rethrowing. The outer catch then turns the error into a
                            // JsonParseException.
                            fileOutputStream.close();
                            tmpFile.delete();
                            throw e;
                        }
                        base64InputStream.close();
                        fileOutputStream.close();
                        // The image lives on as a file Uri. The result's reset() deletes that file
                        // asynchronously.
                        imageUri = Uri.fromFile(tmpFile);
                        result = new VerIDSessionResult(outcome, imageUri, face, bearing);
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw new JsonParseException("Unable to create temporary image file");
                    }
                } else {
                    result = new VerIDSessionResult(outcome, null, face, bearing);
                }
            } else {
                // A string that is not a data URI drops the image but keeps the face and bearing.
                result = new VerIDSessionResult(outcome, null, face, bearing);
            }

        } else {
            // Without an image key, only the outcome is set. The face and bearing fields keep the
            // one-argument constructor's defaults: no face, and STRAIGHT.
            result = new VerIDSessionResult(outcome);
        }
        if (jObj.has("constituentResults")) {
            JsonArray constituents = jObj.get("constituentResults").getAsJsonArray();
            for (JsonElement constituent : constituents) {
                // addPositiveResult skips constituents whose outcome is not SUCCESS. For each one
                // it keeps, it copies the constituent, merges its users and sets this result's
                // outcome to SUCCESS, so one successful constituent overrides the stored outcome.
                result.addPositiveResult(context.deserialize(constituent, VerIDSessionResult.class));
            }
        }
        // A user whose bearing array is empty gets no entry, because addUser is only called once
        // per listed bearing.
        if (jObj.has("users")) {
            JsonObject users = jObj.get("users").getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : users.entrySet()) {
                JsonArray bearings = entry.getValue().getAsJsonArray();
                for (JsonElement be : bearings) {
                    // An unknown bearing name makes valueOf throw, which aborts the whole
                    // deserialization.
                    VerID.Bearing b = VerID.Bearing.valueOf(be.getAsString());
                    if (b != null) {
                        result.addUser(entry.getKey(), b);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public JsonElement serialize(VerIDSessionResult src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jObj = new JsonObject();
        // Written by enum name so deserialize can restore it with valueOf.
        jObj.addProperty("outcome", src.outcome.name());
        if (src.getFace() != null) {
            jObj.add("face", context.serialize(src.getFace()));
        }
        if (src.getBearing() != null) {
            jObj.addProperty("bearing", src.getBearing().name());
        }
        if (src.getImageUri() != null) {
            // Takes the text after the last dot of the last path segment, so "face.jpg" gives
            // "jpg". A name without a dot yields the whole segment, because lastIndexOf returns -1
            // and the substring starts at 0.
            String suffix = src.getImageUri().getLastPathSegment().substring(src.getImageUri().getLastPathSegment().lastIndexOf(".")+1);
            String imageType = null;
            // Case-sensitive: only lowercase jpg, jpeg and png are embedded. Any other suffix
            // leaves out the image key entirely.
            if ("jpg".equals(suffix) || "jpeg".equals(suffix)) {
                imageType = "image/jpeg";
            } else if ("png".equals(suffix)) {
                imageType = "image/png";
            }
            if (imageType != null) {
                try {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    // Data URI prefix
                    outputStream.write(("data:" + imageType + ";base64,").getBytes("UTF-8"));
                    // NO_WRAP emits one unbroken line, matching the flag the decoder uses.
                    Base64OutputStream base64OutputStream = new Base64OutputStream(outputStream, Base64.NO_WRAP);
                    InputStream inputStream = new FileInputStream(src.getImageUri().getPath());
                    // Reading file data
                    byte[] buffer = new byte[512];
                    int read;
                    try {
                        while ((read = inputStream.read(buffer, 0, buffer.length)) > 0) {
                            base64OutputStream.write(buffer, 0, read);
                        }
                    } finally {
                        inputStream.close();
                    }
                    // Closing flushes the remaining encoded bytes
                    base64OutputStream.close();
                    // Saving base64 string
                    String imgBase64EncodedData = outputStream.toString("UTF-8");
                    jObj.addProperty("image", imgBase64EncodedData);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Each constituent is serialized through the context, so nested levels recurse through
        // this coder.
        if (!src.getConstituentResults().isEmpty()) {
            JsonArray constituentResults = new JsonArray();
            for (VerIDSessionResult constituentResult : src.getConstituentResults()) {
                constituentResults.add(context.serialize(constituentResult));
            }
            jObj.add("constituentResults", constituentResults);
        }
        // getIdentifiedUsers builds a new array from the user map on each call, so the check and
        // the loop each build their own copy.
        if (src.getIdentifiedUsers().length > 0) {
            JsonObject users = new JsonObject();
            for (VerIDUser user : src.getIdentifiedUsers()) {
                JsonArray userBearings = new JsonArray();
                for (VerID.Bearing b : user.getBearings()) {
                    userBearings.add(b.name());
                }
                users.add(user.getUserId(), userBearings);
            }
            jObj.add("users", users);
        }
        return jObj;
    }

}
