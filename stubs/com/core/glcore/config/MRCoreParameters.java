// Stand-in for the outside camera library's MRCoreParameters: the recording and preview settings
// shared by the camera, renderers and vision processing. Plain public fields with defaults.
package com.core.glcore.config;

public class MRCoreParameters {
    /** Camera preview (sensor) frame size. */
    public int previewVideoWidth = 1280;
    public int previewVideoHeight = 720;
    /** Size of the view that shows the preview (portrait). */
    public int visualWidth = 720;
    public int visualHeight = 1280;
    /** Render size computed by the recorders from the two above. */
    public int videoWidth = 720;
    public int videoHeight = 1280;
    /** Encoder output size. */
    public int encodeWidth = 720;
    public int encodeHeight = 1280;
    /** 0 means the camera's own rotation is used. */
    public int videoRotation = 0;
    public int cameraDataRotation = 0;
    public int audioRecoderSampleRate = 44100;
    public int audioRecoderChannelConfig = 1;
    public int audioBitrate = 64000;
    /** 1 asks the encoder for a sync frame on every rendered frame. */
    public int encoderGopMode = 0;
    /** Pause of the render loop between frames, in ms. */
    public int threadPauseTimeForData = 10;
    public boolean isFaceSegment = false;
    public boolean isGetBeautyScore = false;
}
