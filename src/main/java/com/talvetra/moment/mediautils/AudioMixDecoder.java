package com.talvetra.moment.mediautils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.cosmos.mdlog.MDLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes a music file into 16-bit PCM in the output format set (rate and channels), taking only
 * the play range: from its start, for its duration (0 or less means to the end of the track).
 * Positions are counted in decoded frames from the start of the file, so the range does not rely
 * on seeking. With looping on, the range repeats: the file is opened again and decoded anew.
 */
public class AudioMixDecoder {
    private static final String TAG = "AudioMixDecoder";
    private static final long TIMEOUT_US = 10000;
    // decode steps tried per readFrame before it gives up for this call
    private static final int MAX_STEPS = 64;

    private String path;
    private int startMs;
    private int durationMs;
    private boolean loop;
    private int outRate = 44100;
    private int outChannels = 2;

    private MediaExtractor extractor;
    private MediaCodec decoder;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private int srcRate;
    private int srcChannels;
    private boolean inputDone;
    private boolean rangeDone;
    // source frames decoded in this pass, and output frames made from them
    private long srcFrames;
    private long outFrames;
    // converted PCM not yet handed out
    private byte[] pcm = new byte[16384];
    private int pcmSize;

    public void setPlayRange(int startMs, int durationMs) {
        this.startMs = startMs;
        this.durationMs = durationMs;
    }

    public void setDataSource(String path) {
        this.path = path;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /** Output rate and channel count; bits is 16. */
    public void setOutputFormat(int sampleRate, int channels, int bits) {
        outRate = sampleRate;
        outChannels = channels;
    }

    /** Opens the first audio track and starts its decoder. */
    public void start() throws IOException {
        openExtractor();
        MediaFormat format = extractor.getTrackFormat(extractor.getSampleTrackIndex());
        srcRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        srcChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        decoder.configure(format, null, null, 0);
        decoder.start();
    }

    private void openExtractor() throws IOException {
        if (extractor != null) {
            extractor.release();
        }
        extractor = new MediaExtractor();
        extractor.setDataSource(path);
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                extractor.selectTrack(i);
                break;
            }
        }
        if (extractor.getSampleTrackIndex() < 0) {
            throw new IOException("No audio track in " + path);
        }
        inputDone = false;
        rangeDone = false;
        srcFrames = 0;
        outFrames = 0;
    }

    /**
     * Writes exactly size bytes of PCM into dst from its start and returns true; returns false,
     * writing nothing, while that much is not decoded yet or the range has ended without looping.
     */
    public boolean readFrame(ByteBuffer dst, int size) {
        if (decoder == null) {
            return false;
        }
        try {
            for (int i = 0; i < MAX_STEPS && pcmSize < size; i++) {
                if (rangeDone) {
                    if (!loop) {
                        break;
                    }
                    openExtractor();
                    decoder.flush();
                }
                decodeStep();
            }
        } catch (Exception e) {
            MDLog.e(TAG, "decode error", e);
            return false;
        }
        if (pcmSize < size) {
            return false;
        }
        dst.clear();
        dst.put(pcm, 0, size);
        dst.flip();
        System.arraycopy(pcm, size, pcm, 0, pcmSize - size);
        pcmSize -= size;
        return true;
    }

    /** Feeds one sample to the decoder and takes one output from it. */
    private void decodeStep() {
        if (!inputDone) {
            int index = decoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                int n = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                if (n < 0) {
                    decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputDone = true;
                } else {
                    decoder.queueInputBuffer(index, 0, n, extractor.getSampleTime(), 0);
                    extractor.advance();
                }
            }
        }
        int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat format = decoder.getOutputFormat();
            srcRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            srcChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        } else if (index >= 0) {
            ByteBuffer out = decoder.getOutputBuffer(index);
            out.position(info.offset);
            out.limit(info.offset + info.size);
            convert(out.slice().order(ByteOrder.LITTLE_ENDIAN));
            decoder.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                rangeDone = true;
            }
        }
    }

    /**
     * Keeps the frames of this chunk inside the play range and converts them to the output format:
     * output frame k takes source frame k * srcRate / outRate (nearest lower), output channel c
     * takes source channel c (the last one when the source has fewer).
     */
    private void convert(ByteBuffer chunk) {
        int frames = chunk.remaining() / (2 * srcChannels);
        long first = srcFrames;
        srcFrames += frames;
        long start = (long) startMs * srcRate / 1000;
        long end = durationMs > 0 ? start + (long) durationMs * srcRate / 1000 : Long.MAX_VALUE;
        if (srcFrames >= end) {
            rangeDone = true;
        }
        while (true) {
            long src = start + outFrames * srcRate / outRate;
            if (src >= srcFrames || src >= end) {
                return;
            }
            if (pcmSize + 2 * outChannels > pcm.length) {
                byte[] bigger = new byte[pcm.length * 2];
                System.arraycopy(pcm, 0, bigger, 0, pcmSize);
                pcm = bigger;
            }
            int base = (int) (src - first) * srcChannels;
            for (int c = 0; c < outChannels; c++) {
                short s = chunk.getShort(2 * (base + Math.min(c, srcChannels - 1)));
                pcm[pcmSize++] = (byte) s;
                pcm[pcmSize++] = (byte) (s >> 8);
            }
            outFrames++;
        }
    }

    public void release() {
        if (decoder != null) {
            try {
                decoder.stop();
            } catch (Exception e) {
                MDLog.e(TAG, "stop decoder error", e);
            }
            decoder.release();
            decoder = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }
}
