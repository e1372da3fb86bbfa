/*
 * Builds a short video with ImageMovieManager under Robolectric. It first registers fake codecs
 * and a music track, then writes three JPEGs and hands the manager the image paths, the music and
 * a listener. It then blocks on a latch until the listener reports completion or an error, or
 * until the wait times out. The setup has to come first because everything the manager later opens
 * must already exist by then.
 */
package com.talvetra.moment.example;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;

import com.talvetra.moment.ImageMovieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Makes a video from three generated images of different sizes and a generated music track with
 * ImageMovieManager, printing the progress, the completion and the file size. The host's part (a
 * device's codecs and the music file's track) is registered with Robolectric first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesToVideoExample {

    @Test
    public void makeVideo() throws Exception {
        // The music, the images and the output movie all go into this one temporary directory.
        File dir = Files.createTempDirectory("images-to-video").toFile();

        // Host: pass-through codecs stand for the device's H.264/AAC encoders and PCM decoder.
        ShadowMediaCodec.CodecConfig codec = new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, codec);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, codec);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, codec);
        // The music lasts 3 seconds. makeMusic also registers the track with the extractor, so
        // this path can be opened as audio.
        String music = makeMusic(new File(dir, "music.wav"), 3);

        // The three images have different shapes: 720x1280 and 1080x1440 are portrait, and 400x300
        // is landscape.
        String[] images = {
                makeImage(new File(dir, "a.jpg"), 720, 1280, Color.RED),
                makeImage(new File(dir, "b.jpg"), 1080, 1440, Color.GREEN),
                makeImage(new File(dir, "c.jpg"), 400, 300, Color.BLUE)};

        ImageMovieManager manager = new ImageMovieManager();
        manager.updateImageList(Arrays.asList(images));
        manager.setMusicPath(music, true);
        File out = new File(dir, "movie.mp4");
        // Either onComplete or onError counts the latch down once, so the await below returns on
        // success and on failure alike.
        CountDownLatch done = new CountDownLatch(1);
        manager.makeImageToVideo(out.getPath(), new ImageMovieManager.ImageMovieManagerListener() {
            // This is the last tenth printed. It starts at -1 so that progress 0 prints too.
            int printed = -1;

            @Override
            public void onProgress(float progress) {
                // For example, progress 0.37 gives tenth 3 and prints "progress 37%". A later 0.39
                // also gives 3 and is skipped, so at most one line is printed per tenth.
                int tenth = (int) (progress * 10);
                if (tenth > printed) {
                    printed = tenth;
                    System.out.println("progress " + Math.round(progress * 100) + "%");
                }
            }

            @Override
            public void onComplete() {
                System.out.println("complete");
                done.countDown();
            }

            @Override
            public void onError(int errorId, String des) {
                System.out.println("error " + errorId + " " + des);
                done.countDown();
            }
        });
        // The wait is at most 120 seconds. The size is printed even on a timeout, and File.length
        // gives 0 for a file that does not exist.
        boolean finished = done.await(120, TimeUnit.SECONDS);
        System.out.println((finished ? "" : "timed out, ") + "file " + out.getName() + " size " + out.length() + " bytes");
        manager.release();
    }

    /** A JPEG of one colour with a white diagonal. */
    private static String makeImage(File file, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The diagonal runs from (0,0) for min(width, height) pixels, for example 300 white pixels
        // on the 400x300 image.
        for (int i = 0; i < Math.min(width, height); i++) {
            bitmap.setPixel(i, i, Color.WHITE);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /**
     * Seconds of a 440 Hz stereo tone, 44100 Hz 16-bit PCM, registered as the file's audio track.
     */
    private static String makeMusic(File file, int seconds) throws Exception {
        // For 3 seconds this is 132300 frames of 4 bytes each (two 16-bit channels), so 529200
        // bytes.
        int frames = 44100 * seconds;
        ByteBuffer pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            // The peak is 8000 out of the 16-bit range. Sample i is taken at time i / 44100 s of a
            // 440 Hz sine.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100));
            // Left and right get the same sample, stored little-endian because of the order set on
            // the buffer.
            pcm.putShort(s).putShort(s);
        }
        // The file holds only the raw PCM bytes. Under Robolectric, the track MediaExtractor
        // reports for this path is the one registered just below.
        Files.write(file.toPath(), pcm.array());
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, pcm.array());
        return file.getPath();
    }
}
