package com.talvetra.moment.config;

/**
 * Receives the rescaled video size, the same values written to videoWidth/videoHeight of the
 * recorder's parameters.
 */
public interface VisualSizeChangeListener {
    void onVisualSizeChanged(int w, int h);
}
