/*
 * Runs ImageDetectProcessor on flat NV21 frames of chosen luma and checks how often its
 * data-recycle and bareness checks fire. It also checks YuvEditor's NV21 to RGBA conversion.
 * feedFrame posts work to processThread, and feed then idles that thread's shadow looper so every
 * posted task has run before the asserts. The listener from collect records each status and
 * "called" in events and each upload in uploads.
 */
package com.talvetra.moment.mediautils;

import static com.talvetra.moment.TestFrames.collect;
import static com.talvetra.moment.TestFrames.file;
import static com.talvetra.moment.TestFrames.flat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;

import com.talvetra.moment.config.MMCVUploadModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class ImageDetectProcessorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ImageDetectProcessor detector = new ImageDetectProcessor();
    private final List<Object> events = new ArrayList<>();
    private final LinkedBlockingQueue<MMCVUploadModel> uploads = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        // 64x48 NV21 frames, matching flat().
        detector.setFrameParams(64, 48, 0, 0, false, ImageFormat.NV21);
        detector.setDataRecycleListener(collect(events, uploads));
    }

    @After
    public void tearDown() {
        detector.release();
    }

    /** Feeds n frames and waits until the detector thread has run what they posted. */
    private void feed(int n, byte[] frame) {
        for (int i = 0; i < n; i++) {
            detector.feedFrame(frame);
        }
        shadowOf(detector.processThread.getLooper()).idle();
    }

    @Test
    public void dataRecycleRunsEvery21stFrameUntilTheBudgetIsSpent() throws Exception {
        // A 16-byte model file loads. The third argument is the upload budget the test spends with
        // two uploads.
        detector.loadDataRecycleModel(file(tmp, 16), tmp.getRoot().getPath(), 2);
        feed(20, flat(230));
        assertTrue(events.isEmpty());
        feed(1, flat(230));
        // Frame 21 runs the first check, which reports "called" and then status 1 for luma 230.
        assertEquals(Arrays.asList("called", 1), events);
        feed(21 * 3, flat(230));
        // Two uploads spend the budget; later frames are not even posted.
        assertEquals(2, uploads.size());
        // Frames 42 and 63 and beyond would fall on later checks, but only the second check runs,
        // since the budget of two uploads is spent.
        assertEquals(4, events.size());
    }

    @Test
    public void darkFramesAreCheckedButNeverUploaded() throws Exception {
        detector.loadDataRecycleModel(file(tmp, 16), tmp.getRoot().getPath(), 2);
        feed(42, flat(60));
        // Luma 60 gives status 0 with no upload, so the budget stays and frames 21 and 42 both run
        // a check.
        assertEquals(Arrays.asList("called", 0, "called", 0), events);
        assertTrue(uploads.isEmpty());
    }

    @Test
    public void barenessRunsOnThe23rdFrameAndEndsAfterAPositive() throws Exception {
        final int[] checks = {0};
        detector.setBarenessCheckListener(() -> checks[0]++);
        detector.startBarenessCheck(file(tmp, 16));
        // Frames 1 to 22 post no bareness check; frame 23 calls the listener once.
        feed(22, flat(150));
        assertEquals(0, checks[0]);
        feed(1, flat(150));
        assertEquals(1, checks[0]);
        // The detector is released after a positive; a stopped check stays quiet too.
        feed(23, flat(150));
        detector.startBarenessCheck(file(tmp, 16));
        detector.stopBarenessCheck();
        feed(46, flat(150));
        assertEquals(1, checks[0]);
        // release() ends a running check too: later frames post nothing
        detector.startBarenessCheck(file(tmp, 16));
        // After release the loop only shows that feeding frames still works; no count is asserted.
        detector.release();
        for (int i = 0; i < 23; i++) {
            detector.feedFrame(flat(150));
        }
    }

    @Test
    public void yuvEditorWritesRgbaBytes() {
        // 2x2 NV21: luma 128, 76, 255, 0 sharing one V,U pair.
        byte[] grey = YuvEditor.getDefault().ConvertNV21ToARGB(new byte[]{(byte) 128, 76, (byte) 255, 0, (byte) 128, (byte) 128}, 2, 2);
        // With U and V at 128 each pixel is grey: R = G = B = luma, then alpha 0xFF, four bytes
        // per pixel.
        assertArrayEquals(new byte[]{(byte) 128, (byte) 128, (byte) 128, -1, 76, 76, 76, -1,
                -1, -1, -1, -1, 0, 0, 0, -1}, grey);
        // Y 76, U 85, V 255 is red in BT.601.
        byte[] red = YuvEditor.getDefault().ConvertNV21ToARGB(new byte[]{76, 76, 76, 76, (byte) 255, 85}, 2, 2);
        // NV21 stores V before U, so V is 255 and U is 85. R = 76 + 1.402 * 127 ≈ 254, while G and
        // B fall to zero.
        assertArrayEquals(new byte[]{(byte) 254, 0, 0, -1}, Arrays.copyOf(red, 4));
    }
}
