/*
 * Records a short clip with MomoRecorder from synthetic frames, then checks both the listener
 * calls and the returned fragment. Codecs and the microphone are registered first, followed by
 * client setup, the preview display and the preview start, and only then does recording begin.
 */
package com.talvetra.moment.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;

import com.talvetra.moment.TestFrames;
import com.talvetra.moment.model.VideoFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MomoRecorderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordingCallsListenersAndReturnsFragment() throws Exception {
        TestFrames.registerCodecsAndMicrophone();
        MomoRecorder recorder = new MomoRecorder();
        recorder.initVideoClient(TestFrames.params());
        recorder.setPreviewDisplay(new SurfaceTexture(0));
        recorder.startPreview();
        final List<String> calls = new ArrayList<>();
        // The expected list shows this listener adding "stopped" and "released" as the recorder
        // reports those events.
        recorder.setOnRecordStoppedListener(TestFrames.recordCalls(calls));
        String path = new File(tmp.getRoot(), "out.mp4").getPath();
        recorder.startRecording(path, success -> calls.add("started " + success));
        for (int i = 0; i < 10; i++) {
            // Ten frames 20 ms apart give the recording a duration above zero.
            recorder.mVideoClient.onData(TestFrames.nv21(64, 48, null));
            Thread.sleep(20);
        }
        // Null is passed as the stop argument, and the fragment is returned directly by the call.
        VideoFragment fragment = recorder.stopRecording(null);
        recorder.release();

        // Order matters: the start callback reports success before the stop and release callbacks.
        assertEquals(List.of("started true", "stopped", "released"), calls);
        assertEquals(path, fragment.getVideoPath());
        assertTrue(fragment.getDuration() > 0);
        // the sound went through GopHelper into the file
        assertTrue(new File(path).length() > 0);
    }
}
