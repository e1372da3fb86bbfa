/*
 * Feeds ARCore frames into the image pipeline. initInputFilter creates an ARCoreFilter and makes
 * it the root renderer. setSize passes the render size to that filter and installs a listener that
 * forwards each frame and session to updateArFrame. setSession configures the filter with the
 * session, the stored size and the display rotation.
 */
package com.talvetra.moment.render;

import com.core.glcore.config.Size;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;

public class ArRender extends ImageRender {
    com.talvetra.moment.recorder2.ARCoreFilter arFilter;
    private Size renderSize;

    @Override
    public void setSize(Size size) {
        // Kept for setSession, which reads the width and height from it.
        renderSize = size;
        if (arFilter != null) {
            arFilter.setRenderSize(renderSize.getWidth(), renderSize.getHeight());
            // This is the only place the listener is registered. Frames reach updateArFrame only
            // if setSize runs after initInputFilter has created the filter, and each call installs
            // a fresh listener.
            setFrameListener(new com.talvetra.moment.recorder2.ARCoreFilter.FrameListener() {
                @Override
                public void onFrame(Frame frame, Session session) {
                    updateArFrame(frame, session);
                }
            });
        }

        super.setSize(size);
    }

    @Override
    protected void initInputFilter() {
        if (arFilter == null) {
            arFilter = new com.talvetra.moment.recorder2.ARCoreFilter();
        }
        setOutputRenderer(arFilter);
    }

    /**
     * 注入AR Session
     *
     * @param arSession session
     * @param displayRotation display rotation, handed to the session with the render size
     */
    public void setSession(Session arSession, final int displayRotation) {
        // Does nothing before initInputFilter. renderSize is read without a null check, so setSize
        // must be called first.
        if (arFilter != null)
            arFilter.configure(arSession, renderSize.getWidth(), renderSize.getHeight(), displayRotation);
    }



    private void setFrameListener(com.talvetra.moment.recorder2.ARCoreFilter.FrameListener listener) {

        if (arFilter != null)
            arFilter.setFrameListener(listener);
    }
}
