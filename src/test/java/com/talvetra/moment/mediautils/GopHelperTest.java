/*
 * Encodes audio through GopHelper into an mp4 using pass-through shadow codecs, and checks the pts
 * reported per encoded frame and the failure on an unwritable path. The encoder() helper sets the
 * output path, a 540x960 video format and 44.1 kHz stereo 16-bit audio with 4096-byte input
 * packets; prepare must come before start. Audio pts reach the listener in whole milliseconds.
 */
package com.talvetra.moment.mediautils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.core.glcore.config.PacketData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GopHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        // An AAC encoder taking 1024-byte inputs: each 4096-byte packet becomes four frames.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
    }

    private GopHelper encoder(String path) {
        GopHelper helper = new GopHelper();
        helper.setOutputPath(path);
        helper.setVideoInfo(540, 960, 25, 1000000, 1, 0, GopHelper.DEFAULT_VIDEO_TYPE);
        helper.setAudioInfo(44100, 16, 2, 128000, 4096);
        return helper;
    }

    @Test
    public void audioFramesReportTheirPtsInMs() throws Exception {
        File out = new File(dir, "out.mp4");
        GopHelper helper = encoder(out.getPath());
        List<Long> pts = new ArrayList<>();
        helper.setOnFrameEncodedListener(pts::add);
        helper.prepare();
        assertTrue(helper.start());
        for (long ptsUs : new long[]{0, 23219}) {
            // Two 4096-byte packets, the second at 23219 us. Each splits into four 1024-byte
            // frames.
            PacketData packet = new PacketData(4096);
            packet.setBuffInfo(4096, 0, 0, ptsUs, 0);
            helper.feedAudioData(packet);
        }
        helper.release();
        // 1024 bytes = 256 stereo frames = 5804 us at 44.1 kHz
        assertEquals(Arrays.asList(0L, 5L, 11L, 17L, 23L, 29L, 34L, 40L), pts);
        // The file length equals the 8192 audio bytes fed.
        assertEquals(8192, out.length());
    }

    @Test
    public void startIsFalseWhenTheFileCannotBeMade() {
        // The missing directory is never created, so the output file cannot be opened and start
        // returns false; release is still called.
        GopHelper helper = encoder(new File(dir, "missing/out.mp4").getPath());
        helper.prepare();
        assertFalse(helper.start());
        helper.release();
    }
}
