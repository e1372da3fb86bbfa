/*
 * Robolectric tests with native graphics that drive ImageMovieManager with generated JPEG images
 * and a raw PCM music file registered with the extractor and player shadows. setUp registers
 * shadow codecs that copy their input unchanged: an AVC encoder that also records each format it
 * is configured with, an AAC encoder and a raw audio decoder. The preview and conversion run on
 * other threads, so tests wait on latches, a semaphore or polled counters, each with a timeout
 * that fails the test. RecordingChooser, PtsFilter and Convert record what the manager hands them
 * so tests can assert on it afterwards.
 */
package com.talvetra.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.view.Surface;

import com.core.glcore.config.Size;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.filter.effect.TransFilterChooser;
import project.android.imageprocessing.inter.IVideoTrackTime;

/**
 * ImageMovieManager run as an app would: generated images and music, codecs registered with
 * Robolectric as a device would provide them: preview, video and cover.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageMovieManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    /**
     * Filled by the AVC encoder's onConfigured; encodedSize clears it before a run and reads its
     * first entry.
     */
    private final List<MediaFormat> videoFormats = new ArrayList<>();

    /** Remembers the images it is locked on, and signals each reset (an image list handled). */
    static class RecordingChooser extends TransFilterChooser {
        /**
         * Both methods are synchronized, so the list is only changed under the chooser's monitor.
         */
        final List<Bitmap> locked = new ArrayList<>();
        /**
         * Starts with no permits, so tryAcquire blocks until reset has run at least once.
         */
        final Semaphore resets = new Semaphore(0);

        @Override
        public synchronized void lockFrame(Bitmap bitmap) {
            locked.add(bitmap);
            super.lockFrame(bitmap);
        }

        @Override
        public synchronized void reset() {
            // Released only after super.reset returns, so a waiter wakes once the reset has
            // finished.
            super.reset();
            resets.release();
        }
    }

    /** Records the pts of every frame drawn while encoding. */
    static class PtsFilter extends BasicFilter implements IVideoTrackTime {
        /**
         * Written under the filter's monitor, and the test reads it inside synchronized (filter).
         */
        final List<Long> pts = new ArrayList<>();

        @Override
        public synchronized void setTimeStamp(long timeStamp) {
            // Negative timestamps are not recorded.
            if (timeStamp >= 0) {
                pts.add(timeStamp);
            }
        }
    }

    /** Records progress and the end of a conversion. */
    static class Convert implements ImageMovieManager.ImageMovieManagerListener {
        /**
         * volatile because the manager calls these methods from its own threads while the test
         * thread reads them.
         */
        volatile float progress;
        final CountDownLatch complete = new CountDownLatch(1);
        volatile int errorId;
        final CountDownLatch error = new CountDownLatch(1);

        @Override
        public void onProgress(float progress) {
            this.progress = progress;
        }

        @Override
        public void onComplete() {
            complete.countDown();
        }

        @Override
        public void onError(int errorId, String des) {
            this.errorId = errorId;
            error.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        // Input and output buffers of 8192 bytes; the codec copies each input buffer to output
        // unchanged. It is shared by the AAC encoder and the raw decoder.
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in));
        // Registered separately from copy so that onConfigured can capture the video format.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(8192, 8192,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        videoFormats.add(format);
                    }
                }));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, copy);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, copy);
    }

    /**
     * sizes holds width and height pairs, so an odd count throws at sizes[i + 1]. Since i steps by
     * 2, files are named img0, img2, img4, and so on, and red is 0, 80, 160, and so on, making
     * each image a different color.
     */
    private List<String> images(int... sizes) throws Exception {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < sizes.length; i += 2) {
            Bitmap bitmap = Bitmap.createBitmap(sizes[i], sizes[i + 1], Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(40 * i, 100, 200));
            File file = new File(dir, "img" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            paths.add(file.getPath());
        }
        return paths;
    }

    /** Two seconds of stereo 44.1 kHz PCM, as the extractor and the player see the file. */
    private String music() throws Exception {
        File file = new File(dir, "music.pcm");
        // 44100 frames × 4 bytes (two 16-bit channels) × 2 s = 352800 bytes.
        byte[] pcm = new byte[44100 * 4 * 2];
        for (int i = 0; i < pcm.length; i += 2) {
            // Only the second byte of each 16-bit sample is set, to i / 64, so the samples are not
            // all zero.
            pcm[i + 1] = (byte) (i / 64);
        }
        Files.write(file.toPath(), pcm);
        // The path reads as one raw audio track, 44100 Hz with 2 channels, carrying the bytes
        // above.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 2), pcm);
        // For the player the path lasts 2000 ms, with a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        return file.getPath();
    }

    private static void await(CountDownLatch latch) throws InterruptedException {
        assertTrue(latch.await(60, TimeUnit.SECONDS));
    }

    /** Waits until count has grown by at least 3 from its current value. */
    private static void awaitMore(AtomicInteger count) throws InterruptedException {
        int start = count.get();
        // Polls at most 100 times × 50 ms, about 5 s, before the assertion decides.
        for (int i = 0; i < 100 && count.get() < start + 3; i++) {
            Thread.sleep(50);
        }
        assertTrue(count.get() >= start + 3);
    }

    @Test
    public void previewReportsProgressAndFollowsPauseLockAndRestart() throws Exception {
        ImageMovieManager manager = new ImageMovieManager();
        AtomicInteger shown = new AtomicInteger();
        // Overrides onProgress to count calls instead of storing the value.
        manager.setOnPreviewMovieManagerListener(new Convert() {
            @Override
            public void onProgress(float p) {
                shown.incrementAndGet();
            }
        });
        RecordingChooser chooser = new RecordingChooser();
        manager.setFilterChooser(chooser);
        manager.setMusicPath(music());
        AtomicInteger drawn = new AtomicInteger();
        // Counts drawFrame calls; the override does not draw.
        manager.addEffectFilter(new BasicFilter() {
            @Override
            protected void drawFrame() {
                drawn.incrementAndGet();
            }
        });
        SurfaceTexture surface = new SurfaceTexture(0);
        manager.startPreview(surface, new Size(720, 1280));
        // The images are set after the preview has started.
        manager.updateImageList(images(720, 1280, 400, 300));
        awaitMore(shown);

        manager.pausePreview();
        Thread.sleep(200);
        // The first sleep lets callbacks already under way finish; no new progress may arrive in
        // the 300 ms after it.
        int paused = shown.get();
        Thread.sleep(300);
        assertEquals(paused, shown.get());
        manager.resumePreview();
        awaitMore(shown);

        // Index 1 is the 400x300 image; its bitmap reaches the chooser asynchronously, so the loop
        // polls for up to 5 s.
        manager.lockFrame(1);
        for (int i = 0; i < 100 && chooser.locked.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(400, chooser.locked.get(0).getWidth());
        manager.disableLockFrame();
        manager.restartPreview();
        awaitMore(shown);

        // Started again without a size, the surface is drawn at the size given before.
        manager.removeSurface(surface);
        Thread.sleep(300);
        // With a null size, progress here is checked by counting filter draws.
        manager.startPreview(surface, null);
        awaitMore(drawn);

        // The player is a private field, read by reflection to check its state after release.
        Field field = ImageMovieManager.class.getDeclaredField("audioPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(manager);
        manager.pausePreview();
        manager.release();
        // The shadow reports END once release has freed the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void makesVideoFromImagesAndMusic() throws Exception {
        ImageMovieManager manager = new ImageMovieManager();
        manager.updateImageList(images(720, 1280, 1080, 1440, 400, 300));
        manager.setMusicPath(music(), true);
        File out = new File(dir, "out.mp4");
        Convert listener = new Convert();
        manager.makeImageToVideo(out.getPath(), listener);
        await(listener.complete);
        // The last progress reported is exactly 1.
        assertEquals(1f, listener.progress, 0f);
        // 3 images: 2000 + 3000 + 3000 ms of 16-bit stereo 44.1 kHz audio, in 4096-byte buffers
        assertTrue(out.length() >= 8000L * 44100 * 4 / 1000);
        assertTrue(out.length() < 8100L * 44100 * 4 / 1000);
        manager.release();
    }

    @Test
    public void cancelStopsConversionWithoutCompleting() throws Exception {
        ImageMovieManager manager = new ImageMovieManager();
        manager.updateImageList(images(720, 1280, 400, 300));
        CountDownLatch cancelled = new CountDownLatch(1);
        Convert listener = new Convert() {
            @Override
            public void onProgress(float progress) {
                // cancelled as soon as the conversion is under way, as an app's cancel button would
                if (progress > 0.2f && this.progress == 0) {
                    this.progress = progress;
                    manager.cancelImageConvert(cancelled::countDown);
                }
            }
        };
        manager.makeImageToVideo(new File(dir, "out.mp4").getPath(), listener);
        await(cancelled);
        // onComplete must not fire within 1 s after the cancel.
        assertFalse(listener.complete.await(1, TimeUnit.SECONDS));
        manager.release();
    }

    @Test
    public void coverFrameIsWritten() throws Exception {
        ImageMovieManager manager = new ImageMovieManager();
        RecordingChooser chooser = new RecordingChooser();
        manager.setFilterChooser(chooser);
        manager.updateImageList(images(720, 1280, 640, 480));
        // Waits for the reset that marks the image list as handled, before a cover is requested.
        assertTrue(chooser.resets.tryAcquire(10, TimeUnit.SECONDS));
        CountDownLatch saved = new CountDownLatch(1);
        CountDownLatch failed = new CountDownLatch(1);
        manager.setOnCoverFrameCallBack(new ImageMovieManager.CoverFrameCallBack() {
            @Override
            public void onComplete() {
                saved.countDown();
            }

            @Override
            public void onFailed() {
                failed.countDown();
            }
        });
        // index 9 has no image
        manager.getCoverFrame(dir.getPath() + "/", 9);
        // Checked with no waiting, so the failure callback for a missing index must already have
        // run inside getCoverFrame.
        assertEquals(0, failed.getCount());
        // The directory ends with a separator; the cover is written there as CoverFrame.jpg.
        manager.getCoverFrame(dir.getPath() + "/", 1);
        await(saved);
        Bitmap cover = BitmapFactory.decodeFile(new File(dir, "CoverFrame.jpg").getPath());
        // Width 640 shows the cover came from image 1, the 640x480 one.
        assertEquals(640, cover.getWidth());
        manager.release();
    }

    @Test
    public void framesFollowImageCountAndFrameRate() throws Exception {
        ImageMovieManager manager = new ImageMovieManager();
        PtsFilter filter = new PtsFilter();
        manager.addEffectFilter(filter);
        // The third argument is the frame rate of 10 the test relies on.
        manager.setOutVideoInfo(720, 1280, 10, 2000000);
        manager.updateImageList(images(720, 1280, 720, 1280, 720, 1280));
        Convert listener = new Convert();
        manager.makeImageToVideo(new File(dir, "out.mp4").getPath(), listener);
        await(listener.complete);
        // 3 images: (3000 - 1000) + 3000 + 3000 ms = 8000 ms, 80 frames at 10 fps, 100 ms apart
        synchronized (filter) {
            assertEquals(80, filter.pts.size());
            for (int i = 0; i < 80; i++) {
                // Frame i has pts i × 100, so the last one, frame 79, has 7900.
                assertEquals(i * 100L, (long) filter.pts.get(i));
            }
        }
        manager.release();
    }

    @Test
    public void videoSizeComesFromTheImages() throws Exception {
        // Neither image reaches 720x1280, and the encoder is configured at 540x960.
        assertEquals(Arrays.asList(540, 960), encodedSize(images(400, 300, 500, 600)));
        // No aspect ratio repeats, so the largest image decides; it exceeds 720x1280.
        assertEquals(Arrays.asList(720, 1280), encodedSize(images(400, 300, 1080, 1440)));
    }

    private List<Integer> encodedSize(List<String> images) throws Exception {
        videoFormats.clear();
        ImageMovieManager manager = new ImageMovieManager();
        manager.updateImageList(images);
        // The run uses a total frame count of 5; only the configured video format is checked.
        manager.setTotalFrameCnt(5);
        Convert listener = new Convert();
        manager.makeImageToVideo(new File(dir, "size.mp4").getPath(), listener);
        await(listener.complete);
        manager.release();
        // The AVC encoder's first configure, and so the first size it was given.
        MediaFormat format = videoFormats.get(0);
        return Arrays.asList(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    @Test
    public void unwritableOutputReportsEncoderError() throws Exception {
        ImageMovieManager manager = new ImageMovieManager();
        manager.updateImageList(images(720, 1280));
        Convert listener = new Convert();
        // The directories "missing/dir" do not exist under the temporary folder.
        manager.makeImageToVideo(new File(dir, "missing/dir/out.mp4").getPath(), listener);
        await(listener.error);
        // The failed write is reported through onError with id 3.
        assertEquals(3, listener.errorId);
        manager.release();
    }
}
