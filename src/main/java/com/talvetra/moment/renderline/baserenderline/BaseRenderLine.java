package com.talvetra.moment.renderline.baserenderline;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.core.glcore.config.Size;
import com.cosmos.mdlog.MDLog;
import com.talvetra.moment.render.ImageRender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import project.android.imageprocessing.filter.BasicFilter;

/**
 * The render thread of a render line. It owns the EGL context, the render object and the list of
 * targets (RenderSurface: a preview surface or a codec input surface with its size). Every public
 * call only posts a message, so callers on any thread (a Timer included) never touch GL; the work
 * runs in posting order on this thread. The base's own control codes go through a
 * RenderMessageHandler; a subclass's commands (sendCommand) go through a second handler on the
 * same looper to handleMessage, so no code, 3 included, is dropped.
 */
public abstract class BaseRenderLine extends HandlerThread {
    private static final String TAG = "BaseRenderLine";
    // EGL_RECORDABLE_ANDROID, so the config can also draw into a codec input surface
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private static final int MSG_SETUP = 1;
    private static final int MSG_START = 2;
    private static final int MSG_STOP = 4;
    private static final int MSG_PAUSE = 5;
    private static final int MSG_RESUME = 6;
    private static final int MSG_RENDER = 7;
    private static final int MSG_ADD_TARGET = 8;
    private static final int MSG_TARGET_SIZE = 9;
    private static final int MSG_RELEASE = 16;
    private static final int MSG_REMOVE_TARGET = 17;
    private static final int MSG_CLEAR_TARGETS = 18;
    private static final int MSG_IMAGE_SIZE = 19;
    private static final int MSG_EFFECT_FILTER = 21;
    private static final int MSG_START_RECORDER = 22;
    private static final int MSG_STOP_RECORDER = 23;
    private static final int MSG_CANCEL_RECORDER = 24;
    private static final int MSG_CONTINUOUS = 25;

    private RenderMessageHandler renderHandler;
    private Handler commandHandler;

    private volatile ListenerHelper.OnRenderListener onRenderListener;
    private volatile ListenerHelper.ProcessStatusListener processStatusListener;

    // Render-thread state below
    private ImageRender render;
    private final List<RenderSurface> targets = new ArrayList<>();
    private final Map<Object, EGLSurface> eglSurfaces = new HashMap<>();
    private Object codecTarget;
    private boolean started;
    private boolean paused;
    private boolean recording;
    private long renderPts = -1;

    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig eglConfig;
    private EGLSurface dummySurface = EGL14.EGL_NO_SURFACE;

    protected BaseRenderLine(String name) {
        super(name);
    }

    /**
     * Starts the thread and posts the setup: the EGL context (shared with sharedContext when given)
     * is made current on this thread, then onSetup runs.
     */
    protected void initialize(EGLContext sharedContext) {
        start();
        renderHandler = new RenderMessageHandler(getLooper());
        renderHandler.setListener(new Dispatcher());
        commandHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                BaseRenderLine.this.handleMessage(msg);
            }
        };
        post(MSG_SETUP, 0, sharedContext);
    }

    /** Delivers a subclass command to handleMessage on the render thread. */
    protected void sendCommand(int what) {
        sendCommand(what, null);
    }

    protected void sendCommand(int what, int arg1) {
        commandHandler.obtainMessage(what, arg1, 0).sendToTarget();
    }

    protected void sendCommand(int what, Object obj) {
        commandHandler.obtainMessage(what, obj).sendToTarget();
    }

    /** Subclass commands arrive here on the render thread; the base has none of its own. */
    protected void handleMessage(Message msg) {
    }

    /** Creates and registers the render object; may run more than once. */
    protected abstract void onSetup();

    /** Runs on the render thread when rendering starts. */
    protected void onStart() {
    }

    /** Runs on the render thread when rendering stops. */
    protected void onStop() {
    }

    /** Stops the subclass's own frame driving (pause, or continuous render off). */
    protected void onPauseTimer() {
    }

    /** Restarts the subclass's own frame driving (resume, or continuous render on). */
    protected void onResumeTimer() {
    }

    /** Content (image) size changed; the render object gets it. */
    protected void updateSize(Size size) {
        if (render != null) {
            render.setSize(size);
        }
    }

    /** A render flag; subclasses give it a meaning. */
    public void setFlag(boolean enable) {
    }

    /** A render value; subclasses give it a meaning. */
    public void setValue(int value) {
    }

    /** Registers the object drawn into every target; called from onSetup. */
    protected void setRender(ImageRender render) {
        this.render = render;
    }

    public void setOnRenderListener(ListenerHelper.OnRenderListener listener) {
        onRenderListener = listener;
    }

    public void setProcessStatusListener(ListenerHelper.ProcessStatusListener listener) {
        processStatusListener = listener;
    }

    public void updateEffectFilter(BasicFilter filter) {
        post(MSG_EFFECT_FILTER, 0, filter);
    }

    /** Adds a target; it is drawn once updateTargetSize gives its size. */
    public void setPreviewSurface(Object surface) {
        post(MSG_ADD_TARGET, 0, surface);
    }

    /** The codec input surface; it is dropped again when the recorder stops or is cancelled. */
    public void setCodecSurface(Object surface) {
        post(MSG_ADD_TARGET, 1, surface);
    }

    /** Sets a target's size, adding the target when it is not in the list yet. */
    public void updateTargetSize(Object target, Size size) {
        post(MSG_TARGET_SIZE, 0, new RenderSurface(target, size));
    }

    public void updateImageSize(Size size) {
        post(MSG_IMAGE_SIZE, 0, size);
    }

    public void removeTarget(Object target) {
        post(MSG_REMOVE_TARGET, 0, target);
    }

    public void clearAllTargets() {
        post(MSG_CLEAR_TARGETS, 0, null);
    }

    public void startRender() {
        post(MSG_START, 0, null);
    }

    public void stopRender() {
        post(MSG_STOP, 0, null);
    }

    public void pauseRender() {
        post(MSG_PAUSE, 0, null);
    }

    public void resumeRender() {
        post(MSG_RESUME, 0, null);
    }

    /** Turns the subclass's timer-driven frames off or back on; requestRender still draws. */
    public void setContinuousRender(boolean continuous) {
        post(MSG_CONTINUOUS, continuous ? 1 : 0, null);
    }

    /** Asks for one frame; safe from any thread. A request already queued absorbs this one. */
    public void requestRender() {
        if (!renderHandler.hasMessages(MSG_RENDER)) {
            post(MSG_RENDER, 0, null);
        }
    }

    /** The pts in ms of the frame being drawn, or -1 when frames follow the wall clock. */
    public void setRenderPts(long ptsMs) {
        renderPts = ptsMs;
    }

    public void startRecorder() {
        post(MSG_START_RECORDER, 0, null);
    }

    public void stopRecorder() {
        post(MSG_STOP_RECORDER, 0, null);
    }

    public void cancelRecorder() {
        post(MSG_CANCEL_RECORDER, 0, null);
    }

    /** Stops rendering, frees the render object and GL, reports onReleaseComplete, ends the thread. */
    public void release() {
        post(MSG_RELEASE, 0, null);
    }

    private void post(int what, int arg1, Object obj) {
        renderHandler.obtainMessage(what, arg1, 0, obj).sendToTarget();
    }

    private void handleSetup(EGLContext shared) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGLConfig[] configs = new EGLConfig[1];
        int[] num = new int[1];
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)
                || !EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, num, 0) || num[0] <= 0) {
            reportError(1, "EGL init error " + EGL14.eglGetError());
            return;
        }
        eglConfig = configs[0];
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig,
                shared == null ? EGL14.EGL_NO_CONTEXT : shared,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        dummySurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig,
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        if (eglContext == EGL14.EGL_NO_CONTEXT
                || !EGL14.eglMakeCurrent(eglDisplay, dummySurface, dummySurface, eglContext)) {
            reportError(2, "EGL context error " + EGL14.eglGetError());
            return;
        }
        onSetup();
    }

    /** One frame: beforeOnDrawFrame, the render object drawn into every target, afterOnDrawFrame. */
    private void handleRender() {
        ListenerHelper.OnRenderListener listener = onRenderListener;
        if (listener != null) {
            listener.beforeOnDrawFrame();
        }
        if (render != null) {
            render.setTimeStamp2(renderPts);
            for (RenderSurface target : targets) {
                if (target.getSize() == null) {
                    continue;
                }
                EGLSurface surface = eglSurfaces.get(target.getTarget());
                if (surface == null) {
                    surface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, target.getTarget(),
                            new int[]{EGL14.EGL_NONE}, 0);
                    if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
                        reportError(3, "Create window surface error " + EGL14.eglGetError());
                        continue;
                    }
                    eglSurfaces.put(target.getTarget(), surface);
                }
                EGL14.eglMakeCurrent(eglDisplay, surface, surface, eglContext);
                GLES20.glViewport(0, 0, target.getSize().getWidth(), target.getSize().getHeight());
                render.drawFrame();
                EGL14.eglSwapBuffers(eglDisplay, surface);
            }
            EGL14.eglMakeCurrent(eglDisplay, dummySurface, dummySurface, eglContext);
        }
        if (listener != null) {
            listener.afterOnDrawFrame();
        }
    }

    private void handleTargetSize(RenderSurface surface) {
        if (surface.getTarget() == null || surface.getSize() == null) {
            return;
        }
        int i = indexOfTarget(surface.getTarget());
        if (i >= 0) {
            targets.set(i, surface);
        } else {
            targets.add(surface);
        }
    }

    private int indexOfTarget(Object target) {
        for (int i = 0; i < targets.size(); i++) {
            if (targets.get(i).getTarget() == target) {
                return i;
            }
        }
        return -1;
    }

    private void handleRemoveTarget(Object target) {
        int i = indexOfTarget(target);
        if (i >= 0) {
            targets.remove(i);
        }
        EGLSurface surface = eglSurfaces.remove(target);
        if (surface != null) {
            EGL14.eglDestroySurface(eglDisplay, surface);
        }
        if (target == codecTarget) {
            codecTarget = null;
        }
    }

    private void handleClearTargets() {
        while (!targets.isEmpty()) {
            handleRemoveTarget(targets.get(0).getTarget());
        }
    }

    private void handleStart() {
        if (started) {
            return;
        }
        if (render == null) {
            onSetup();
        }
        started = true;
        paused = false;
        onStart();
        ListenerHelper.ProcessStatusListener listener = processStatusListener;
        if (listener != null) {
            listener.onStartRender();
        }
    }

    private void handleStop() {
        if (!started) {
            return;
        }
        started = false;
        paused = false;
        onStop();
        ListenerHelper.ProcessStatusListener listener = processStatusListener;
        if (listener != null) {
            listener.onStopRender();
        }
    }

    private void handleStopRecorder(boolean cancel) {
        if (!recording) {
            return;
        }
        recording = false;
        if (codecTarget != null) {
            handleRemoveTarget(codecTarget);
        }
        ListenerHelper.ProcessStatusListener listener = processStatusListener;
        if (!cancel && listener != null) {
            listener.onRecorderStoped();
        }
    }

    private void handleRelease() {
        handleStop();
        handleClearTargets();
        if (render != null) {
            render.destroy();
            render = null;
        }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (dummySurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, dummySurface);
            }
            if (eglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            }
            EGL14.eglTerminate(eglDisplay);
        }
        ListenerHelper.ProcessStatusListener listener = processStatusListener;
        if (listener != null) {
            listener.onReleaseComplete();
        }
        renderHandler.removeAllMessages();
        commandHandler.removeCallbacksAndMessages(null);
        quitSafely();
    }

    private void reportError(int id, String des) {
        MDLog.e(TAG, des);
        ListenerHelper.ProcessStatusListener listener = processStatusListener;
        if (listener != null) {
            listener.onErrorHappend(TAG, id, des);
        }
    }

    /** Runs the base's control codes on the render thread. */
    private class Dispatcher implements RenderMessageHandler.MessageListener {
        @Override
        public void onEvent1(Message msg) {
            handleSetup((EGLContext) msg.obj);
        }

        @Override
        public void onEvent2(Message msg) {
            handleStart();
        }

        @Override
        public void onEvent4(Message msg) {
            handleStop();
        }

        @Override
        public void onEvent5(Message msg) {
            if (started && !paused) {
                paused = true;
                onPauseTimer();
            }
        }

        @Override
        public void onEvent6(Message msg) {
            if (started && paused) {
                paused = false;
                onResumeTimer();
            }
        }

        @Override
        public void onEvent7(Message msg) {
            try {
                handleRender();
            } catch (RuntimeException e) {
                MDLog.e(TAG, "render frame error", e);
                reportError(4, "Render frame error " + e);
            }
        }

        @Override
        public void onEvent8(Message msg) {
            if (msg.obj != null && indexOfTarget(msg.obj) < 0) {
                targets.add(new RenderSurface(msg.obj, null));
            }
            if (msg.arg1 == 1) {
                codecTarget = msg.obj;
            }
        }

        @Override
        public void onEvent9(Message msg) {
            handleTargetSize((RenderSurface) msg.obj);
        }

        @Override
        public void onEvent16() {
            handleRelease();
        }

        @Override
        public void onEvent17(Message msg) {
            handleRemoveTarget(msg.obj);
        }

        @Override
        public void onEvent18(Message msg) {
            handleClearTargets();
        }

        @Override
        public void onEvent19(Message msg) {
            updateSize((Size) msg.obj);
        }

        @Override
        public void onEvent21(Message msg) {
            if (render != null) {
                render.setInputFilter((BasicFilter) msg.obj);
            }
        }

        @Override
        public void onEvent22(Message msg) {
            recording = true;
            ListenerHelper.ProcessStatusListener listener = processStatusListener;
            if (listener != null) {
                listener.onRecorderStarted();
            }
        }

        @Override
        public void onEvent23(Message msg) {
            handleStopRecorder(false);
        }

        @Override
        public void onEvent24(Message msg) {
            handleStopRecorder(true);
        }

        @Override
        public void onEvent25(Message msg) {
            if (msg.arg1 == 0) {
                onPauseTimer();
            } else if (started && !paused) {
                onResumeTimer();
            }
        }

        @Override
        public void onEvent26() {
        }

        @Override
        public void onEvent27() {
        }

        @Override
        public void onEvent28() {
        }

        @Override
        public void onEvent29() {
        }

        @Override
        public void onEvent31(Message msg) {
        }

        @Override
        public void onEvent32(Message msg) {
        }
    }
}
