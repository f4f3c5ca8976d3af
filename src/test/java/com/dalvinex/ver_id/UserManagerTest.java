/*
 * Checks UserManager's user and template operations against the face engine, which is started with
 * a new VerID.shared before each test and destroyed after it. Most tests register synthetic faces
 * through VerID.shared, change them through UserManager, and read the result back through
 * UserManager's lists or VerID.shared's registered bearings. Templates come from detecting the
 * generated images, so the same image always yields a template that compares equal to one
 * registered from it.
 */
package com.dalvinex.ver_id;

import android.graphics.Bitmap;

import com.dalvinex.ver_id.model.FaceTemplate;
import com.dalvinex.ver_id.model.VerIDFace;
import com.dalvinex.ver_id.model.VerIDUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumSet;
import java.util.Map;

import welberia.salaryconnect.AppHost;

import static com.dalvinex.ver_id.FaceImages.ALICE;
import static com.dalvinex.ver_id.FaceImages.BOB;
import static com.dalvinex.ver_id.FaceImages.LEFT;
import static com.dalvinex.ver_id.FaceImages.detect;
import static com.dalvinex.ver_id.FaceImages.face;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Users and templates, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    /**
     * JUnit builds a new test instance for every test method, so each test gets its own
     * UserManager.
     */
    private final UserManager userManager = new UserManager();

    @Before
    public void engine() throws Exception {
        // This must run before any VerID.shared call in a test, because startEngine replaces
        // VerID.shared with a newly loaded instance.
        FaceImages.startEngine();
    }

    @After
    public void stop() throws Exception {
        // Destroying the engine after each test lets the next test's startEngine initialize it
        // again.
        FaceImages.stopEngine();
    }

    /**
     * detect(Bitmap) casts its result to FBFace, so an image with no usable face fails here with a
     * ClassCastException rather than returning a null template.
     */
    private static FaceTemplate template(Bitmap image) {
        return new VerIDFace(detect(image)).getFaceTemplate();
    }

    /** Alice straight and turned left, Bob straight */
    private static void registerAliceAndBob() throws Exception {
        // The false flag does not append, so this call sets Alice's faces to the single straight
        // one.
        VerID.shared.registerUserInImage("alice", face(ALICE), false);
        // The features are shifted by LEFT, which is 20 px, so this face is filed under the LEFT
        // bearing and appended with true; Alice then holds STRAIGHT and LEFT.
        VerID.shared.registerUserWithFace("alice", detect(face(ALICE, LEFT, 80)), true);
        VerID.shared.registerUserInImage("bob", face(BOB), false);
    }

    @Test
    public void removeUserDeletesAllItsBearings() throws Exception {
        registerAliceAndBob();
        userManager.removeUser("alice");
        assertArrayEquals(new String[]{"bob"}, userManager.getUsers());
        // Removing the user must also drop every bearing, not only the user id.
        assertTrue(VerID.shared.getRegisteredUserBearings("alice").isEmpty());
    }

    @Test
    public void exportedTemplatesImportBackAfterTheUsersAreRemoved() throws Exception {
        registerAliceAndBob();
        Map<String, FaceTemplate[]> exported = userManager.exportFaceTemplates();
        // Alice's two registrations give two templates, and Bob's one registration gives one.
        assertEquals(2, exported.get("alice").length);
        assertEquals(1, exported.get("bob").length);
        userManager.removeUsers(new String[]{"alice", "bob"});
        assertEquals(0, userManager.getUsers().length);
        userManager.importFaceTemplates(exported);
        // Importing restores both of Alice's bearings, not only her templates.
        assertEquals(EnumSet.of(VerID.Bearing.STRAIGHT, VerID.Bearing.LEFT), VerID.shared.getRegisteredUserBearings("alice"));
        // Only the LEFT bearing is asked for, and the probe is Alice turned left and moved to x =
        // 120, so the match must come from the imported left template.
        assertTrue(VerID.shared.authenticateUserInImage(new VerIDUser("alice", EnumSet.of(VerID.Bearing.LEFT)), face(ALICE, LEFT, 120)) > 0.99f);
    }

    @Test
    public void faceTemplatesForUserAreTheRegisteredOnes() throws Exception {
        VerID.shared.registerUserInImage("alice", face(ALICE), false);
        FaceTemplate[] templates = userManager.getFaceTemplatesForUser("alice");
        assertEquals(1, templates.length);
        assertTrue(templates[0].isEqualTo(template(face(ALICE))));
        // A user with no templates gives an empty array, not null.
        assertEquals(0, userManager.getFaceTemplatesForUser("bob").length);
    }

    @Test
    public void assignedTemplatesAreFiledUnderTheirBearingsOnce() throws Exception {
        FaceTemplate[] templates = {template(face(ALICE)), template(face(ALICE, LEFT, 80))};
        userManager.assignFaceTemplatesToUser(templates, "carol");
        // The same two templates are assigned and then added again. The count of 2 below shows
        // that a duplicate template is stored once.
        userManager.addFaceTemplatesToUser(templates, "carol");
        assertEquals(EnumSet.of(VerID.Bearing.STRAIGHT, VerID.Bearing.LEFT), VerID.shared.getRegisteredUserBearings("carol"));
        assertEquals(2, userManager.getFaceTemplatesForUser("carol").length);
    }

    @Test
    public void removedTemplatesLeaveTheUsersOtherTemplates() throws Exception {
        registerAliceAndBob();
        // The template is rebuilt from a new detection of the same image, so removal matches
        // templates by content, not by object identity.
        userManager.removeFaceTemplatesFromUser(new FaceTemplate[]{template(face(ALICE, LEFT, 80))}, "alice");
        assertEquals(EnumSet.of(VerID.Bearing.STRAIGHT), VerID.shared.getRegisteredUserBearings("alice"));
        FaceTemplate[] left = userManager.getFaceTemplatesForUser("alice");
        assertEquals(1, left.length);
        assertTrue(left[0].isEqualTo(template(face(ALICE))));
    }

    @Test
    public void deletedTemplatesAreGoneWhenTheCallbackComes() throws Exception {
        registerAliceAndBob();
        final Object[] outcome = {null};
        // Deletion reports back through a callback, so outcome starts as null and later holds
        // either "done" or the failure.
        userManager.deleteFaceTemplates(userManager.getFaceTemplatesForUser("alice"), new UserManager.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                outcome[0] = "done";
            }

            @Override
            public void onFailure(Exception exception) {
                outcome[0] = exception;
            }
        });
        // Waits until a callback has filled outcome before asserting.
        AppHost.idleUntil(() -> outcome[0] != null);
        assertEquals("done", outcome[0]);
        // Deleting all of Alice's templates also removes Alice from the user list.
        assertArrayEquals(new String[]{"bob"}, userManager.getUsers());
    }

    @Test
    public void templateComparesHighToItsUserLowToAnotherAndZeroToAUserWithoutFaces() throws Exception {
        VerID.shared.registerUserInImage("alice", face(ALICE), false);
        // The same face moved from x = 80 to x = 120 must score 1 within 0.001.
        assertEquals(1f, userManager.compareFaceTemplateToUser(template(face(ALICE, 0, 120)), "alice"), 0.001f);
        // A delta of 0.3 around 0 means Bob may score at most 0.3 against Alice.
        assertEquals(0f, userManager.compareFaceTemplateToUser(template(face(BOB)), "alice"), 0.3f);
        // Carol has no faces, so the score must be exactly 0.
        assertEquals(0f, userManager.compareFaceTemplateToUser(template(face(ALICE, 0, 120)), "carol"), 0f);
    }

    @Test
    public void identificationFindsTheMatchingUserAtTheGivenSecurityLevel() throws Exception {
        registerAliceAndBob();
        assertArrayEquals(new String[]{"alice"}, userManager.identifyUsersInFaceTemplate(template(face(ALICE, 0, 120)), VerID.SecurityLevel.HIGHEST));
        // A null security level still identifies Bob.
        assertArrayEquals(new String[]{"bob"}, userManager.identifyUsersInFaceTemplate(template(face(BOB, 0, 120)), (VerID.SecurityLevel) null));
        // the level given for one identification is not kept
        assertEquals(VerID.SecurityLevel.NORMAL, VerID.shared.getSecurityLevel());
    }
}
