package com.talvetra.moment.renderline.baserenderline;

import android.os.Message;

import com.core.glcore.config.Size;
import com.google.ar.core.Session;
import com.talvetra.moment.render.ImageRender;

public abstract class ArRenderLine extends BaseRenderLine {

    protected ImageRender renderer;

    public ArRenderLine(String tag) {
        super(tag);
        initialize(null);
    }

    @Override
    protected void handleMessage(Message msg) {
        // The base class processes every message first, and then codes 6, 7 and 8 are also handled
        // here.
        super.handleMessage(msg);
        switch (msg.what) {
            case 6:
                applyFlag(msg.arg1 == 1);
                break;

            case 7:
                applyValue(msg.arg1);
                break;

            case 8:
                finishRender();
                break;

            default:
                break;
        }
    }


    @Override
    public void setFlag(boolean enable) {
        // The boolean travels as arg1, with 1 for true and 0 for false. handleMessage decodes it
        // with arg1 == 1.
        sendCommand(6, enable ? 1 : 0);
    }

    @Override
    public void setValue(int value) {
        sendCommand(7, value);
    }

    public void onFrameData(byte[] frame, int format) {
    }

    public void startRender() {
        super.startRender();
    }

    protected abstract void finishRender();

    protected void applyFlag(boolean enable) {

    }

    protected void applyValue(int value) {

    }

    // the session update is handled on the render thread through message 8
    protected void onSessionUpdate(Session session, int what) {
        // The session and what arguments are not forwarded; only finishRender runs, on the render
        // thread.
        sendCommand(8);
    }

    @Override
    protected void onSetup() {
        // Nothing starts or attaches when no renderer is assigned. startRendering runs before
        // setRender.
        if (renderer != null) {
            renderer.startRendering();
            setRender(renderer);
        }
    }

    @Override
    protected void updateSize(Size size) {
        super.updateSize(size);
        if (renderer != null) {
            renderer.setSize(size);
        }
    }


}
