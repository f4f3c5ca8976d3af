package com.dalvinex.ver_id.services;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Encodes the NV21 frames of a session into an H.264 MPEG-4 video file with {@link MediaCodec}
 * and {@link MediaMuxer}, on its own thread. Frames are timed by when they are queued.
 */
@RequiresApi(21)
public class BitmapToVideoEncoder {

    public interface IBitmapToVideoEncoderCallback {
        /**
         * Called on the main thread once the video file is complete
         * @param outputFile Video file
         */
        void onEncodingComplete(File outputFile);
    }

    private static final String TAG = "BitmapToVideoEncoder";
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 12;
    private static final int I_FRAME_INTERVAL = 1;
    private static final long TIMEOUT_US = 10000;

    private static class Frame {
        final byte[] nv21;
        final long timeUs;

        Frame(byte[] nv21, long timeUs) {
            this.nv21 = nv21;
            this.timeUs = timeUs;
        }
    }

    /**
     * Queued by stopEncoding after the last frame
     */
    private static final Frame END_OF_STREAM = new Frame(null, 0);

    private final IBitmapToVideoEncoderCallback callback;
    private final Handler mainHandler;
    private final LinkedBlockingQueue<Frame> frameQueue = new LinkedBlockingQueue<>();
    private Thread encodingThread;
    private long startTimeNs;

    public BitmapToVideoEncoder(Context context, IBitmapToVideoEncoderCallback callback) {
        this.callback = callback;
        this.mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Start encoding on a new thread
     * @param width Frame width, even
     * @param height Frame height, even
     * @param orientationDegrees Clockwise rotation to play the video at: 0, 90, 180 or 270
     * @param outputFile File to write the video to
     */
    public void startEncoding(final int width, final int height, final int orientationDegrees, final File outputFile) {
        frameQueue.clear();
        startTimeNs = System.nanoTime();
        encodingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                encode(width, height, orientationDegrees, outputFile);
            }
        }, "Ver-ID video encoder");
        encodingThread.start();
    }

    /**
     * Queue a frame. Frames queued before startEncoding or after stopEncoding are dropped.
     * @param nv21 Frame in NV21 layout at the size given to startEncoding
     */
    public void queueYUVFrame(byte[] nv21) {
        if (encodingThread != null) {
            frameQueue.offer(new Frame(nv21, (System.nanoTime() - startTimeNs) / 1000));
        }
    }

    /**
     * Finish the video after the frames already queued
     */
    public void stopEncoding() {
        if (encodingThread != null) {
            frameQueue.offer(END_OF_STREAM);
            encodingThread = null;
        }
    }

    private void encode(int width, int height, int orientationDegrees, final File outputFile) {
        MediaCodec codec = null;
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * FRAME_RATE);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint(orientationDegrees);
            int trackIndex = -1;
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            while (!outputDone) {
                if (!inputDone) {
                    Frame frame = frameQueue.take();
                    int inputIndex = codec.dequeueInputBuffer(-1);
                    if (frame == END_OF_STREAM) {
                        codec.queueInputBuffer(inputIndex, 0, 0, (System.nanoTime() - startTimeNs) / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                        inputBuffer.clear();
                        inputBuffer.put(nv21ToNv12(frame.nv21, width * height));
                        codec.queueInputBuffer(inputIndex, 0, frame.nv21.length, frame.timeUs, 0);
                    }
                }
                // Drain what the encoder has ready; after the end of stream, until it is through
                while (true) {
                    int outputIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
                    if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        if (!inputDone) {
                            break;
                        }
                    } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        trackIndex = muxer.addTrack(codec.getOutputFormat());
                        muxer.start();
                        muxerStarted = true;
                    } else if (outputIndex >= 0) {
                        ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            // The codec config went to the muxer with the output format
                            bufferInfo.size = 0;
                        }
                        if (bufferInfo.size > 0 && muxerStarted) {
                            outputBuffer.position(bufferInfo.offset);
                            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                            muxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
                        }
                        codec.releaseOutputBuffer(outputIndex, false);
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            outputDone = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Video encoding failed", e);
            return;
        } finally {
            try {
                try {
                    if (codec != null) {
                        try {
                            codec.stop();
                        } finally {
                            codec.release();
                        }
                    }
                } finally {
                    if (muxer != null) {
                        try {
                            if (muxerStarted) {
                                muxer.stop();
                            }
                        } finally {
                            muxer.release();
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to release the video encoder", e);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onEncodingComplete(outputFile);
            }
        });
    }

    /**
     * NV21 has the chroma pairs as V, U; the encoder's semi-planar format wants U, V
     */
    private static byte[] nv21ToNv12(byte[] nv21, int lumaSize) {
        byte[] nv12 = new byte[nv21.length];
        System.arraycopy(nv21, 0, nv12, 0, lumaSize);
        for (int i = lumaSize; i + 1 < nv21.length; i += 2) {
            nv12[i] = nv21[i + 1];
            nv12[i + 1] = nv21[i];
        }
        return nv12;
    }
}
