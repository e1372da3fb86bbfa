package com.talvetra.moment.recorder2;

import com.core.glcore.gl.EGL14Wrapper;

/**
 * A filter that draws into drawContext and then makes displayContext current again.
 */
public interface EglContextTarget {

    void setEglContexts(EGL14Wrapper drawContext, EGL14Wrapper displayContext);
}
