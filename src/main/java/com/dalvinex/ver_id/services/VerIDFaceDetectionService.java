package com.dalvinex.ver_id.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;

import com.dalvinex.detreclib.authentication.FaceAuthentication;
import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.shared.Size;
import com.dalvinex.ver_id.VerID;
import com.dalvinex.ver_id.VerIDImage;
import com.dalvinex.ver_id.model.FaceDetectionResult;
import com.dalvinex.ver_id.session.FaceDetectionStatus;
import com.dalvinex.ver_id.session.VerIDAuthenticationSessionSettings;
import com.dalvinex.ver_id.session.VerIDLivenessDetectionSessionSettings;
import com.dalvinex.ver_id.session.VerIDRegistrationSessionSettings;
import com.dalvinex.ver_id.session.VerIDSessionSettings;
import com.dalvinex.ver_id.util.EulerAngleFSmoothing;
import com.dalvinex.ver_id.util.RectFSmoothing;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Face detection service
 * <p>This service is responsible for face detection and face tracking.</p>
 *
 */
public class VerIDFaceDetectionService implements IFaceDetectionService {

    protected static class FaceDetectionImage {
        byte[] data;
        int width;
        int height;
        int exifOrientation;

        FaceDetectionImage(byte[] data, int width, int height, int exifOrientation) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.exifOrientation = exifOrientation;
        }
    }

    public enum Axis {
        YAW,
        PITCH
    }

    public final VerIDSessionSettings settings;

    /**
     * Aspect ratio of the view. By default, the aspect ratio is 1:1. Change it so the default face bounds match the view's shape.
     */
    public Size viewAspectRatio = new Size(1,1);
    private long pauseTime;
    private Long pauseTimestamp;
    private FaceDetectionStatus status = FaceDetectionStatus.STARTED;
    private ArrayList<RectF> faceRects = new ArrayList<>();
    private VerID.Bearing previousRequestedBearing;
    private VerID.Bearing requestedBearing;
    private EulerAngleFSmoothing angleSmoothing;
    private RectFSmoothing boundSmoothing;
    private int missedFaceCount = 0;
    private int maxMissedFaceCount = 3;
    private HashMap<VerID.Bearing, Integer> detectedBearingCounts = new HashMap<>();
    private int faceBufferSize;
    private float yawThreshold;
    private float pitchThreshold;
    private float yawThresholdTolerance;
    private float pitchThresholdTolerance;

    /**
     *
     * @param settings session settings
     */
    public VerIDFaceDetectionService(VerIDSessionSettings settings) {
        this.settings = settings;
        pauseTime = 2000;
        faceBufferSize = 3;
        yawThreshold = 12.f;
        pitchThreshold = 12.f;
        yawThresholdTolerance = 5.f;
        pitchThresholdTolerance = 5.f;
        // An empty bearingsToRegister falls back to STRAIGHT, as do all other settings types.
        if (settings instanceof VerIDRegistrationSessionSettings && ((VerIDRegistrationSessionSettings)settings).bearingsToRegister.length > 0) {
            requestedBearing = ((VerIDRegistrationSessionSettings)settings).bearingsToRegister[0];
        } else {
            requestedBearing = VerID.Bearing.STRAIGHT;
        }
        // The previous and requested bearings start equal, so no turned-opposite check happens
        // before the first change.
        previousRequestedBearing = requestedBearing;
        // getSmoothingBufferSize() is called during construction, so an override runs before a
        // subclass's own fields are initialised.
        angleSmoothing = new EulerAngleFSmoothing(getSmoothingBufferSize());
        boundSmoothing = new RectFSmoothing(getSmoothingBufferSize());
        if (settings instanceof VerIDLivenessDetectionSessionSettings) {
            VerIDLivenessDetectionSessionSettings livenessSettings = (VerIDLivenessDetectionSessionSettings)settings;
            if (!livenessSettings.bearings.contains(VerID.Bearing.UP) &&
                    !livenessSettings.bearings.contains(VerID.Bearing.LEFT_UP) &&
                    !livenessSettings.bearings.contains(VerID.Bearing.RIGHT_UP) &&
                    !livenessSettings.bearings.contains(VerID.Bearing.DOWN) &&
                    !livenessSettings.bearings.contains(VerID.Bearing.LEFT_DOWN) &&
                    !livenessSettings.bearings.contains(VerID.Bearing.RIGHT_DOWN)) {
                // With no vertical bearing, a pitch threshold of 24 and tolerance of 5 widen the
                // pitch band of STRAIGHT, LEFT and RIGHT to (-19, 19). The seven-argument
                // constructor overwrites this with its own pitchThreshold.
                pitchThreshold = 24.f;
            }
        }
    }

    /**
     *
     * @param settings session settings
     * @param pauseTime time to pause in milliseconds once the face is fixed
     * @param faceBufferSize the number of recent face positions to store for determining whether the face is steady
     * @param yawThreshold the deviation of the face from the straight position along the horizontal axis in degrees that defines a bearing
     * @param pitchThreshold the deviation of the face from the straight position along the vertical axis in degrees that defines a bearing
     * @param yawThresholdTolerance the tolerance applied to the yaw threshold
     * @param pitchThresholdTolerance the tolerance applied to the pitch threshold
     */
    public VerIDFaceDetectionService(VerIDSessionSettings settings, long pauseTime, int faceBufferSize, float yawThreshold, float pitchThreshold, float yawThresholdTolerance, float pitchThresholdTolerance) {
        this(settings);
        this.pauseTime = pauseTime;
        this.faceBufferSize = faceBufferSize;
        this.yawThreshold = yawThreshold;
        this.pitchThreshold = pitchThreshold;
        this.yawThresholdTolerance = yawThresholdTolerance;
        this.pitchThresholdTolerance = pitchThresholdTolerance;
    }

    // MARK: - Geometry

    private RectF boundsOfFaceInImageSize(FBFace face, Size imageSize) {
        Matrix transform = new Matrix();
        // Mirrors horizontally so x becomes width - x. For example, in a 640-wide image, bounds
        // 100..300 become 340..540. mapRect keeps left below right.
        transform.setScale(-1, 1);
        transform.postTranslate(imageSize.width, 0);
        RectF bounds = face.getBounds();
        transform.mapRect(bounds);
        return bounds;
    }

    // MARK: - Image conversion

    private FaceDetectionImage getFaceDetectionImageFromImage(final VerIDImage image) throws Exception {
        FaceDetectionImage faceDetectionImage;
        switch (image.getDataType()) {
            case YUV: {
                faceDetectionImage = new FaceDetectionImage(image.getYuvImage().getYuvData(), image.getWidth(), image.getHeight(), image.getExifOrientation());
                break;
            }
            case GRAYSCALE:
            case BITMAP: {
                // Grayscale and bitmap data go to the tracker with orientation 1, meaning no
                // rotation.
                faceDetectionImage = new FaceDetectionImage(image.getGrayscaleData(), image.getWidth(), image.getHeight(), 1);
                break;
            }
            case JPEG: {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeByteArray(image.getJpegData(), 0, image.getJpegData().length, options);
                if (bitmap == null) {
                    throw new Exception("Unable to decode image");
                }
                // The EXIF orientation goes to the grayscale conversion and the tracker gets 1.
                // Width and height stay 0 until set from the decoded size below.
                faceDetectionImage = new FaceDetectionImage(VerID.shared.getPlatformUtils().bitmapToGrayscale(bitmap, image.getExifOrientation()), 0, 0, 1);
                // EXIF orientations 5-8 swap width and height
                if (image.getExifOrientation() == 7 || image.getExifOrientation() == 5 ||
                        image.getExifOrientation() == 6 || image.getExifOrientation() == 8) {
                    // outWidth and outHeight hold the stored JPEG size before orientation.
                    faceDetectionImage.width = options.outHeight;
                    faceDetectionImage.height = options.outWidth;
                } else {
                    faceDetectionImage.width = options.outWidth;
                    faceDetectionImage.height = options.outHeight;
                }
                break;
            }
            default: {
                throw new Exception("Unsupported image type");
            }
        }
        return faceDetectionImage;
    }

    // MARK: - Bearings

    private boolean isAngleBetweenBearings(VerID.EulerAngleF angle, VerID.Bearing fromBearing, VerID.Bearing toBearing) {
        VerID.EulerAngleF fromBearingAngle = getAngleForBearing(fromBearing);
        VerID.EulerAngleF toBearingAngle = getAngleForBearing(toBearing);
        float yawThreshold = getThresholdAngleForAxis(Axis.YAW);
        float pitchThreshold = getThresholdAngleForAxis(Axis.PITCH);

        // Ellipse around the face angle with radii equal to the yaw and pitch thresholds, 12
        // degrees on each axis with the defaults.
        Path angleArea = new Path();
        angleArea.addOval(new RectF(angle.yaw-yawThreshold, angle.pitch-pitchThreshold, angle.yaw+yawThreshold, angle.pitch+pitchThreshold), Path.Direction.CW);

        Path slice = new Path();
        // Direction from the previous to the new bearing in (yaw, pitch) space. The wedge is built
        // pointing along +yaw and then rotated by this angle around the previous bearing.
        double rotationAngle = Math.atan2(toBearingAngle.pitch-fromBearingAngle.pitch, toBearingAngle.yaw-fromBearingAngle.yaw);
        float factor = 200; // Large number to allow intersection with angleArea
        double riseAngle = Math.toRadians(22.5);
        // x is the wedge's half-width and y its length: sin(22.5°)*200 ≈ 76.5 and cos(22.5°)*200 ≈
        // 184.8. The triangle therefore spans 22.5 degrees either side of its axis.
        float x = (float)Math.sin(riseAngle)*factor;
        float y = (float)Math.cos(riseAngle)*factor;
        slice.moveTo(fromBearingAngle.yaw, fromBearingAngle.pitch);
        slice.lineTo(fromBearingAngle.yaw+y, fromBearingAngle.pitch-x);
        slice.lineTo(fromBearingAngle.yaw+y, fromBearingAngle.pitch+x);
        slice.close();
        Matrix matrix = new Matrix();
        matrix.postRotate((float) Math.toDegrees(rotationAngle), fromBearingAngle.yaw, fromBearingAngle.pitch);
        slice.transform(matrix);

        // Path.op needs API 19. Older devices rasterize both shapes into integer regions on a
        // whole-degree grid, so the test there is coarser.
        if (Build.VERSION.SDK_INT >= 19) {
            slice.op(angleArea, Path.Op.INTERSECT);
            return !slice.isEmpty();
        } else {
            RectF sliceBounds = new RectF();
            slice.computeBounds(sliceBounds, true);
            RectF angleAreaBounds = new RectF();
            angleArea.computeBounds(angleAreaBounds, true);
            // The clip region must cover both shapes. Otherwise setPath would cut them off before
            // the intersection is tested.
            sliceBounds.union(angleAreaBounds);

            Region region = new Region();
            Rect intBounds = new Rect();
            sliceBounds.roundOut(intBounds);
            region.set(intBounds);

            Region angleAreaRegion = new Region();
            angleAreaRegion.setPath(angleArea, region);
            Region sliceRegion = new Region();
            sliceRegion.setPath(slice, region);
            // Region.op returns true when the intersection is non-empty.
            return sliceRegion.op(angleAreaRegion, Region.Op.INTERSECT);
        }
    }

    /**
     * Select the next bearing to request
     * <p>You should call this method when the bearing has been successfully detected.</p>
     */
    protected void selectNextBearing() {
        // Keep a record of detected bearings
        if (detectedBearingCounts.containsKey(requestedBearing)) {
            detectedBearingCounts.put(requestedBearing, detectedBearingCounts.get(requestedBearing) + 1);
        } else {
            detectedBearingCounts.put(requestedBearing, 1);
        }
        // Counts are keyed by bearing, so a bearing requested again adds to its earlier count.
        VerID.Bearing nextBearing = null;
        if (settings instanceof VerIDRegistrationSessionSettings) {
            // Select the first bearing in the list that still needs results
            VerIDRegistrationSessionSettings registrationSettings = (VerIDRegistrationSessionSettings)settings;
            // Move on only once the current bearing has collected the required number of results
            if (detectedBearingCounts.size() < registrationSettings.bearingsToRegister.length && detectedBearingCounts.get(requestedBearing) >= settings.numberOfResultsToCollect) {
                // Registration moves on only while some listed bearing has never been counted and
                // the current one has numberOfResultsToCollect results. It then picks the first
                // bearing in list order still short of that number. Once every listed bearing has
                // been counted, this branch picks nothing.
                for (VerID.Bearing bearing : registrationSettings.bearingsToRegister) {
                    if (!detectedBearingCounts.containsKey(bearing) || detectedBearingCounts.get(bearing) < settings.numberOfResultsToCollect) {
                        nextBearing = bearing;
                        break;
                    }
                }
            }
        }
        // Liveness settings fall back to a random bearing other than the current one. Duplicates
        // in bearings make a bearing more likely. If no other bearing exists, the requested
        // bearing is kept.
        if (nextBearing == null && settings instanceof VerIDLivenessDetectionSessionSettings) {
            // Select a bearing different from the current bearing
            VerIDLivenessDetectionSessionSettings livenessSettings = (VerIDLivenessDetectionSessionSettings)settings;
            ArrayList<VerID.Bearing> nextBearings = new ArrayList<>();
            for (VerID.Bearing bearing : livenessSettings.bearings) {
                if (requestedBearing != bearing) {
                    nextBearings.add(bearing);
                }
            }
            if (!nextBearings.isEmpty()) {
                nextBearing = nextBearings.get((int) (Math.random() * nextBearings.size()));
            }
        }
        if (nextBearing != null) {
            setRequestedBearing(nextBearing);
        }
    }

    /**
     * Test if the face is stable at the detected bearing.
     *
     * @param face detected face
     * @param angle face angle
     * @param imageSize image size
     * @return true if stable, false otherwise
     */
    protected boolean isFaceStableAtBearing(FBFace face, VerID.EulerAngleF angle, Size imageSize) {
        if (angleMatchesBearing(angle, requestedBearing)) {
            // With a buffer size of one or less, any frame whose angle matches the bearing counts
            // as stable.
            if (getFaceBufferSize() <= 1) {
                return true;
            }
            // Only a full buffer is judged. Since off-bearing frames clear it, this takes
            // getFaceBufferSize() consecutive matching frames.
            if (faceRects.size() == getFaceBufferSize()) {
                // Combine the centres of the buffered faces into one rect
                RectF boundingFaceRect = null;
                for (RectF faceRect : faceRects) {
                    if (boundingFaceRect != null) {
                        RectF facePoint = new RectF(faceRect.centerX(), faceRect.centerY(), faceRect.centerX(), faceRect.centerY());
                        RectF boundingFacePoint = new RectF(boundingFaceRect);
                        boundingFacePoint.union(facePoint.left, facePoint.top);
                        boundingFaceRect = new RectF(boundingFacePoint);
                    } else {
                        boundingFaceRect = new RectF(faceRect.centerX(), faceRect.centerY(), faceRect.centerX(), faceRect.centerY());
                    }
                }
                // The spread limit is (10% of the shorter image side) squared, e.g. (0.1*480)² =
                // 2304 square pixels for 640x480.
                if (boundingFaceRect.width() * boundingFaceRect.height() < Math.pow(0.1*Math.min(imageSize.width, imageSize.height),2)) {
                    // The raw, unsmoothed angle of the current face must match as well as the
                    // smoothed one.
                    if (face != null && angleMatchesBearing(new VerID.EulerAngleF(face), requestedBearing)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Test if the face is off the current bearing
     *
     * @param angle face angle
     * @return true if the face is off bearing, false otherwise
     */
    protected boolean isAngleOffBearing(VerID.EulerAngleF angle) {
        return !angleMatchesBearing(angle, requestedBearing);
    }

    /**
     * Test if the face angle is within the thresholds registered for a bearing
     *
     * @param angle face angle
     * @param bearing bearing
     * @return true if the face angle is within the bearing thresholds, false otherwise
     */
    public final boolean angleMatchesBearing(VerID.EulerAngleF angle, VerID.Bearing bearing) {
        VerID.EulerAngleF min = getMinAngleForBearing(bearing);
        VerID.EulerAngleF max = getMaxAngleForBearing(bearing);
        // Bounds are exclusive. With yaw threshold 12 and tolerance 5, STRAIGHT needs yaw in (-7,
        // 7) and LEFT needs yaw above 7, so a yaw of exactly 7 matches neither.
        return angle.pitch > min.pitch && angle.pitch < max.pitch && angle.yaw > min.yaw && angle.yaw < max.yaw;
    }

    /**
     * Track a face in the image, returns the result and updates the status
     *
     * @param image Ver-ID image
     * @return face detection result
     */
    @Override
    public final synchronized FaceDetectionResult detectFaceInVerIDImage(VerIDImage image) {
        FaceDetectionResult result = new FaceDetectionResult();
        // Captured before processing, so a frame that aligns still reports the bearing just met,
        // not the next one.
        result.requestedBearing = requestedBearing;
        result.status = status;
        FBFace face = null;
        boolean enhanceAntispoofing = settings instanceof VerIDAuthenticationSessionSettings && ((VerIDAuthenticationSessionSettings)settings).getLivenessDetection() == VerID.LivenessDetection.STRICT;
        // Computed from the bearing requested at the start of the frame. A bearing chosen by
        // selectNextBearing later in this call only counts from the next frame.
        boolean generateFaceTemplate = settings.includeFaceTemplatesInResult && (requestedBearing == VerID.Bearing.STRAIGHT || settings instanceof VerIDRegistrationSessionSettings || (settings instanceof VerIDAuthenticationSessionSettings && ((VerIDAuthenticationSessionSettings)settings).getLivenessDetection() == VerID.LivenessDetection.STRICT));
        Size imageSize = image.getCorrectedSize();
        try {
            final FaceDetectionImage faceDetectionImage = getFaceDetectionImageFromImage(image);
            face = VerID.shared.executeSync(new VerID.VerIDTaskRunnable<FBFace>() {
                @Override
                public FBFace getResult() throws Exception {
                    return FaceAuthentication.trackFaceInImage(faceDetectionImage.data, faceDetectionImage.width, faceDetectionImage.height, faceDetectionImage.exifOrientation, null);
                }
            });
            if (status == FaceDetectionStatus.FACE_TURNED_OPPOSITE) {
                status = FaceDetectionStatus.STARTED;
            }
            if (face != null) {
                missedFaceCount = 0;
                // Bounds are mirrored before smoothing, so faceBounds and the stability buffer use
                // mirrored image coordinates.
                boundSmoothing.addSample(boundsOfFaceInImageSize(face, imageSize));
                angleSmoothing.addSample(new VerID.EulerAngleF(face));
                RectF faceBounds = (RectF) boundSmoothing.getSmoothedValue();
                VerID.EulerAngleF faceAngle = (VerID.EulerAngleF) angleSmoothing.getSmoothedValue();
                if (angleMatchesBearing(faceAngle, requestedBearing)) {
                    // A copy is buffered, because the result hands faceBounds to the view, which
                    // maps it to view coordinates in place.
                    faceRects.add(new RectF(faceBounds));
                    // Drops the oldest entry, keeping at most getFaceBufferSize() rects.
                    if (faceRects.size() > getFaceBufferSize()) {
                        faceRects.remove(0);
                    }
                } else {
                    faceRects.clear();
                }
                long delay = getPauseTime();
                // While FACE_FIXED, the state machine holds for getPauseTime() ms after
                // pauseTimestamp, 2000 ms with the defaults. Faces are still smoothed and buffered
                // during the pause. Any other status, or a null timestamp, proceeds at once.
                if (status != FaceDetectionStatus.FACE_FIXED || pauseTimestamp == null || delay + pauseTimestamp < System.currentTimeMillis()) {
                    pauseTimestamp = null;
                    // Status becomes FACE_TURNED_OPPOSITE when, after a bearing change, the
                    // smoothed angle lies outside the 45-degree wedge that opens from the previous
                    // bearing toward the new one. The next frame sets it back to STARTED at the
                    // top of this block, so it lasts a single frame.
                    if ((status == FaceDetectionStatus.FACE_ALIGNED || status == FaceDetectionStatus.FACE_FIXED || status == FaceDetectionStatus.FACE_MISALIGNED) && previousRequestedBearing != requestedBearing && !isAngleBetweenBearings(faceAngle, previousRequestedBearing, requestedBearing)) {
                        status = FaceDetectionStatus.FACE_TURNED_OPPOSITE;
                    }
                    if (status == FaceDetectionStatus.STARTED || status == FaceDetectionStatus.FACE_LOST || status == FaceDetectionStatus.FACE_FOUND) {
                        if (isFaceWithBoundsFixedInImageSize(faceBounds, imageSize)) {
                            status = FaceDetectionStatus.FACE_FIXED;
                            pauseTimestamp = System.currentTimeMillis();
                        } else {
                            status = FaceDetectionStatus.FACE_FOUND;
                        }
                    } else if (status == FaceDetectionStatus.FACE_FIXED || status == FaceDetectionStatus.FACE_ALIGNED || status == FaceDetectionStatus.FACE_MISALIGNED) {
                        // The template detection replaces face, so the stability check below sees
                        // the newly detected face. If that detection gives null, the frame is not
                        // treated as stable.
                        if (generateFaceTemplate && status != FaceDetectionStatus.FACE_ALIGNED && isFaceStableAtBearing(face, faceAngle, imageSize)) {
                            // Updating the face template
                            face = FaceAuthentication.detectFaceInImageUsingBackgroundProcessing(faceDetectionImage.data, faceDetectionImage.width, faceDetectionImage.height, faceDetectionImage.exifOrientation, enhanceAntispoofing, null);
                        }
                        // ALIGNED is never kept for two frames. The buffer is emptied and the
                        // bearing advances, so the next frame runs the off-bearing test against
                        // the new bearing and becomes MISALIGNED or FIXED.
                        if (status != FaceDetectionStatus.FACE_ALIGNED && isFaceStableAtBearing(face, faceAngle, imageSize)) {
                            faceRects.clear();
                            status = FaceDetectionStatus.FACE_ALIGNED;
                            selectNextBearing();
                        } else if (isAngleOffBearing(faceAngle)) {
                            status = FaceDetectionStatus.FACE_MISALIGNED;
                            faceRects.clear();
                        } else {
                            status = FaceDetectionStatus.FACE_FIXED;
                            pauseTimestamp = System.currentTimeMillis();
                        }
                    }
                }
            } else {
                // Face not found
                if (status == FaceDetectionStatus.FACE_FIXED || status == FaceDetectionStatus.FACE_ALIGNED) {
                    // Only a face lost while FIXED or ALIGNED at a non-straight bearing can be
                    // reported as turned too far. It uses the smoothed values from before the
                    // loss, which is why the smoothers are reset only after this block.
                    if (requestedBearing != VerID.Bearing.STRAIGHT && angleSmoothing.getSmoothedValue() != null && boundSmoothing.getSmoothedValue() != null) {
                        // Test if the face was lost by turning too far towards the requested bearing
                        double targetAngle = getAngleForBearing(requestedBearing).getScreenAngle();
                        double smoothAngle = ((VerID.EulerAngleF) angleSmoothing.getSmoothedValue()).getScreenAngle();
                        double angleDelta = Math.toRadians(45);
                        // Frame inset by 5% of the shorter side, e.g. 24 px per edge in 640x480.
                        // The last smoothed bounds must lie inside it, so a face that left through
                        // an image edge is not counted as turned too far.
                        float shrinkX = (float)(0.05*Math.min(imageSize.width, imageSize.height));
                        RectF viewFrameInset = new RectF(0, 0, imageSize.width, imageSize.height);
                        viewFrameInset.inset(shrinkX, shrinkX);
                        // The screen angle of the last smoothed pose must be within 45 degrees
                        // either side of the requested bearing's direction.
                        if (viewFrameInset.contains((RectF) boundSmoothing.getSmoothedValue()) && smoothAngle > targetAngle - angleDelta && smoothAngle < targetAngle + angleDelta) {
                            status = FaceDetectionStatus.FACE_TURNED_TOO_FAR;
                        }
                    }
                } else if (status == FaceDetectionStatus.FACE_TURNED_TOO_FAR) {
                    // TURNED_TOO_FAR lasts one missed frame. A further miss goes straight to
                    // FACE_LOST without using the missed-face count.
                    status = FaceDetectionStatus.FACE_LOST;
                }
                pauseTimestamp = null;
                faceRects.clear();
                boundSmoothing.reset();
                angleSmoothing.reset();
                if (status == FaceDetectionStatus.FACE_FOUND || status == FaceDetectionStatus.FACE_FIXED || status == FaceDetectionStatus.FACE_ALIGNED || status == FaceDetectionStatus.FACE_MISALIGNED) {
                    // Count consecutive frames without a face
                    missedFaceCount++;
                    // missedFaceCount resets whenever a face is found. With maxMissedFaceCount 3,
                    // it takes four consecutive misses from FOUND, FIXED, ALIGNED or MISALIGNED to
                    // reach FACE_LOST.
                    if (missedFaceCount > maxMissedFaceCount) {
                        status = FaceDetectionStatus.FACE_LOST;
                    }
                }
            }
        } catch (Exception e) {
            // A decoding or tracking failure sets FAILED and the result is still filled in below.
            // No branch of this method leaves FAILED afterwards.
            status = FaceDetectionStatus.FAILED;
        }
        result.status = status;
        result.imageSize = imageSize;
        result.face = face;
        // On a missed frame these are read after the smoothers were reset.
        result.faceAngle = (VerID.EulerAngleF) angleSmoothing.getSmoothedValue();
        result.faceBounds = (RectF) boundSmoothing.getSmoothedValue();
        return result;
    }

    /**
     * Get the Euler angle corresponding to a bearing
     *
     * @param bearing bearing
     * @return Euler angle
     */
    public final VerID.EulerAngleF getAngleForBearing(VerID.Bearing bearing) {
        float pitchThresholdAngle = getThresholdAngleForAxis(Axis.PITCH);
        float yawThresholdAngle = getThresholdAngleForAxis(Axis.YAW);
        VerID.EulerAngleF angle = new VerID.EulerAngleF();

        // Yaw is positive for LEFT and pitch is negative for UP. For example, LEFT_UP is yaw 12,
        // pitch -12 with the defaults. STRAIGHT matches no case and keeps the angle from the
        // no-argument constructor.
        switch (bearing) {
            case UP: case LEFT_UP: case RIGHT_UP:
                angle.pitch = 0 - pitchThresholdAngle;
                break;
            case DOWN:case LEFT_DOWN: case RIGHT_DOWN:
                angle.pitch = pitchThresholdAngle;
                break;
        }

        switch (bearing) {
            case LEFT_UP: case LEFT_DOWN: case LEFT:
                angle.yaw = yawThresholdAngle;
                break;
            case RIGHT_UP: case RIGHT_DOWN: case RIGHT:
                angle.yaw = 0 - yawThresholdAngle;
                break;
        }

        return angle;
    }

    /**
     * Get the angle from the given Euler angle to the Euler angle of the bearing in the unit circle
     *
     * @param angle Euler angle
     * @param bearing bearing
     * @return angle from the given angle to the bearing angle in the unit circle
     */
    @Override
    public final double getAngleFromAngleToBearing(VerID.EulerAngleF angle, VerID.Bearing bearing) {
        VerID.EulerAngleF bearingAngle = getAngleForBearing(bearing);
        // The pitch difference is bearing minus angle and the yaw difference is angle minus
        // bearing, giving a direction with y growing downward as on screen. From (0, 0), LEFT at
        // yaw 12 gives atan2(0, -12) = π, and UP at pitch -12 gives -π/2.
        return Math.atan2(bearingAngle.pitch-angle.pitch, angle.yaw-bearingAngle.yaw);
    }

    /**
     * Get the default face bounds in a preview of the given size
     *
     * @param imageSize image size
     * @return face bounds
     */
    @Override
    public RectF getDefaultFaceBoundsInImageSize(Size imageSize) {
        double imageAspectRatio = viewAspectRatio.width/(double)viewAspectRatio.height;
        double streamAspectRatio = imageSize.width/(double)imageSize.height;
        // The scale fits the view's aspect ratio inside the image. A 1:1 view in 640x480 gives
        // scale 480 and a 312x390 frame at (164, 45). viewAspectRatio needs non-zero components.
        float scale = imageAspectRatio > streamAspectRatio ? imageSize.width/(float)viewAspectRatio.width : imageSize.height/(float)viewAspectRatio.height;
        float frameHeight = 0;
        float frameWidth = 0;
        // Wide views take 85% of the height and other views 65% of the width. Both use a 4:5
        // width-to-height frame.
        if (imageAspectRatio > 1) {
            frameHeight = scale*viewAspectRatio.height*0.85f;
            frameWidth = frameHeight/1.25f;
        } else {
            frameWidth = scale*viewAspectRatio.width*0.65f;
            frameHeight = frameWidth*1.25f;
        }
        float frameX = imageSize.width/2.f - frameWidth/2.f;
        float frameY = imageSize.height/2.f - frameHeight/2.f;
        return new RectF(frameX, frameY, frameX + frameWidth, frameY + frameHeight);
    }

    /**
     * Get the distance from the given angle to the bearing
     *
     * @param angle face angle
     * @param bearing bearing
     * @return distance to the bearing relative to the thresholds
     */
    @Override
    public final double getDistanceFromAngleToBearing(VerID.EulerAngleF angle, VerID.Bearing bearing) {
        VerID.EulerAngleF bearingAngle = getAngleForBearing(bearing);
        double maxDist = Math.sqrt(Math.pow(getThresholdAngleForAxis(Axis.PITCH),2) + Math.pow(getThresholdAngleForAxis(Axis.YAW),2));
        // Normalised by the diagonal of the thresholds, sqrt(12² + 12²) ≈ 16.97 with the defaults.
        // A straight face is therefore about 0.71 from LEFT and 1.0 from LEFT_UP.
        return Math.sqrt(Math.pow(bearingAngle.pitch-angle.pitch,2)+Math.pow(angle.yaw-bearingAngle.yaw,2))/maxDist;
    }

    /**
     * Get the face buffer
     *
     * @return face buffer
     */
    public final ArrayList<RectF> getFaceBuffer() {
        // Returns the live list, not a copy, so changing it changes the stability test.
        return faceRects;
    }

    /**
     * Get the face buffer size
     *
     * @return face buffer size
     */
    public int getFaceBufferSize() {
        return faceBufferSize;
    }

    /**
     * Get the angle with the maximum axes for a bearing
     *
     * @param bearing bearing
     * @return Euler angle with maximum axes
     */
    public final VerID.EulerAngleF getMaxAngleForBearing(VerID.Bearing bearing) {
        float pitchThresholdAngle = getThresholdAngleForAxis(Axis.PITCH);
        float pitchThresholdAngleTolerance = getThresholdAngleToleranceForAxis(Axis.PITCH);
        float yawThresholdAngle = getThresholdAngleForAxis(Axis.YAW);
        float yawThresholdAngleTolerance = getThresholdAngleToleranceForAxis(Axis.YAW);
        VerID.EulerAngleF angle = new VerID.EulerAngleF();

        // Sides facing away from straight are open-ended through Float.MAX_VALUE. The inner edge
        // is threshold minus tolerance, 12 - 5 = 7 degrees with the defaults.
        switch (bearing) {
            case UP: case LEFT_UP: case RIGHT_UP:
                angle.pitch = 0 - pitchThresholdAngle + pitchThresholdAngleTolerance;
                break;
            case DOWN:case LEFT_DOWN: case RIGHT_DOWN:
                angle.pitch = Float.MAX_VALUE;
                break;
            default:
                angle.pitch = pitchThresholdAngle - pitchThresholdAngleTolerance;
        }

        switch (bearing) {
            case LEFT_UP: case LEFT_DOWN: case LEFT:
                angle.yaw = Float.MAX_VALUE;
                break;
            case RIGHT_UP: case RIGHT_DOWN: case RIGHT:
                angle.yaw = 0 - yawThresholdAngle + yawThresholdAngleTolerance;
                break;
            default:
                angle.yaw = yawThresholdAngle - yawThresholdAngleTolerance;
        }

        return angle;
    }

    /**
     * Get the angle with the minimum axes for a bearing
     *
     * @param bearing bearing
     * @return Euler angle with minimum axes
     */
    public final VerID.EulerAngleF getMinAngleForBearing(VerID.Bearing bearing) {
        float pitchThresholdAngle = getThresholdAngleForAxis(Axis.PITCH);
        float pitchThresholdAngleTolerance = getThresholdAngleToleranceForAxis(Axis.PITCH);
        float yawThresholdAngle = getThresholdAngleForAxis(Axis.YAW);
        float yawThresholdAngleTolerance = getThresholdAngleToleranceForAxis(Axis.YAW);
        VerID.EulerAngleF angle = new VerID.EulerAngleF();

        // Mirror of getMaxAngleForBearing: -Float.MAX_VALUE leaves the outer side unbounded.
        switch (bearing) {
            case UP: case LEFT_UP: case RIGHT_UP:
                angle.pitch = -Float.MAX_VALUE;
                break;
            case DOWN: case LEFT_DOWN: case RIGHT_DOWN:
                angle.pitch = pitchThresholdAngle - pitchThresholdAngleTolerance;
                break;
            default:
                angle.pitch = 0 - pitchThresholdAngle + pitchThresholdAngleTolerance;
                break;
        }

        switch (bearing) {
            case LEFT_UP: case LEFT_DOWN: case LEFT:
                angle.yaw = yawThresholdAngle - yawThresholdAngleTolerance;
                break;
            case RIGHT_UP: case RIGHT_DOWN: case RIGHT:
                angle.yaw = -Float.MAX_VALUE;
                break;
            default:
                angle.yaw = 0 - yawThresholdAngle + yawThresholdAngleTolerance;
        }

        return angle;
    }

    /**
     * Get the time to pause when the face is fixed
     *
     * @return Time delay in milliseconds
     */
    public long getPauseTime() {
        return pauseTime;
    }

    /**
     * Get the requested bearing
     *
     * @return the requested bearing
     */
    @Override
    public synchronized VerID.Bearing getRequestedBearing() {
        return requestedBearing;
    }

    /**
     * Get the number of samples used for smoothing
     *
     * @return buffer size
     */
    public int getSmoothingBufferSize() {
        return 3;
    }

    /**
     * Get the status
     *
     * @return status
     */
    public final FaceDetectionStatus getStatus() {
        return status;
    }

    /**
     * Get the threshold angle that defines a bearing on the given axis
     *
     * @param axis axis (yaw or pitch)
     * @return the threshold angle for the given axis
     */
    public float getThresholdAngleForAxis(Axis axis) {
        return axis == Axis.PITCH ? pitchThreshold : yawThreshold;
    }

    /**
     * Get the Euler angle tolerance for the selected axis
     *
     * @param axis axis (yaw or pitch)
     * @return the maximum deviation from the threshold angle for the given axis
     */
    public float getThresholdAngleToleranceForAxis(Axis axis) {
        return axis == Axis.PITCH ? pitchThresholdTolerance : yawThresholdTolerance;
    }

    /**
     * Checks whether the face is roughly the same size and in the same place as the default face bounds (face frame) in an image with the given size
     *
     * @param faceBounds face bounds
     * @param imageSize image size
     * @return true if the face is the same size as the default face bounds and contained within the face frame. False otherwise.
     */
    public boolean isFaceWithBoundsFixedInImageSize(RectF faceBounds, Size imageSize) {
        RectF defaultBounds = getDefaultFaceBoundsInImageSize(imageSize);
        RectF outerBounds = new RectF(defaultBounds);
        // With a 312x390 default frame, the face must fit within the frame grown 10% per side
        // (374.4x468). It must also cover the frame shrunk 20% per side (187.2x234) and have its
        // centre within 312/3.5 ≈ 89 px of the frame centre.
        outerBounds.inset(-defaultBounds.width()*0.1f, -defaultBounds.height()*0.1f);
        RectF innerBounds = new RectF(defaultBounds);
        innerBounds.inset(defaultBounds.width()*0.2f, defaultBounds.height()*0.2f);
        double faceDistance = Math.hypot(defaultBounds.centerX()-faceBounds.centerX(), defaultBounds.centerY()-faceBounds.centerY());
        return faceDistance <= defaultBounds.width()/3.5 && faceBounds.contains(innerBounds) && outerBounds.contains(faceBounds);
    }

    /**
     * Set the requested bearing
     *
     * @param requestedBearing the requested bearing
     */
    @Override
    public synchronized void setRequestedBearing(VerID.Bearing requestedBearing) {
        // Setting the same bearing again leaves previousRequestedBearing unchanged, so the
        // turned-opposite check still compares against the last distinct bearing.
        if (this.requestedBearing != requestedBearing) {
            this.previousRequestedBearing = this.requestedBearing;
            this.requestedBearing = requestedBearing;
        }
    }
}
