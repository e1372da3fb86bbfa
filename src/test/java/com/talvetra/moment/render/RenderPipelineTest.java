/*
 * Builds each render type (YuvRender, BitmapRender, TextureRender and ArRender) at a small size,
 * starts it, attaches a ProbeFilter and calls drawFrame, then checks what the probe received.
 * ProbeFilter counts frames and keeps the last texture and source. Through the three interfaces it
 * implements, it also records the time stamp, face info and AR frame and session handed to it.
 * setInputFilter puts a filter first in the chain, while addTargetFilter hangs a filter after that
 * input.
 */
package com.talvetra.moment.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import com.core.glcore.config.Size;
import com.core.glcore.cv.FaceDetectInterface;
import com.core.glcore.cv.MMCVInfo;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.input.GLTextureOutputRenderer;
import project.android.imageprocessing.inter.ARCoreInterface;
import project.android.imageprocessing.inter.IVideoTrackTime;

/**
 * The renders build their filter chain, draw it and pass the texture down to added filters.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderPipelineTest {

    /** A filter that records what reaches it. */
    static class ProbeFilter extends BasicFilter implements IVideoTrackTime, FaceDetectInterface, ARCoreInterface {
        int frames;
        int lastTexture;
        GLTextureOutputRenderer lastSource;
        long timeStamp;
        MMCVInfo info;
        Frame frame;
        Session session;

        @Override
        public void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData) {
            frames++;
            lastTexture = texture;
            lastSource = source;
            // Passes the texture on through BasicFilter, so a probe used as the input still draws
            // and feeds its own targets, which the swap test relies on.
            super.newTextureReady(texture, source, newData);
        }

        @Override
        public void setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
        }

        @Override
        public void setMMCVInfo(MMCVInfo info) {
            this.info = info;
        }

        @Override
        public void updateFrameInfo(Frame frame, Session session) {
            this.frame = frame;
            this.session = session;
        }
    }

    @Test
    public void yuvRenderDrawsCameraFrameIntoAddedFilter() {
        YuvRender render = new YuvRender();
        // A 4×2 render size with a rotation of 90; the target still reports 4×2.
        render.setSize(new Size(4, 2));
        render.setRotation(90);
        render.startRendering();
        ProbeFilter target = new ProbeFilter();
        render.addTargetFilter(target);

        // 4 × 2 × 3 / 2 = 12 bytes is one NV21 frame at 4×2: 8 luma bytes plus 4 interleaved
        // chroma bytes.
        render.updateYuvBuffer(new byte[4 * 2 * 3 / 2], 0);
        // A buffer just handed over stays unused until a draw consumes it.
        assertFalse(render.isFrameUsed());
        render.drawFrame();

        assertTrue(render.isFrameUsed());
        assertEquals(1, target.frames);
        // A nonzero id means a real GL texture was produced.
        assertNotEquals(0, target.lastTexture);
        assertEquals(4, target.getWidth());
        assertEquals(2, target.getHeight());
    }

    @Test
    public void bitmapAndTextureRendersDrawIntoAddedFilter() {
        BitmapRender bitmapRender = new BitmapRender();
        // A 6×8 render size against a 3×3 bitmap: the target takes the render width of 6, not the
        // bitmap's.
        bitmapRender.setSize(new Size(6, 8));
        bitmapRender.startRendering();
        bitmapRender.setBitmap(Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888));
        ProbeFilter bitmapTarget = new ProbeFilter();
        bitmapRender.addTargetFilter(bitmapTarget);
        bitmapRender.drawFrame();
        assertEquals(1, bitmapTarget.frames);
        assertEquals(6, bitmapTarget.getWidth());

        TextureRender textureRender = new TextureRender();
        textureRender.setSize(new Size(5, 5));
        textureRender.setRotation(90);
        // The same texture id, 9, goes to both the SurfaceTexture and the render.
        textureRender.setSurfaceTexture(new SurfaceTexture(9), 9);
        textureRender.startRendering();
        ProbeFilter textureTarget = new ProbeFilter();
        textureRender.addTargetFilter(textureTarget);
        textureRender.drawFrame();
        textureRender.drawFrame();
        // The test expects one frame for each drawFrame call, although nothing new was posted to
        // the SurfaceTexture.
        assertEquals(2, textureTarget.frames);
        assertNotEquals(0, textureTarget.lastTexture);
        assertEquals(5, textureTarget.getWidth());
    }

    @Test
    public void swappedInputFilterTakesOverTheTargets() {
        BitmapRender render = new BitmapRender();
        render.startRendering();
        render.setBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        ProbeFilter first = new ProbeFilter();
        ProbeFilter second = new ProbeFilter();
        ProbeFilter target = new ProbeFilter();
        render.setInputFilter(first);
        // Added after the input is set, so the target hangs off that input rather than off the
        // render itself.
        render.addTargetFilter(target);
        render.drawFrame();
        // The target's source is the input filter, not the render.
        assertSame(first, target.lastSource);

        render.setInputFilter(second);
        render.drawFrame();
        // The first input got only the frame drawn before the swap, so the swap detached it from
        // the chain.
        assertEquals(1, first.frames);
        assertEquals(1, second.frames);
        assertSame(second, target.lastSource);

        render.removeTargetFilter(target);
        render.drawFrame();
        // Once the target is removed, the third draw no longer reaches it, so its count stays at
        // 2.
        assertEquals(2, target.frames);
    }

    @Test
    public void faceInfoAndTimeStampReachTheInputFilter() {
        YuvRender render = new YuvRender();
        ProbeFilter input = new ProbeFilter();
        render.setInputFilter(input);
        render.startRendering();
        MMCVInfo info = new MMCVInfo();

        // Both calls reach the input filter at once; no drawFrame is needed before the asserts.
        render.setFaceInfo(info);
        render.setTimeStamp2(1234L);

        assertSame(info, input.info);
        assertEquals(1234L, input.timeStamp);
    }

    @Test
    public void arRenderDrawsSessionFrameAndHandsItToTheInputFilter() {
        ArRender render = new ArRender();
        render.startRendering();
        render.setSize(new Size(4, 4));
        Session session = new Session(RuntimeEnvironment.getApplication());
        render.setSession(session, 0);
        ProbeFilter input = new ProbeFilter();
        render.setInputFilter(input);

        render.drawFrame();
        render.drawFrame();

        // The session gets its display geometry at the first draw, so the second frame reports it.
        assertSame(session, input.session);
        assertTrue(input.frame.hasDisplayGeometryChanged());
        assertEquals(2, input.frames);
        assertEquals(4, input.getWidth());
    }
}
