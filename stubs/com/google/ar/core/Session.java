// Stand-in for ARCore's Session, plain: it keeps the camera texture name and display geometry
// it is given, and update() returns a new Frame that reports whether the geometry changed since
// the previous update.
package com.google.ar.core;

import android.content.Context;

public class Session {

    private int cameraTextureName;
    private int displayRotation;
    private int displayWidth;
    private int displayHeight;
    private boolean geometryChanged;

    public Session(Context context) {
    }

    public void setCameraTextureName(int textureName) {
        cameraTextureName = textureName;
    }

    public void setDisplayGeometry(int rotation, int width, int height) {
        displayRotation = rotation;
        displayWidth = width;
        displayHeight = height;
        geometryChanged = true;
    }

    public synchronized Frame update() {
        Frame frame = new Frame(geometryChanged);
        geometryChanged = false;
        return frame;
    }
}
