package com.dalvinex.ver_id;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.util.ArraySet;

import com.dalvinex.detreclib.authentication.FaceAuthentication;
import com.dalvinex.detreclib.authentication.FaceAuthenticationResults;
import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.ver_id.model.FaceTemplate;
import com.dalvinex.ver_id.model.VerIDUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * User manager can be used to assign face templates to users.
 */
public class UserManager {

    /**
     * A callback interface for requests to User Manager
     * @param <T> A result of the request
     */
    public interface Callback<T> {
        /**
         * Call this method to inform the callback class
         * that the request has completed
         * @param result A result of the request
         */
        void onSuccess(T result);

        /**
         * Call this method to inform the callback class
         * that the request has failed
         * @param exception The cause of the failure
         */
        void onFailure(Exception exception);
    }

    /**
     * Pairs a face with whether it was newly created. Only a created face may be discarded
     * afterwards: a reused face is already registered, and discarding it deletes it, which is how
     * deleteFaceTemplates removes templates.
     */
    private static class CreateFaceResult {
        FBFace face;
        boolean created;
        
        CreateFaceResult(FBFace face, boolean created) {
            this.face = face;
            this.created = created;
        }
    }

    /**
     * Reuses the first registered face whose data match the template, and creates a new face only
     * when there is none. Callers must check created before discarding.
     */
    private CreateFaceResult createFaceFromTemplate(FaceTemplate template) throws Exception {
        FBFace[] faces = FaceAuthentication.getFBFacesFromBinaryTemplate(template.getData());
        boolean created = false;
        FBFace face;
        if (faces.length > 0) {
            face = faces[0];
        } else {
            face = FaceAuthentication.createFBFaceFromBinaryTemplate(template.getData());
            created = true;
        }
        return new CreateFaceResult(face, created);
    }

    /**
     * Every public synchronous method calls this first, so nothing touches FaceAuthentication
     * before it is initialised.
     */
    private void ensureVerIDLoaded() throws IllegalStateException {
        if (!FaceAuthentication.isInitialized()) {
            throw new IllegalStateException("Ver-ID not initialized");
        }
    }

    /**
     * Runs call() on the executing background thread and always reports exactly one outcome to the
     * callback on the main thread.
     */
    private static abstract class AsyncRunnable<T> implements Runnable {

        private Callback<T> callback;

        public AsyncRunnable(Callback<T> callback) {
            this.callback = callback;
        }

        protected abstract T call() throws Exception;

        @Override
        public void run() {
            T result = null;
            Exception failure = null;
            try {
                result = call();
            } catch (Exception e) {
                // The original exception becomes the cause, so onFailure receives a plain
                // Exception. Use getCause() to reach the real type, such as IllegalStateException.
                failure = new Exception(e);
            }
            // Final copies are needed so the anonymous Runnable below can capture them.
            final Exception fail = failure;
            final T res = result;
            // The handler is bound to the main looper, so this works from an AsyncTask thread that
            // has no looper of its own.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (fail != null) {
                        callback.onFailure(fail);
                    } else {
                        callback.onSuccess(res);
                    }
                }
            });
        }
    }
    @Deprecated
    public void addFaceTemplatesToUser(final FaceTemplate[] faceTemplates, final String userId) throws Exception {
        ensureVerIDLoaded();
        ArraySet<Object> existingFaceIds = new ArraySet<>();
        // One user can own several subjects, one per bearing. Faces from all of them are collected
        // so a template already registered under any bearing is not added again.
        for (String subjectId : FaceAuthentication.getEnrolledSubjects()) {
            VerIDUser user = VerID.getVerIDUserFromDetRecLibUserId(subjectId);
            if (user.getUserId().equals(userId)) {
                FBFace[] faces = FaceAuthentication.getRegisteredFacesForSubject(subjectId);
                for (FBFace face : faces) {
                    existingFaceIds.add(face.getId());
                }
            }
        }
        for (FaceTemplate template : faceTemplates) {
            boolean faceFound = false;
            // When the user has no registered faces the lookup is skipped and every template is
            // added.
            if (!existingFaceIds.isEmpty()) {
                FBFace[] faces = FaceAuthentication.getFBFacesFromBinaryTemplate(template.getData());
                if (faces.length > 0) {
                    for (FBFace face : faces) {
                        if (existingFaceIds.contains(face.getId())) {
                            faceFound = true;
                            break;
                        }
                    }
                }
            }
            if (!faceFound) {
                FBFace face = FaceAuthentication.createFBFaceFromBinaryTemplate(template.getData());
                VerID.EulerAngleF faceEulerAngle = new VerID.EulerAngleF(face);
                // The subject ID is derived from the user ID and the bearing of this face. A user
                // therefore spans one subject per bearing.
                String subjectId = VerID.getDetRecLibUserId(userId, faceEulerAngle.toBearing());
                FaceAuthentication.addFace(subjectId, face);
            }
        }
    }
    @Deprecated
    public void addFaceTemplatesToUser(final FaceTemplate[] faceTemplates, final String userId, Callback<Void> callback) {
        AsyncTask.execute(new AsyncRunnable<Void>(callback) {
            @Override
            protected Void call() throws Exception {
                addFaceTemplatesToUser(faceTemplates, userId);
                return null;
            }
        });
    }

    /**
     * Assign face templates to a user
     * @param faceTemplates Face templates to assign to the user
     * @param userId Unique user identifier
     * @throws Exception If a failure occurs, e.g. incorrect face template data, user ID is null, etc.
     */
    public void assignFaceTemplatesToUser(final FaceTemplate[] faceTemplates, final String userId) throws Exception {
        // Unlike the deprecated addFaceTemplatesToUser, this does not check for templates the user
        // already has.
        ensureVerIDLoaded();
        // Templates are added one by one. If one fails, the ones before it stay assigned.
        for (FaceTemplate template : faceTemplates) {
            CreateFaceResult result = createFaceFromTemplate(template);
            VerID.EulerAngleF faceEulerAngle = new VerID.EulerAngleF(result.face);
            // Each template goes to the subject for its own bearing, the same scheme the
            // authentication operation uses to look subjects up.
            String subjectId = VerID.getDetRecLibUserId(userId, faceEulerAngle.toBearing());
            FaceAuthentication.addFace(subjectId, result.face);
        }
    }

    /**
     * Assign face templates to user in an async task
     * @param faceTemplates Face templates to assign to the user
     * @param userId Unique user identifier
     * @param callback Request callback that will receive a no-arg callback upon completion
     */
    public void assignFaceTemplatesToUser(final FaceTemplate[] faceTemplates, final String userId, Callback<Void> callback) {
        AsyncTask.execute(new AsyncRunnable<Void>(callback) {
            @Override
            protected Void call() throws Exception {
                assignFaceTemplatesToUser(faceTemplates, userId);
                return null;
            }
        });
    }

    /**
     * Compare face template to a user
     * @param faceTemplate Face template to compare to user's face templates
     * @param userId The user ID against whose face templates to compare the face template
     * @return The highest match score of compared face templates
     * @throws Exception If:
     *   <ul>
     *     <li>face template data are invalid</li>
     *     <li>user ID is null</li>
     *   </ul>
     */
    public float compareFaceTemplateToUser(FaceTemplate faceTemplate, String userId) throws Exception {
        float score = 0f;
        ensureVerIDLoaded();
        CreateFaceResult result = createFaceFromTemplate(faceTemplate);
        String[] subjectIds = FaceAuthentication.getEnrolledSubjects();
        // With no enrolled subjects the score is 0.
        if (subjectIds.length == 0) {
            if (result.created) {
                try {
                    FaceAuthentication.discardFace(result.face);
                } catch (Exception e) {
                }
            }
            return 0f;
        }
        // Only this user's subjects are compared, one per registered bearing.
        ArrayList<String> matchingSubjectIds = new ArrayList<>();
        for (String subjectId : subjectIds) {
            VerIDUser user = VerID.getVerIDUserFromDetRecLibUserId(subjectId);
            if (user.getUserId().equals(userId)) {
                matchingSubjectIds.add(subjectId);
            }
        }
        FaceAuthenticationResults[] results = FaceAuthentication.authenticateFace(matchingSubjectIds.toArray(new String[0]), result.face);
        // Discard only a face created here. A reused face belongs to an enrolled subject and must
        // stay registered.
        if (result.created) {
            try {
                // A failed discard is ignored so that the score is still returned.
                FaceAuthentication.discardFace(result.face);
            } catch (Exception e) {
            }
        }
        for (FaceAuthenticationResults r : results) {
            score = Math.max(r.authenticated ? r.confidenceScore : 1f - r.confidenceScore, score);
        }
        return score;
    }

    /**
     * Compare face template to user in an async task
     * @param faceTemplate Face template to compare to user's face templates
     * @param userId The user ID against whose face templates to compare the face template
     * @param callback Request callback that will receive the result of the comparison
     */
    public void compareFaceTemplateToUser(final FaceTemplate faceTemplate, final String userId, Callback<Float> callback) {
        AsyncTask.execute(new AsyncRunnable<Float>(callback) {
            @Override
            protected Float call() throws Exception {
                return compareFaceTemplateToUser(faceTemplate, userId);
            }
        });
    }

    /**
     * Permanently delete face templates from the Face Recognition library
     * <p>
     * This operation cannot be reverted. Deleted templates will need to be reassigned to their respective users.
     * </p>
     * <p>
     * <strong>Warnings:</strong>
     * <ul>
     *     <li>Call this method <em>only</em> if the face template data have been changed, e.g. due to a software update, and can no longer be used for user recognition</li>
     *     <li>Previously assigned users will have to be reassigned to the corresponding face templates after face template data have been changed</li>
     * </ul>
     * </p>
     * @param faceTemplates Face template data to permanently delete
     * @throws Exception If:
     *   <ul>
     *     <li>internal error occurs</li>
     *     <li>Ver-ID is not initialised</li>
     *   </ul>
     */
    public void deleteFaceTemplates(FaceTemplate[] faceTemplates) throws Exception {
        ensureVerIDLoaded();
        // Templates with no registered face are skipped. Discarding the registered faces removes
        // them from every subject that holds them.
        for (FaceTemplate faceTemplate : faceTemplates) {
            FBFace[] faces = FaceAuthentication.getFBFacesFromBinaryTemplate(faceTemplate.getData());
            if (faces.length != 0) {
                FaceAuthentication.discardFaces(faces);
            }
        }
    }

    /**
     * Permanently delete face templates from the Face Recognition library in an async task
     * @param faceTemplates Face template data
     * @param listener Request callback that will receive a no-arg callback upon completion
     */
    public void deleteFaceTemplates(final FaceTemplate[] faceTemplates, Callback<Void> listener) {
        AsyncTask.execute(new AsyncRunnable<Void>(listener) {
            @Override
            protected Void call() throws Exception {
                deleteFaceTemplates(faceTemplates);
                return null;
            }
        });
    }

    /**
     * Export all face templates grouped by the corresponding user IDs
     * @return Arrays of face templates grouped by the corresponding user IDs
     * @throws Exception If an exception occurs, e.g. Ver-ID is not initialised
     */
    public Map<String, FaceTemplate[]> exportFaceTemplates() throws Exception {
        ensureVerIDLoaded();
        Map<String, List<FaceTemplate>> templateMap = new HashMap<>();
        // The loop runs once per subject, not once per user, so the same user ID can come up
        // several times. Its templates are taken once: getFaceTemplatesForUser spans all of the
        // user's subjects.
        for (String subjectId : FaceAuthentication.getEnrolledSubjects()) {
            VerIDUser user = VerID.getVerIDUserFromDetRecLibUserId(subjectId);
            String userId = user.getUserId();
            if (!templateMap.containsKey(userId)) {
                templateMap.put(userId, new ArrayList<>(Arrays.asList(getFaceTemplatesForUser(userId))));
            }
        }
        // Converts the per-user lists into the arrays the public map exposes.
        Map<String, FaceTemplate[]> faceTemplates = new HashMap<>();
        for (Map.Entry<String,List<FaceTemplate>> entry : templateMap.entrySet()) {
            FaceTemplate[] array = new FaceTemplate[entry.getValue().size()];
            entry.getValue().toArray(array);
            faceTemplates.put(entry.getKey(), array);
        }
        return faceTemplates;
    }

    /**
     * Export all face templates grouped by the corresponding user IDs in an async task
     * @param callback Request callback that will receive arrays of face templates keyed by their corresponding user IDs
     */
    public void exportFaceTemplates(Callback<Map<String, FaceTemplate[]>> callback) {
        AsyncTask.execute(new AsyncRunnable<Map<String, FaceTemplate[]>>(callback) {
            @Override
            protected Map<String, FaceTemplate[]> call() throws Exception {
                return exportFaceTemplates();
            }
        });
    }

    /**
     * Get an array of face templates for a user
     * @param userId The user ID whose face templates to get
     * @return Array of face template objects
     * @throws Exception If internal error occurs
     */
    public FaceTemplate[] getFaceTemplatesForUser(String userId) throws Exception {
        ensureVerIDLoaded();
        ArrayList<FaceTemplate> faceTemplates = new ArrayList<>();
        // Templates are gathered from every subject that belongs to the user, across all bearings.
        // An unknown user gives an empty array.
        for (String subjectId : FaceAuthentication.getEnrolledSubjects()) {
            VerIDUser user = VerID.getVerIDUserFromDetRecLibUserId(subjectId);
            if (user.getUserId().equals(userId)) {
                FBFace[] faces;
                try {
                    faces = FaceAuthentication.getRegisteredFacesForSubject(subjectId);
                } catch (Exception ignore) {
                    // A subject whose faces can't be read is skipped, and the rest are still
                    // returned.
                    continue;
                }
                if (faces.length > 0) {
                    for (FBFace face : faces) {
                        byte[] faceTemplateData = FaceAuthentication.getBinaryTemplateForFace(face);
                        FaceTemplate faceTemplate = new FaceTemplate(faceTemplateData, 1);
                        faceTemplates.add(faceTemplate);
                    }
                }
            }
        }
        FaceTemplate[] templateArray = new FaceTemplate[faceTemplates.size()];
        faceTemplates.toArray(templateArray);
        return templateArray;
    }

    /**
     * Get an array of face templates for a user in an async task
     * @param userId The user ID whose face templates to get
     * @param callback Request callback that will receive an array of face templates for the user
     */
    public void getFaceTemplatesForUser(final String userId, Callback<FaceTemplate[]> callback) {
        AsyncTask.execute(new AsyncRunnable<FaceTemplate[]>(callback) {
            @Override
            protected FaceTemplate[] call() throws Exception {
                return getFaceTemplatesForUser(userId);
            }
        });
    }

    /**
     * Get an array of user IDs to whom the Ver-ID SDK has assigned face templates
     * @return Array of user IDs
     * @throws Exception If an exception occurs, e.g. Ver-ID is not initialised
     */
    public String[] getUsers() throws Exception {
        ensureVerIDLoaded();
        String[] subjectIds = FaceAuthentication.getEnrolledSubjects();
        // A set, because one user maps to several subjects and each user ID is to be listed once.
        ArraySet<String> userIds = new ArraySet<>();
        for (String subjectId : subjectIds) {
            userIds.add(VerID.getVerIDUserFromDetRecLibUserId(subjectId).getUserId());
        }
        String[] userIdArray = new String[userIds.size()];
        userIds.toArray(userIdArray);
        return userIdArray;
    }

    /**
     * Get an array of user IDs to whom the Ver-ID SDK has assigned face templates in an async task
     * @param callback Request callback that will receive an array of users assigned to face templates supplied to the Ver-ID SDK
     */
    public void getUsers(Callback<String[]> callback) {
        AsyncTask.execute(new AsyncRunnable<String[]>(callback) {
            @Override
            protected String[] call() throws Exception {
                return getUsers();
            }
        });
    }

    /**
     * Identify users in a face template
     * This method works by comparing the face template to all face templates assigned to users.
     *
     * @param faceTemplate    Face template
     * @param securityLevel Security level (optional). If null, the security level set on Ver-ID will be used.
     * @return An array of matching user IDs
     * @throws Exception If:
     *                   <ul>
     *                     <li>face template data are invalid</li>
     *                   </ul>
     */
    @WorkerThread
    public String[] identifyUsersInFaceTemplate(@NonNull FaceTemplate faceTemplate, @Nullable VerID.SecurityLevel securityLevel) throws Exception {
        ensureVerIDLoaded();
        // The face is always created here and always discarded below. Existing faces are never
        // reused in this method.
        FBFace face = FaceAuthentication.createFBFaceFromBinaryTemplate(faceTemplate.getData());
        String[] subjectIds = FaceAuthentication.getEnrolledSubjects();
        // This returns before the shared security level is touched.
        if (subjectIds.length == 0) {
            try {
                FaceAuthentication.discardFace(face);
            } catch (Exception ignore) {
            }
            return new String[0];
        }
        // The shared security level is overridden only for the authenticate call and put back
        // right after it. Later calls therefore see the caller's setting.
        VerID.SecurityLevel previousSecurityLevel = VerID.shared.getSecurityLevel();
        if (securityLevel != null) {
            VerID.shared.setSecurityLevel(securityLevel);
        }
        FaceAuthenticationResults[] results;
        try {
            results = FaceAuthentication.authenticateFace(subjectIds, face);
        } finally {
            VerID.shared.setSecurityLevel(previousSecurityLevel);
        }
        try {
            FaceAuthentication.discardFace(face);
        } catch (Exception ignore) {
        }
        // A user is listed once if any of their subjects authenticated.
        ArraySet<String> matchingUserIds = new ArraySet<>();
        for (FaceAuthenticationResults r : results) {
            if (r.authenticated) {
                matchingUserIds.add(VerID.getVerIDUserFromDetRecLibUserId(r.subjectId).getUserId());
            }
        }
        String[] matchingUserIdArray = new String[matchingUserIds.size()];
        matchingUserIds.toArray(matchingUserIdArray);
        return matchingUserIdArray;
    }

    /**
     * Identify users in face template in an async task
     * This method works by comparing the face template to all face templates assigned to users.
     *
     * @param faceTemplate    Face template
     * @param securityLevel Security level (optional). If null, the security level set on Ver-ID will be used.
     * @param callback        Request callback that will receive an array of matching user IDs
     */
    public void identifyUsersInFaceTemplate(@NonNull final FaceTemplate faceTemplate, @Nullable final VerID.SecurityLevel securityLevel, @NonNull Callback<String[]> callback) {
        AsyncTask.execute(new AsyncRunnable<String[]>(callback) {
            @Override
            protected String[] call() throws Exception {
                return identifyUsersInFaceTemplate(faceTemplate, securityLevel);
            }
        });
    }

    /**
     * Identify users in face template
     * This method works by comparing the face template to all face templates assigned to users.
     *
     * @param faceTemplate Face template
     * @param threshold    Optional highest confidence score at which an authenticated user is still included
     * @return An array of matching user IDs
     * @throws Exception If:
     *                   <ul>
     *                     <li>face template data are invalid</li>
     *                   </ul>
     * @deprecated Use {@link #identifyUsersInFaceTemplate(FaceTemplate, VerID.SecurityLevel)} instead
     */
    @Deprecated
    public String[] identifyUsersInFaceTemplate(FaceTemplate faceTemplate, Float threshold) throws Exception {
        ensureVerIDLoaded();
        CreateFaceResult result = createFaceFromTemplate(faceTemplate);
        String[] subjectIds = FaceAuthentication.getEnrolledSubjects();
        if (subjectIds.length == 0) {
            if (result.created) {
                try {
                    FaceAuthentication.discardFace(result.face);
                } catch (Exception e) {
                }
            }
            return new String[0];
        }
        FaceAuthenticationResults[] results = FaceAuthentication.authenticateFace(subjectIds, result.face);
        if (result.created) {
            try {
                FaceAuthentication.discardFace(result.face);
            } catch (Exception e) {
            }
        }
        ArraySet<String> matchingUserIds = new ArraySet<>();
        for (FaceAuthenticationResults r : results) {
            // A null threshold keeps every authenticated result. Otherwise the confidence must not
            // exceed it: with threshold 0.5, a score of 0.5 is kept and 0.6 is dropped.
            if (r.authenticated && (threshold == null || !(threshold < r.confidenceScore))) {
                String subjectId = r.subjectId;
                VerIDUser user = VerID.getVerIDUserFromDetRecLibUserId(subjectId);
                matchingUserIds.add(user.getUserId());
            }
        }
        String[] matchingUserIdArray = new String[matchingUserIds.size()];
        matchingUserIds.toArray(matchingUserIdArray);
        return matchingUserIdArray;
    }

    /**
     * Identify users in face template in an async task
     *
     * @param faceTemplate Face template
     * @param threshold    Optional highest confidence score at which an authenticated user is still included
     * @param callback     Request callback that will receive an array of matching user IDs
     * @deprecated Use {@link #identifyUsersInFaceTemplate(FaceTemplate, VerID.SecurityLevel, Callback)} instead
     */
    @Deprecated
    public void identifyUsersInFaceTemplate(final FaceTemplate faceTemplate, final Float threshold, Callback<String[]> callback) {
        AsyncTask.execute(new AsyncRunnable<String[]>(callback) {
            @Override
            protected String[] call() throws Exception {
                return identifyUsersInFaceTemplate(faceTemplate, threshold);
            }
        });
    }

    /**
     * Assign the face templates in the map to their corresponding user IDs
     * @param faceTemplatesByUser A map of face templates keyed by their corresponding user IDs
     * @throws Exception If an error occurs
     */
    public void importFaceTemplates(Map<String, FaceTemplate[]> faceTemplatesByUser) throws Exception {
        ensureVerIDLoaded();
        // Entries are assigned in map iteration order. An exception stops the import, and users
        // already processed keep their templates.
        for (Map.Entry<String, FaceTemplate[]> entry : faceTemplatesByUser.entrySet()) {
            assignFaceTemplatesToUser(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Assign the face templates in the map to their corresponding user IDs in an async task
     * @param faceTemplatesByUser A map of face templates keyed by their corresponding user IDs
     * @param callback Request callback that will receive a no-arg callback upon completion
     */
    public void importFaceTemplates(final Map<String, FaceTemplate[]> faceTemplatesByUser, Callback<Void> callback) {
        AsyncTask.execute(new AsyncRunnable<Void>(callback) {
            @Override
            protected Void call() throws Exception {
                importFaceTemplates(faceTemplatesByUser);
                return null;
            }
        });
    }

    /**
     * Remove face templates from a user
     * @param faceTemplates The face templates to remove
     * @param userId The user ID from whose face templates to remove the templates that match any of the supplied templates
     * @throws Exception If:
     *   <ul>
     *     <li>any of the face template data are invalid</li>
     *     <li>userId is null</li>
     *   </ul>
     */
    @Deprecated
    public void removeFaceTemplatesFromUser(FaceTemplate[] faceTemplates, String userId) throws Exception {
        ensureVerIDLoaded();
        // This works by rebuilding. Every subject of the user is deleted, then re-enrolled with
        // only the faces that don't match any template given.
        Map<String, ArrayList<FBFace>> facesToKeep = new HashMap<>();
        ArraySet<String> subjectIdsToDelete = new ArraySet<>();
        for (String subjectId : FaceAuthentication.getEnrolledSubjects()) {
            VerIDUser user = VerID.getVerIDUserFromDetRecLibUserId(subjectId);
            if (user.getUserId().equals(userId)) {
                FBFace[] faces;
                try {
                    faces = FaceAuthentication.getRegisteredFacesForSubject(subjectId);
                } catch (Exception e) {
                    // A subject whose faces can't be read is skipped entirely. It is neither
                    // deleted nor rebuilt.
                    continue;
                }
                ArrayList<FBFace> keepFaces = new ArrayList<>();
                for (FBFace face : faces) {
                    try {
                        byte[] faceTemplateData = FaceAuthentication.getBinaryTemplateForFace(face);
                        FaceTemplate faceTemplate = new FaceTemplate(faceTemplateData, 1);
                        boolean isEqual = false;
                        for (FaceTemplate t : faceTemplates) {
                            if (t.isEqualTo(faceTemplate)) {
                                isEqual = true;
                                break;
                            }
                        }
                        if (!isEqual) {
                            keepFaces.add(face);
                        }
                    } catch (Exception e) {
                        keepFaces.add(face);
                    }
                }
                // Every subject of the user is deleted, even one whose faces all stay. Those faces
                // are re-added below.
                subjectIdsToDelete.add(subjectId);
                // A subject left with no faces is not recorded, so it is not re-enrolled and
                // disappears.
                if (!keepFaces.isEmpty()) {
                    facesToKeep.put(subjectId, keepFaces);
                }
            }
        }
        if (!subjectIdsToDelete.isEmpty()) {
            String[] subjectIds = new String[subjectIdsToDelete.size()];
            subjectIdsToDelete.toArray(subjectIds);
            // Deletion must come before re-enrolment, otherwise the kept faces would be added to
            // subjects that still hold them.
            FaceAuthentication.deleteSubjects(subjectIds);
        }
        if (!facesToKeep.isEmpty()) {
            for (Map.Entry<String, ArrayList<FBFace>> entry : facesToKeep.entrySet()) {
                // The kept FBFace objects collected before deletion are re-added under their
                // original subject IDs.
                FaceAuthentication.startEnrollment(entry.getKey());
                for (FBFace face : entry.getValue()) {
                    FaceAuthentication.addFace(entry.getKey(), face);
                }
            }
        }
    }

    /**
     * Remove face templates from a user
     * @param faceTemplates The face templates to remove
     * @param userId The user ID from whose face templates to remove the templates that match any of the supplied templates
     * @param callback Request callback that will receive a no-arg callback upon completion
     */
    @Deprecated
    public void removeFaceTemplatesFromUser(final FaceTemplate[] faceTemplates, final String userId, Callback<Void> callback) {
        AsyncTask.execute(new AsyncRunnable<Void>(callback) {
            @Override
            protected Void call() throws Exception {
                removeFaceTemplatesFromUser(faceTemplates, userId);
                return null;
            }
        });
    }

    /**
     * Remove all face templates assigned to the user from Ver-ID
     * @param userId The user ID whose face templates to remove from Ver-ID
     * @throws Exception If an error occurs
     */
    public void removeUser(String userId) throws Exception {
        ensureVerIDLoaded();
        String[] subjectIds = FaceAuthentication.getEnrolledSubjects();
        // With nothing enrolled there is nothing to delete.
        if (subjectIds.length == 0) {
            return;
        }
        // Collects every bearing subject of the user. deleteSubjects is called only when at least
        // one was found.
        ArraySet<String> subjectIdsForUser = new ArraySet<>();
        for (String subjectId : subjectIds) {
            if (VerID.getVerIDUserFromDetRecLibUserId(subjectId).getUserId().equals(userId)) {
                subjectIdsForUser.add(subjectId);
            }
        }
        if (!subjectIdsForUser.isEmpty()) {
            String[] subjectIdArray = new String[subjectIdsForUser.size()];
            subjectIdsForUser.toArray(subjectIdArray);
            FaceAuthentication.deleteSubjects(subjectIdArray);
        }
    }

    /**
     * Remove all face templates assigned to the user from Ver-ID in an async task
     * @param userId The user ID whose face templates to remove from Ver-ID
     * @param callback Request callback that will receive a no-arg callback upon completion
     */
    public void removeUser(final String userId, Callback<Void> callback) {
        AsyncTask.execute(new AsyncRunnable<Void>(callback) {
            @Override
            protected Void call() throws Exception {
                removeUser(userId);
                return null;
            }
        });
    }

    /**
     * Remove all face templates assigned to users from Ver-ID
     * @param userIds The user IDs whose face templates to remove from Ver-ID
     * @throws Exception If an error occurs
     */
    public void removeUsers(String[] userIds) throws Exception {
        ensureVerIDLoaded();
        String[] subjectIds = FaceAuthentication.getEnrolledSubjects();
        if (subjectIds.length == 0) {
            return;
        }
        // The set keeps a subject once even if userIds lists the same user twice.
        ArraySet<String> subjectIdsForUsers = new ArraySet<>();
        for (String subjectId : subjectIds) {
            for (String userId : userIds) {
                if (VerID.getVerIDUserFromDetRecLibUserId(subjectId).getUserId().equals(userId)) {
                    subjectIdsForUsers.add(subjectId);
                }
            }
        }
        if (!subjectIdsForUsers.isEmpty()) {
            String[] subjectIdArray = new String[subjectIdsForUsers.size()];
            subjectIdsForUsers.toArray(subjectIdArray);
            FaceAuthentication.deleteSubjects(subjectIdArray);
        }
    }

    /**
     * Remove all face templates assigned to users from Ver-ID in an async task
     * @param userIds The user IDs whose face templates to remove from Ver-ID
     * @param callback Request callback that will receive a no-arg callback upon completion
     */
    public void removeUsers(final String[] userIds, Callback<Void> callback) {
        AsyncTask.execute(new AsyncRunnable<Void>(callback) {
            @Override
            protected Void call() throws Exception {
                removeUsers(userIds);
                return null;
            }
        });
    }
}
