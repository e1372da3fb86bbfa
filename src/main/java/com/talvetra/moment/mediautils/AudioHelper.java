package com.talvetra.moment.mediautils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.core.glcore.config.PacketData;
import com.cosmos.mdlog.MDLog;

/**
 * Microphone capture. prepare opens an AudioRecord in the given format; start reads it on its own
 * thread and hands each buffer of PCM to the listener. Its pts, in µs on the System.nanoTime clock
 * that encoder surfaces also stamp frames with, is the start time plus the bytes read since. stop
 * ends the thread, release frees the AudioRecord.
 */
public class AudioHelper {

    public interface AudioListener {
        void onAudioFrame(PacketData data);
    }

    private AudioRecord audioRecord;
    private AudioListener audioListener;
    private Thread readThread;
    private volatile boolean running = false;
    private int bufferSize;
    private int bytesPerSecond;

    /**
     * bits is 8 or 16 and channels is 1 or 2; bufferSize is the number of bytes handed on per call.
     */
    public void prepare(int sampleRate, int bits, int channels, int bufferSize) {
        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int encoding = bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        int minSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding);
        this.bufferSize = bufferSize;
        this.bytesPerSecond = sampleRate * channels * bits / 8;
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, encoding, Math.max(minSize, bufferSize));
    }

    /**
     * The listener may be changed or cleared (null) while capturing; a cleared listener drops the
     * data.
     */
    public void setAudioListener(AudioListener listener) {
        this.audioListener = listener;
    }

    public void start() {
        if (audioRecord == null || running) {
            return;
        }
        audioRecord.startRecording();
        running = true;
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long startUs = System.nanoTime() / 1000;
                long totalBytes = 0;
                byte[] buffer = new byte[bufferSize];
                while (running) {
                    int read = audioRecord.read(buffer, 0, bufferSize);
                    if (read <= 0) {
                        MDLog.e("AudioHelper", "read error " + read);
                        break;
                    }
                    AudioListener listener = audioListener;
                    if (listener != null) {
                        PacketData data = new PacketData(read);
                        data.getFrameBuffer().put(buffer, 0, read);
                        data.getFrameBuffer().flip();
                        data.setBuffInfo(read, 0, 0, startUs + totalBytes * 1000000L / bytesPerSecond, 0);
                        listener.onAudioFrame(data);
                    }
                    totalBytes += read;
                }
            }
        }, "AudioHelper");
        readThread.start();
    }

    /**
     * Returns once the read thread has ended, so no data reaches the listener afterwards.
     */
    public void stop() {
        running = false;
        if (readThread != null) {
            try {
                readThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            readThread = null;
        }
        if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.stop();
        }
    }

    public void release() {
        stop();
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }
}
