/*
 * Decodes a mono 8 kHz PCM ramp through AudioMixDecoder and checks its range selection, looping
 * and rate and channel conversion by sample value. setUp registers a pass-through raw-audio
 * decoder and a shadow extractor track whose sample i holds i. The decoder() helper sets range,
 * source, loop flag and output format, then calls start.
 */
package com.talvetra.moment.mediautils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class AudioMixDecoderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String path;

    /** Three seconds of mono 8 kHz PCM whose every sample is its frame index. */
    @Before
    public void setUp() throws Exception {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // 24000 samples of 2 bytes each, and 24000 still fits in a signed short, so the ramp never
        // wraps.
        ByteBuffer pcm = ByteBuffer.allocate(24000 * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 24000; i++) {
            pcm.putShort((short) i);
        }
        path = tmp.newFile("ramp.pcm").getPath();
        // The temp file is empty; the extractor serves the PCM registered for this path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 8000, 1), pcm.array());
    }

    private AudioMixDecoder decoder(int startMs, int durationMs, boolean loop, int rate, int channels) throws Exception {
        AudioMixDecoder decoder = new AudioMixDecoder();
        decoder.setPlayRange(startMs, durationMs);
        decoder.setDataSource(path);
        decoder.setLoop(loop);
        decoder.setOutputFormat(rate, channels, 16);
        decoder.start();
        return decoder;
    }

    @Test
    public void playRangeIsConvertedAndLooped() throws Exception {
        // 1000..1500 ms, as 16 kHz stereo: 8000 output frames, each source frame twice per channel
        AudioMixDecoder decoder = decoder(1000, 500, true, 16000, 2);
        ByteBuffer frame = ByteBuffer.allocate(4096);
        ByteBuffer all = ByteBuffer.allocate(9 * 4096).order(ByteOrder.LITTLE_ENDIAN);
        // Each 4096-byte read holds 1024 stereo frames, so nine reads give 9216 output frames,
        // more than the 8000 of one pass, which forces a loop.
        for (int i = 0; i < 9; i++) {
            assertTrue(decoder.readFrame(frame, 4096));
            all.put(frame);
        }
        for (int k = 0; k < 9 * 1024; k++) {
            // Frame k maps to source frame 8000 + (k mod 8000) / 2. For example k = 8001 gives
            // 8000 again, the start of the range after the wrap.
            int expected = 8000 + (k % 8000) / 2;
            assertEquals(expected, all.getShort(4 * k));
            assertEquals(expected, all.getShort(4 * k + 2));
        }
        decoder.release();
    }

    @Test
    public void readFrameIsFalseWhenTheRangeCannotFillIt() throws Exception {
        // 100 ms = 800 frames = 1600 bytes: one 1024-byte frame, then too little is left
        AudioMixDecoder decoder = decoder(0, 100, false, 8000, 1);
        ByteBuffer frame = ByteBuffer.allocate(1024);
        assertTrue(decoder.readFrame(frame, 1024));
        assertFalse(decoder.readFrame(frame, 1024));
        decoder.release();
    }
}
