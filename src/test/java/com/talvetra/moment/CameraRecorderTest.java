/*
 * Robolectric tests for CameraRecorder that feed synthetic NV21 frames into its camera, cast to
 * MCamera, and read each rendered frame's PreviewInfo from a queue the preview info listener fills
 * on the render thread. JUnit builds a fresh instance for each test, so every test gets its own
 * params, recorder and queue, and tearDown releases the recorder. The listener must be set before
 * the preview starts, and the queue is cleared before each frame is fed, so the info polled
 * belongs to that frame.
 */
package com.talvetra.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;

import com.core.glcore.camera.MCamera;
import com.core.glcore.config.MRCoreParameters;
import com.core.glcore.gl.EGL14Wrapper;
import com.talvetra.moment.recorder.MultiRecorder;
import com.talvetra.moment.render.CameraRender;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CameraRecorderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The recorder is built with this params object, so changing its preview size between
     * stopPreview and startPreview changes what the next preview renders.
     */
    private final MRCoreParameters params = TestFrames.params();
    private final CameraRecorder recorder = new CameraRecorder(params);
    /**
     * A blocking queue lets the test thread wait with a timeout for infos added on the render
     * thread.
     */
    private final LinkedBlockingQueue<MultiRecorder.PreviewInfo> rendered = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        // @After runs even when an assertion failed, so each test's recorder is released.
        recorder.release();
    }

    private void startPreview() {
        // Set before startPreview so the info for the very first rendered frame also reaches the
        // queue.
        recorder.setPreviewInfoListener(rendered::add);
        assertTrue(recorder.startPreview(new SurfaceTexture(0)));
    }

    /** Hands the frame to the camera and waits until the render thread has drawn it. */
    private MultiRecorder.PreviewInfo render(byte[] frame) throws InterruptedException {
        // Drops infos left from earlier frames, so the poll below returns only this frame's info.
        rendered.clear();
        assertTrue(((MCamera) recorder.camera).feedFrame(frame));
        // poll returns null after 5 s instead of blocking forever, and assertNotNull turns that
        // into a failure.
        MultiRecorder.PreviewInfo info = rendered.poll(5, TimeUnit.SECONDS);
        assertNotNull("frame not rendered", info);
        return info;
    }

    @Test
    public void previewReportsInfoAndVisualSizeAndRefocusesOnFaces() throws Exception {
        // An array because the lambda can only capture an effectively final local; it holds width,
        // then height.
        final int[] visual = new int[2];
        recorder.setVisualSizeChangeListener((w, h) -> {
            visual[0] = w;
            visual[1] = h;
        });
        // Enabled before the preview starts, so face detection already applies to the first frame.
        recorder.setFaceDetectEnabled(true);
        startPreview();
        // 64x48 turned by the front camera's 270 is 48x64; the 36x36 view crops it to 48x48.
        assertEquals(48, visual[0]);
        assertEquals(48, visual[1]);

        // {16, 12, 16, 12} puts a 16x12 face at (16,12), so it spans (16,12)-(32,24).
        MultiRecorder.PreviewInfo info = render(TestFrames.nv21(64, 48, new int[]{16, 12, 16, 12}));
        assertEquals(64, info.realWidth);
        assertEquals(48, info.realHeight);
        // inWidth and inHeight are the real size swapped, because rotation is 270.
        assertEquals(48, info.inWidth);
        assertEquals(64, info.inHeight);
        assertEquals(270, info.rotation);
        assertTrue(info.cameraFps > 0 && info.renderFPS > 0);
        // The face (16,12)-(32,24) of the 64x48 frame in the -1000..1000 focus space.
        MCamera camera = (MCamera) recorder.camera;
        // x maps as -1000 + 2000 * x / 64, so 16 and 32 give -500 and 0; y maps as -1000 + 2000 *
        // y / 48, so 12 and 24 give -500 and 0.
        assertEquals(new Rect(-500, -500, 0, 0), camera.getLastFocusRect());

        // Faces refocus every 100th face frame: the 101st, whose face moved, refocuses there.
        for (int i = 0; i < 100; i++) {
            // The face now spans (32,24)-(48,36), which maps to (0,0)-(500,500).
            render(TestFrames.nv21(64, 48, new int[]{32, 24, 16, 12}));
        }
        assertEquals(new Rect(0, 0, 500, 500), camera.getLastFocusRect());
    }

    /** Requests a photo, renders the frame it is taken from and checks the file decodes. */
    private void takePhoto(String name) throws Exception {
        File photo = new File(tmp.getRoot(), name);
        TestFrames.PhotoResult result = new TestFrames.PhotoResult();
        recorder.takePhoto(photo.getPath(), result);
        // The photo comes from the next rendered frame, so one frame with no face is fed after the
        // request.
        render(TestFrames.nv21(64, 48, null));
        assertTrue(result.done.await(5, TimeUnit.SECONDS));
        assertEquals(0, result.code);
        // decodeFile returns null if the written file is not a decodable image.
        assertNotNull(BitmapFactory.decodeFile(photo.getPath()));
    }

    @Test
    public void photosInARowAndThePreviewDrawsAgainAfterARestart() throws Exception {
        final AtomicInteger draws = new AtomicInteger();
        // Replaced before startPreview so the counting subclass is the one the preview draws with.
        recorder.render = new CameraRender(params) {
            @Override
            public void drawFrame(int index) {
                draws.incrementAndGet();
                super.drawFrame(index);
            }
        };
        final AtomicInteger firstFrames = new AtomicInteger();
        recorder.setOnFirstFrameRenderedListener(firstFrames::incrementAndGet);
        startPreview();
        render(TestFrames.nv21(64, 48, null));
        // Exactly one call after the first frame.
        assertEquals(1, firstFrames.get());
        takePhoto("one.jpg");
        takePhoto("two.jpg");
        // The screen stays frozen after a photo until the preview starts again.
        recorder.stopPreview();
        startPreview();
        // Reset after the restart so only the draw of the frame fed next is counted.
        draws.set(0);
        render(TestFrames.nv21(64, 48, null));
        assertEquals(1, draws.get());
        // Still 1: restarting the preview does not fire the first-frame listener again.
        assertEquals(1, firstFrames.get());
    }

    @Test
    public void focusMovesOnlyPastThresholdOnFrontCamera() {
        MCamera camera = (MCamera) recorder.camera;
        camera.prepare(1, null);
        recorder.focusOnRect(new Rect(-500, -500, 500, 500), null);
        // Left moved by 50 from -500, and the focus stays at -500.
        recorder.focusOnRect(new Rect(-450, -500, 500, 500), null);
        assertEquals(-500, camera.getLastFocusRect().left);
        // Left moved by 70 from -500, which moves the focus.
        recorder.focusOnRect(new Rect(-430, -500, 500, 500), null);
        assertEquals(-430, camera.getLastFocusRect().left);
        // the back camera refocuses on every call
        camera.prepare(0, null);
        recorder.focusOnRect(new Rect(-420, -500, 500, 500), null);
        // A move of only 10 still refocuses here.
        assertEquals(-420, camera.getLastFocusRect().left);
    }

    @Test
    public void skipFramesDropsSkipCountFrames() {
        recorder.skipFrames = true;
        assertTrue(recorder.shouldSkipFrame());
        assertTrue(recorder.shouldSkipFrame());
        // Two skips, then the third frame is kept.
        assertFalse(recorder.shouldSkipFrame());
    }

    @Test
    public void lowSpeedRatioDropsEncoderFrames() {
        recorder.setPreviewInfoListener(rendered::add);
        // Setting the encoder EGL and flags directly lets renderFrame take the encoding path
        // without starting a preview.
        recorder.encodeEgl = new EGL14Wrapper();
        recorder.encodeEnabled = true;
        recorder.speedRatio = 0.4f;
        // At 0.4, 4 frames yield 2 infos; at 0.6, 4 frames yield 3.
        for (int i = 0; i < 4; i++) {
            recorder.renderFrame();
        }
        // below 0.5 every second encoder frame is dropped
        assertEquals(2, rendered.size());
        rendered.clear();
        recorder.speedRatio = 0.6f;
        for (int i = 0; i < 4; i++) {
            recorder.renderFrame();
        }
        // below 0.8 only every fourth
        assertEquals(3, rendered.size());
    }

    @Test
    public void previewSizeChangeRendersNewSize() throws Exception {
        startPreview();
        render(TestFrames.nv21(64, 48, null));
        recorder.stopPreview();
        params.previewVideoWidth = 32;
        params.previewVideoHeight = 24;
        startPreview();
        // The first frame after the restart is reported at 32x24.
        MultiRecorder.PreviewInfo info = render(TestFrames.nv21(32, 24, null));
        assertEquals(32, info.realWidth);
        assertEquals(24, info.realHeight);
        // the buffers now hold 32x24 frames
        info = render(TestFrames.nv21(32, 24, null));
        // A second 32x24 frame still renders at the new size.
        assertEquals(32, info.realWidth);
    }
}
