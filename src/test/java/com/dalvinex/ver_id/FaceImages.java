package com.dalvinex.ver_id;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.dalvinex.detreclib.DetRecLib;
import com.dalvinex.detreclib.detection.FBFace;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Function;

/**
 * Images made for the library's tests, and the engine started behind the licence check. Pixels are
 * set directly: Robolectric's legacy graphics draw nothing on a Canvas.
 */
public final class FaceImages {

    public static final char ALICE = 'A', BOB = 'B', NOBODY = '-', NO_FEATURES = 'O', FAINT = 'a';
    /** Feature shift that turns a face LEFT (yaw above the bearing tolerance) */
    public static final int LEFT = 20;

    private FaceImages() {
    }

    /**
     * A 200x200 grey image with a bright oval face (100x140) centred at (x, 100). Alice's face has
     * four dark spots, Bob's a dark cross; turn shifts them sideways (the stand-in's yaw). A FAINT
     * face is Alice's in dim grey (stand-in quality about 2, under config_verid's threshold of 5).
     */
    public static Bitmap face(char person, int turn, int x) {
        int[] pixels = new int[200 * 200];
        for (int i = 0; i < pixels.length; i++) {
            int u = i % 200 - x, v = i / 200 - 100, fu = u - turn, level = 90;
            if (person != NOBODY && u * u / 2500.0 + v * v / 4900.0 <= 1) {
                boolean dark = person == ALICE || person == FAINT ? Math.abs(Math.abs(fu) - 20) < 8 && Math.abs(Math.abs(v) - 25) < 8
                        : person == BOB && (Math.abs(fu) < 6 && Math.abs(v) < 40 || Math.abs(v) < 6 && Math.abs(fu) < 30);
                level = person == FAINT ? (dark ? 40 : 140) : dark ? 20 : 230;
            }
            pixels[i] = Color.rgb(level, level, level);
        }
        return Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap face(char person) {
        return face(person, 0, 80);
    }

    public static Uri jpeg(Bitmap bitmap, String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Starts the engine as FaceAuthentication.initialize does once the API secret is verified, then
     * loads a fresh VerID.shared, which finds the engine loaded.
     */
    public static Context startEngine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DetRecLib.initialize(context, context.getFilesDir(), "Ver-ID", false);
        VerID.shared = new VerID();
        VerID.shared.load(context, null);
        return context;
    }

    public static void stopEngine() throws Exception {
        DetRecLib.destroy();
    }

    /** The face that VerIDFaceDetectionOperation finds, or its exception */
    public static Object detect(Bitmap bitmap, boolean angled) {
        return detect(listener -> new VerIDFaceDetectionOperation(new VerIDImage(bitmap), angled, listener));
    }

    /** Runs the detection operation made for a listener; gives the face it finds, or its exception */
    public static Object detect(Function<VerIDFaceDetectionOperation.Listener, VerIDOperation> operation) {
        final Object[] outcome = new Object[1];
        operation.apply(new VerIDFaceDetectionOperation.Listener() {
            @Override
            public void onFaceDetected(VerIDImage image, FBFace face) {
                outcome[0] = face;
            }

            @Override
            public void onFaceDetectionFailed(VerIDImage image, Exception exception) {
                outcome[0] = exception;
            }
        }).run();
        return outcome[0];
    }

    public static FBFace detect(Bitmap bitmap) {
        return (FBFace) detect(bitmap, false);
    }
}
