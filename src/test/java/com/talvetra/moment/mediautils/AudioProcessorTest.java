/*
 * Checks the PCM processors on little-endian 16-bit samples wrapped as PacketData, and the release
 * behaviour of MediaSourceConfig. pcm() writes samples into a packet and sets its byte size and
 * pts. stereo() gives a frame whose right channel shows which input frame an output frame came
 * from. The scale test also shows that setTimeRanges restarts the output pts at zero.
 */
package com.talvetra.moment.mediautils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.core.glcore.config.PacketData;
import com.talvetra.moment.mediautils.cmds.TimeRangeScale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioProcessorTest {

    /** Little-endian 16-bit PCM of the given samples, described as one packet at pts. */
    private static PacketData pcm(long pts, short... samples) {
        PacketData packet = new PacketData(samples.length * 2);
        packet.getFrameBuffer().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);
        packet.setBuffInfo(samples.length * 2, 0, 0, pts, 0);
        return packet;
    }

    /** 1024 stereo frames: left is 1000 throughout, right rises by 2 per frame. */
    private static PacketData stereo(long pts) {
        short[] samples = new short[2048];
        for (int i = 0; i < 1024; i++) {
            samples[2 * i] = 1000;
            samples[2 * i + 1] = (short) (2 * i);
        }
        return pcm(pts, samples);
    }

    /**
     * Reads sample index as a little-endian short at byte offset index * 2.
     */
    private static short sample(PacketData packet, int index) {
        return packet.getFrameBuffer().order(ByteOrder.LITTLE_ENDIAN).getShort(index * 2);
    }

    @Test
    public void gainOfHalfHalvesSamples() {
        AudioVolumeProcessor volume = new AudioVolumeProcessor();
        volume.setVolume(0.5f);
        PacketData out = volume.processFrame(pcm(0, (short) 16, (short) -16, (short) 1000, Short.MAX_VALUE), 8, 0);
        assertEquals(8, sample(out, 0));
        assertEquals(-8, sample(out, 1));
        assertEquals(500, sample(out, 2));
        // 32767 * 0.5 is 16383.5, and the result is truncated to 16383.
        assertEquals(16383, sample(out, 3));
        // A gain of 2 clips; a shorter frame after a longer one keeps its own length.
        volume.setVolume(2);
        out = volume.processFrame(pcm(0, (short) 20000), 2, 0);
        // 20000 * 2 = 40000 exceeds the range and is clamped to 32767.
        assertEquals(2, out.getFrameBuffer().remaining());
        assertEquals(Short.MAX_VALUE, sample(out, 0));
    }

    @Test
    public void speedTwoHalvesStereoInItsRangeAndPtsRestart() {
        AudioScaleProcessor scale = new AudioScaleProcessor();
        scale.setFormat(44100, 2, 16);
        assertTrue(scale.prepare());
        scale.setTimeRanges(new ArrayList<>(Arrays.asList(new TimeRangeScale(0, 1000, 2))));

        PacketData first = scale.processFrame(stereo(0), 4096, 0);
        // Speed 2 keeps every second frame: 4096 bytes in, 2048 out.
        assertEquals(2048, first.getFrameBufferInfo().size);
        assertEquals(0, first.getFrameBufferInfo().presentationTimeUs);
        assertEquals(1000, sample(first, 2 * 100));
        // Output frame 100 carries input frame 200, whose right sample is 2 * 200 = 400.
        assertEquals(400, sample(first, 2 * 100 + 1));
        // 512 stereo frames were emitted, so the next pts is 512 / 44100 s.
        assertEquals(11609, scale.processFrame(stereo(500_000), 4096, 500_000).getFrameBufferInfo().presentationTimeUs);
        // Outside every range the frame keeps its length.
        assertEquals(4096, scale.processFrame(stereo(2_000_000), 4096, 2_000_000).getFrameBufferInfo().size);

        List<TimeRangeScale> one = new ArrayList<>(Arrays.asList(new TimeRangeScale(0, 1000, 2)));
        scale.setTimeRanges(one);
        // With a single range, setSpeed2 replaces its speed, so speed 4 cuts 4096 bytes to 1024.
        scale.setSpeed2(4);
        PacketData quarter = scale.processFrame(stereo(0), 4096, 0);
        assertEquals(0, quarter.getFrameBufferInfo().presentationTimeUs);
        assertEquals(1024, quarter.getFrameBufferInfo().size);
        // setSpeed2 leaves a list of two ranges alone.
        one.add(new TimeRangeScale(2000, 3000, 3));
        scale.setSpeed2(8);
        assertEquals(4f, one.get(0).getSpeed(), 0);

        // Half speed doubles the frame, interpolating between samples.
        PacketData slow = scale.scaleFrame(stereo(0), 0.5f);
        // Half speed gives 2048 output frames. Output frame 101 sits at input position 50.5,
        // halfway between right samples 100 and 102, hence 101.
        assertEquals(8192, slow.getFrameBufferInfo().size);
        assertEquals(1000, sample(slow, 2 * 101));
        assertEquals(101, sample(slow, 2 * 101 + 1));
    }

    @Test
    public void sourcePoolReleasesItsSources() {
        final List<String> released = new ArrayList<>();
        MediaSourceConfig config = new MediaSourceConfig();
        config.addSource("music", () -> released.add("music"));
        config.addSource("video", () -> released.add("video"));
        config.addEntry("intro", 0, 1000);
        // clear drops entries but keeps both sources without releasing them.
        config.clear();
        assertTrue(config.getEntries().isEmpty());
        assertEquals(2, config.getSources().size());
        assertTrue(released.isEmpty());

        // release calls each source's callback once and empties the source list.
        config.release();
        assertEquals(2, released.size());
        assertTrue(config.getSources().isEmpty());
    }
}
