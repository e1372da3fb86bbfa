/*
 * Pushes a blank bitmap through ImageBitmapInput into each filter and inspects the result:
 * PhotoFilter's crop rectangle, its saved file or its bitmap; AspectFitFilter's texture
 * coordinates, read by reflection; and VarRecoderFilter's gating of each frame. Filters that draw
 * get two separate dummy EGL contexts from context(). setRenderSize and startCapture run before
 * the frame is drawn. The startCapture arguments used here are path, rotation, crop x, y, width,
 * height, and a flag that picks the bitmap listener.
 */
package com.talvetra.moment.recorder2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.core.glcore.gl.EGL14Wrapper;
import com.talvetra.moment.TestFrames;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.concurrent.TimeUnit;

import project.android.imageprocessing.input.ImageBitmapInput;

/**
 * AspectFitFilter and its subclasses draw into their EGL contexts; PhotoFilter captures.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterDrawTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static ImageBitmapInput source(int width, int height) {
        ImageBitmapInput input = new ImageBitmapInput();
        // The bitmap is blank ARGB_8888; only its size matters to these tests.
        input.setImage(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        return input;
    }

    private static EGL14Wrapper context() {
        // Each call makes a new wrapper, so a filter given two calls gets two distinct contexts.
        EGL14Wrapper egl = new EGL14Wrapper();
        egl.createDummyScreenEgl();
        return egl;
    }

    @Test
    public void photoFilterWritesCroppedFrameFromItsContext() throws Exception {
        PhotoFilter photo = new PhotoFilter();
        photo.setRenderSize(8, 6);
        photo.setEglContexts(context(), context());
        TestFrames.PhotoResult result = new TestFrames.PhotoResult();
        photo.setOnTakePhotoListener(result);
        File out = new File(folder.getRoot(), "photo.jpg");
        // A 4×3 crop at (2,1) fits inside the 8×6 render size, so it is kept as given.
        photo.startCapture(out.getPath(), 0, 2, 1, 4, 3, false);

        ImageBitmapInput input = source(8, 6);
        input.addTarget(photo);
        input.onDrawFrame();

        // From the test's view the capture finishes asynchronously, so it waits on the listener's
        // latch; 0 is the result code expected on success.
        assertTrue(result.done.await(5, TimeUnit.SECONDS));
        assertEquals(0, result.code);
        Bitmap written = BitmapFactory.decodeFile(out.getPath());
        assertEquals(4, written.getWidth());
        assertEquals(3, written.getHeight());
    }

    @Test
    public void photoFilterHandsBitmapToBitmapListenerInstead() {
        PhotoFilter photo = new PhotoFilter();
        photo.setRenderSize(8, 6);
        final Bitmap[] photoBitmap = new Bitmap[1];
        photo.setOnTakePhotoInBitmapListener((bitmap, e) -> photoBitmap[0] = bitmap);
        File out = new File(folder.getRoot(), "unused.jpg");
        // The final true sends the result to the bitmap listener instead of writing the file.
        photo.startCapture(out.getPath(), 90, 0, 0, 4, 2, true);

        ImageBitmapInput input = source(8, 6);
        input.addTarget(photo);
        input.onDrawFrame();

        // A 90 degree capture swaps width and height; nothing is written to the path.
        assertEquals(2, photoBitmap[0].getWidth());
        assertEquals(4, photoBitmap[0].getHeight());
        assertFalse(out.exists());
    }

    @Test
    public void cropRunsToTheEdgeWhenZeroOrOverrunning() {
        PhotoFilter photo = new PhotoFilter();
        photo.startCapture("ignored.jpg", 0, 1, 1, 1, 1, false);
        // Before setRenderSize the request is dropped, so the crop width stays 0.
        assertEquals(0, photo.cropWidth); // no size yet: ignored

        photo.setRenderSize(720, 1280);
        // Traced: a width of 200 from x 600 overruns 720, so it shrinks to 720 − 600 = 120; a
        // height of 0 runs to the edge, 1280 − 100 = 1180.
        photo.startCapture("a.jpg", 0, 600, 100, 200, 0, false);

        assertEquals(600, photo.cropX);
        assertEquals(100, photo.cropY);
        assertEquals(120, photo.cropWidth);
        assertEquals(1180, photo.cropHeight);
    }

    @Test
    public void aspectFitCropsTheSourceToTheOutputAspect() throws Exception {
        AspectFitFilter fit = new AspectFitFilter();
        fit.setRenderSize(720, 1280);
        ImageBitmapInput landscape = source(1, 1);
        // The input's render size, not its 1×1 bitmap, gives the source aspect.
        landscape.setRenderSize(1280, 720);

        // Only the coordinates worked out from the two sizes are checked; texture id 7 plays no
        // part in them.
        fit.newTextureReady(7, landscape, true);

        // 1280x720 into 720x1280 keeps 405 of 1280 columns: s runs from 0.342 to 0.658.
        float m = (1f - 405f / 1280f) / 2f;
        assertArrayEquals(new float[]{m, 0, 1 - m, 0, m, 1, 1 - m, 1}, fitCoords(fit), 1e-4f);

        ImageBitmapInput portrait = source(1, 1);
        portrait.setRenderSize(720, 1280);
        fit.newTextureReady(7, portrait, true);

        // The same aspect on both sides leaves the full 0 to 1 range.
        assertArrayEquals(new float[]{0, 0, 1, 0, 0, 1, 1, 1}, fitCoords(fit), 1e-4f);
    }

    private static float[] fitCoords(AspectFitFilter fit) throws Exception {
        // fitTexCoords is private, so it is read by reflection.
        Field field = AspectFitFilter.class.getDeclaredField("fitTexCoords");
        field.setAccessible(true);
        FloatBuffer buffer = (FloatBuffer) field.get(fit);
        float[] coords = new float[8];
        // Rewinds the buffer before reading, since an earlier draw or read may have moved its
        // position; the 8 floats are four (s, t) corners.
        buffer.position(0);
        buffer.get(coords);
        return coords;
    }

    @Test
    public void varRecoderFilterSkipsFramesItsListenerRefuses() {
        final int[] drawn = {0};
        VarRecoderFilter filter = new VarRecoderFilter() {
            // Overridden only to count the frames that actually draw.
            @Override
            protected void onFrameDrawn() {
                drawn[0]++;
            }
        };
        filter.setRenderSize(4, 4);
        filter.setEglContexts(context(), context());
        final int[] asked = {0};
        // The counter is read before it is incremented, so the listener answers true on calls 0
        // and 2 and false on calls 1 and 3.
        filter.setVarRecoderListener(() -> asked[0]++ % 2 == 0);
        ImageBitmapInput input = source(4, 4);
        input.addTarget(filter);

        for (int i = 0; i < 4; i++) {
            input.onDrawFrame();
        }

        assertEquals(4, asked[0]);
        // All four frames ask the listener, but only the two it accepts are drawn.
        assertEquals(2, drawn[0]);
    }
}
