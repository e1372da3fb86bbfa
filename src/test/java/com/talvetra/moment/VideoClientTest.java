/*
 * Drives a VideoClient under Robolectric and pushes preview frames itself through the MCamera
 * behind it. The tests cover the reported view size, face detection, focus, filter drawing,
 * recording, photo capture, frame skipping and the missing-config error. Each test gets a fresh
 * client built on TestFrames.params(), and tearDown pauses it. startPreview wires a face listener
 * into the faces queue, and detect re-feeds one frame until that queue yields the result for it.
 * camera() casts client.camera to MCamera to reach feedFrame, prepare and getLastFocusRect.
 */
package com.talvetra.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;

import com.core.glcore.camera.MCamera;
import com.core.glcore.config.MRConfig;
import com.core.glcore.config.MRCoreParameters;
import com.talvetra.moment.model.VideoFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import project.android.imageprocessing.filter.BasicFilter;

@RunWith(RobolectricTestRunner.class)
public class VideoClientTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MRCoreParameters params = TestFrames.params();
    /**
     * The client keeps this params object, and tests edit its sizes later expecting the client to
     * read the new values.
     */
    private final VideoClient client = new VideoClient(params);
    private final LinkedBlockingQueue<Boolean> faces = new LinkedBlockingQueue<>();
    private final byte[] plain = TestFrames.nv21(64, 48, null);
    /**
     * A dark frame with a luma-235 box at (16,12) of size 16x12, which the detector reports as a
     * face; plain has no box.
     */
    private final byte[] face = TestFrames.nv21(64, 48, new int[]{16, 12, 16, 12});

    @After
    public void tearDown() {
        // Pausing also stops the render and preview-data threads that startPreview creates, so
        // they do not outlive the test.
        client.pause();
    }

    /** Back camera (id 0, rotation 90), beauty on; focus follows every face frame, as 0 is ignored. */
    private void startPreview() {
        client.setBitrate(0);
        client.setEnableFlash(true);
        client.setOnFaceDetectedListener(faces::add);
        // Camera config must come before setPreviewTarget;
        // previewTargetWithoutCameraConfigReportsError shows the failure otherwise.
        assertTrue(client.setCameraConfig(0, new MRConfig()));
        client.setPreviewTarget(new SurfaceTexture(0));
    }

    /** Feeds the frame until the preview thread takes it and reports whether it holds a face. */
    private boolean detect(byte[] frame) throws InterruptedException {
        // Up to 50 tries of 100 ms each, so about five seconds, before the frame is declared lost.
        for (int i = 0; i < 50; i++) {
            // Drops any stale result so an answer for an earlier frame is not taken as this
            // frame's.
            faces.clear();
            assertTrue(camera().feedFrame(frame));
            Boolean found = faces.poll(100, TimeUnit.MILLISECONDS);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("frame not processed");
    }

    /**
     * Scans every live thread by name; used to confirm that pause really ended the preview
     * threads.
     */
    private static boolean threadAlive(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(name) && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void previewDetectsFacesFocusesDrawsFilterAndPauses() throws Exception {
        final int[] visual = new int[2];
        client.setVisualSizeChangeListener((w, h) -> {
            visual[0] = w;
            visual[1] = h;
        });
        final AtomicInteger draws = new AtomicInteger();
        // Counts drawFrame calls so the test can prove the filter chain runs on the render thread.
        BasicFilter filter = new BasicFilter() {
            @Override
            protected void drawFrame() {
                draws.incrementAndGet();
                super.drawFrame();
            }
        };
        client.addFilter(filter);
        startPreview();
        // 64x48 turned by 90 is 48x64; the 36x36 view crops it to 48x48.
        assertEquals(48, visual[0]);
        assertEquals(48, visual[1]);

        assertTrue(detect(face));
        assertFalse(detect(plain));
        // The face (16,12)-(32,24) of the 64x48 frame in the -1000..1000 focus space; read after
        // the next frame, as the listener hears of a face before the camera is asked to focus.
        assertEquals(new Rect(-500, -500, 0, 0), camera().getLastFocusRect());
        // Drawing is asynchronous, so frames keep coming, up to 50, until a draw is counted.
        for (int i = 0; i < 50 && draws.get() == 0; i++) {
            detect(plain);
        }
        assertTrue("filter not drawn", draws.get() > 0);

        // Raising the preview size on the shared params and reapplying the config must make 128x96
        // frames acceptable.
        params.previewVideoWidth = 128;
        params.previewVideoHeight = 96;
        assertTrue(client.setPreviewConfig(0, new MRConfig()));
        assertFalse(detect(TestFrames.nv21(128, 96, null)));
        assertFalse(detect(TestFrames.nv21(128, 96, null)));

        client.pause();
        assertFalse(camera().feedFrame(plain));
        // Threads end asynchronously after pause; this waits up to 100 polls of 20 ms, about two
        // seconds.
        for (int i = 0; i < 100 && (threadAlive("RenderThread2") || threadAlive("previewDataProcess")); i++) {
            Thread.sleep(20);
        }
        assertFalse(threadAlive("RenderThread2"));
        assertFalse(threadAlive("previewDataProcess"));
    }

    @Test
    public void recordingGivesFragmentAndPhotoWritesJpeg() throws Exception {
        TestFrames.registerCodecsAndMicrophone();
        startPreview();
        final List<String> calls = new ArrayList<>();
        // VideoClient keeps the start and stop listeners through the remove* methods.
        client.removeOnRecordStartListener(success -> calls.add("started " + success));
        client.removeOnRecordStoppedListener(TestFrames.recordCalls(calls));

        String path = new File(tmp.getRoot(), "out.mp4").getPath();
        // Records at 48x64, the same encode size that params sets.
        client.startRecord(path, false, 0, 48, 64, 20, true);
        // while recording, focus moves only past the threshold
        client.focusOnRect(new Rect(-500, -500, 500, 500), null);
        // A move of 100 on the left edge stays under the threshold, so the camera keeps -500; the
        // next move of 200 passes it.
        client.focusOnRect(new Rect(-400, -500, 500, 500), null);
        assertEquals(-500, camera().getLastFocusRect().left);
        client.focusOnRect(new Rect(-300, -500, 500, 500), null);
        assertEquals(-300, camera().getLastFocusRect().left);
        // Ten frames, each followed by 20 ms of advanced uptime, give the fragment about 200 ms of
        // duration.
        for (int i = 0; i < 10; i++) {
            detect(plain);
            Thread.sleep(20);
            // host: Robolectric's uptime clock, which the fragment's duration is read from
            ShadowSystemClock.advanceBy(20, TimeUnit.MILLISECONDS);
        }
        VideoFragment fragment = client.stopRecording();
        // stopRecording reports the release here, with no onRecordStopped call.
        assertEquals(List.of("started true", "released"), calls);
        assertEquals(path, fragment.getVideoPath());
        assertTrue(fragment.getDuration() > 0);
        // the microphone's sound went through GopHelper into the file
        assertTrue(new File(path).length() > 0);

        File photo = new File(tmp.getRoot(), "photo.jpg");
        TestFrames.PhotoResult result = new TestFrames.PhotoResult();
        client.setOnTakePhotoListener(result);
        // The photo is completed by a later preview frame, so frames are fed until the latch
        // opens.
        client.takePhoto(photo.getPath());
        for (int i = 0; i < 50 && result.done.getCount() > 0; i++) {
            detect(plain);
        }
        assertTrue(result.done.await(5, TimeUnit.SECONDS));
        assertEquals(0, result.code);
        byte[] bytes = Files.readAllBytes(photo.toPath());
        // A JPEG file begins with the start-of-image marker 0xFF 0xD8.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
    }

    @Test
    public void skipCounterDropsTwoRendersAfterEncodeConfig() {
        // The counter starts at zero, and setEncodeConfig sets it so exactly the next two calls
        // skip.
        assertFalse(client.shouldSkipFrame());
        assertTrue(client.setEncodeConfig(0, new MRConfig()));
        assertTrue(client.shouldSkipFrame());
        assertTrue(client.shouldSkipFrame());
        assertFalse(client.shouldSkipFrame());
    }

    @Test
    public void focusFollowsEveryRectWhileNotRecording() {
        // Preparing camera id 1 selects the front camera; without recording, even a 100 shift is
        // applied.
        camera().prepare(1, null);
        assertTrue(client.isFrontCamera());
        client.focusOnRect(new Rect(-500, -500, 500, 500), null);
        client.focusOnRect(new Rect(-400, -500, 500, 500), null);
        assertEquals(-400, camera().getLastFocusRect().left);
    }

    @Test
    public void encodeSizeRescalesToViewAspect() {
        final int[] visual = new int[2];
        client.setVisualSizeChangeListener((w, h) -> {
            visual[0] = w;
            visual[1] = h;
        });
        // Back camera, so the 64x48 preview turns into 48x64; a 1:2 view then keeps the full 64
        // height and width 64 / 2 = 32.
        camera().prepare(0, null);
        params.visualWidth = 24;
        params.visualHeight = 48;
        // 48x64 after the turn, cropped to the view's 1:2
        assertNotNull(client.getEncodeSize());
        // getEncodeSize writes the cropped size into params.videoWidth and videoHeight and reports
        // it to the size listener.
        assertEquals(32, params.videoWidth);
        assertEquals(64, params.videoHeight);
        assertEquals(32, visual[0]);
        assertEquals(64, visual[1]);
    }

    @Test
    public void previewTargetWithoutCameraConfigReportsError() {
        final int[] error = {0};
        // The listener keeps only the code argument, the value the assertion checks.
        client.setOnErrorListener((what, code, extra) -> error[0] = code);
        client.setPreviewTarget(new SurfaceTexture(0));
        assertEquals(-303, error[0]);
        assertFalse(client.previewing);
    }

    private MCamera camera() {
        return (MCamera) client.camera;
    }
}
