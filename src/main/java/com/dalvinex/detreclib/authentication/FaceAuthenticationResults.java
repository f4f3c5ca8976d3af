/*
 * Mutable result of one face authentication: a match flag and confidence, a smile flag and score,
 * a subject id and the matched face. The constructor and the two-argument set both go through the
 * six-argument set, which resets every field they do not take to false, 0 or null.
 */
package com.dalvinex.detreclib.authentication;

import com.dalvinex.detreclib.detection.FBFace;

public class FaceAuthenticationResults
{
    public boolean authenticated;
    public float confidenceScore;
    public boolean smileDetected;
    public float smileConfidenceScore;
    public String subjectId;
    public FBFace faceObj;

    public FaceAuthenticationResults()
    {
        this.set(false, 0.0f, false, 0.0f, (String)null, (FBFace)null);
    }

    public void set(final boolean authenticated, final float n) {
        this.set(authenticated, n, false, 0.0f, (String)null, (FBFace)null);
    }

    public void set(final boolean authenticated, final float confidenceScore, final boolean smileDetected, final float smileConfidenceScore, final String subjectId, final FBFace faceObj) {
        this.authenticated = authenticated;
        this.confidenceScore = confidenceScore;
        this.smileDetected = smileDetected;
        this.smileConfidenceScore = smileConfidenceScore;
        this.subjectId = subjectId;
        this.faceObj = faceObj;
    }
}
