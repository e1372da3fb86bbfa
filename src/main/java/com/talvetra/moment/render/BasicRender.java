package com.talvetra.moment.render;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.core.glcore.config.MRCoreParameters;
import com.core.glcore.config.Size;
import com.cosmos.mdlog.MDLog;

import project.android.imageprocessing.ext.GLProcessingPipeline;
import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.input.GLTextureOutputRenderer;
import project.android.imageprocessing.inter.IVideoTrackTime;

/**
 * Base of the camera renders. The subclass's initInternalFilter creates mRootRender and
 * mTailRender and wires the tail's targets; prepare then chains root, the selected filter (if
 * any) and tail, and starts the pipeline from the root. Everything except createTexture runs on
 * the render thread.
 */
public abstract class BasicRender {
    private static final String TAG = "BasicRender";

    MRCoreParameters mrCoreParameters;
    GLProcessingPipeline pipeline;
    GLTextureOutputRenderer mRootRender;
    BasicFilter mTailRender;

    private BasicFilter selectedFilter;
    private SurfaceTexture surfaceTexture;
    private OnSurfaceChangedListener surfaceChangedListener;

    public interface OnSurfaceChangedListener {
        void onSurfaceChanged();
    }

    BasicRender(MRCoreParameters param) {
        this.mrCoreParameters = param;
    }

    /**
     * Creates mRootRender and mTailRender and the targets behind the tail.
     */
    protected abstract void initInternalFilter();

    /**
     * Updates the filters to a new rotated size.
     */
    abstract void updateSize(Size rotatedSize, boolean isFlip, int rotation);

    /**
     * Builds and starts the pipeline. A non-null filter is selected first and a non-null size is
     * handed to the pipeline; both are null from the recorders. Returns false when building fails.
     */
    public boolean prepare(BasicFilter filter, Size size) {
        try {
            pipeline = new GLProcessingPipeline();
            initInternalFilter();
            if (filter != null) {
                selectedFilter = filter;
            }
            if (size != null) {
                pipeline.changeSize(size.getWidth(), size.getHeight());
            }
            linkChain();
            pipeline.addRootRenderer(mRootRender);
            pipeline.startRendering();
            return true;
        } catch (Exception e) {
            MDLog.e(TAG, "prepare render error", e);
            return false;
        }
    }

    // root -> selected filter -> tail, or root -> tail without a filter
    private void linkChain() {
        mRootRender.clearTarget();
        if (selectedFilter != null) {
            selectedFilter.clearTarget();
            mRootRender.addTarget(selectedFilter);
            selectedFilter.addTarget(mTailRender);
        } else {
            mRootRender.addTarget(mTailRender);
        }
    }

    /**
     * Puts the filter between root and tail. Before prepare it is only stored. The previous filter
     * is unlinked but not destroyed; addFilterToDestroy does that.
     */
    public void selectFilter(BasicFilter filter) {
        if (filter == null || filter == selectedFilter) {
            return;
        }
        if (selectedFilter != null) {
            selectedFilter.removeTarget(mTailRender);
        }
        selectedFilter = filter;
        if (pipeline != null) {
            linkChain();
        }
    }

    /**
     * A filter still in the chain is unlinked first, so the chain never draws a destroyed filter.
     */
    public void addFilterToDestroy(BasicFilter filter) {
        if (filter != null && filter == selectedFilter) {
            filter.removeTarget(mTailRender);
            selectedFilter = null;
            if (pipeline != null) {
                linkChain();
            }
        }
        if (pipeline != null) {
            pipeline.addFilterToDestroy(filter);
        }
    }

    /**
     * Passed on to the selected filter when it follows the video time.
     */
    public void setTimeStamp(long timeStamp) {
        if (selectedFilter instanceof IVideoTrackTime) {
            ((IVideoTrackTime) selectedFilter).setTimeStamp(timeStamp);
        }
    }

    /**
     * Draws the current frame with the screen context current. Only index 0, the frame in the
     * input, is drawn.
     */
    public void drawFrame(int index) {
        if (index == 0) {
            drawDataToDispalay();
        }
    }

    /**
     * Draws the current frame into the encoder surface, which the caller has made current.
     */
    public void drawCodecFrame() {
        drawDataToCodec();
    }

    /**
     * The subclass draws the pipeline; the base adds nothing.
     */
    protected void drawDataToDispalay() {
    }

    protected abstract void drawDataToCodec();

    public void setOnSurfaceChangedListener(OnSurfaceChangedListener listener) {
        this.surfaceChangedListener = listener;
    }

    /**
     * Resizes the filters, then tells the surface-changed listener.
     */
    public void updateRenderSize(Size size, boolean isFront, int rotation) {
        updateSize(size, isFront, rotation);
        if (surfaceChangedListener != null) {
            surfaceChangedListener.onSurfaceChanged();
        }
    }

    /**
     * A SurfaceTexture on a new external texture, for the camera to preview into. It is released
     * with the render.
     */
    public SurfaceTexture createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = new SurfaceTexture(textures[0]);
        return surfaceTexture;
    }

    /**
     * Destroys the pipeline and the tail and releases the texture. The selected filter belongs to
     * the caller and is only dropped.
     */
    public void release() {
        if (null != pipeline) {
            pipeline.destroy();
            pipeline = null;
        }
        if (null != mTailRender) {
            mTailRender.destroy();
            mTailRender = null;
        }
        if (null != surfaceTexture) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        selectedFilter = null;
        mRootRender = null;
    }
}
