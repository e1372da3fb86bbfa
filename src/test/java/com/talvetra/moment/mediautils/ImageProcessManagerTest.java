/*
 * Exercises ImageProcessManager on synthetic NV21 frames from TestFrames: face detection and the
 * info object it fills, body-warp quads, pet-mode feature delivery, recycle and bareness uploads
 * of saved images, and the error codes that empty model files raise. Every test uses one manager
 * built from the same parameters and calls its setters before processFrame, so a behaviour is
 * switched on only for the frames that follow. Uploads arrive from another thread, so they are
 * gathered in a blocking queue and polled with a timeout. The manager is released after every
 * test.
 */
package com.talvetra.moment.mediautils;

import static com.talvetra.moment.TestFrames.collect;
import static com.talvetra.moment.TestFrames.file;
import static com.talvetra.moment.TestFrames.flat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;

import com.core.glcore.config.MRCoreParameters;
import com.core.glcore.cv.MMCVInfo;
import com.talvetra.moment.TestFrames;
import com.talvetra.moment.config.MMCVUploadModel;
import com.talvetra.moment.config.MRecorderActions;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MRCoreParameters params = TestFrames.params();
    /**
     * Built from the same params object that each processFrame call later receives, so the manager
     * and the frames agree on their settings.
     */
    private final ImageProcessManager manager = new ImageProcessManager(params);
    /**
     * Shared by both upload listeners in the recycle test; poll() waits here for work done away
     * from the calling thread.
     */
    private final LinkedBlockingQueue<MMCVUploadModel> uploads = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        // Releases whatever models and threads the test loaded, so the next test starts with a
        // fresh manager.
        manager.release();
    }

    @Test
    public void processFrameFindsFacesWarpsBodyAndUsesRenderInfo() {
        // Face detection is off by default, so this frame yields null even though it carries a
        // face rect of 10,8,20,16.
        assertNull(manager.processFrame(TestFrames.nv21(64, 48, new int[]{10, 8, 20, 16}), params, 0, false));

        final int[] changed = {0};
        // The array element lets the lambda count its calls; the test expects two by the time the
        // faceless frame has been processed.
        manager.setParameterChangedListener(() -> changed[0]++);
        manager.setDoFaceDetected(true);
        MMCVInfo info = manager.processFrame(TestFrames.nv21(64, 48, new int[]{10, 8, 20, 16}), params, 0, false);
        assertEquals(1, info.getMaxFaceCnt());
        // The rect comes back exactly as it was planted in the frame, so the delta is 0.
        assertArrayEquals(new float[]{10, 8, 20, 16}, info.getFaceAttributeInfo(0).getOrigFaceRect(), 0);
        assertEquals(64, info.width);
        assertNull(info.getBodyWarpInfo());
        // A frame with no planted face still returns an info, with a face count of 0.
        assertEquals(0, manager.processFrame(TestFrames.nv21(64, 48, null), params, 0, false).getMaxFaceCnt());
        assertEquals(2, changed[0]);

        // The render listener's info is the one filled and returned.
        final MMCVInfo given = new MMCVInfo();
        // From here on the manager fills the listener's object rather than creating its own.
        manager.setRenderFrameListener(data -> given);
        assertSame(given, manager.processFrame(TestFrames.nv21(64, 48, new int[]{0, 0, 8, 8}), params, 0, false));
        assertEquals(1, given.getMaxFaceCnt());

        // No body landmarks yet, so the whole frame is the body; width -0.2 at 0.55 slims it by 11%.
        manager.setBodyWarpEnabled(true);
        manager.setBodyWarpWidth(-0.2f);
        // Traced: 64 × 0.11 = 7.04 pixels narrower, split evenly, so each side moves in by 3.52
        // and the right edge lands at 60.48; index 0 holds the source quad and index 1 the warped
        // quad, corners clockwise from the top left.
        float[][] warp = (float[][]) manager.processFrame(TestFrames.nv21(64, 48, null), params, 0, false).getBodyWarpInfo();
        assertArrayEquals(new float[]{0, 0, 64, 0, 64, 48, 0, 48}, warp[0], 0);
        assertArrayEquals(new float[]{3.52f, 0, 60.48f, 0, 60.48f, 48, 3.52f, 48}, warp[1], 0.001f);
        manager.setBodyWarpEnabled(false);
        // Turning the warp off again removes the warp info from the very next result.
        assertNull(manager.processFrame(TestFrames.nv21(64, 48, null), params, 0, false).getBodyWarpInfo());
    }

    @Test
    public void petModeDeliversTheFeatureOnce() throws Exception {
        // Loads the recognition model in the mode chosen by true from three 8-byte temporary
        // files; the call has to report success before any feature can be produced.
        assertTrue(manager.loadFaceRecogModel(true, file(tmp, 8), file(tmp, 8), file(tmp, 8)));
        final List<byte[]> features = new ArrayList<>();
        final List<Integer> states = new ArrayList<>();
        manager.setFeatureDetectedListener(new MRecorderActions.OnFeatureDetectedListener() {
            @Override
            public void onFeatureDetected(byte[] data) {
                features.add(data);
            }

            @Override
            public void onFaceDetectedStatus(int status) {
                states.add(status);
            }
        });
        manager.setDoFaceDetected(true);
        manager.setNeedFeatureData(true);
        // One faceless frame comes first and then three with a face, so the status sequence
        // contains a change.
        manager.processFrame(TestFrames.nv21(64, 48, null), params, 0, false);
        for (int i = 0; i < 3; i++) {
            manager.processFrame(TestFrames.nv21(64, 48, new int[]{8, 8, 16, 16}), params, 0, false);
        }
        // The test expects only two reports across four frames: -1 for the faceless frame, then 0
        // once for all three face frames.
        assertEquals(Arrays.asList(-1, 0), states);
        // The 16-byte feature is delivered a single time, even though three face frames follow one
        // another.
        assertEquals(1, features.size());
        assertEquals(16, features.get(0).length);
    }

    @Test
    public void dataRecycleUploadsAndBarenessSavesJpeg() throws Exception {
        // Frame size, the two rotations, the boolean and the NV21 format are set before any frame,
        // and the saved image is later checked against this 64×48 size.
        manager.setFrameParams(64, 48, 90, 90, true, ImageFormat.NV21);
        manager.setUploadListener(collect(new ArrayList<>(), uploads));
        // Loads the recycle model from a 16-byte file and sends saved images to a fresh temporary
        // folder.
        manager.loadDataRecycleModel(file(tmp, 16), tmp.newFolder().getPath(), 1);
        for (int i = 0; i < 21; i++) {
            manager.processFrame(flat(230), params, 90, true);
        }
        // The upload comes from another thread, so poll waits up to five seconds; a null here
        // means it never arrived.
        MMCVUploadModel recycled = uploads.poll(5, TimeUnit.SECONDS);
        assertNotNull(recycled);
        assertEquals(1, recycled.type);
        assertTrue(recycled.path.endsWith(".jpg"));
        // Decoding the saved file shows it is a real image at the frame's 64×48 size.
        Bitmap image = BitmapFactory.decodeFile(recycled.path);
        assertEquals(64, image.getWidth());
        assertEquals(48, image.getHeight());

        final CountDownLatch checked = new CountDownLatch(1);
        // The latch opens once a bareness check has run, whatever it found.
        manager.setBarenessCheckListener(checked::countDown);
        manager.setBarenessUploadListener(collect(new ArrayList<>(), uploads));
        manager.setBarenessModelPath(file(tmp, 16));
        manager.setBarenessImagePath(tmp.newFolder().getPath());
        // Both paths are applied in this one call, after both setters have run.
        manager.applyBarenessPaths();
        for (int i = 0; i < 23; i++) {
            manager.processFrame(flat(150), params, 90, true);
        }
        assertTrue(checked.await(5, TimeUnit.SECONDS));
        MMCVUploadModel saved = uploads.poll(5, TimeUnit.SECONDS);
        assertEquals(1, saved.type);
        byte[] jpeg = Files.readAllBytes(new File(saved.path).toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the saved file really is JPEG-encoded.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // Stops the bareness check before tearDown releases the manager.
        manager.stopBarenessCheck();
    }

    @Test
    public void emptyModelFilesReportDotErrors() throws Exception {
        final List<Integer> codes = new ArrayList<>();
        // Only the reason code is kept; the url argument is ignored.
        manager.setDotErrorListener((reason, url) -> codes.add(reason));
        manager.setBarenessModelPath(file(tmp, 0));
        manager.applyBarenessPaths();
        manager.loadDataRecycleModel(file(tmp, 0), tmp.getRoot().getPath(), 3);
        // Each empty model yields one code, in call order: 1015 from the bareness model, then 1016
        // from the recycle model.
        assertEquals(Arrays.asList(1015, 1016), codes);
    }
}
