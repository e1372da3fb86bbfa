/*
 * Abstract base that holds the settings shared by media processors: the audio input format, video
 * sizes and rate, bitrate, output url, an enabled flag and two listeners. The setters only store
 * values. Subclasses read the package-private fields and implement readiness, start, stop and
 * pushing and pulling frames.
 */
package com.talvetra.moment.mediautils;

import com.core.glcore.config.PacketData;

import java.security.InvalidParameterException;

public abstract class MediaProcessor {
    /**
     * Processors start out disabled until setEnabled(true) is called.
     */
    protected boolean enabled = false;
    String outputUrl = null;

    int channels;
    int bitDepth;
    int sampleRate;
    int bufferSize;

    int inputRate;
    int bitRate;

    int outputWidth;
    int outputHeight;

    int inputWidth;
    int inputHeight;
    StatusListener statusListener;
    OutputListener outputListener;

    MediaProcessor() {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setOutputUrl(String url) {
        this.outputUrl = url;
        // The url is assigned before the check, so a null argument leaves outputUrl null and then
        // throws InvalidParameterException.
        if (this.outputUrl == null)
            throw new InvalidParameterException("SetMediaOutputUrl parameter is null");
    }

    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    public void setOutputListener(OutputListener listener) {
        this.outputListener = listener;
    }

    public void setOutputWidth(int width) {
        this.outputWidth = width;
    }

    public void setOutputHeight(int height) {
        this.outputHeight = height;
    }

    public void setBitRate(int rate) {
        this.bitRate = rate;
    }

    /**
     * Stores the PCM input layout; for example, a call of (2, 16, 44100, 4096) sets stereo 16-bit
     * audio at 44100 Hz with a buffer size of 4096.
     */
    public void setInputFormat(int channels, int bitDepth, int sampleRate, int bufferSize) {
        this.channels = channels;
        this.bitDepth = bitDepth;
        this.sampleRate = sampleRate;
        this.bufferSize = bufferSize;
    }

    /**
     * Fills the input width, height and rate fields; the output size is set separately through
     * setOutputWidth and setOutputHeight.
     */
    public void setOutputFormat(int inputWidth, int inputHeight, int inputRate) {
        this.inputWidth = inputWidth;
        this.inputHeight = inputHeight;
        this.inputRate = inputRate;
    }

    public abstract boolean isReady();

    public abstract void start();

    public abstract void stop();

    public abstract void pushFrame(PacketData frameData);

    public abstract void pullFrame(PacketData frameData);

    public interface StatusListener {

    }

    public interface OutputListener {

    }
}
