/*
 * Turns a list of image files into a slideshow, shown live on a surface with background music from
 * a MediaPlayer, or encoded into a video file with mixed or filler audio. Public calls post
 * Message work items to a BitmapRenderLine, and the line calls back into the handle* methods on
 * its own thread. Before each frame, handleBeforeRender sets the frame time. After each frame,
 * handleAfterRender decides, by encoded frame count or by wall-clock time, when
 * updateBitmapResource swaps in the next decoded bitmap and hands the old/new pair to the
 * transition filter. The bitmaps, the image list, needEncoderCnt and the show/transition timings
 * are shared, and getNextBitmap and the filter listener rewrite those timings. Recording runs
 * makeImageToVideo, then onRecorderStarted and handleStartRecorder, then a self-reposting audio
 * feed loop, and ends when both audio and video progress reach the end.
 */
package com.talvetra.moment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Message;

import androidx.annotation.RequiresApi;

import com.core.glcore.config.PacketData;
import com.core.glcore.config.Size;
import com.core.glcore.util.ImageUtils;
import com.cosmos.mdlog.MDLog;
import com.talvetra.moment.mediautils.AudioMixDecoder;
import com.talvetra.moment.mediautils.GopHelper;
import com.talvetra.moment.renderline.bitmap.BitmapRenderLine;
import com.talvetra.moment.renderline.baserenderline.ListenerHelper;
import com.talvetra.moment.util.ImageDecoder;
import com.talvetra.moment.util.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.filter.effect.OnTransFieldFilterChangerListener;
import project.android.imageprocessing.filter.effect.TransFilterChooser;
import project.android.imageprocessing.filter.processing.FrameCoverFilter;
import project.android.imageprocessing.inter.ProcessErrorListener;

/**
 * description: 图片合成视频的总管
 */
public class ImageMovieManager {

    /**
     * Starting value of mFilterIndex, so the first transition index the chooser reports is applied
     * unless it equals this value.
     */
    private static int FILTER_MAX_INDEX = 100;

    /**
     * All queued work goes through this render line, and it also delivers every render, status and
     * process callback handled below.
     */
    private BitmapRenderLine renderThread;

    /**
     * Replaced on the render thread by handleUpdateImageList, and compared element by element with
     * each new list in updateImageList.
     */
    private List<String> imageList;
    /**
     * One ImageItem for each path that analysisImageList handled without an exception, with its
     * sample size and rotation; handed to the decoder, and set to null by handleReleaseComplete.
     */
    private List<ImageItem> imageListInfo = new ArrayList<ImageItem>();
    private String musicPath;
    private final String moduleString = "ImageMovieManager";

    /**
     * Size the encoder is created with in handleStartRecorder; chosen in handleInitBitmap.
     */
    private Size recorderImageSize;
    /**
     * Size of the image plane pushed to the render line for preview; handleInitBitmap sets it to
     * either 540x960 or 720x1280.
     */
    private Size previewImageSize;
    /**
     * Target size for the preview surface; a null size passed to startPreview keeps this value.
     */
    private Size screenSize;

    /**
     * Bitmap currently on screen. The manager recycles it and replaces it in updateBitmapResource
     * and the reset and release paths.
     */
    private Bitmap curBitmap;
    /**
     * Previous bitmap, kept only as the source side of the running transition; recycled before
     * each swap.
     */
    private Bitmap oldBitmap;
    /**
     * Length of one image period in ms. The filter listener, getNextBitmap and
     * resetAnalysisEncoderCnt overwrite it, so frame counts depend on when they run.
     */
    private int showTimeInMs = 3000;
    /**
     * Part of each period that overlaps the next image; the first image is shown for showTimeInMs
     * minus this value.
     */
    private int transitionsTimeInMs = 1000;
    /**
     * Wall-clock ms when the current preview image started; 0 means the clock restarts on the next
     * preview frame.
     */
    private long startShowTime = 0;

    private int bitmapIndex = 0;

    private int mFilterIndex = FILTER_MAX_INDEX;

    /**
     * Surface remembered so handleInitBitmap can start a preview that was requested before
     * initialisation finished.
     */
    private Object renderSurface = null;
    /**
     * Set when startPreview runs before the first handleInitBitmap; consumed there.
     */
    private Boolean shouldStartPreview = false;

    /**
     * Becomes true after the first handleInitBitmap and false again in handleReleaseComplete.
     */
    private Boolean isInited = false;
    private MediaPlayer audioPlayer;

    /**
     * Work codes carried in Message.what and dispatched by handleWorkInRenderThread on the render
     * thread.
     */
    private final int MSG_UPDATE_IMAGELIST = 1;
    private final int MSG_RESTART_PREVIEW = 2;
    private final int MSG_CANCEL_CONVERT = 3;
    private final int MSG_UPDATE_MUSIC = 4;
    private final int MSG_ENCODER_AUDIO = 5;
    private final int MSG_LOCK_FRAME = 6;

    /**
     * Output defaults. Width and height are overwritten from recorderImageSize before the encoder
     * is created, so only fps and bitrate from setOutVideoInfo reach the encoder.
     */
    private int videoWidth = 720;
    private int videoHeight = 1280;
    private int videoFps = 25;
    private int videoBitrate = 5000000;
    /**
     * Frames rendered so far in recording mode, compared with needEncoderCnt after every frame.
     */
    private int videoEncoderCnt;
    /**
     * Number of frames the recording needs; set by analysisImageList, resetAnalysisEncoderCnt and
     * reCalculateDuration.
     */
    private int needEncoderCnt;

    /**
     * A positive value replaces the computed frame count in reCalculateDuration; 0 keeps the
     * computed count.
     */
    private int totalFrameCnt = 0; //编码的总帧数，根据这个进行每张图片的停留

    /**
     * Bounds for output sizes: analysed images are scaled to fit 720x1280, and images below
     * 540x960 pick the smaller output size.
     */
    private final static int maxWidth = 720;
    private final static int maxHeight = 1280;
    private final static int minWidth = 540;
    private final static int minHeight = 960;

    private int audioSampleRate = 44100;
    private int audioChannels = 2;
    private int mAudiobufferSize = 4096;
    private int audioBitrate = 128000;
    private int samplesPerBuffer = 1024;
    private int audioSampleBits = 16;
    /**
     * Time in µs of the next audio buffer fed to the encoder; the float step is narrowed to int on
     * each addition.
     */
    private int audioEncPtsInUs = 0;
    /**
     * Set when there is no music path, so handleEncoderAudio feeds buffers not filled from any
     * decoder.
     */
    private boolean needInsertEmptyAudioInfo = false;

    /**
     * Muxing encoder created per recording in createMediaEncoder and released on stop, cancel or
     * release.
     */
    private GopHelper mMediaEncoder;
    private AudioMixDecoder mixAudioDecoder;
    /**
     * Input surface from the encoder, added to the render line as the recording target.
     */
    private Object mVideoCodecSurface;

    private String mMediaOutPath;
    /**
     * Music range in ms; both 0 means the whole track. initAudioPlayer clamps both to the track
     * duration.
     */
    private int mixAudioStartPtsMs;
    private int mixAudioEndPtsMs;
    /**
     * Expected length of the output in ms; createAudioSource and handleEncoderAudio use it to
     * bound the audio.
     */
    private int totalMediaDurationInMs;

    /**
     * Frame times in ms, queued before each recorded frame and taken in the same order by the
     * encoder's pts provider.
     */
    private LinkedList<Long> ptsList = new LinkedList<>();

    ImageMovieManagerListener onConvertImageMovieManagerListener;
    ImageMovieManagerListener onPreviewMovieManagerListener;
    /**
     * Progress fractions; updateProgress reports the smaller of the two.
     */
    private float audioProgress = 0.0f;
    private float videoProgress = 0.0f;

    /**
     * First encoded audio pts, used as the zero point for audioProgress; -1 until a frame arrives.
     */
    private long audioFirstFramePts = -1;
    private ImageDecoder imageListDecoderManager;
    /**
     * Set by startPreview and cleared by the onStopRender callback; it also decides which listener
     * receives errors.
     */
    private Boolean isPreviewing = false;
    /**
     * While true, the first preview swap happens transitionsTimeInMs early; see handleAfterRender.
     */
    private boolean isFirstPreviewFrame = true;
    private BasicFilter effectFilter;
    private TransFilterChooser filterChooser;
    private ListenerHelper.WorkCompleteListner onCancelCompleteListener;

    //图片合成视频的一些状态
    private boolean isRenderFirstFrame = true;
    /**
     * Index of the image last taken from the decoder; used to detect the first and last images.
     */
    private int curImageIndex = 0;

    //音视频编码的结束标志变量
    private boolean videoFinished;
    /**
     * The recording stops only after both flags are true.
     */
    private boolean audioFinished;

    //片尾和片头水印
    private boolean mPostWatermark;//片尾

    private boolean mPreWatermark = false;//片头，默认没有

    private CoverFrameCallBack mCoverFrameCallBack = null;

    private boolean mLockFrame = false; //是否锁帧

    /**
     * Guards mLockFrame, so handleLockFrame, the render callbacks and disableLockFrame see a
     * consistent lock state.
     */
    private Object mlockFrameObj = new Object();

    /**
     * Serialises the body of handleAfterRender.
     */
    private Object mRenderLock = new Object();

    /**
     * Wires the three listener objects below into the render line; nothing is drawn until an image
     * list is posted and a preview or recording is started.
     */
    public ImageMovieManager() {
        renderThread = new BitmapRenderLine("BmpRenThr");
        renderThread.setOnRenderListener(onRenderListener);
        renderThread.setRenderStatusListener(bitmapRenderStatusListener);
        renderThread.setProcessStatusListener(processStatusListener);
    }

    /**
     * 更新图片集合,开始预览
     *
     * @param newImageList 图片地址的列表
     */
    public synchronized void updateImageList(List<String> newImageList) {
        // A null or empty list is ignored, and the running preview is neither paused nor changed.
        if (newImageList == null || newImageList.size() <= 0) {
            return;
        }
        // Same size and equal paths in the same order count as no change. For example, [a,b]
        // against [a,b] runs i to 2 and returns, while [a,c] breaks at i=1 and goes on to update.
        if (newImageList != null && imageList != null && newImageList.size() == imageList.size()) {
            int i = 0;
            for (i = 0; i < imageList.size(); i++) {
                if (!(newImageList.get(i).equals(imageList.get(i)))) {
                    break;
                }
            }
            if (i >= imageList.size()) {
                MDLog.i("MMEdiaSDK", "Image list is same ass current , no need update !!");
                return;
            }
        }
        // The render thread gets its own list, so later edits to the caller's list do not reach
        // it.
        List<String> tmpList = new ArrayList<>();
        for (String item : newImageList) {
            tmpList.add(item);
        }
        // Paused here and resumed by handleUpdateImageList once the new list is analysed, so no
        // frame is drawn from a half-updated state.
        pausePreview();

        Message message = new Message();
        message.what = MSG_UPDATE_IMAGELIST;
        message.obj = tmpList;
        renderThread.postWorkInRenderThread(message);
    }

    /**
     * 重新预览
     */
    public synchronized void restartPreview() {
        // Handled by handleRestartPreview on the render thread.
        sendMessage(MSG_RESTART_PREVIEW);
    }

    /**
     * Both overloads wrap a work code and optional payload in a Message for
     * handleWorkInRenderThread.
     */
    private void sendMessage(int what) {
        Message mMsg = new Message();
        mMsg.what = what;
        renderThread.postWorkInRenderThread(mMsg);
    }

    private void sendMessage(int what, Object obj) {
        Message mMsg = new Message();
        mMsg.what = what;
        mMsg.obj = obj;
        renderThread.postWorkInRenderThread(mMsg);
    }

    private void setMediaOutPath(String outPath) {
        mMediaOutPath = outPath;
    }

    /**
     * 设置音乐路径,这里一般用于预览 Note: startTime==endTime==0 means play all media
     *
     * @param path 音乐播放路径
     */
    public void setMusicPath(String path) {
        // A range of 0 to 0 plays the whole track and loops it through checkAudioPlayerPosition
        // and the completion listener.
        setMusicPath(path, 0, 0);

    }

    /**
     * 设置音乐文件，用于合成视频
     *
     * @param path           音乐文件路径
     * @param isMakingVideo: 是否用于合成视频
     */
    public void setMusicPath(String path, boolean isMakingVideo) {
        // For making video, only the fields change and no MSG_UPDATE_MUSIC is posted, so the
        // preview player is left alone; createAudioSource reads musicPath when recording starts.
        if (isMakingVideo) {
            musicPath = path;
            mixAudioStartPtsMs = 0;
            mixAudioEndPtsMs = 0;
        } else {
            setMusicPath(path, 0, 0);
        }
    }


    /**
     * 设置音乐路径
     *
     * @param path        音乐路径
     * @param startTimeMs 音乐播放开始时间ms
     * @param endTimeMs   音乐播放结束时间ms
     */
    public void setMusicPath(String path, int startTimeMs, int endTimeMs) {
        // The fields are written before the message is posted, so handleUpdateMusic reads the new
        // values on the render thread.
        musicPath = path;
        mixAudioStartPtsMs = startTimeMs;
        mixAudioEndPtsMs = endTimeMs;
        MDLog.i("MMEdiaSDK", "set Music path " + path + " startTime=" + startTimeMs + " endTimeMs=" + endTimeMs);
        sendMessage(MSG_UPDATE_MUSIC);
    }

    /**
     * 添加滤镜
     */
    public synchronized void addEffectFilter(BasicFilter filter) {
        // The render line is told only when the filter object actually changes.
        if (renderThread != null) {
            if (filter != effectFilter) {
                effectFilter = filter;
                renderThread.updateEffectFilter(effectFilter);
            }
        }
        // The field is stored even when there is no render line, so startPreview can pass it on
        // later.
        effectFilter = filter;
    }

    /**
     * 添加滤镜选择器
     */
    public synchronized void setFilterChooser(TransFilterChooser chooser) {
        // A null chooser is ignored and any previous chooser stays active.
        if (chooser == null) {
            return;
        }
        // The chooser's processing filter becomes the effect filter drawn by the render line.
        addEffectFilter(chooser.getVideoProcessFilter());
        filterChooser = chooser;
        filterChooser.setTransFieldFilterListener(new OnTransFieldFilterChangerListener() {
            @Override
            public void onTransFieldFilterChanged(int mTransFieldFilterIndex) {
                // Repeated reports of the current index change nothing.
                if (mTransFieldFilterIndex == mFilterIndex) {
                    return;
                }
                // These three transitions use a 2500 ms period with 500 ms overlap, and every
                // other transition uses 3000 and 1000. getNextBitmap resets the values each time
                // it takes an image.
                if (mTransFieldFilterIndex == TransFilterChooser.FILTER_DIFFUSION_INDEX
                        || mTransFieldFilterIndex == TransFilterChooser.FILTER_BOTTOM_TO_TOP_INDEX
                        || mTransFieldFilterIndex == TransFilterChooser.FILTER_RIGHT_TO_LEFT_INDEX) {
                    showTimeInMs = 2500;
                    transitionsTimeInMs = 500;
                } else {
                    showTimeInMs = 3000;
                    transitionsTimeInMs = 1000;
                }
                mFilterIndex = mTransFieldFilterIndex;
            }
        });
    }

    /**
     * 设置输出视频参数信息
     *
     * @param width   视频宽
     * @param height  视频高
     * @param fps     帧率
     * @param bitrate 码率
     */
    public void setOutVideoInfo(int width, int height, int fps, int bitrate) {
        // Width and height set here are replaced by recorderImageSize in handleStartRecorder; fps
        // also drives frame counts and pts.
        videoWidth = width;
        videoHeight = height;
        videoFps = fps;
        videoBitrate = bitrate;
    }

    /**
     * 设置输出音频参数信息
     *
     * @param audioSampleRate 音频采样率，默认44100
     * @param audioBitrate    比特率，默认128000
     * @param audioChannels   声道数，默认2
     */
    public void setOutAudioInfo(int audioSampleRate, int audioBitrate, int audioChannels) {
        // Used by createMediaEncoder and createAudioSource, and in the buffer timing of
        // handleEncoderAudio.
        this.audioSampleRate = audioSampleRate;
        this.audioChannels = audioChannels;
        this.audioBitrate = audioBitrate;
    }

    /**
     * 开始预览
     *
     * @param surface view的
     **/
    public synchronized void startPreview(Object surface, Size screenSize) {
        // Needs a render line and either a surface or an already known screen size.
        if (renderThread == null
                || (surface == null && this.screenSize == null)) {
            return;
        }
        // A second call while previewing is ignored, including a different surface.
        if (isPreviewing) {
            return;
        }
        renderSurface = surface;
        this.screenSize = screenSize == null ? this.screenSize : screenSize;
        //需要自动播放
        if (!isInited) {
            shouldStartPreview = true;
        } else {
            // Mode 1 is preview; handleBeforeRender and handleAfterRender treat mode 2 as
            // recording and everything else as preview timing.
            isFirstPreviewFrame = true;
            renderThread.setRenderMode(1);
            renderThread.setPreviewSurface(surface);
            renderThread.updateTargetSize(surface, this.screenSize);
            MDLog.i("MMEdiaSDK", "start preview ! curBitmap is " + (curBitmap == null ? "null" : "not null"));
            // The image size is pushed only when initialisation has produced a positive one.
            if (previewImageSize != null && previewImageSize.getWidth() > 0
                    && previewImageSize.getHeight() > 0) {
                renderThread.updateImageSize(previewImageSize);
            }
            renderThread.updateEffectFilter(effectFilter);
            renderThread.startRender();
            // Music starts from mixAudioStartPtsMs together with rendering.
            startPlayingMusic();
            isPreviewing = true;
        }
    }

    /**
     * 停止预览
     */
    public synchronized void stopPreview() {
        // Only asks the render line to stop; isPreviewing is cleared in onStopRender, and the
        // player is released only if it is currently playing.
        if (renderThread != null) {
            MDLog.i("MMEdiaSDK", "Post stop render command");
            renderThread.stopRender();
        }
        stopPlayingMusic();
    }

    /**
     * 移除预览画面
     */
    public synchronized void removeSurface(Object surface) {
        // Stops rendering and detaches the surface, but keeps the render line and decoder so a new
        // surface can be given to startPreview.
        if (renderThread != null) {
            renderThread.stopRender();
            renderThread.removeTarget(surface);
            renderSurface = null;
        }
    }

    /**
     * 释放资源
     */
    public synchronized void release() {
        // Stops preview first so the stop command is queued before the render line is released.
        if (isPreviewing) {
            stopPreview();
        }
        if (renderThread != null) {
            renderThread.release();
        }
        stopPlayingMusic();
        // A paused player is left by stopPlayingMusic, so it is released here.
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        // Cleared directly because the onStopRender callback may not arrive after release.
        isPreviewing = false;
        // Listeners are dropped so no progress, completion or error reaches the caller after
        // release.
        if (onConvertImageMovieManagerListener != null)
            onConvertImageMovieManagerListener = null;
        if (onPreviewMovieManagerListener != null)
            onPreviewMovieManagerListener = null;

        if (mCoverFrameCallBack != null) {
            mCoverFrameCallBack = null;
        }
    }

    /**
     * 更新播放窗口大小
     *
     * @param screenSize 播放窗口大小
     */
    public void updateSurfaceSize(Size screenSize) {
        // Only stored; applied on the next startPreview, or by handleRestartPreview.
        this.screenSize = screenSize;
    }

    /**
     * 将图片转化为视频
     *
     * @param outPath:输出视频路径
     * @param listener:外部监听器
     */
    public synchronized void makeImageToVideo(String outPath, ImageMovieManagerListener listener) {
        // The output path is stored even when there is no render line.
        setMediaOutPath(outPath);
        if (renderThread != null) {
            // Order matters: preview stops, mode 2 switches the frame callbacks to frame counting,
            // bitmaps are initialised if they never were, preview targets are dropped, and
            // startRecorder leads to onRecorderStarted and handleStartRecorder.
            stopPreview();
            MDLog.i("MMEdiaSDK", "Stop render and clear all target ");
            onConvertImageMovieManagerListener = listener;
            renderThread.stopRender();
            renderThread.setRenderMode(2);
            if (!isInited) {
                renderThread.postInitBitmap();
            }
            renderThread.clearAllTargets();
            renderThread.startRecorder();
        }

    }

    /**
     * 取消合成视频
     */
    public synchronized void cancelImageConvert(ListenerHelper.WorkCompleteListner cancelCompleteListener) {
        // Targets are cleared at once on the caller thread, and the recorder is cancelled later on
        // the render thread by handleCancelConvert, which then calls this listener.
        onCancelCompleteListener = cancelCompleteListener;
        Message message = new Message();
        message.what = MSG_CANCEL_CONVERT;
        if (renderThread != null) {
            renderThread.clearAllTargets();
            renderThread.postWorkInRenderThread(message);
        }
    }

    public void setOnConvertImageMovieManagerListener(ImageMovieManagerListener onConvertImageMovieManagerListener) {
        this.onConvertImageMovieManagerListener = onConvertImageMovieManagerListener;
    }

    public void setOnPreviewMovieManagerListener(ImageMovieManagerListener onPreviewMovieManagerListener) {
        this.onPreviewMovieManagerListener = onPreviewMovieManagerListener;
    }

    /**
     * 暂停预览
     */
    public synchronized void pausePreview() {
        // Unlike stopPreview, this keeps the player and render state, so resumePreview continues
        // from the same point.
        if (renderThread != null) {
            renderThread.pauseRender();
        }
        pausePlayingMusic();
    }

    /**
     * 恢复预览
     */
    public synchronized void resumePreview() {
        // The player continues from its paused position, not from the start of the range.
        if (renderThread != null) {
            renderThread.resumeRender();
        }
        resumePlayingMusic();
    }

    /**
     * Index passed to the last lockFrame call; -1 means none, and resetAllPreviewParameter and
     * disableLockFrame restore it.
     */
    int lockedFrameIndex = -1;

    /**
     * Lock frame to image movie
     *
     * @param index
     */
    public synchronized void lockFrame(int index) {
        // Locking the index already locked is ignored. disableLockFrame resets lockedFrameIndex to
        // -1 so the same index can be locked again.
        if (renderThread == null || lockedFrameIndex == index) {
            return;
        }
        MDLog.i("MMEdiaSDK", "Lock frame index is " + index);
        // Recorded before the message is queued, so quick repeated calls with the same index post
        // only one lock.
        lockedFrameIndex = index;
        // Preview stops first; handleLockFrame then sets mLockFrame, which makes both frame
        // callbacks skip their normal work.
        stopPreview();
        sendMessage(MSG_LOCK_FRAME,index);


    }

    /**
     * 重置图片内部计数
     */
    private synchronized void resetAllPreviewParameter() {
        // Recycles both bitmaps and clears the timing, so the next frame takes the first image
        // again with no previous image.
        if (oldBitmap != null && !oldBitmap.isRecycled()) {
            oldBitmap.recycle();
        }
        if (curBitmap != null && !curBitmap.isRecycled()) {
            curBitmap.recycle();
        }
        MDLog.e("MMEdiaSDK", "bitmap is recycled ");
        curBitmap = null;
        oldBitmap = null;
        // A zero start time makes the next preview frame restart the show clock.
        startShowTime = 0;
        isRenderFirstFrame = true;
        isFirstPreviewFrame = true;
        lockedFrameIndex = -1;
    }

    /**
     * Preview reset plus encoding counters and finish flags; called when a recording starts and
     * again when it stops or is cancelled.
     */
    private void resetEncodeParameter() {
        resetAllPreviewParameter();
        videoFinished = false;
        audioFinished = false;
        videoProgress = 0.0f;
        audioProgress = 0.0f;
        videoEncoderCnt = 0;
        audioEncPtsInUs = 0;
        needInsertEmptyAudioInfo = false;
    }

    /**
     * 初始化播放器播放音频
     */
    private void initAudioPlayer() throws IOException {
        // Without a music path nothing happens and any existing player is left as it is.
        if (musicPath == null) {
            return;
        }
        if (audioPlayer == null) {
            audioPlayer = new MediaPlayer();
        }
        // The play state is read before reset, so a player that was playing starts again at the
        // range start with the new source.
        boolean isPlaying = audioPlayer.isPlaying();
        audioPlayer.reset();
        audioPlayer.setDataSource(musicPath);
        // At the end of the track playback loops back to the range start.
        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != null) {
                    mp.seekTo(mixAudioStartPtsMs);
                    mp.start();
                }
            }
        });
        audioPlayer.prepare();
        if (isPlaying) {
            audioPlayer.seekTo(mixAudioStartPtsMs);
            audioPlayer.start();
        }
        // Range clamp. For a 200000 ms track, a start of 250000 becomes 0 and an end of 300000
        // becomes 200000.
        int mSongTotalDurationMs = audioPlayer.getDuration();
        if (mixAudioStartPtsMs > mSongTotalDurationMs) {
            mixAudioStartPtsMs = 0;
        }
        if (mixAudioEndPtsMs > mSongTotalDurationMs) {
            mixAudioEndPtsMs = mSongTotalDurationMs;
        }
    }

    /**
     * 开始播放音频
     */
    private void startPlayingMusic() {
        // Starting a stopped or paused player always seeks to the range start first, so this
        // restarts the range; resumePlayingMusic keeps the position instead.
        if (audioPlayer != null && !audioPlayer.isPlaying()) {
            if (mixAudioStartPtsMs >= 0) {
                audioPlayer.seekTo(mixAudioStartPtsMs);
            }
            audioPlayer.start();
        }
    }

    /**
     * 停止播放音频
     */
    private void stopPlayingMusic() {
        // Acts only on a playing player, which it stops, releases and drops; a paused player is
        // kept.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stop();
            audioPlayer.reset();
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    private void pausePlayingMusic() {
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }
    }

    private void resumePlayingMusic() {
        if (audioPlayer != null && !audioPlayer.isPlaying()) {
            audioPlayer.start();
        }
    }

    /**
     * 重置播放器的postion
     */
    private void resetAudioPlayer() {
        // Rewinds only a playing player; handleRestartPreview and initAudioPlayer handle other
        // states.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.seekTo(mixAudioStartPtsMs);
        }
    }

    /**
     * 每帧会更新音频播放器的实时位置
     */
    private void checkAudioPlayerPosition() {
        // Runs once per preview frame. With start 10000 and end 40000, a position of 40012 seeks
        // back to 10000, so the range loops. The preview listener receives the player position in
        // ms through onProgress. IllegalStateException from the player is logged and the frame
        // continues.
        try {
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                int nPtsMs = audioPlayer.getCurrentPosition();
                if (mixAudioEndPtsMs > 0 && nPtsMs >= mixAudioEndPtsMs) {
                    audioPlayer.seekTo(mixAudioStartPtsMs);
                }
                if (onPreviewMovieManagerListener != null) {
                    onPreviewMovieManagerListener.onProgress(nPtsMs);
                }
            }
        } catch (IllegalStateException e) {
            MDLog.e(moduleString, e.toString());
        }
    }

    //----------------------------------------------------------------------
    //   Internal callback list
    //----------------------------------------------------------------------
    ListenerHelper.OnRenderListener onRenderListener = new ListenerHelper.OnRenderListener() {
        @Override
        public Object beforeOnDrawFrame() {
            handleBeforeRender();
            return null;
        }

        @Override
        public void afterOnDrawFrame() {
            handleAfterRender();
        }
    };

    ListenerHelper.BitmapRenderStatusListener bitmapRenderStatusListener = new ListenerHelper.BitmapRenderStatusListener() {

        @Override
        public void onInitAllBitmap() {
            handleInitBitmap();
        }

        @Override
        public void onWorkInRenderThread(Object object) {
            handleWorkInRenderThread(object);
        }
    };

    ListenerHelper.ProcessStatusListener processStatusListener = new ListenerHelper.ProcessStatusListener() {
        @Override
        public void onStartRender() {

        }

        @Override
        public void onStopRender() {
            // The decoder is reset so the next start decodes from the beginning of the list.
            if (imageListDecoderManager != null) {
                imageListDecoderManager.reset();
            }
            // isPreviewing is cleared here, on the render side, not by stopPreview itself.
            isPreviewing = false;
        }

        @Override
        public void onReleaseComplete() {
            handleReleaseComplete();
        }

        @Override
        public void onErrorHappend(String module, int errorId, String des) {
            handleErrorHappend(module, errorId, des);
        }

        @Override
        public void onStartPreview(Object surface) {

        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onRecorderStarted() {
            // Starts encoder setup on the render thread once the recorder is running.
            handleStartRecorder();
        }

        @Override
        public void onRecorderStoped() {
            // Reached when the recorder stops after checkIsFinished or a cancel; completion is
            // reported from there.
            handleStopRecorder();
        }
    };

    /**
     * 处理每一次render之前的动作
     */
    private void handleBeforeRender() {
        //处于锁帧状态，返回
        synchronized (mlockFrameObj) {
            // While a frame is locked, neither the frame time nor the bitmap changes.
            if (mLockFrame)
                return;
        }
        // In recording the frame time is count*1000/fps ms, so at 25 fps frame 10 is 400 ms. The
        // same value is queued so the encoder later receives it as 400000 µs.
        if (renderThread.getRenderMode() == 2) {
            MDLog.i("ImageMove", "before render one frame encode cnt " + videoEncoderCnt);
            //毫秒为单位
            renderThread.setRenderPts((long) (videoEncoderCnt * (1000f / videoFps)));
            ptsList.addLast((long) (videoEncoderCnt * (1000f / videoFps)));
        } else {
            // Preview frames get no fixed time, and the music range check runs once per frame.
            renderThread.setRenderPts(-1);
            checkAudioPlayerPosition();
        }
        // The first frame after a reset takes the first image with no previous one, so the filter
        // gets the pair (null, first).
        if (isRenderFirstFrame) {
            updateBitmapResource(null);
            isRenderFirstFrame = false;
        }
    }

    /**
     * 处理每一次render结束时的一定
     */
    private void handleAfterRender() {
        //先锁帧，所有内部逻辑
        synchronized (mlockFrameObj) {
            // A locked frame keeps requesting redraws of the same image and does not count toward
            // the recording.
            if (mLockFrame) {
                renderThread.requestRender();
                return;
            }
        }
        synchronized (mRenderLock) {
            if (renderThread.getRenderMode() == 2) {
                // The count grows after each finished frame; reaching needEncoderCnt ends the
                // video side.
                videoEncoderCnt++;
                if (videoEncoderCnt < needEncoderCnt) {
                    MDLog.i("ImageMove", " index is " + bitmapIndex + " cur cnt is " + videoEncoderCnt);
                    //刷新片头，片尾和片间
                    //如果开启了片头水印,则每张显示的时间间隔均一致
                    int showTimeFrameCnt = (int) (showTimeInMs * videoFps * 1f / 1000);
                    int transTimeFrameCnt;
                    if (!mPreWatermark) {
                        transTimeFrameCnt = (int) ((showTimeInMs - transitionsTimeInMs) * videoFps * 1f / 1000);
                    } else {
                        transTimeFrameCnt = (int) (showTimeInMs * videoFps * 1f / 1000);
                    }

                    // For the last image with a post-watermark, a switch happens only where the
                    // quotient equals the list size, so the ending image is not replaced at an
                    // earlier period boundary.
                    if (mPostWatermark && curImageIndex == imageList.size() - 1) {
                        //如果开启了片尾水印。为最后一帧
                        if ((videoEncoderCnt - transTimeFrameCnt) % showTimeFrameCnt == 0 && ((videoEncoderCnt - transTimeFrameCnt) / showTimeFrameCnt) == imageList
                                .size()) {
                            // The old image is recycled here, so updateBitmapResource only moves
                            // curBitmap into the old slot.
                            if (oldBitmap != null) {
                                oldBitmap.recycle();
                                oldBitmap = null;
                            }
                            updateBitmapResource(curBitmap);
                        }
                    } else {
                        if ((videoEncoderCnt - transTimeFrameCnt) % showTimeFrameCnt == 0) {
                            if (oldBitmap != null) {
                                oldBitmap.recycle();
                                oldBitmap = null;
                            }
                            updateBitmapResource(curBitmap);
                        }
                    }

                    // The current bitmap is posted on every frame, even when no switch happened.
                    renderThread.postUpdateBitmap(curBitmap);
                    try {
                        renderThread.requestRender();
                    } catch (Exception e) {
                        MDLog.e("ImageMove", e.toString());
                    }
                    // For example, 150 of 300 needed frames gives 0.5; the reported value is the
                    // smaller of this and audioProgress.
                    videoProgress = videoEncoderCnt * 1.0f / needEncoderCnt;
                    MDLog.i("ImageMove", "after render codec data , encodecnt " + videoEncoderCnt + " audio progress "
                            + audioProgress + " video progress " + videoProgress);
                    updateProgress(audioProgress, videoProgress);
                } else {
                    // Once the count reaches the target, no further render is requested from here,
                    // and the recording stops only when audio has also finished.
                    MDLog.i("ImageMove", "audio encode render complete !");
                    videoFinished = true;
                    videoProgress = 1f;
                    updateProgress(audioProgress, videoProgress);
                    checkIsFinished();
                }
            } else {
                // Preview uses wall-clock time: the first frame after a reset only starts the
                // clock.
                if (startShowTime == 0) {
                    startShowTime = System.currentTimeMillis();
                } else {
                    /**
                     * 由于绘制时序：先绘制第一帧，再调用beforedrawframe(),再进行图片变化，随后进行图片绘制。
                     * 所以，时间计数的反馈滞后一个图片帧，所以必须加上图片变化滞留的时间，否则会出现过场页一闪而过
                     * */
                    long offsetTime = 0;
                    // With 3000/1000 ms the first swap comes after 2000 ms of real time and later
                    // swaps every 3000 ms, which matches the 50-then-75 frame pattern of
                    // recording.
                    if(isFirstPreviewFrame && !mPreWatermark)//预览时加上，以防闪现暗屏
                        offsetTime = transitionsTimeInMs;
                    long continueTime = System.currentTimeMillis() - startShowTime + offsetTime;
                    if (showTimeInMs - continueTime <= 0) {
                        if (oldBitmap != null) {
                            oldBitmap.recycle();
                            oldBitmap = null;
                        }
                        updateBitmapResource(curBitmap);
                        // The clock restarts at each swap, so a slow frame delays the following
                        // image instead of shortening it.
                        startShowTime = System.currentTimeMillis();
                        isFirstPreviewFrame = false;
                    }
                }
            }
        }
    }

    /**
     * handle get header bitmap
     */
    private void onGetHeaderBitmap() {
        // Each time image 0 comes round again, the transition filter is reset and playing music is
        // rewound to the range start, so a looping preview restarts music with the images.
        if (filterChooser != null) {
            filterChooser.reset();
        }
        resetAudioPlayer();
    }

    /**
     * 获取下一张图片
     */
    private synchronized Bitmap getNextBitmap() {
        // Returns null when there is no decoder or the decoder has no next image ready; the null
        // is passed on as the current bitmap.
        if (imageListDecoderManager != null) {
            ImageItem info = imageListDecoderManager.takeNextImage();
            if (info != null) {
                MDLog.e("MMEdiaSDK", "get next frame ! info index is " + info.getIndex());
                curImageIndex = info.getIndex();
                // Image 0 marks the start of a slideshow pass.
                if (curImageIndex == 0) {
                    onGetHeaderBitmap();
                }
                // With a post-watermark, the last image runs a 6000 ms period and the filter
                // starts the ending overlay; every other image goes back to 3000/1000, replacing
                // any shorter timing the filter listener set.
                if (mPostWatermark && curImageIndex == imageList.size() - 1) {
                    if (filterChooser != null)
                        filterChooser.startPostWatermark(true);
                    //最后一帧停留5s
                    showTimeInMs = 6000;
                    transitionsTimeInMs = 1000;
                } else {
                    if (filterChooser != null)
                        filterChooser.startPostWatermark(false);
                    showTimeInMs = 3000;
                    transitionsTimeInMs = 1000;
                }
                return info.getBitmap();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }


    /**
     * Candidate output sizes grouped by width/height ratio rounded to two decimals; filled by
     * analysisImageList.
     */
    Map<Float, List<Size>> resList = new HashMap<>();

    private void addResToMap(float wohRatio, int width, int height) {
        // For example, 0.5625 becomes 56.25, which rounds to 56 and gives 0.56; equal rounded
        // ratios share one Float key.
        wohRatio = Math.round(wohRatio * 100) * 1f / 100;
        if (resList.containsKey(wohRatio)) {
            resList.get(wohRatio).add(new Size(width, height));
        } else {
            List<Size> tmpList = new ArrayList<>();
            tmpList.add(new Size(width, height));
            resList.put(wohRatio, tmpList);
        }
    }

    /**
     * Returns a size with the most common area; when areas tie on count, the first area to reach
     * that count wins, and the size returned is the occurrence that reached it. When every area
     * appears once, the largest area is returned. An empty list gives null.
     */
    private Size findMaxSize(List<Size> dstResSet) {
        Map<Integer, Integer> resCntList = new HashMap<>();
        Size bestRes = null;
        Integer maxCnt = 0;
        Size maxSize = null;
        int maxArea = 0;
        for (Size size : dstResSet) {
            int area = size.getWidth() * size.getHeight();
            if (maxArea < area) {
                maxArea = area;
                maxSize = size;
            }
            int cnt = 0;
            if (resCntList.get(area) == null) {
                cnt = 1;
                resCntList.put(area, cnt);
            } else {
                cnt = resCntList.get(area);
                cnt++;
                resCntList.put(area, cnt);
            }
            if (cnt > maxCnt) {
                maxCnt = cnt;
                bestRes = size;
            }
        }
        if (maxCnt == 1) {
            bestRes = maxSize;
        }
        return bestRes;
    }

    private void resetAnalysisEncoderCnt() {
        // Recounts frames from the list length alone, without reading any image. At 25 fps with
        // 3000/1000 ms, four images give 50 + 3*75 = 275 frames; each float addition is narrowed
        // to int.
        needEncoderCnt = 0;
        // If the last image is current, its 6000 ms period from getNextBitmap is put back to 3000
        // before counting.
        if (curImageIndex == imageList.size() - 1) {
            showTimeInMs = 3000;
        }
        for (String path : imageList) {
            if (needEncoderCnt == 0) {
                needEncoderCnt += videoFps * ((showTimeInMs - transitionsTimeInMs) * 1f / 1000);
            } else {
                needEncoderCnt += videoFps * (showTimeInMs * 1f / 1000);
            }
        }
        // With both watermarks on, one extra show period is added, plus videoFps frames, which is
        // one more second.
        if (mPostWatermark && mPreWatermark) {
            needEncoderCnt += videoFps * (showTimeInMs * 1f / 1000);
            needEncoderCnt += videoFps;
        }
    }

    private Size analysisImageList() {
        // Reads only image bounds (inJustDecodeBounds), counts the needed frames, builds the
        // decoder items and picks a target image size.
        imageListInfo.clear();
        resList.clear();
        needEncoderCnt = 0;
        Size imageSize = new Size(0, 0);
        for (String path : imageList) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try {
                BitmapFactory.decodeFile(path, options);
                // Tracks the image with the largest area, before rotation; this is the result
                // unless a ratio group wins below.
                if (options.outWidth * options.outHeight > imageSize.getHeight() * imageSize.getWidth()) {
                    imageSize = new Size(options.outWidth, options.outHeight);
                }
                // Counting happens inside the try, so an image whose processing throws adds
                // neither frames nor an ImageItem.
                if (needEncoderCnt == 0) {
                    needEncoderCnt += videoFps * ((showTimeInMs - transitionsTimeInMs) * 1f / 1000);
                } else {
                    needEncoderCnt += videoFps * (showTimeInMs * 1f / 1000);
                }
                int sampleSize = 1;
                int degree = ImageUtils.getBitmapDegree(path);
                int width = 0;
                int height = 0;

                // For 90 and 270 degrees, width and height are swapped so the ratio describes the
                // upright image.
                if (degree == 0 || degree == 180) {
                    width = options.outWidth;
                    height = options.outHeight;
                } else if (degree == 90 || degree == 270) {
                    width = options.outHeight;
                    height = options.outWidth;
                }
                // The fit test uses the stored bounds. Larger images are scaled to 720x1280:
                // 1440x1080 at 0 degrees has ratio 1.33 > 0.5625, giving sample size 2 and
                // 720x540; 1080x2400 has ratio 0.45, giving sample size 1 and 576x1280.
                if (options.outWidth <= maxWidth && options.outHeight <= maxHeight) {
                    addResToMap(width * 1f / height, width, height);
                } else {
                    float ratio = width * 1.0f / height;
                    if (ratio > maxWidth * 1.0f / maxHeight) {
                        sampleSize = (int) (width * 1.0f / maxWidth);
                        addResToMap(ratio, maxWidth, (int) (maxWidth / ratio));
                    } else {
                        sampleSize = (int) (height * 1.0f / maxHeight);
                        addResToMap(ratio, (int) (maxHeight * ratio), maxHeight);
                    }
                }
                imageListInfo.add(new ImageItem(path, sampleSize, degree));
            } catch (Exception e) {
                MDLog.e("ImageMove", "Decoder one frame error !", e);
            }
        }
        //如果设置了片头和片尾
        if (mPostWatermark && mPreWatermark) {
            needEncoderCnt += videoFps * (showTimeInMs * 1f / 1000);
            needEncoderCnt += videoFps;
        }
        // Finds how many images the most common ratio group holds.
        int maxCnt = 0;
        for (Float key : resList.keySet()) {
            List<Size> sizeList = resList.get(key);
            if (sizeList != null && sizeList.size() > maxCnt) {
                maxCnt = sizeList.size();
            }
        }
        int bestArea = 0;
        for (Float key : resList.keySet()) {
            List<Size> sizeList = resList.get(key);
            // Only the most populated groups, and only when they hold more than one image, can
            // replace the largest-area result; between tied groups the one with the larger
            // findMaxSize area wins.
            if (sizeList.size() != maxCnt || maxCnt <= 1) {
                continue;
            }
            Size tmpSize = findMaxSize(sizeList);
            if (bestArea < tmpSize.getWidth() * tmpSize.getHeight()) {
                bestArea = tmpSize.getWidth() * tmpSize.getHeight();
                imageSize = new Size(tmpSize.getWidth(), tmpSize.getHeight());
            }
        }
        return imageSize;
    }

    /**
     * Runs both from the bitmap-init callback and from handleUpdateImageList; it re-analyses the
     * list, refills the decoder and chooses the preview and recorder sizes.
     */
    private synchronized void handleInitBitmap() {
        if (imageListDecoderManager != null) {
            imageListDecoderManager.reset();
        }
        Size imageSize = analysisImageList();

        if (imageListDecoderManager != null) {
            imageListDecoderManager.setImageList(imageListInfo);
        }
        // Duration follows from frames: 275 frames at 25 fps gives 11000 ms.
        totalMediaDurationInMs = (int) (needEncoderCnt * (1000f / videoFps));
        // Only two outputs are possible: 540x960 when the analysed size fits 720x1280 and both
        // sides are below 540x960, otherwise 720x1280. For example, 500x900 gives 540x960, while
        // 500x1000 gives 720x1280 because its height is not below 960.
        if (imageSize.getWidth() <= maxWidth && imageSize.getHeight() <= maxHeight) {
            if(imageSize.getWidth() < minWidth && imageSize.getHeight() < minHeight){
                previewImageSize = new Size(minWidth,minHeight);
                recorderImageSize = previewImageSize;
            } else {
                previewImageSize = new Size(maxWidth, maxHeight);
                recorderImageSize = new Size(maxWidth, maxHeight);
            }
        } else {
            previewImageSize = new Size(maxWidth, maxHeight);
            recorderImageSize = previewImageSize;
        }
        MDLog.i("MMEdiaSDK", "init bitmap size " + previewImageSize.toString() + " post update image size cur bitmap is " + (curBitmap == null ? "null" : "not null"));
        renderThread.updateImageSize(previewImageSize);
        // The first initialisation starts any preview requested earlier; later ones restart
        // rendering and music directly.
        if (!isInited) {
            isInited = true;
            if (shouldStartPreview) {
                shouldStartPreview = false;
                if (renderSurface != null) {
                    startPreview(renderSurface, screenSize);
                }
            }
        } else {
            MDLog.i("MMEdiaSDK", "Already inited !");
            renderThread.startRender();
            startPlayingMusic();
        }
    }

    //----------------------------------------------------------------------
    //   render thread command zone
    //----------------------------------------------------------------------
    private void handleUpdateImageList(Message msg) {
        if (msg.obj == null) {
            return;
        }
        // The payload is the copy made in updateImageList.
        imageList = (List<String>) msg.obj;
        if (imageListDecoderManager == null) {
            imageListDecoderManager = new ImageDecoder();
        } else {
            imageListDecoderManager.reset();
        }
        if (imageList != null) {
            MDLog.i("MMEdiaSDK", "handle init bitmap in update Image list list size is " + imageList.size());
            // Rebuilds sizes, frame counts and decoder items for the new list before the first
            // frame takes an image.
            handleInitBitmap();
            startShowTime = 0;
        }
        if (filterChooser != null) {
            filterChooser.reset();
        }
        // Done after initialisation, so the first rendered frame takes image 0 of the new list.
        resetAllPreviewParameter();
        // Undoes the pause made in updateImageList.
        resumePreview();
    }

    /**
     * Sets the recording length before the encoder and audio source are built.
     */
    private void reCalculateDuration() {
        resetAnalysisEncoderCnt();
        totalMediaDurationInMs = (int) (needEncoderCnt * (1000f / videoFps));
        if (imageList != null && imageList.size() > 0) {
            int size = imageList.size();
            //不允许有水印时的计算方式
            if (!(mPreWatermark && mPostWatermark)) {
                // Without both watermarks: n periods minus overlap, plus n-1 overlaps. Four images
                // at 3000/1000 ms give 4*2000 + 3*1000 = 11000 ms, that is 275 frames at 25 fps.
                totalMediaDurationInMs = size * (showTimeInMs - transitionsTimeInMs) + (size - 1) * transitionsTimeInMs;
            }
            needEncoderCnt = (int) (videoFps * totalMediaDurationInMs * 1f / 1000);
        }
        // A frame count given through setTotalFrameCnt overrides everything above, and the
        // duration follows from it.
        if (totalFrameCnt > 0) {
            needEncoderCnt = totalFrameCnt;
            totalMediaDurationInMs = (int) (needEncoderCnt * (1000f / videoFps));
        }
    }

    /**
     * 传入视频的总帧数
     *
     * @param videoTotalFrameCnt
     */
    public void setTotalFrameCnt(int videoTotalFrameCnt) {
        totalFrameCnt = videoTotalFrameCnt;
    }

    /**
     * The manager owns the decoded bitmaps. The previous oldBitmap is recycled, lastBitmap (the
     * current one, or null for the first frame) becomes old, and the next is taken. The filter
     * gets the (old, new) pair for the transition.
     */
    private void updateBitmapResource(Bitmap lastBitmap) {
        if (oldBitmap != null && !oldBitmap.isRecycled()) {
            oldBitmap.recycle();
            oldBitmap = null;
        }
        oldBitmap = lastBitmap;
        // Can be null when the decoder has nothing ready; the null still goes to the filter and
        // the render line.
        curBitmap = getNextBitmap();
        updateFilterSource(oldBitmap, curBitmap);
        renderThread.postUpdateBitmap(curBitmap);
    }

    /**
     * Rebuilds the player from musicPath, refills the decoder from the last analysis and resets
     * the bitmaps, so the slideshow starts again from image 0.
     */
    private synchronized void handleRestartPreview() {
        stopPlayingMusic();
        MDLog.i("MMEdiaSDK", "handle restart preview !!");
        try {
            initAudioPlayer();
        } catch (IOException e) {
            MDLog.e("ImageMove", "Init audio player error ", e);
            // A player failure is reported with id 2, and the restart still goes on without music.
            handleErrorHappend("ImageMovieManager", 2, "Init audio Player error");
        }
        resetAnalysisEncoderCnt();
        if (imageListDecoderManager == null) {
            imageListDecoderManager = new ImageDecoder();
        } else {
            imageListDecoderManager.reset();
        }
        imageListDecoderManager.setImageList(imageListInfo);
        resetAllPreviewParameter();
        if (filterChooser != null) {
            filterChooser.reset();
        }
        // If a preview is already running, only the music is restarted, and the image reset above
        // takes effect on the next frame.
        if (!isPreviewing) {
            startPreview(renderSurface, screenSize);
        } else {
            startPlayingMusic();
        }
    }

    private synchronized void handleCancelConvert() {
        if (renderThread != null) {
            // The recorder is cancelled and then handled like a normal stop; onComplete fires
            // there only if both finish flags were already set.
            renderThread.cancelRecorder();
            handleStopRecorder();
            if (onCancelCompleteListener != null) {
                onCancelCompleteListener.OnWorkComplete();
            }
        }
    }

    private synchronized void handleUpdateMusic() {
        // A null path stops a playing player; otherwise the player is rebuilt and started from the
        // range start.
        if (musicPath == null) {
            stopPlayingMusic();
        } else {
            try {
                initAudioPlayer();
            } catch (IOException e) {
                MDLog.e("ImageMove", "Init audio player error ", e);
                handleErrorHappend("ImageMovieManager", 2, "Init audio Player error");
            }
            startPlayingMusic();
        }

    }

    private synchronized void handleEncoderAudio() {
        // Feeds one buffer per pass and reposts itself, until the audio time passes the media
        // duration plus 40 ms or the encoder is gone.
        if (mMediaEncoder != null && audioEncPtsInUs <= (totalMediaDurationInMs + 40) * 1000) {
            // Bytes per buffer: 1024 samples * 2 channels * 16 bits / 8 = 4096.
            int audioDataSize = (samplesPerBuffer) * audioChannels * audioSampleBits / 8;
            // Without a decoder, or with no music path, buffers not filled from any decoder are
            // fed so the audio track still covers the video.
            if (mixAudioDecoder == null || needInsertEmptyAudioInfo) {
                PacketData audio = new PacketData(audioDataSize);
                audio.setBuffInfo(audioDataSize, 0, 0, audioEncPtsInUs, 0);
                mMediaEncoder.feedAudioData(audio);
                // Each buffer advances the time by 1024 * 1000000 / 44100, about 23219 µs.
                audioEncPtsInUs += samplesPerBuffer * 1 * 1000000.0f / audioSampleRate;
            } else {
                PacketData audio = new PacketData(audioDataSize);
                // When readFrame returns false, nothing is fed and the time does not advance, so
                // the next pass retries at the same time.
                if (mixAudioDecoder.readFrame(audio.getFrameBuffer(), audioDataSize)) {
                    audio.setBuffInfo(audioDataSize, 0, 0, audioEncPtsInUs, 0);
                    mMediaEncoder.feedAudioData(audio);
                    audioEncPtsInUs += samplesPerBuffer * 1 * 1000000.0f / audioSampleRate;
                }
            }
            sendMessage(MSG_ENCODER_AUDIO);
        }
    }

    private void handleLockFrame(int index) {
        synchronized (mlockFrameObj) {
            // Decodes the requested index on demand instead of taking from the running sequence.
            ImageItem item = imageListDecoderManager.decodeAt(index);
            // Without an item, effect filter or render line, the lock does not happen and frames
            // keep running normally.
            if (item == null || effectFilter == null || renderThread == null) {
                MDLog.e("ImageMove", "Can't decode given index=" + index + " bitmap");
                return;
            }

            MDLog.i("MMEdiaSDK", "handle lock frame "+index);
            lockFrame(item.getBitmap());
            // Continuous rendering is switched off and a single frame is requested; mLockFrame is
            // set last, while the lock is still held.
            renderThread.setContinuousRender(false);
            renderThread.postUpdateBitmap(item.getBitmap());
            renderThread.requestRender();
            mLockFrame = true;
        }
    }

    private void handleWorkInRenderThread(Object object) {
        if (object == null) {
            return;
        }
        Message message = (Message) object;
        // Unknown codes are ignored.
        switch (message.what) {
            case MSG_UPDATE_IMAGELIST:
                handleUpdateImageList(message);
                break;
            case MSG_RESTART_PREVIEW:
                handleRestartPreview();
                break;
            case MSG_CANCEL_CONVERT:
                handleCancelConvert();
                break;
            case MSG_UPDATE_MUSIC:
                handleUpdateMusic();
                break;
            case MSG_ENCODER_AUDIO:
                handleEncoderAudio();
                break;
            case MSG_LOCK_FRAME:
                // The lockFrame overload that takes an int posts the index as an Integer.
                handleLockFrame((Integer) message.obj);
                break;
            default:
                break;
        }
    }

    /**
     * Runs once the render line has released; it frees the encoder, the mix decoder and the image
     * decoder, and drops the list, so a new updateImageList is needed before use.
     */
    private void handleReleaseComplete() {
        if (mMediaEncoder != null) {
            mMediaEncoder.release();
            mMediaEncoder = null;
        }
        if (mixAudioDecoder != null) {
            mixAudioDecoder.release();
            mixAudioDecoder = null;
        }
        if (imageListDecoderManager != null) {
            imageListDecoderManager.stop();
            imageListDecoderManager = null;
        }
        // Cleared so the next handleInitBitmap starts any pending preview again.
        isInited = false;
        shouldStartPreview = false;
        if (oldBitmap != null && !oldBitmap.isRecycled()) {
            oldBitmap.recycle();
        }
        oldBitmap = null;
        if (curBitmap != null && !curBitmap.isRecycled()) {
            curBitmap.recycle();
        }
        curBitmap = null;
        onPreviewMovieManagerListener = null;
        imageList = null;
        imageListInfo = null;
        stopPlayingMusic();
        if (filterChooser != null) {
            filterChooser.destroy();
        }
    }

    /**
     * Errors go to the preview listener while previewing, otherwise to the conversion listener,
     * formatted as "[module]:[des]", for example "[Encoder]:[Create encoder error !]".
     */
    private void handleErrorHappend(String module, int errorId, String des) {
        if (isPreviewing) {
            if (onPreviewMovieManagerListener != null) {
                onPreviewMovieManagerListener.onError(errorId, "[" + module + "]:[" + des + "]");
            }
        } else {
            if (onConvertImageMovieManagerListener != null) {
                onConvertImageMovieManagerListener.onError(errorId, "[" + module + "]:[" + des + "]");
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void handleStartRecorder() {
        // Counters and duration must be reset before createAudioSource, which sizes the audio
        // range from totalMediaDurationInMs.
        resetEncodeParameter();
        reCalculateDuration();
        if (filterChooser != null) {
            // Filter errors during recording go straight to the conversion listener.
            filterChooser.setProcessErrorListener(new ProcessErrorListener() {
                @Override
                public void onProcessingError(int errorType, String des) {
                    if (onConvertImageMovieManagerListener != null) {
                        onConvertImageMovieManagerListener.onError(errorType, des);
                    }
                }

                @Override
                public void onProcessingError(int errorType, String des, Exception e) {
                    if (onConvertImageMovieManagerListener != null) {
                        onConvertImageMovieManagerListener.onError(errorType, des);
                    }
                    MDLog.e("FilterProcess", "Error ocurror !! ", e);
                }
            });
            filterChooser.resetInternalStatusInEglThread();
        }
        try {
            // A failure here is reported as id 4 and the recording setup stops.
            createAudioSource();
        } catch (Exception e) {
            handleErrorHappend(moduleString, 4, "Creaate Media audio encoder error !");
            return;
        }
        try {
            // The encoder size always comes from recorderImageSize.
            videoWidth = recorderImageSize.getWidth();
            videoHeight = recorderImageSize.getHeight();
            createMediaEncoder();
            if (mixAudioDecoder != null) {
                mixAudioDecoder.start();
            }
        } catch (Exception e) {
            // Encoder or decoder start failures are reported as id 3.
            handleErrorHappend(moduleString, 3, "Creaate Media encoder error !");
            return;
        }
        MDLog.i("ImageMove", "Addcodec surface to render target and update image&screen size to [" + recorderImageSize.toString() + "]");
        // The encoder surface becomes the render target at the recorder size, then rendering
        // starts; each frame then goes through the mode-2 path.
        if (mVideoCodecSurface != null) {
            // 编码尺寸更新
            renderThread.setCodecSurface(mVideoCodecSurface);
        }
        renderThread.updateTargetSize(mVideoCodecSurface, recorderImageSize);
        renderThread.updateImageSize(recorderImageSize);
        renderThread.requestRender();
        renderThread.startRender();
        if (filterChooser != null) {
            filterChooser.reset();
        }
        // Starts the audio feed loop in handleEncoderAudio.
        sendMessage(MSG_ENCODER_AUDIO);
    }

    /**
     * Reached from onRecorderStoped and from handleCancelConvert.
     */
    private void handleStopRecorder() {
        MDLog.i("ImageMove", "Stop recorder !!");
        if (mMediaEncoder != null) {
            mMediaEncoder.release();
            mMediaEncoder = null;
        }
        if (mixAudioDecoder != null) {
            mixAudioDecoder.release();
            mixAudioDecoder = null;
        }
        // Completion is reported only when both tracks finished.
        if (videoFinished && audioFinished) {
            updateProgress(1.0f, 1.0f);
            if(onConvertImageMovieManagerListener != null){
                onConvertImageMovieManagerListener.onComplete();
            }
        }
        resetEncodeParameter();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void createMediaEncoder() {
        MDLog.i("ImageMove", "Create encoder ,Out path is [" + mMediaOutPath + "]");
        // Audio is always requested from the encoder, with 16-bit samples.
        int needAudio = 1;
        int reserved = 0;
        int audioBitDepth = 16;
        mMediaEncoder = new GopHelper();
        mMediaEncoder.setOutputPath(mMediaOutPath);
        mMediaEncoder.setVideoInfo(videoWidth, videoHeight, videoFps, videoBitrate, needAudio, reserved, GopHelper.DEFAULT_VIDEO_TYPE);
        mMediaEncoder.setAudioInfo(audioSampleRate, audioBitDepth, audioChannels, audioBitrate, mAudiobufferSize);
        // Each encoded-frame callback updates audio progress in handleOneFrameEncoded.
        mMediaEncoder.setOnFrameEncodedListener(new GopHelper.OnFrameEncodedListener() {
            @Override
            public void onFrameEncoded(long pts) {
                handleOneFrameEncoded(pts);
            }
        });
        mMediaEncoder.prepare();
        // On a failed start the encoder is released, an error with id 3 is reported and no pts
        // provider is set; handleStartRecorder still continues with mVideoCodecSurface as it was.
        if (mMediaEncoder.start()) {
            mVideoCodecSurface = mMediaEncoder.getInputSurface();
        } else {
            mMediaEncoder.release();
            mMediaEncoder = null;
            handleErrorHappend("Encoder", 3, "Create encoder error !");
            return;
        }

        // Video frame times are taken from ptsList, in the order handleBeforeRender queued them.
        mMediaEncoder.setPtsProvider(new GopHelper.PtsProvider() {
            @Override
            public long getCurVideoFramePts() {
                return handleGetCurVideoPtsInUs();
            }
        });
    }

    private void createAudioSource() {
        // Without music, no decoder is created and filler buffers are used instead.
        if (musicPath == null) {
            MDLog.i("MMEdiaSDK", "Do not have audio source, path is null");
            needInsertEmptyAudioInfo = true;
            return;
        }
        MDLog.i("MMEdiaSDK", "Create audio decoder ! file path[" + musicPath + "]");
        mixAudioDecoder = new AudioMixDecoder();
        int audioDurationMs;
        // With no end set, the whole video length is taken from the start point; otherwise end
        // minus start, for example 5000 to 20000 gives 15000 ms, and a start at or after the end
        // gives 0. Playback loops over that range.
        if (totalMediaDurationInMs > 0 && mixAudioEndPtsMs <= 0) {
            audioDurationMs = totalMediaDurationInMs;
        } else {
            //end小于start
            //start大于end
            if (mixAudioEndPtsMs - mixAudioStartPtsMs > 0)
                audioDurationMs = mixAudioEndPtsMs - mixAudioStartPtsMs;
            else
                audioDurationMs = 0;
        }
        mixAudioDecoder.setPlayRange(mixAudioStartPtsMs, audioDurationMs);
        mixAudioDecoder.setDataSource(musicPath);
        mixAudioDecoder.setLoop(true);
        mixAudioDecoder.setOutputFormat(audioSampleRate, audioChannels, 16);
    }


    /**
     * Takes the oldest queued frame time in ms and returns it in µs, for example 400 gives 400000;
     * an empty queue gives 0.
     */
    private long handleGetCurVideoPtsInUs() {
        long pts = 0;
        if (ptsList.size() > 0) {
            pts = ptsList.pollFirst();
            MDLog.i("ImageMove", " get video pts is " + pts);
            return pts * 1000;
        }
        return pts;
    }

    /**
     * Runs when either side finishes; the recorder is stopped only once both have, which leads to
     * onRecorderStoped.
     */
    private synchronized void checkIsFinished() {
        if (audioFinished && videoFinished) {
            renderThread.clearAllTargets();
            renderThread.stopRecorder();
        }
    }

    private void handleOneFrameEncoded(long pts) {
        MDLog.i("ImageMove", "Audio encode pts " + pts + " diff " + (pts - audioFirstFramePts) + " mixaudioduration " + (mixAudioEndPtsMs - mixAudioStartPtsMs)
                + " totoal duratin " + totalMediaDurationInMs);
        // The first pts becomes the zero point, so progress is measured from the first encoded
        // frame.
        if (audioFirstFramePts < 0) {
            audioFirstFramePts = pts;
        }
        audioProgress = (pts - audioFirstFramePts) * 1.0f / totalMediaDurationInMs;
        MDLog.i("ImageMove", "Audio progress " + audioProgress);
        updateProgress(audioProgress, videoProgress);
        // Audio is marked finished only once, when progress first reaches 1.
        if (audioProgress >= 1.0f && !audioFinished) {
            audioFinished = true;
            checkIsFinished();
        }
    }

    private void updateProgress(float audioProgress, float videoProgress) {
        if (onConvertImageMovieManagerListener != null) {
            // Both values are clamped to 1 and the smaller one is reported; for example, audio 0.8
            // and video 0.6 report 0.6.
            audioProgress = audioProgress > 1 ? 1 : audioProgress;
            videoProgress = videoProgress > 1 ? 1 : videoProgress;
            onConvertImageMovieManagerListener.onProgress(audioProgress > videoProgress ? videoProgress : audioProgress);
        }
    }

    private synchronized void updateFilterSource(Bitmap oldBitmap, Bitmap curBitmap) {
        MDLog.i("MMEdiaSDK", "before bitmap is " + (oldBitmap == null ? " null" : "not null") + " after is " + (curBitmap == null ? "null" : "not null"));
        if (filterChooser != null) {
            // The chooser gets the (old, new) pair that drives the transition.
            filterChooser.setTransferFieldImage(oldBitmap, curBitmap);
            filterChooser.setFrameRate(25);
        }
    }

    private synchronized void lockFrame(Bitmap curBitmap) {
        MDLog.i("MMEdiaSDK", "lock bitmap");
        if (filterChooser != null) {
            // The chooser shows this bitmap fixed until the lock is lifted.
            filterChooser.lockFrame(curBitmap);
        }
    }

    /**
     * Conversion listeners get progress as a 0 to 1 fraction, while the preview listener's
     * onProgress receives the player position in ms.
     */
    public interface ImageMovieManagerListener {
        void onProgress(float progress); //实时进度的回调

        void onComplete();

        void onError(int errorId, String des);
    }


    //设置片尾
    public void setNeedPostWatermark(boolean mPostWatermark) {
        // Read when counting frames and taking images, so it should be set before the list is
        // analysed or recording starts.
        this.mPostWatermark = mPostWatermark;
    }

    //是否设置片头水印
    public void setNeedPreWatermark(boolean mPreWatermark) {
        // Changes the first-image frame count and preview offset in handleAfterRender, and the
        // duration rules in reCalculateDuration.
        this.mPreWatermark = mPreWatermark;
    }


    /**
     * 回调封面图
     *
     * @param index
     */
    public void getCoverFrame(final String mCoverFrameSavePath, int index) {
        // Decodes on the caller thread. Nothing is reported when there is no decoder or no
        // chooser.
        if (imageListDecoderManager != null) {
            ImageItem mImageItem = imageListDecoderManager.decodeAt(index);
            if (mImageItem == null) {
                if (mCoverFrameCallBack != null) {
                    mCoverFrameCallBack.onFailed();
                }
                return;
            }
            if (filterChooser != null) {
                filterChooser.lockCoverFrame(mImageItem.getBitmap(), new FrameCoverFilter.CoverFrameCallback() {
                    @Override
                    public void bitmapCreated(Bitmap bitmap) {
                        if (bitmap == null) {
                            if (mCoverFrameCallBack != null) {
                                mCoverFrameCallBack.onFailed();
                            }
                        } else {
                            try {
                                // The name is appended directly to the given path, so "/a/b/"
                                // gives "/a/b/CoverFrame.jpg"; missing parent folders are created.
                                File mFile = new File(mCoverFrameSavePath + "CoverFrame" + ".jpg");
                                if (!mFile.exists()) {
                                    mFile.getParentFile().mkdirs();
                                    mFile.createNewFile();
                                }
                                FileOutputStream fos = new FileOutputStream(mFile);
                                try {
                                    // Written as JPEG at quality 100. Any exception while writing
                                    // reports onFailed.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                    fos.flush();
                                } finally {
                                    fos.close();
                                }
                                if (fos != null) {
                                    if (mCoverFrameCallBack != null) {
                                        mCoverFrameCallBack.onComplete();
                                    }
                                }
                            } catch (Exception e) {
                                MDLog.i("CoverFrame", "The Cover frame obtain failed !!!");
                                if (mCoverFrameCallBack != null) {
                                    mCoverFrameCallBack.onFailed();
                                }
                            }
                        }
                    }
                });
            }
        }
    }


    /**
     * 设置封面的回调
     *
     * @param mCoverFrameCallBack
     */
    public void setOnCoverFrameCallBack(CoverFrameCallBack mCoverFrameCallBack) {
        // Used by getCoverFrame and cleared on release.
        this.mCoverFrameCallBack = mCoverFrameCallBack;
    }

    /**
     * 封面回调接口
     */
    public interface CoverFrameCallBack {
        void onComplete();

        void onFailed();
    }

    /**
     * 废弃锁帧状态
     */
    public void disableLockFrame() {
        // Only these two fields change, under the lock the frame callbacks use; the render mode
        // and preview state set by lockFrame and handleLockFrame stay as they are.
        synchronized (mlockFrameObj) {
            mLockFrame = false;
            lockedFrameIndex = -1;
        }
    }
}
