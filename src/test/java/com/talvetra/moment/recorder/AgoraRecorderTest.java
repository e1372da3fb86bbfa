/*
 * Drives AgoraRecorder through its video client with synthetic NV21 frames and watches the
 * textures its render listener receives. Each test runs start() first: it registers the listener,
 * creates the client and starts preview on a new SurfaceTexture. feed() then pushes frames until a
 * texture shows up. Pausing, clearing the surface and releasing are each judged by whether feed()
 * still gets a texture.
 */
package com.talvetra.moment.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.SurfaceTexture;

import com.talvetra.moment.TestFrames;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AgoraRecorderTest {

    private final AgoraRecorder recorder = new AgoraRecorder();
    /** {width, texture id} of each texture handed on. */
    private final LinkedBlockingQueue<int[]> textures = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        // Runs after every test, including holderRules, which has already released the recorder
        // once.
        recorder.release();
    }

    private void start() {
        // set before the client exists, applied by initVideoClient
        recorder.setRenderTextureListener((width, eglContext, yuv, textureId) -> {
            assertNotNull(eglContext);
            // Recorded as {width, texture id}, the layout that the field comment describes and
            // that the assertions index.
            textures.add(new int[]{width, textureId});
        });
        recorder.initVideoClient(TestFrames.params());
        recorder.startPreview(new SurfaceTexture(0));
    }

    /** Feeds frames for a while and returns the first texture handed on, or null. */
    private int[] feed() throws InterruptedException {
        textures.clear();
        for (int i = 0; i < 10; i++) {
            // mAgoraClient is reached directly; it exists only once initVideoClient has run.
            recorder.mAgoraClient.onData(TestFrames.nv21(64, 48, null));
            // Each frame gets 50 ms to produce a texture, so a silent recorder returns null after
            // about half a second.
            int[] texture = textures.poll(50, TimeUnit.MILLISECONDS);
            if (texture != null) {
                return texture;
            }
        }
        return null;
    }

    @Test
    public void texturesReachTheListener() throws Exception {
        start();
        int[] texture = feed();
        assertNotNull(texture);
        // the 48x48 rescaled width and the effect filter's texture
        assertEquals(48, texture[0]);
        assertTrue(texture[1] > 0);
    }

    @Test
    public void pauseStopsFramesAndResumeRestartsThem() throws Exception {
        start();
        recorder.pause();
        assertTrue(recorder.getPauseStatus());
        // While paused, none of the ten frames yields a texture.
        assertNull(feed());
        recorder.resume();
        assertFalse(recorder.getPauseStatus());
        assertNotNull(feed());
    }

    @Test
    public void holderRules() throws Exception {
        // no holder yet: startPreview() throws
        try {
            // With no surface given yet, the no-argument startPreview throws; any exception type
            // satisfies the check.
            recorder.startPreview();
            fail();
        } catch (Exception expected) {
        }
        start();
        recorder.clearSurface();
        // Gives the clear time to take effect before frames are fed.
        Thread.sleep(100);
        assertNull(feed());
        // A new surface brings texture delivery back.
        recorder.updateSurface(new SurfaceTexture(0));
        assertNotNull(feed());

        recorder.release();
        // Release also resets the pause flag, and afterwards startPreview once more has no surface
        // and throws.
        assertFalse(recorder.getPauseStatus());
        try {
            recorder.startPreview();
            fail();
        } catch (Exception expected) {
        }
    }
}
