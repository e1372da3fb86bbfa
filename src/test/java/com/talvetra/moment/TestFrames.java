package com.talvetra.moment;

import android.media.MediaFormat;

import com.core.glcore.config.MRCoreParameters;
import com.talvetra.moment.config.MMCVUploadModel;
import com.talvetra.moment.config.MRecorderActions;

import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * NV21 frames, small camera settings, model files and listeners for the tests.
 */
public final class TestFrames {

    private TestFrames() {
    }

    /** 64x48 preview, shown in a 36x36 view; encoding at 48x64. */
    public static MRCoreParameters params() {
        MRCoreParameters p = new MRCoreParameters();
        p.previewVideoWidth = 64;
        p.previewVideoHeight = 48;
        p.visualWidth = 36;
        p.visualHeight = 36;
        p.encodeWidth = 48;
        p.encodeHeight = 64;
        return p;
    }

    /**
     * A dark NV21 frame; a non-null box {x, y, w, h} is filled with luma 235, which the face
     * detector stand-in reports as a face.
     */
    public static byte[] nv21(int width, int height, int[] box) {
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, 0, width * height, (byte) 40);
        Arrays.fill(data, width * height, data.length, (byte) 128);
        for (int y = 0; box != null && y < box[3]; y++) {
            Arrays.fill(data, (box[1] + y) * width + box[0], (box[1] + y) * width + box[0] + box[2], (byte) 235);
        }
        return data;
    }

    /** A 64x48 NV21 frame whose whole Y plane has the given luma. */
    public static byte[] flat(int luma) {
        byte[] frame = nv21(64, 48, null);
        Arrays.fill(frame, 0, 64 * 48, (byte) luma);
        return frame;
    }

    /**
     * A file of the given number of zero bytes in the temporary folder, given as a model path: the
     * detector stand-ins load any non-empty model and fail on an empty one.
     */
    public static String file(TemporaryFolder tmp, int size) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), new byte[size]);
        return f.getPath();
    }

    /** Adds each check status and "called" to events, and each upload to uploads. */
    public static MRecorderActions.OnMMCVModelUploadListener collect(final List<Object> events,
                                                                     final LinkedBlockingQueue<MMCVUploadModel> uploads) {
        return new MRecorderActions.OnMMCVModelUploadListener() {
            @Override
            public void onMMCVModelUploadListener(MMCVUploadModel model) {
                uploads.add(model);
            }

            @Override
            public void onMMCVCheckStatus(int status) {
                events.add(status);
            }

            @Override
            public void onDataRecycleCalled() {
                events.add("called");
            }
        };
    }

    /** Keeps the photo result code, -2 until the listener is called. */
    public static final class PhotoResult implements MRecorderActions.OnTakePhotoListener {
        public final CountDownLatch done = new CountDownLatch(1);
        public volatile int code = -2;

        @Override
        public void onTakePhotoComplete(int code, Exception e) {
            this.code = code;
            done.countDown();
        }
    }

    /** Adds "stopped" and "released" to calls as the recorder reports them. */
    public static MRecorderActions.OnRecordStoppedListener recordCalls(final List<String> calls) {
        return new MRecorderActions.OnRecordStoppedListener() {
            @Override
            public void onRecordStopped() {
                calls.add("stopped");
            }

            @Override
            public void onRecordReleased() {
                calls.add("released");
            }
        };
    }

    /** The host's part: pass-through codecs and a microphone that delivers in real time. */
    public static void registerCodecsAndMicrophone() {
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, copy);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, copy);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }
}
