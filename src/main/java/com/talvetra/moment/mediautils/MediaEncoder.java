/*
 * Abstract output for encoded samples: implementations open a url, add track formats, take samples
 * through writeSample and finish. They can report the output path through the EncoderCallback
 * stored by setListener. getStatus returns 0 unless overridden.
 */
package com.talvetra.moment.mediautils;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.List;

public abstract class MediaEncoder {
    protected EncoderCallback listener;
    public abstract boolean open(String url);
    public abstract boolean addTrack(MediaFormat mediaFormat);
    public abstract void seek(long timeMs);
    public abstract List<MediaFormat> getOutputFormats();
    public abstract int writeSample(ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo);
    public abstract void finish();
    public int getStatus(){
        return 0;
    }

    public void setListener(EncoderCallback listener) {
        this.listener = listener;
    }

    public interface EncoderCallback {
        void onOutputUrl(String path);


    }
}
