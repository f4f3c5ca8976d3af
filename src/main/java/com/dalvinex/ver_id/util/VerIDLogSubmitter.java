/*
 * Packs the logged face images, any files in the app's jni_logs folder, a logcat dump and an HTML
 * gallery into a temporary zip, then uploads it to Slack's files.upload endpoint as a multipart
 * POST. submitLog is the only method, and it runs in a fixed order: check the context and debug
 * folder, build the zip, refuse an empty archive, stream the upload, then check the JSON reply.
 * Images are expected under "Ver-ID debug/<folder>", where the folder name becomes both the zip
 * directory and the CSS class of each gallery entry. The temporary file is deleted on every path
 * once it exists, including thrown exceptions.
 */
package com.dalvinex.ver_id.util;

import android.content.Context;
import android.os.Build;

import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.model.LogEntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class VerIDLogSubmitter implements ILogSubmitter {

    private static final String CHARSET = "UTF-8";
    private static final String LINE_FEED = "\r\n";

    @Override
    public void submitLog(LogEntry[] entrys) throws Exception {
        String txtKey = "null";
        if (txtKey == null) {
            throw new Exception("Slack API token not set");
        }
        Context mContext = VerID.shared.getContext();
        if (mContext == null) {
            throw new Exception("Context is null");
        }
        // Images saved by the logger live under this folder, so if it is missing the submission
        // fails before any temporary file is created.
        File rootBFile = new File(mContext.getFilesDir(),"Ver-ID debug");
        if (!rootBFile.exists() || !rootBFile.isDirectory()) {
            throw new Exception("Debug directory does not exist");
        }
        // The archive is built on disk so it can later be streamed to the connection in 4096-byte
        // chunks; the outer finally deletes it whether the upload succeeds or throws.
        File tmpFile = File.createTempFile("Ver-ID-debug", ".zip");
        try {
        FileOutputStream dest;
        dest = new FileOutputStream(tmpFile);
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
        // One 1024-byte copy buffer is reused for every image.
        byte data[]=new byte[1024];
        // Only entries whose image really went into the zip are kept, so the HTML gallery never
        // points at a file the archive lacks.
        ArrayList<LogEntry> validEntries = new ArrayList<>();
        // Counts images, native log files and the logcat dump; log.html is not counted because it
        // is only written when at least one image was already counted.
        int zippedFileCount = 0;
        try {
        for (LogEntry entry : entrys) {
            // Entries logged without an image have no file
            if (entry.filePath == null) {
                continue;
            }
            File entryFile = new File(entry.filePath);
            if (!entryFile.exists()) {
                continue;
            }
            // The parent folder name (suitable, unsuitable or undetected when VerIDLogger wrote
            // the file) becomes the zip directory here and the entry's CSS class in the gallery.
            String entryType = entryFile.getParentFile().getName();
            try {
                FileInputStream fi = new FileInputStream(entryFile);
                BufferedInputStream origin = new BufferedInputStream(fi, 1024);
                try {

                    // Gives paths such as "suitable/<millis>.jpg", so images from different
                    // folders keep apart inside the archive.
                    ZipEntry zipEntry = new ZipEntry(entryType + "/" + entryFile.getName());
                    out.putNextEntry(zipEntry);
                    int count;
                    while((count = origin.read(data, 0, 1024)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
                zippedFileCount++;
                validEntries.add(entry);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        File jniLogDir = new File(mContext.getFilesDir(), "jni_logs");
        if (jniLogDir.exists() && jniLogDir.isDirectory()) {
            File[] jniLogFiles = jniLogDir.listFiles();
            // Only plain files are copied, flat under jni_logs/; subdirectories are skipped.
            for (File jniLogFile : jniLogFiles) {
                if (!jniLogFile.isDirectory()) {
                    out.putNextEntry(new ZipEntry("jni_logs/" + jniLogFile.getName()));
                    FileInputStream fi = new FileInputStream(jniLogFile);
                    try {
                        byte[] buffer = new byte[4096];
                        int b;
                        while ((b = fi.read(buffer, 0, buffer.length)) > 0) {
                            out.write(buffer, 0, b);
                        }
                    } finally {
                        fi.close();
                    }
                    zippedFileCount++;
                }
            }
        }

        try {
            // Add logcat output
            Process logcatProc = Runtime.getRuntime().exec("logcat -d");
            try {
                InputStream logcatOutput = logcatProc.getInputStream();
                out.putNextEntry(new ZipEntry("logcat/" + Long.toString(System.currentTimeMillis()) + ".log"));
                byte[] buffer = new byte[4096];
                int b;
                while ((b = logcatOutput.read(buffer, 0, buffer.length)) > 0) {
                    out.write(buffer, 0, b);
                }
            } finally {
                logcatProc.destroy();
            }
            zippedFileCount++;

            try {
                // Clearing after the dump means the next submission carries only lines logged
                // since this one; waitFor lets the clear finish before the process is destroyed.
                Process clearProc = new ProcessBuilder().command("logcat", "-c").redirectErrorStream(true).start();
                try {
                    clearProc.waitFor();
                } finally {
                    clearProc.destroy();
                }
            } catch (IOException e) {
                // Failure to clear the log is ignored
            }
        } catch (IOException e) {
            // If logcat cannot be run, the failure is printed and the archive is built without it.
            e.printStackTrace();
        }

        // The gallery is written only when at least one image was zipped.
        if (!validEntries.isEmpty()) {
            // Write an HTML overview of the logged images
            out.putNextEntry(new ZipEntry("log.html"));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSS");
            // Every thumbnail is 200px wide; its height is derived per entry from the aspect
            // ratio.
            float maxSize = 200f;
            String css = String.format("<style type=\"text/css\">body { margin: 10px; padding: 0px } div.entry { display: inline-block; margin: 10px; width: %.0fpx } div.faceContainer { position: relative; outline: 2px solid red } div.entry.suitable div.faceContainer { outline: 2px solid green }  div.faceContainer img.image { position: absolute; top: 0px; left: 0px; width: 100%%; height: 100%% } div.faceContainer div.face { position: absolute; border: 2px solid white; border-radius: 8px } div.faceContainer div.eye { position: absolute; background-color: #FFFFFF; width: 8px; height: 8px; border-radius: 4px; margin-left: -4px; margin-top: -4px; } div.caption { margin-top: 6px }</style>", maxSize);
            // The writer wraps the zip stream, so its text lands in the entry opened just before,
            // log.html.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out, CHARSET);
            outputStreamWriter.append("<!DOCTYPE HTML><html><head><title>Face detection log</title>");
            outputStreamWriter.append(css).append("</head><body><h1>").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("</h1>");
            for (LogEntry entry : validEntries) {
                File entryFile = new File(entry.filePath);
                String entryType = entryFile.getParentFile().getName();
                String caption = dateFormat.format(new Date(entry.timestamp)) + "<br />" + entry.description;
                // The ratio is width over height, so height = 200 / ratio: a 480x640 image has
                // ratio 0.75 and shows as 200 by 267 px after %.0f rounding.
                float imageSize = maxSize / entry.imageAspectRatio;
                String facesHtml = "";
                String eyesHtml = "";
                // The face box and eye dots are drawn only when both the rect and the eyes are
                // present; otherwise the image shows with just its outline.
                if (entry.faceRect != null && entry.eyeCoordinates != null) {
                    // Coordinates are taken as fractions of the image and turned into CSS
                    // percentages, so an eye at x 0.35 sits at left 35.00%; the doubled %% prints
                    // a literal percent sign.
                    eyesHtml = String.format("<div class=\"eye\" style=\"left: %.2f%%; top: %.2f%%;\"></div><div class=\"eye\" style=\"left: %.2f%%; top: %.2f%%;\"></div>", entry.eyeCoordinates[0].x*100f, entry.eyeCoordinates[0].y*100f, entry.eyeCoordinates[1].x*100f, entry.eyeCoordinates[1].y*100f);
                    facesHtml = String.format("<div class=\"face\" style=\"left: %.2f%%; top: %.2f%%; width: %.2f%%; height: %.2f%%\"></div>", entry.faceRect.left*100.0, entry.faceRect.top*100.0, entry.faceRect.width()*100.0, entry.faceRect.height()*100.0);
                }
                // Same relative path as the zip entry, so the img tag resolves once the archive is
                // extracted.
                String pathHtml = entryType + "/" + entryFile.getName();
                // The entryType class gives "suitable" entries the green outline from the
                // stylesheet; all others keep the red default.
                outputStreamWriter.append(String.format("<div class=\"entry %s\"><div class=\"faceContainer\" style=\"width: %.0fpx; height: %.0fpx\"><img class=\"image\" src=\"%s\" />%s%s</div><div class=\"caption\">%s</div></div>", entryType, maxSize, imageSize, pathHtml, facesHtml, eyesHtml, caption));
            }
            outputStreamWriter.append("</body></html>");
            // Flushing pushes the writer's buffered characters into log.html before out.close()
            // finishes the archive.
            outputStreamWriter.flush();
        }
        } finally {
            // Closing in finally writes out the zip's directory even when a step above throws.
            out.close();
        }

        // Checked after the archive is closed; an empty log is refused before any network call.
        if (zippedFileCount <= 0) {
            throw new Exception("The log is empty");
        }

        // The boundary is the current milliseconds between two pairs of equals signs, and it must
        // match the one declared in the Content-Type header.
        String boundary = "==" + System.currentTimeMillis() + "==";
        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://slack.com/api/files.upload").openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        // Chunked mode sends the body as it is written instead of buffering the whole zip to learn
        // its length.
        conn.setChunkedStreamingMode(4096);
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        DataOutputStream dataOutputStream = new DataOutputStream(conn.getOutputStream());
        // The file part comes first; each part is a "--boundary" line, its headers, a blank line,
        // then the content.
        dataOutputStream.writeBytes("--" + boundary + LINE_FEED);
        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + "Ver-ID-debug.zip" + "\"" + LINE_FEED);
        dataOutputStream.writeBytes("Content-Type: application/zip" + LINE_FEED + LINE_FEED);
        FileInputStream fileInputStream = new FileInputStream(tmpFile);
        int b;
        byte[] buffer = new byte[4096];
        try {
            while ((b = fileInputStream.read(buffer, 0, buffer.length)) > 0) {
                dataOutputStream.write(buffer,0,b);
            }
        } finally {
            fileInputStream.close();
        }
        // This line break ends the zip bytes before the next boundary line.
        dataOutputStream.writeBytes(LINE_FEED);
        // A HashMap gives no fixed order, so these text parts may be sent in any order.
        HashMap<String,String> postValues = new HashMap<>();
        postValues.put("token",txtKey);
        postValues.put("filename","Ver-ID-debug.zip");
        postValues.put("channels","#ver-id-support");
        postValues.put("title",Build.MANUFACTURER + " " + Build.MODEL + " log");
        for (Map.Entry<String,String> entry : postValues.entrySet()) {
            dataOutputStream.writeBytes("--" + boundary + LINE_FEED);
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_FEED);
            dataOutputStream.writeBytes("Content-Type: text/plain" + LINE_FEED + LINE_FEED);
            dataOutputStream.write(entry.getValue().getBytes(CHARSET));
            dataOutputStream.writeBytes(LINE_FEED);
        }
        // The closing delimiter "--boundary--" ends the multipart body.
        dataOutputStream.writeBytes("--" + boundary + "--" + LINE_FEED);
        // Asking for the response code finishes sending the request and waits for the reply.
        if (conn.getResponseCode() == 200) {
            BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder responseBuilder = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                responseBuilder.append(line).append("\n");
            }
            String response = responseBuilder.toString();
            JSONObject responseJson = new JSONObject(response);
            r.close();
            conn.disconnect();
            // A 200 status alone is not taken as success: the JSON reply must hold ok set to true,
            // otherwise the whole reply text goes into the exception.
            if (!responseJson.has("ok") || !responseJson.getBoolean("ok")) {
                throw new Exception("Slack upload failed: " + response);
            }
        } else {
            int code = conn.getResponseCode();
            throw new Exception("Error communicating with Slack: status = " + code);
        }
        } finally {
            // Runs whether the upload succeeded or threw.
            tmpFile.delete();
        }
    }
}
