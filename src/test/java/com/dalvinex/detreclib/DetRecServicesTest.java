/*
 * Robolectric tests that drive DetRecIntentService through intents and DetRecService through
 * direct calls. They check what comes back on two channels: local broadcasts caught by the
 * receiver set up in engine, and Messenger messages collected in messages. photo writes test faces
 * as JPEG files, so each test works from real files. The tests find faces, tag them to subject
 * ids, match them by suggestion and delete them, and one test reads the PGM debug image written
 * for a detected face byte by byte. Each test starts the library in engine and shuts it down in
 * stop.
 */
package com.dalvinex.detreclib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.support.media.ExifInterface;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvinex.detreclib.authentication.FaceAuthentication;
import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.ver_id.VerIDImage;
import com.dalvinex.ver_id.VerID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dalvinex.ver_id.FaceImages.ALICE;
import static com.dalvinex.ver_id.FaceImages.BOB;
import static com.dalvinex.ver_id.FaceImages.face;
import static com.dalvinex.ver_id.FaceImages.jpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The legacy services DetRecIntentService and DetRecService, and debug images. */
@RunWith(RobolectricTestRunner.class)
public class DetRecServicesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Intents of the three registered actions, in the order they arrive.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    /**
     * Its handler runs on the main looper, so messages arrive only when a test idles that looper.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // The looper recycles a message after handleMessage returns, so a copy with its data
            // is kept instead.
            Message copy = Message.obtain(message);
            copy.setData(message.getData());
            messages.add(copy);
        }
    });

    @Before
    public void engine() throws Exception {
        // as both services start it (no API secret on this path)
        DetRecLib.initialize(context, context.getFilesDir());
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // One receiver is registered for each of these actions, and all of them feed broadcasts.
        for (String action : new String[]{DetRecIntentService.INTENT_ACTION_FOUND_FACES, DetRecIntentService.INTENT_ACTION_PROCESSED_IMAGE, DetRecIntentService.INTENT_ACTION_SUGGEST_SUBJECT}) {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
        }
    }

    @After
    public void stop() throws Exception {
        // Pairs with the initialize call in engine, so each test gets its own library start.
        DetRecLib.destroy();
    }

    private static String photo(char person, int x) throws Exception {
        // Writes a JPEG of the person's face and returns its path; the file name joins person and
        // x with a hyphen. The first test shows x is where the face's centre lands: photo(ALICE,
        // 120) is found with centre x within 1 of 120.
        return jpeg(face(person, 0, x), person + "-" + x).getPath();
    }

    private void handle(String action, Intent extras) {
        Intent intent = new Intent(context, DetRecIntentService.class).setAction(action).putExtras(extras);
        // handleIntent runs the service's work on the test thread. Idling the main looper then
        // delivers the local broadcasts and Messenger messages it posted, which the assertions
        // read.
        Robolectric.buildIntentService(DetRecIntentService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void intentServiceFindsTheFaceInAnImageFile() throws Exception {
        handle(DetRecIntentService.INTENT_ACTION_FIND_FACES, new Intent()
                .putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(new File(photo(ALICE, 120))))
                .putExtra(DetRecIntentService.INTENT_BITMAP_CHECKSUM, "photo-1")
                .putExtra(DetRecIntentService.INTENT_EXTRA_MESSENGER, messenger));
        // Exactly two broadcasts: the found faces first, then the processed-image notice that
        // echoes the checksum.
        assertEquals(2, broadcasts.size());
        assertEquals(DetRecIntentService.INTENT_ACTION_FOUND_FACES, broadcasts.get(0).getAction());
        Parcelable[] faces = broadcasts.get(0).getParcelableArrayExtra(DetRecIntentService.INTENT_EXTRA_FACES);
        assertEquals(1, faces.length);
        assertEquals(120, ((FBFace) faces[0]).getCenterOfFace().x, 1);
        assertTrue(((FBFace) faces[0]).isSuitableForRecognition());
        assertEquals(DetRecIntentService.INTENT_ACTION_PROCESSED_IMAGE, broadcasts.get(1).getAction());
        assertEquals("photo-1", broadcasts.get(1).getStringExtra(DetRecIntentService.INTENT_BITMAP_CHECKSUM));
        assertEquals(DetRecIntentService.FACES_PROCESSED, messages.get(0).what);
    }

    @Test
    public void intentServiceFindsTheFaceInAStreamAndDropsItsCopy() throws Exception {
        android.net.Uri stream = android.net.Uri.parse("content://photos.example/alice");
        shadowOf(context.getContentResolver()).registerInputStream(stream, Files.newInputStream(new File(photo(ALICE, 120)).toPath()));
        // Temp files whose names start with fototiger are counted before and after the run; equal
        // counts show the copy made from the stream is gone after handling.
        File[] temp = new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("fototiger"));
        handle(DetRecIntentService.INTENT_ACTION_FIND_FACES, new Intent().putExtra(Intent.EXTRA_STREAM, stream));
        assertEquals(1, broadcasts.get(0).getParcelableArrayExtra(DetRecIntentService.INTENT_EXTRA_FACES).length);
        assertEquals(temp.length, new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("fototiger")).length);
    }

    @Test
    public void intentServiceTagsSuggestsAndDeletesFaces() throws Exception {
        // Built directly so the test can call its methods. The intents go to separate instances
        // through handle, and getAllSubjectIds shows they share the stored tags.
        DetRecIntentService service = Robolectric.buildIntentService(DetRecIntentService.class).create().get();
        FBFace alice = service.findFaces(photo(ALICE, 80), "a")[0];
        FBFace aliceAgain = service.findFaces(photo(ALICE, 120), "a2")[0];
        FBFace bob = service.findFaces(photo(BOB, 80), "b")[0];
        handle(DetRecIntentService.INTENT_ACTION_TAG, new Intent()
                .putExtra(DetRecIntentService.INTENT_EXTRA_FACE_ID, alice.getId())
                .putExtra(DetRecIntentService.INTENT_EXTRA_SUBJECT_ID, "alice"));
        assertArrayEquals(new String[]{"alice"}, service.getAllSubjectIds());

        handle(DetRecIntentService.INTENT_ACTION_SUGGEST_SUBJECT, new Intent()
                .putExtra(DetRecIntentService.INTENT_EXTRA_FACE_IDS, new long[]{aliceAgain.getId(), bob.getId()})
                .putExtra(DetRecIntentService.INTENT_EXTRA_MESSENGER, messenger));
        // Only Alice's second face matches a tagged subject, so there is one broadcast. Each face
        // still gets a message in the order of the ids array, and the unmatched one has no
        // subjectId.
        assertEquals(1, broadcasts.size());
        assertEquals(aliceAgain.getId(), broadcasts.get(0).getLongExtra(DetRecIntentService.INTENT_EXTRA_FACE_ID, -1));
        assertEquals("alice", broadcasts.get(0).getStringExtra(DetRecIntentService.INTENT_EXTRA_SUBJECT_ID));
        assertEquals("alice", messages.get(0).getData().getString("subjectId"));
        assertNull(messages.get(1).getData().getString("subjectId"));

        // Deleting a face makes loadFace return null; deleting the subject leaves no subject ids.
        handle(DetRecIntentService.INTENT_ACTION_DELETE_FACE, new Intent().putExtra(DetRecIntentService.INTENT_EXTRA_FACE_ID, bob.getId()));
        assertNull(service.loadFace(bob.getId()));
        handle(DetRecIntentService.INTENT_ACTION_DELETE_SUBJECT, new Intent().putExtra(DetRecIntentService.INTENT_EXTRA_SUBJECT_ID, "alice"));
        assertEquals(0, service.getAllSubjectIds().length);
    }

    @Test
    public void deletedTaggedFaceNoLongerMatchesItsSubject() throws Exception {
        DetRecIntentService service = Robolectric.buildIntentService(DetRecIntentService.class).create().get();
        FBFace alice = service.findFaces(photo(ALICE, 80), "a")[0];
        service.tagFace(alice.getId(), "alice");
        handle(DetRecIntentService.INTENT_ACTION_DELETE_FACE, new Intent().putExtra(DetRecIntentService.INTENT_EXTRA_FACE_ID, alice.getId()));
        // The subject alice rested only on the deleted face, so a new photo of her gets no
        // suggestion.
        assertNull(service.suggestSubject(service.findFaces(photo(ALICE, 120), "a2")[0].getId()));
    }

    @Test
    public void serviceSendsFoundFacesAndTagsTheFacesItIsSent() throws Exception {
        DetRecService service = Robolectric.buildService(DetRecService.class).create().get();
        // With a DetRecMessenger, the result goes out as a FACE_FOUND message carrying the faces,
        // plus a broadcast with the checksum photo-2. Without one, findFaces returns the faces
        // directly.
        service.findFaces(photo(BOB, 120), "settings", new DetRecMessenger(context, messenger, "photo-2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DetRecIntentService.FACE_FOUND, messages.get(0).what);
        FBFace bob = (FBFace) messages.get(0).getData().getParcelableArray("faces")[0];
        assertEquals("photo-2", broadcasts.get(0).getStringExtra(DetRecIntentService.INTENT_BITMAP_CHECKSUM));
        FBFace alice = service.findFaces(photo(ALICE, 80), "settings")[0];

        // Face ids and subject ids are paired by index: the first face goes to alice, the second
        // to bob.
        Intent tag = new Intent(context, DetRecService.class).setAction(DetRecService.INTENT_ACTION_TAG_MULTIPLE)
                .putExtra(DetRecService.INTENT_EXTRA_FACE_ID, new long[]{alice.getId(), bob.getId()})
                .putExtra(DetRecService.INTENT_EXTRA_SUBJECT_ID, new String[]{"alice", "bob"});
        // Called directly; the assertions right after it expect the tags to be stored by the time
        // it returns.
        service.onStartCommand(tag, 0, 1);
        String[] subjects = service.getAllSubjectIds();
        // Sorted, so the test does not depend on the order getAllSubjectIds returns.
        Arrays.sort(subjects);
        assertArrayEquals(new String[]{"alice", "bob"}, subjects);
        assertEquals("bob", service.suggestSubject(service.findFaces(photo(BOB, 80), "settings")[0].getId()));
    }

    @Test
    public void debugImageOfAFaceHoldsItsBox() throws Exception {
        VerID.shared.load(context, null);
        VerIDImage image = new VerIDImage(face(ALICE));
        // The image is treated as 200 by 200 here, in the debug output call and in every offset
        // below.
        FBFace face = FaceAuthentication.detectFacesInImage(image.getGrayscaleData(), 200, 200, 1, false)[0];
        FaceAuthentication.outputDebugImagesForFace(face, 0, image.getGrayscaleData(), 200, 200, ExifInterface.ORIENTATION_NORMAL, context.getFilesDir().getPath(), "debug_");
        byte[] pgm = Files.readAllBytes(new File(context.getFilesDir(), "debug_face_" + face.getId() + ".pgm").toPath());
        // The bounds are truncated to whole pixels before use.
        int left = (int) face.getBounds().left, top = (int) face.getBounds().top, width = (int) face.getBounds().width(), height = (int) face.getBounds().height();
        // Binary PGM header: P5, the width and height of the face box, and maximum grey 255. It is
        // followed by width bytes per row with no padding.
        String header = "P5\n" + width + " " + height + "\n255\n";
        // ISO-8859-1 maps each byte to one character, so the header's length in characters equals
        // its length in bytes.
        assertEquals(header, new String(pgm, 0, header.length(), "ISO-8859-1"));
        for (int row = 0; row < height; row++) {
            // Each row of the box starts at (top + row) × 200 + left in the full image. Example:
            // top 50 and left 60 make row 0 the bytes from 10060 to 10060 + width.
            byte[] expected = Arrays.copyOfRange(image.getGrayscaleData(), (top + row) * 200 + left, (top + row) * 200 + left + width);
            assertArrayEquals(expected, Arrays.copyOfRange(pgm, header.length() + row * width, header.length() + (row + 1) * width));
        }
    }
}
