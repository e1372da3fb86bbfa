/*
 * Base for renders that drive a GL filter graph. The subclass's initInputFilter supplies the root
 * outputRenderer. startRendering creates the pipeline, hangs the optional inputFilter under the
 * root, and puts the extra target filters under the last stage, either the input filter or the
 * root. It starts the pipeline only if a root exists. drawFrame drains the pre-draw queue, draws,
 * waits for GL to finish, then drains the post-draw queue. The timestamp, face-info and AR-frame
 * setters reach the input filter only when it implements the matching interface.
 */
package com.talvetra.moment.render;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.core.glcore.config.Size;
import com.core.glcore.cv.FaceDetectInterface;
import com.core.glcore.cv.MMCVInfo;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import project.android.imageprocessing.ext.GLProcessingPipeline;
import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.input.GLTextureOutputRenderer;
import project.android.imageprocessing.inter.ARCoreInterface;
import project.android.imageprocessing.inter.IVideoTrackTime;

/**
 * 用于各种类型的图像渲染
 */
public class ImageRender {
    private final String TAG = "ImageRender";

    protected GLProcessingPipeline pipeline;
    private BasicFilter inputFilter;
    /**
     * Filters attached after the input stage. They are kept here so they can be re-attached when
     * the input filter is replaced.
     */
    private List<BasicFilter> extraFilters = new ArrayList<>();
    private int noFrameTag = -12345;
    private SurfaceTexture surfaceTexture;

    int width;
    int height;

    /**
     * Root of the graph. It stays null until a subclass's initInputFilter sets it, and the
     * pipeline is not started without it.
     */
    GLTextureOutputRenderer outputRenderer = null;
    BasicFilter tailFilter = null;

    /**
     * runQueue locks a queue while draining it, so code that adds tasks should lock the same queue
     * to avoid interleaving with a drain.
     */
    final Queue<Runnable> drawQueue;
    final Queue<Runnable> postDrawQueue;

    public ImageRender() {
        drawQueue = new LinkedList<Runnable>();
        postDrawQueue = new LinkedList<Runnable>();
    }

    protected void setOutputRenderer(GLTextureOutputRenderer renderer) {
        //子类负责添加
        outputRenderer = renderer;
    }

    public void startRendering() {
        setupPipeline();
    }

    protected void runQueue(Queue<Runnable> queue) {
        synchronized (queue) {
            // The loop runs until the queue is empty, so a task that adds to this queue is
            // followed by the new task in the same pass.
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }


    protected void initInputFilter() {

    }

    private void addExtraTargets(GLTextureOutputRenderer filter) {
        if (filter != null) {
            for (BasicFilter f : extraFilters) {
                filter.addTarget(f);
            }
        }
    }

    private void setupPipeline() {
        pipeline = new GLProcessingPipeline();
        // The subclass must set outputRenderer in initInputFilter before the graph is wired below.
        // Otherwise the pipeline is created but never started.
        initInputFilter();
        pipeline.changeSize(width, height);
        if (outputRenderer != null) {
            //子类继承后需要初始化，并且添加filter
            if (inputFilter != null) {
                // Extra targets hang off the input filter when one is set, otherwise directly off
                // the root.
                outputRenderer.addTarget(inputFilter);
                // Extra targets go after the input filter.
                addExtraTargets(inputFilter);
            } else {
                addExtraTargets(outputRenderer);
            }
            pipeline.addRootRenderer(outputRenderer);
            //开始渲染
            pipeline.startRendering();
        }

    }

    public void recycleFilter(BasicFilter filter) {
        if (null != pipeline) {
            pipeline.addFilterToDestroy(filter);
        }
    }

    /**
     * Before the root exists, the filter is only stored and is wired later by setupPipeline.
     * Afterwards, the old input is detached and handed to the pipeline for destruction, and the
     * new one is wired in.
     */
    public void setInputFilter(BasicFilter filter) {
        if (filter == null || inputFilter == filter) {
            return;
        }
        //重新设置Input
        if (outputRenderer == null) {
            inputFilter = filter;
        } else {
            if (null != inputFilter) {
                inputFilter.clearTarget();
                pipeline.addFilterToDestroy(inputFilter);
            }

            inputFilter = filter;

            // This removes every target of the root, including extra filters attached to it
            // directly while no input filter was set. addExtraTargets then re-attaches them under
            // the new input.
            outputRenderer.clearTarget();
            outputRenderer.addTarget(inputFilter);

            addExtraTargets(inputFilter);
        }
    }

    protected void drawPipeline() {
        if (null != pipeline) {
            pipeline.onDrawFrame();
        }
    }

    public void drawFrame() {
        runQueue(drawQueue);
        drawPipeline();
        // glFinish blocks until all submitted GL commands complete, so post-draw tasks see the
        // finished frame.
        GLES20.glFinish();
        runQueue(postDrawQueue);
    }

    public void destroy() {
        try {
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }
        } catch (Throwable e) {
            //ignore releace
        }
        surfaceTexture = null;
        if (null != pipeline) {
            pipeline.destroy();
            pipeline = null;
        }

        if (null != inputFilter) {
            inputFilter.destroy();
            inputFilter = null;
        }

        if (null != tailFilter) {
            tailFilter.destroy();
            tailFilter = null;
        }

        // Extra target filters are only forgotten here, not destroyed.
        extraFilters.clear();


        if (null != drawQueue) {
            drawQueue.clear();
        }

        if (null != postDrawQueue) {
            postDrawQueue.clear();
        }
    }

    public void setSize(Size size) {

    }

    public void setTimeStamp2(long timeStamp) {
        if (inputFilter instanceof IVideoTrackTime) {
            ((IVideoTrackTime) inputFilter).setTimeStamp(timeStamp);
        }
    }

    public void setFaceInfo(MMCVInfo mmcvInfo) {
        if (mmcvInfo != null && inputFilter instanceof FaceDetectInterface) {
            ((FaceDetectInterface) inputFilter).setMMCVInfo(mmcvInfo);
        }

    }


    public void updateArFrame(Frame frame, Session session) {
        if (inputFilter instanceof ARCoreInterface) {
            ((ARCoreInterface) inputFilter).updateFrameInfo(frame, session);
        }
    }

    /**
     * A filter already in the list is ignored. Otherwise it is attached to the current last stage,
     * or, if no stage exists yet, only recorded until setupPipeline wires it.
     */
    public void addTargetFilter(BasicFilter filter) {
        if (extraFilters.contains(filter)) {
            return;
        }
        extraFilters.add(filter);
        if (inputFilter != null) {
            inputFilter.addTarget(filter);
        } else if (outputRenderer != null) {
            outputRenderer.addTarget(filter);
        }
    }

    /**
     * Removes the filter from both the list and whichever stage is currently last.
     */
    public void removeTargetFilter(BasicFilter filter) {
        if (extraFilters != null) {
            extraFilters.remove(filter);
        }
        if (inputFilter != null) {
            inputFilter.removeTarget(filter);
        } else if (outputRenderer != null) {
            outputRenderer.removeTarget(filter);
        }
    }
}
