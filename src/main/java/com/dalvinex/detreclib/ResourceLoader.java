/*
 * Makes sure the model files are present in a "VerIDModels" folder under the app's files
 * directory, copying them from the app's assets or downloading a zip from a URL when they are
 * missing. Both public load methods first call loadExistingModels: if every file name listed in
 * the models_files string array is already there, nothing else happens. Otherwise the folder is
 * wiped and recreated, filled from the source, and then checkIntegrity compares each file's
 * SHA-256 hash with the expected one. If that check fails, the folder is deleted again so that the
 * next call starts clean.
 */
package com.dalvinex.detreclib;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dalvinex.ver_id.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Each instance works only on the one models directory it resolves when it is built, so instances
 * made from any Context of the same app point to the same folder.
 */
public class ResourceLoader {

    /**
     * The directory containing the Ver-ID models
     */
    public final File modelsDirectory;

    public static final String MODELS_DIR_NAME = "VerIDModels";

    private final AssetManager assetManager;
    private final Resources resources;

    public ResourceLoader(@NonNull Context context) {
        // Uses the application context's files directory, so the path does not depend on which
        // Activity or Service passed the context.
        modelsDirectory = new File(context.getApplicationContext().getFilesDir(), MODELS_DIR_NAME);
        assetManager = context.getAssets();
        resources = context.getResources();
    }

    /**
     * Checks file names only, with no hash check. Each models_files entry has the form name#hash,
     * and only the part before the first '#' is looked up among the directory's direct children.
     */
    private boolean checkDirectoryContents() {
        HashMap<String,File> directoryContents = new HashMap<>();
        for (File file : modelsDirectory.listFiles()) {
            directoryContents.put(file.getName(), file);
        }
        String[] fileHashes = resources.getStringArray(R.array.models_files);
        for (String fileHash : fileHashes) {
            if (!directoryContents.containsKey(fileHash.split("#")[0])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Throws as soon as a listed file is missing. Hash mismatches are collected instead, so a
     * single exception reports every bad file at once.
     */
    private void checkIntegrity() throws Exception {
        HashMap<String,File> directoryContents = new HashMap<>();
        for (File file : modelsDirectory.listFiles()) {
            directoryContents.put(file.getName(), file);
        }
        String[] fileHashes = resources.getStringArray(R.array.models_files);
        List<String> fileErrors = new ArrayList<>();
        // One digest object is reused for every file, which is why it is reset before each file is
        // read.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (String fileHash : fileHashes) {
            String[] a = fileHash.split("#");
            String fileName = a[0];
            // The expected hash must be lowercase hex to match, because the computed value is
            // built with %02x.
            String hash = a[1];
            if (directoryContents.containsKey(fileName)) {
                byte[] buffer = new byte[1024];
                FileInputStream fin = new FileInputStream(directoryContents.get(fileName));
                int nread;
                md.reset();
                try {
                    while ((nread = fin.read(buffer, 0, buffer.length)) > 0) {
                        md.update(buffer, 0, nread);
                    }
                } finally {
                    fin.close();
                }
                byte[] hashBytes = md.digest();
                StringBuilder hex = new StringBuilder();
                for (byte byt : hashBytes) {
                    // Masking with 0xff turns a negative byte into its unsigned value, so the byte
                    // -1 becomes "ff" and not a sign-extended string.
                    hex.append(String.format("%02x", byt & 0xff));
                }
                if (!hash.equals(hex.toString())) {
                    fileErrors.add("[" + fileName + ": expected " + hash + ", actual " + hex + "]");
                }
            } else {
                throw new Exception("Missing required model file: " + fileName);
            }
        }
        if (!fileErrors.isEmpty()) {
            throw new Exception("Inconsistent model file hashes: " + TextUtils.join(", ", fileErrors));
        }
    }

    /**
     * Recurses through a source directory but always passes the same dst, so nested files end up
     * flattened into dst. A file a/b/x copied into directory d becomes d/x.
     */
    private void copyFile(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            File[] files = src.listFiles();
            for (File file : files) {
                copyFile(file, dst);
            }
        } else if (dst.isDirectory()) {
            copyFileToFile(src, new File(dst, src.getName()));
        } else {
            copyFileToFile(src, dst);
        }
    }

    /**
     * Streams the file in 1 KB chunks and closes both streams even when a read or write fails.
     * Rejecting directories keeps a FileOutputStream from being opened on one.
     */
    private void copyFileToFile(File src, File dst) throws IOException {

        if (src.isDirectory() || dst.isDirectory()) {
            throw new IOException("Input and output files must not be directories");
        }

        FileInputStream inputStream = new FileInputStream(src);
        try {
            FileOutputStream outputStream = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[1024];
                int nread;
                while ((nread = inputStream.read(buffer, 0, buffer.length)) > 0) {
                    outputStream.write(buffer, 0, nread);
                }
                outputStream.flush();
            } finally {
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * Buffers the whole input stream into a temporary file first and closes the input, then unzips
     * from that file into the models directory. The temporary file is deleted in the outer
     * finally, whether unzipping succeeds or not.
     */
    private void copyZipStream(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int nread;
        File tmpFile = File.createTempFile("verid", "zip");
        try {
            try {
                FileOutputStream fout = new FileOutputStream(tmpFile);
                try {
                    while ((nread = inputStream.read(buffer, 0, buffer.length)) > 0) {
                        fout.write(buffer, 0, nread);
                    }
                    fout.flush();
                } finally {
                    fout.close();
                }
            } finally {
                inputStream.close();
            }

            FileInputStream fin = new FileInputStream(tmpFile);
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin));
            try {
                // The trailing separator makes the prefix check match only paths inside the
                // directory. Without it, a sibling such as VerIDModelsX would also pass.
                String modelsDirectoryPath = modelsDirectory.getCanonicalPath() + File.separator;
                ZipEntry ze;
                while ((ze = zin.getNextEntry()) != null) {
                    String filename = ze.getName();
                    // Reject entries that would resolve outside the models directory
                    if (!new File(modelsDirectory, filename).getCanonicalPath().startsWith(modelsDirectoryPath)) {
                        zin.close();
                        throw new IOException("Invalid zip entry: " + filename);
                    }
                    if (ze.isDirectory()) {
                        File fmd = new File(modelsDirectory, filename);
                        fmd.mkdirs();
                        continue;
                    }
                    FileOutputStream fout2 = new FileOutputStream(new File(modelsDirectory, filename));
                    try {
                        while ((nread = zin.read(buffer, 0, buffer.length)) > 0) {
                            fout2.write(buffer, 0, nread);
                        }
                        fout2.flush();
                    } finally {
                        fout2.close();
                    }
                    // Closing the entry moves the stream to the end of the current entry before
                    // getNextEntry is called again.
                    zin.closeEntry();
                }
            } finally {
                zin.close();
            }
        } finally {
            tmpFile.delete();
        }
    }

    /**
     * Deletes the children before the directory itself, because File.delete does not remove a
     * non-empty directory.
     */
    private void deleteRecursively(File f) {
        if (f.isDirectory()) {
            File files[] = f.listFiles();
            for (File file : files) {
                deleteRecursively(file);
            }
        }
        f.delete();
    }

    /**
     * Returns true only when the directory already holds every listed file name. On false, the
     * directory has just been created empty and is ready to be filled.
     */
    private boolean loadExistingModels() throws Exception {
        if (modelsDirectory.exists() && !modelsDirectory.isDirectory()) {
            throw new Exception(MODELS_DIR_NAME + " is not a directory");
        }
        if (modelsDirectory.exists()) {
            if (checkDirectoryContents()) {
                return true;
            } else {
                // A partial or outdated folder is removed completely, so files left over from an
                // earlier set cannot mix with the new copy.
                deleteModels();
            }
        }
        if (!modelsDirectory.mkdirs()) {
            throw new Exception("Unable to create " + MODELS_DIR_NAME);
        }
        return false;
    }

    public void deleteModels() {
        deleteRecursively(modelsDirectory);
    }

    /**
     * Uses the first top-level asset named either VerIDModels (a folder of files) or
     * VerIDModels.zip, whichever the asset list returns first. An empty VerIDModels folder ends
     * the search without loading anything, so the method throws "Resource assets not found".
     */
    public void loadModelsFromAssets() throws Exception {
        if (!loadExistingModels()) {
            boolean assetsLoaded = false;
            String[] assets = assetManager.list("");
            for (String asset : assets) {
                if (asset.equals(MODELS_DIR_NAME)) {
                    String[] models = assetManager.list(asset);
                    if (models.length > 0) {
                        for (String model : models) {
                            File outFile = new File(modelsDirectory, model);
                            // Asset paths are relative to the assets root, so the file is opened
                            // as VerIDModels/<name>.
                            InputStream inputStream = assetManager.open(new File(MODELS_DIR_NAME, model).getPath(), AssetManager.ACCESS_UNKNOWN);
                            try {
                                FileOutputStream outputStream = new FileOutputStream(outFile);
                                try {
                                    int nread;
                                    byte[] buf = new byte[1024];
                                    while ((nread = inputStream.read(buf, 0, buf.length)) > 0) {
                                        outputStream.write(buf, 0, nread);
                                    }
                                    outputStream.flush();
                                } finally {
                                    outputStream.close();
                                }
                            } finally {
                                inputStream.close();
                            }
                        }
                        assetsLoaded = true;
                    }
                    break;
                } else if (asset.equals(MODELS_DIR_NAME + ".zip")) {
                    InputStream inputStream = assetManager.open(asset, AssetManager.ACCESS_UNKNOWN);
                    copyZipStream(inputStream);
                    assetsLoaded = true;
                    break;
                }
            }
            if (!assetsLoaded) {
                throw new Exception("Resource assets not found");
            }
            try {
                checkIntegrity();
            } catch (Exception e) {
                deleteModels();
                // The original failure is wrapped as the cause, after the folder has been deleted
                // so that the next load starts from scratch.
                throw new Exception(e);
            }
        }
    }

    /**
     * Reads the URL body as a zip archive. The hash check runs only after a fresh download, never
     * on files that were already in place.
     */
    public void loadModelsFromURL(@NonNull URL url) throws Exception {
        if (!loadExistingModels()) {
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            copyZipStream(inputStream);
            try {
                checkIntegrity();
            } catch (Exception e) {
                deleteModels();
                throw new Exception(e);
            }
        }
    }
}
