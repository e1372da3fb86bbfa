/*
 * Covers several small helpers: FileUtils saving, reading and copying along with their failure
 * cases; ImageProcessUtil's raw file reads and its widening of the 104-point landmarks; the
 * background ImageDecoder that hands out decoded images in turn; and DebugUtils and DeviceCompat.
 * Files live in a temporary folder that JUnit removes after each test. The decoder test runs in
 * native graphics mode, so the PNGs written by png() decode to real bitmaps of their true sizes.
 */
package com.talvetra.moment.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileUtilsSavesReadsAndCopies() throws Exception {
        File missing = new File(tmp.getRoot(), "missing.bin");
        // Saving to a file that does not exist creates nothing, and reading it back gives null
        // instead of throwing.
        FileUtils.saveObject(missing, "x");
        assertFalse(missing.exists());
        assertNull(FileUtils.readObject(missing));

        File saved = tmp.newFile();
        // A serializable list round-trips to an equal list.
        FileUtils.saveObject(saved, new ArrayList<>(Arrays.asList("a", "b")));
        assertEquals(Arrays.asList("a", "b"), FileUtils.readObject(saved));

        File copy = new File(tmp.getRoot(), "copy.bin");
        FileUtils.copyFile(saved, copy);
        assertArrayEquals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(copy.toPath()));
        // Two failing copies, one from a missing source and one into a directory as the target;
        // each has to throw IOException.
        for (File[] bad : new File[][]{{missing, copy}, {saved, tmp.getRoot()}}) {
            try {
                FileUtils.copyFile(bad[0], bad[1]);
                fail();
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void imageProcessUtilReadsFilesAndWidensTheContour() throws Exception {
        File raw = tmp.newFile();
        Files.write(raw.toPath(), new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, ImageProcessUtil.getRawDataFromFile(raw.getPath()));
        // A missing file gives null rather than an exception.
        assertNull(ImageProcessUtil.getRawDataFromFile(new File(tmp.getRoot(), "none").getPath()));

        // Points 0 and 18 at (0,0) and (0,100) put the centre at (0,50).
        float[] points = new float[208];
        points[104 + 18] = 100;
        points[9] = 10;
        points[104 + 9] = 60;
        points[104 + 4] = 100;
        float[] out = ImageProcessUtil.transformLandMark104Points(points);
        // Point 0 moves from y 0 to −6 and point 4 from y 100 to 103, both away from the centre at
        // y 50.
        assertEquals(-6f, out[104], 1e-4);
        assertEquals(103f, out[104 + 4], 1e-4);
        // Point 9's x and point 18's y come back unchanged.
        assertEquals(10f, out[9], 0);
        assertEquals(100f, out[104 + 18], 0);
        // Null in gives null out.
        assertNull(ImageProcessUtil.transformLandMark104Points(null));
    }

    private String png(int width, int height) throws IOException {
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank PNG of the requested size; only its width and height are checked later.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static ImageItem take(ImageDecoder decoder) {
        // Decoding runs on the decoder's own thread, so takeNextImage may return null at first; up
        // to 25 tries are made with no pause between them, and null is returned if all fail.
        for (int i = 0; i < 25; i++) {
            ImageItem item = decoder.takeNextImage();
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageDecoderDecodesInTurnOnItsThread() throws Exception {
        ImageDecoder decoder = new ImageDecoder();
        // Before any list is set, nothing is available.
        assertNull(decoder.takeNextImage());
        // The first image is rotated 90 degrees and the second is not; the middle argument 1 is
        // the same for both.
        decoder.setImageList(Arrays.asList(new ImageItem(png(4, 2), 1, 90), new ImageItem(png(6, 2), 1, 0)));
        ImageItem first = take(decoder);
        assertNotNull(first);
        assertEquals(0, first.getIndex());
        assertEquals(2, first.getBitmap().getWidth());
        // The 90-degree rotation turns the 4×2 image into 2×4.
        assertEquals(4, first.getBitmap().getHeight());
        ImageItem second = take(decoder);
        assertEquals(1, second.getIndex());
        assertEquals(6, second.getBitmap().getWidth());
        // After the last image the order wraps back to index 0.
        assertEquals(0, take(decoder).getIndex());
        // decodeAt returns the item at a given index directly, outside the turn order.
        assertEquals(6, decoder.decodeAt(1).getBitmap().getWidth());
        assertEquals(0, decoder.decodeAt(0).getIndex());
        // images that all fail to decode leave the thread waiting, not spinning
        decoder.setImageList(Arrays.asList(new ImageItem(new File(tmp.getRoot(), "none").getPath(), 1, 0)));
        Thread.sleep(200);
        // The decoding thread is found by its name, "imgDec", and has to be parked in WAITING; if
        // no thread has that name, the loop checks nothing.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("imgDec")) {
                assertEquals(Thread.State.WAITING, t.getState());
            }
        }
        // Stops the decoder's thread at the end of the test.
        decoder.stop();
    }

    @Test
    public void debugUtilsAndDeviceCompat() {
        // The time suffix is exactly four digits.
        assertTrue(DebugUtils.getTimeSuffix().matches("\\d{4}"));
        assertTrue(DebugUtils.getStackTraceString(new IllegalStateException("boom")).contains("boom"));
        // A null throwable gives null, not an empty string.
        assertNull(DebugUtils.getStackTraceString(null));

        // ShadowBuild sets the build model for this test; isOnePlus is expected to be true for the
        // first model string and false for the second.
        ShadowBuild.setModel("ONEPLUS A6010");
        assertTrue(DeviceCompat.isOnePlus());
        ShadowBuild.setModel("Pixel 8");
        assertFalse(DeviceCompat.isOnePlus());
    }
}
