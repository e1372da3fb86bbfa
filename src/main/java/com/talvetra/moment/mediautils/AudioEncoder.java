/*
 * Defines the shared base for audio encoders. It holds the input format, which defaults to 44100
 * Hz, 16-bit and mono, along with listener slots, lifecycle flags and two unbounded blocking
 * queues. Subclasses supply configuration, encoding and frame reading. The listener setters,
 * getters and setEnabled are synchronized on the instance, so a value written on one thread is
 * visible to readers on another. The separate lock object and the queues are left for subclasses
 * to coordinate.
 */
package com.talvetra.moment.mediautils;

import com.talvetra.moment.config.MRecorderActions;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 音频编码基类
 */
public abstract class AudioEncoder {

    /**
     * Receives encoded output with its byte count and presentation timestamp, and onEnd marks the
     * end of the stream.
     */
    public interface EncodedDataListener {
        void onEncodedData(ByteBuffer buffer, int size, long pts);

        void onEnd();
    }

    /**
     * Receives raw PCM buffers with no separate size or timestamp, unlike the encoded listener.
     */
    public interface PcmDataListener {
        void onPcmData(ByteBuffer buffer);

        void onEnd();
    }

    protected PcmDataListener pcmListener = null;
    protected EncodedDataListener encodedListener = null;
    protected StateListener stateListener = null;
    protected MRecorderActions.OnProcessErrorListener errorListener = null;
    protected int sampleRate = 44100;
    protected int bitDepth = 16;
    protected int channels = 1;
    protected int frameCount = 0; //待编码帧数据大小
    protected int outputBitDepth = 16; //编码输出码率

    protected int sequence = 0;

    protected long timestamp = 0; //时间戳
    protected boolean enabled = true;
    /**
     * A plain monitor separate from the instance monitor used by the synchronized methods, so
     * holding one does not block the other.
     */
    protected Object lock = new Object();

    protected ByteBuffer buffer = null;
    protected long baseTimestamp = 0; //第一帧时间戳(Ts)
    protected long lastTimestamp = 0; //上一帧时间戳(T)

    protected boolean running = false;
    protected boolean stopRequested = false;
    protected boolean paused = false;
    protected boolean released = false;

    /**
     * Both queues are unbounded, so put never blocks and memory grows if the consumer falls
     * behind.
     */
    protected LinkedBlockingQueue<ByteBuffer> inputQueue = new LinkedBlockingQueue<>(); //输入队列
    protected LinkedBlockingQueue<ByteBuffer> outputQueue = new LinkedBlockingQueue<>(); //输出队列

    /**
     * These codes are instance finals rather than static, so each encoder carries its own copy.
     * Values run from -100 to -104.
     */
    protected final int ERROR_INIT_FAILED = -100;
    protected final int ERROR_OPEN_FAILED = -101;
    protected final int ERROR_READ_FAILED = -102;
    protected final int ERROR_WRITE_FAILED = -103;
    protected final int ERROR_CLOSE_FAILED = -104;

    public synchronized void setEncodedListener(EncodedDataListener listener) {
        this.encodedListener = listener;
    }

    public synchronized void setErrorListener(MRecorderActions.OnProcessErrorListener listener) {
        this.errorListener = listener;
    }

    public synchronized void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    /**
     * 开始
     */
    public abstract void start();

    public abstract void setMuted(boolean isMuted);

    public abstract void setTimeRange(long begin, long end);

    /**
     * 打开AudioEncoder
     */
    public abstract boolean open(String configJson);

    /**
     * 停止
     */
    public abstract void stop();

    /**
     * 设置编码输出格式
     *
     * @param channel  通道数
     * @param rate     采样率
     * @param bitDepth 采样精度
     */
    public abstract void setFormat(int channel, int rate, int bitDepth);

    /**
     * 编码数据
     */
    public abstract boolean enqueue(ByteBuffer input, int size);

    /**
     * 编码后的数据读取
     */
    public abstract int readFrame(ByteBuffer data, int pts, int timeout);

    /**
     * 设置编码时间戳
     *
     * @param timestamp 输入时间戳
     */
    public abstract void setTimestamp(long timestamp);

    /**
     * 获取采样率
     */
    public synchronized int getSampleRate() {
        return this.sampleRate;
    }

    /**
     * 获取通道数
     */
    public synchronized int getChannels() {
        return this.channels;
    }

    /**
     * 获取编码后的时间戳
     */
    public synchronized long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Only stores the flag. Synchronization makes the new value visible to other threads calling
     * synchronized members.
     */
    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Reports a status code with two integer details, none of which are defined in this class.
     */
    public interface StateListener {
        void onStatus(int status, int info, int message);
    }
}
