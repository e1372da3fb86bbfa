// Stand-in for ARCore's Frame, plain: made by Session.update(); the camera image is taken as
// already aligned with the display, so the UV transform copies its input.
package com.google.ar.core;

import java.nio.FloatBuffer;

public class Frame {

    private final boolean displayGeometryChanged;

    Frame(boolean displayGeometryChanged) {
        this.displayGeometryChanged = displayGeometryChanged;
    }

    public boolean hasDisplayGeometryChanged() {
        return displayGeometryChanged;
    }

    public void transformDisplayUvCoords(FloatBuffer uvCoords, FloatBuffer outUvCoords) {
        uvCoords.position(0);
        outUvCoords.position(0);
        outUvCoords.put(uvCoords);
        uvCoords.position(0);
        outUvCoords.position(0);
    }
}
