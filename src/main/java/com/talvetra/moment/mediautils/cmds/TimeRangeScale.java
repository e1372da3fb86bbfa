package com.talvetra.moment.mediautils.cmds;

/**
 * A time range in ms, both ends inclusive, played at a speed multiplier (2 plays twice as fast).
 */
public class TimeRangeScale {
    private long start;
    private long end;
    private float speed;

    public TimeRangeScale(long start, long end, float speed) {
        this.start = start;
        this.end = end;
        this.speed = speed;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
