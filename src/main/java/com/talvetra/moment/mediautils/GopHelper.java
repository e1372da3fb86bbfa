/*
 * Turns drawn frames and PCM packets into one mp4 file. The setters and prepare come first:
 * prepare creates the muxer and configures the codecs, and start launches a thread that drains the
 * video encoder. Frames reach the encoder through getInputSurface, while feedAudioData encodes and
 * drains audio on the caller's thread. The drain thread and the audio caller share the muxer, the
 * track indexes and the pending list, which is why addTrack, startMuxer and writeSample are
 * synchronized. release ends both streams and then stops the muxer.
 */
package com.talvetra.moment.mediautils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.view.Surface;

import com.core.glcore.config.PacketData;
import com.cosmos.mdlog.MDLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Encoder and muxer for one mp4 file: video drawn into the encoder's input surface, and AAC audio
 * from 16-bit PCM packets. Each encoded video frame takes its pts from the PtsProvider, one call
 * per frame in order; audio keeps the pts of its packets. The muxer starts once every track has
 * its format; samples encoded before that are held and written then.
 */
public class GopHelper {
    private static final String TAG = "GopHelper";
    /**
     * Each dequeue waits up to 10 ms. The final audio drain in release waits ten times as long.
     */
    private static final long TIMEOUT_US = 10000;

    public static final String DEFAULT_VIDEO_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;

    public interface OnFrameEncodedListener {
        /** One encoded audio frame, pts in ms. */
        void onFrameEncoded(long pts);
    }

    public interface PtsProvider {
        /** The pts in µs of the next encoded video frame. */
        long getCurVideoFramePts();
    }

    private String outputPath;
    private int width;
    private int height;
    private int fps;
    private int videoBitrate;
    private String videoType = DEFAULT_VIDEO_TYPE;
    private boolean withAudio;
    private int sampleRate = 44100;
    private int channels = 2;
    private int audioBitrate = 128000;
    private int audioBufferSize = 4096;

    private OnFrameEncodedListener frameEncodedListener;
    /**
     * This field is volatile because the drain thread reads it while other threads may set it.
     */
    private volatile PtsProvider ptsProvider;

    private MediaMuxer muxer;
    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    private Surface inputSurface;
    /**
     * The track stays -1 until its encoder reports an output format and addTrack stores the
     * muxer's index.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    /**
     * This flag is set only in startMuxer. writeSample checks it to decide whether a sample is
     * written now or held.
     */
    private boolean muxerStarted;
    // samples encoded before the muxer started
    private final List<PendingSample> pendingSamples = new ArrayList<>();
    private final MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
    private Thread videoDrainThread;
    private volatile boolean running;

    public void setOutputPath(String path) {
        outputPath = path;
    }

    /**
     * withAudio 1 adds the audio track. reserved is not used. type is the video mime type.
     */
    public void setVideoInfo(int width, int height, int fps, int bitrate, int withAudio, int reserved, String type) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.videoBitrate = bitrate;
        // Only the value 1 turns audio on; any other value leaves it off.
        this.withAudio = withAudio == 1;
        this.videoType = type;
    }

    /** The PCM fed is bitDepth (16) bit; bufferSize is the largest packet fed. */
    public void setAudioInfo(int sampleRate, int bitDepth, int channels, int bitrate, int bufferSize) {
        // bitDepth is not kept. feedAudioData advances pts by counting 2 bytes per sample per
        // channel.
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.audioBitrate = bitrate;
        this.audioBufferSize = bufferSize;
    }

    public void setOnFrameEncodedListener(OnFrameEncodedListener listener) {
        frameEncodedListener = listener;
    }

    public void setPtsProvider(PtsProvider provider) {
        ptsProvider = provider;
    }

    /** Creates the muxer and configures the codecs; a failure leaves start() returning false. */
    public void prepare() {
        try {
            // If any step fails, release runs: the codecs end up null, so start returns false, and
            // the unstarted muxer is released.
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaFormat video = MediaFormat.createVideoFormat(videoType, width, height);
            video.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            video.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
            video.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // One key frame is requested every second.
            video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            videoEncoder = MediaCodec.createEncoderByType(videoType);
            videoEncoder.configure(video, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec needs the input surface to be created after configure and before start.
            inputSurface = videoEncoder.createInputSurface();
            if (withAudio) {
                MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
                audio.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audio.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);
                // If an encoder input buffer is smaller than a packet, feedAudioData splits the
                // packet across several buffers.
                audio.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, audioBufferSize);
                audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                audioEncoder.configure(audio, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
        } catch (Exception e) {
            MDLog.e(TAG, "prepare encoder error", e);
            release();
        }
    }

    /** Starts the codecs and the video drain thread; false when a codec could not be set up. */
    public boolean start() {
        // A failed prepare leaves these encoders null.
        if (videoEncoder == null || (withAudio && audioEncoder == null)) {
            return false;
        }
        try {
            videoEncoder.start();
            if (audioEncoder != null) {
                audioEncoder.start();
            }
        } catch (Exception e) {
            MDLog.e(TAG, "start encoder error", e);
            return false;
        }
        // running is set before the thread starts so the drain loop is entered.
        running = true;
        videoDrainThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // The loop ends when running is cleared or when drainVideo sees end of stream.
                while (running && drainVideo(info)) {
                }
            }
        }, "GopVideoDrain");
        videoDrainThread.start();
        return true;
    }

    /** The surface the render line draws video frames into; null where the host has none. */
    public Surface getInputSurface() {
        return inputSurface;
    }

    /** Pushes codec parameters (the GOP bundle, e.g. "request-sync") to the video encoder. */
    public void setParameters(Bundle params) {
        if (videoEncoder != null) {
            videoEncoder.setParameters(params);
        }
    }

    /** Encodes one PCM packet (its BufferInfo gives size and pts in µs). */
    public void feedAudioData(PacketData data) {
        MediaCodec.BufferInfo info = data.getFrameBufferInfo();
        if (!running || audioEncoder == null || info == null) {
            return;
        }
        // The buffer is duplicated so the packet's own position and limit stay untouched. The
        // range is then set from the BufferInfo, whatever the packet's current position.
        ByteBuffer src = data.getFrameBuffer().duplicate();
        src.clear();
        src.position(info.offset);
        src.limit(info.offset + info.size);
        long pts = info.presentationTimeUs;
        while (src.hasRemaining()) {
            int index = audioEncoder.dequeueInputBuffer(TIMEOUT_US);
            // When no input buffer is free, pending output is drained to make room and the loop
            // retries until every byte is queued.
            if (index < 0) {
                drainAudio(0);
                continue;
            }
            ByteBuffer in = audioEncoder.getInputBuffer(index);
            in.clear();
            int n = Math.min(in.remaining(), src.remaining());
            ByteBuffer part = src.duplicate();
            part.limit(part.position() + n);
            in.put(part);
            src.position(src.position() + n);
            audioEncoder.queueInputBuffer(index, 0, n, pts, 0);
            // pts moves forward by the duration of the bytes just queued. For example, 4096 bytes
            // of stereo at 44100 Hz is 1024 frames, which gives 1024 * 1000000 / 44100 = 23219 µs
            // with integer division.
            pts += n / (2L * channels) * 1000000L / sampleRate;
        }
        // A timeout of 0 takes only output that is already ready.
        drainAudio(0);
    }

    /** Ends both streams, writes what is left and finishes the file. */
    public void release() {
        if (videoDrainThread != null) {
            try {
                // With a surface, end of input makes the encoder emit end of stream, and the drain
                // thread then stops on its own. After waiting at most 1 s, clearing running stops
                // the thread anyway, and the second join waits for it to finish.
                if (inputSurface != null) {
                    videoEncoder.signalEndOfInputStream();
                    videoDrainThread.join(1000);
                }
                running = false;
                videoDrainThread.join();
            } catch (Exception e) {
                MDLog.e(TAG, "stop video error", e);
            }
            videoDrainThread = null;
        }
        // running is also cleared when no thread ran. This keeps the final audio drain from
        // calling the listener.
        running = false;
        try {
            if (audioEncoder != null) {
                int index = audioEncoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    // The end-of-stream buffer reuses the last audio output pts. The drain then
                    // waits up to 100 ms per output until end of stream or until nothing is ready.
                    audioEncoder.queueInputBuffer(index, 0, 0, audioInfo.presentationTimeUs,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    drainAudio(TIMEOUT_US * 10);
                }
            }
        } catch (Exception e) {
            MDLog.e(TAG, "end audio error", e);
        }
        // Both codecs are released only after their drains, because the video thread has been
        // joined by this point.
        videoEncoder = releaseCodec(videoEncoder);
        audioEncoder = releaseCodec(audioEncoder);
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (muxer != null) {
            try {
                // a stream that never got its format (no video frame) is left out of the file
                if (!muxerStarted && (videoTrack >= 0 || audioTrack >= 0)) {
                    startMuxer();
                }
                if (muxerStarted) {
                    muxer.stop();
                }
                muxer.release();
            } catch (Exception e) {
                MDLog.e(TAG, "stop muxer error", e);
            }
            muxer = null;
            muxerStarted = false;
        }
    }

    /**
     * It returns null so the caller clears its own field in the same statement.
     */
    private MediaCodec releaseCodec(MediaCodec codec) {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                MDLog.e(TAG, "stop codec error", e);
            }
            codec.release();
        }
        return null;
    }

    /** Handles one output of the video encoder; false at its end of stream. */
    private boolean drainVideo(MediaCodec.BufferInfo info) {
        int index = videoEncoder.dequeueOutputBuffer(info, TIMEOUT_US);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            addTrack(true, videoEncoder.getOutputFormat());
        } else if (index >= 0) {
            // Codec config buffers are not written as samples; the muxer gets that data from the
            // output format passed to addTrack.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                PtsProvider provider = ptsProvider;
                if (provider != null) {
                    // Without a provider, the pts set by the encoder is kept.
                    info.presentationTimeUs = provider.getCurVideoFramePts();
                }
                writeSample(true, videoEncoder.getOutputBuffer(index), info);
            }
            videoEncoder.releaseOutputBuffer(index, false);
            // It returns false only on the buffer that carries end of stream.
            return (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0;
        }
        // A format change or an empty wait returns true, so the drain loop goes on.
        return true;
    }

    /** Takes every audio output ready within timeoutUs, reporting each frame while running. */
    private void drainAudio(long timeoutUs) {
        while (true) {
            int index = audioEncoder.dequeueOutputBuffer(audioInfo, timeoutUs);
            // With timeout 0, this returns as soon as no output is ready.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                addTrack(false, audioEncoder.getOutputFormat());
            } else if (index >= 0) {
                boolean end = (audioInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                if ((audioInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && audioInfo.size > 0) {
                    writeSample(false, audioEncoder.getOutputBuffer(index), audioInfo);
                    if (running && frameEncodedListener != null) {
                        // pts is given in ms, so for example 23219 µs is reported as 23.
                        frameEncodedListener.onFrameEncoded(audioInfo.presentationTimeUs / 1000);
                    }
                }
                audioEncoder.releaseOutputBuffer(index, false);
                if (end) {
                    return;
                }
            }
        }
    }

    /**
     * The video drain thread and the thread feeding audio both reach this method, so track setup
     * is serialized with writes.
     */
    private synchronized void addTrack(boolean video, MediaFormat format) {
        if (video) {
            videoTrack = muxer.addTrack(format);
        } else {
            audioTrack = muxer.addTrack(format);
        }
        // Without an audio encoder, the video format alone starts the muxer; with one, both
        // formats are needed in either order.
        if (videoTrack >= 0 && (audioEncoder == null || audioTrack >= 0)) {
            startMuxer();
        }
    }

    private synchronized void startMuxer() {
        muxer.start();
        muxerStarted = true;
        for (PendingSample sample : pendingSamples) {
            // Held samples are written in the order they arrived. Their bytes start at 0, which
            // matches the offset stored in the copied info.
            writeSample(sample.video, ByteBuffer.wrap(sample.data), sample.info);
        }
        pendingSamples.clear();
    }

    private synchronized void writeSample(boolean video, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        buffer.position(info.offset);
        buffer.limit(info.offset + info.size);
        if (muxerStarted) {
            muxer.writeSampleData(video ? videoTrack : audioTrack, buffer, info);
        } else {
            // The bytes are copied because the codec buffer is released right after this call. The
            // copied info uses offset 0 to match the new array.
            byte[] bytes = new byte[info.size];
            buffer.get(bytes);
            MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
            copy.set(0, info.size, info.presentationTimeUs, info.flags);
            pendingSamples.add(new PendingSample(video, bytes, copy));
        }
    }

    private static class PendingSample {
        final boolean video;
        final byte[] data;
        final MediaCodec.BufferInfo info;

        PendingSample(boolean video, byte[] data, MediaCodec.BufferInfo info) {
            this.video = video;
            this.data = data;
            this.info = info;
        }
    }
}
