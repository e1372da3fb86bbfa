package com.talvetra.moment.model;

/**
 * The result of one recording: the file it was written to and its length in ms.
 */
public class VideoFragment {
    private String videoPath;
    private long duration;

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }
}
