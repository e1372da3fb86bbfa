/*
 * Samples camera frames and runs two optional detectors on a private HandlerThread: a data-recycle
 * model that writes scored JPEG samples and reports them for upload, and a bareness model that
 * reports one positive hit and then unloads itself. Callers set the frame geometry with
 * setFrameParams and load models first, then pass each frame to feedFrame. feedFrame counts frames
 * for each detector, copies the chosen frame into the shared frameBuffer and posts message 1 or 2,
 * and ProcessHandler runs the matching method on the worker thread. feedFrame, both worker methods
 * and the model and geometry setters synchronize on this instance, so the geometry, detectors and
 * buffer are not changed while one of them runs.
 */
package com.talvetra.moment.mediautils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.core.glcore.cv.MMFrameInfo;
import com.core.glcore.cv.MMParamsInfo;
import com.core.glcore.datadot.DataDotUtils;
import com.core.glcore.util.ImageUtils;
import com.cosmos.mdlog.MDLog;
import com.talvetra.moment.config.MMCVUploadModel;
import com.talvetra.moment.config.MRecorderActions;
import com.momocv.barenessdetect.BarenessDetect;
import com.momocv.barenessdetect.BarenessDetectInfo;
import com.momocv.datarecycle.DataRecycle;
import com.momocv.datarecycle.DataRecycleInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ImageDetectProcessor
{


    /**
     * Its looper runs ProcessHandler; release quits it and drops both references.
     */
    HandlerThread processThread;
    ProcessHandler handler;

    /**
     * Frame geometry and format, set by setFrameParams and copied into every MMFrameInfo and
     * MMParamsInfo the worker builds; width also serves as the row step.
     */
    int width = 0;
    int height = 0;
    int rotateDegree = 0;
    int restoreDegree = 0;
    boolean flipedShow = false;
    int format = 0;
    /**
     * One copy of the sampled frame, shared by both detectors and reallocated only when the frame
     * length changes.
     */
    ByteBuffer frameBuffer;

    /**
     * Countdown of frames before the next bareness sample: it drops by one per frame, fires at 0
     * and resets to 22, so one frame in every 23 is checked; from the starting value the first
     * check is the 23rd frame fed.
     */
    int barenessInterval = 22;
    /**
     * The same countdown for data recycle, reset to 20, so one frame in every 21 is sampled while
     * uploads remain.
     */
    int dataRecycleInterval = 20;
    /**
     * Decremented on each type 1 result and reset to 3 on type 0. It is also reset to 3 after a
     * write attempt that finds it at 0.
     */
    int uploadCounter = 3;
    DataRecycle dataRecycler;
    String dataRecyclePath = null;
    String barenessSavePath = null;
    /**
     * Upload budget given to loadDataRecycleModel; sampling stops at 0 and each reported file uses
     * one.
     */
    int remainingUploads = 0;
    MRecorderActions.OnMMCVModelUploadListener dataRecycleListener = null;

    BarenessDetect barenessDetector;
    MRecorderActions.OnBarenessCheckListener barenessCheckListener = null;
    MRecorderActions.OnMMCVModelUploadListener barenessUploadListener = null;

    private MRecorderActions.onDotErrorListener dotErrorListener = null;


    public ImageDetectProcessor()
    {
        processThread = new HandlerThread("VideoProcessThread");
        processThread.start();
        handler = new ProcessHandler(processThread.getLooper());
    }

    public void setDataRecycleListener(MRecorderActions.OnMMCVModelUploadListener listener)
    {
        this.dataRecycleListener = listener;
    }

    public void setBarenessCheckListener(MRecorderActions.OnBarenessCheckListener listener)
    {
        this. barenessCheckListener = listener;
    }

    public void setBarenessUploadListener(MRecorderActions.OnMMCVModelUploadListener listener)
    {
        this.barenessUploadListener = listener;
    }


    /**
     * Sizes the array from available() and fills it with a single read. Returns null when the file
     * can't be opened; the finally block closes the stream on every path, after the close already
     * done in the try.
     */
    private byte[] readFileBytes(String filePath)
    {
        byte[] buffer = null;

        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(filePath);
            buffer = new byte[fis.available()];

            fis.read(buffer);
            fis.close();
        }
        catch (FileNotFoundException ex)
        {
            MDLog.i("ImageProcess", ex.toString());

        }
        catch (IOException ex)
        {
            MDLog.i("ImageProcess", ex.toString());
        }
        finally
        {
            try
            {
                if (fis != null)
                    fis.close();
            }
            catch (IOException fe)
            {
                MDLog.i("ImageProcess", fe.toString());
            }
        }

        return buffer;
    }

    /**
     * Returns true only when write and flush finish without an exception; any failure is logged
     * and gives false.
     */
    private boolean writeFileBytes(String filePath, byte[] bytes)
    {
        try (FileOutputStream outStream = new FileOutputStream(filePath))
        {
            outStream.write(bytes);
            outStream.flush();
            outStream.close();

            return true;
        }
        catch (FileNotFoundException ex)
        {
            MDLog.i("ImageProcess", ex.toString());

        }
        catch (IOException ex)
        {
            MDLog.i("ImageProcess", ex.toString());
        }
        return false;
    }


    /**
     * HandlerThread.quit drops queued messages, so samples not yet handled never run; the native
     * resources of both detectors are then freed.
     */
    public synchronized void release()
    {
        if (processThread != null)
        {
            processThread.quit();
            handler = null;
            processThread = null;
        }

        if (dataRecycler != null)
        {
            dataRecycler.Release();
            dataRecycler = null;
        }

        if (barenessDetector != null)
        {
            barenessDetector.Release();
            barenessDetector = null;
        }

        if(dotErrorListener !=null){
            dotErrorListener = null;
        }

        MDLog.i("ImageProcess", "ImageDetectProcess release !!!");
    }

    public synchronized void setFrameParams(int width, int height, int rotateDegree,
            int restoreDegree, boolean flipedShow, int format)
    {
        this.height = height;
        this.width = width;
        this.rotateDegree = rotateDegree;
        this.restoreDegree = restoreDegree;
        this.flipedShow = flipedShow;
        this.format = format;
    }

    /**
     * Returns true only when this call creates and loads a detector; with a detector already
     * present it returns false without loading. On a failed load the detector is dropped and code
     * 1015 goes to the dot error listener. The data dot flag is set on every creation attempt,
     * whether or not the load succeeded.
     */
    public synchronized boolean loadBarenessModel(String barenessModelPath)
    {
        if (barenessModelPath == null)
            return false;

        byte[] barenessModelBuffer = readFileBytes(barenessModelPath);

        if (barenessModelBuffer == null)
            return false;

        boolean loadState = false;

        if (barenessDetector == null)
        {
            barenessDetector = new BarenessDetect();

            loadState = barenessDetector.LoadModel(barenessModelBuffer);

            if (!loadState)
            {
                barenessDetector = null;

                if(dotErrorListener !=null){
                    dotErrorListener.onFail(1015,"The Bareness detect mode load failed !!!");
                }
                MDLog.e("ImageProcess", "The Bareness detect mode load failed !!!");

            }
            DataDotUtils.getInstance().getRecoderDataDotInfo().setCameraDetectBareness(true);
        }

        return loadState;
    }

    public synchronized void setBarenessSavePath(String barenessSavePath)
    {
        if (barenessSavePath == null)
            return;

        this.barenessSavePath = barenessSavePath;
    }

    /**
     * Stores the output directory and upload budget even when the model can't be read or a
     * detector already exists, and in those cases returns false. A failed load drops the detector
     * and reports code 1016.
     */
    public synchronized boolean loadDataRecycleModel(String dataRecycleModelPath, String dataRecyclePath, int remainingUploads)
    {
        if (dataRecycleModelPath == null || dataRecyclePath == null)
            return false;

        this.dataRecyclePath = dataRecyclePath;

        byte[] dataRecycleModelBuffer = readFileBytes(dataRecycleModelPath);

        boolean loadState = false;

        if (dataRecycleModelBuffer != null && dataRecycler == null)
        {
            dataRecycler = new DataRecycle();

            loadState = dataRecycler.LoadModel(dataRecycleModelBuffer);

            if (!loadState)
            {
                dataRecycler = null;

                if(dotErrorListener !=null){
                    dotErrorListener.onFail(1016,"The data recycle mode load failed !!!");
                }

                MDLog.e("ImageProcess", "The data recycle mode load failed !!!");

            }
        }

        this.remainingUploads = remainingUploads;

        return loadState;
    }

    /**
     * Runs on the caller's thread once per frame. Data recycle counts down only while its detector
     * exists and the budget is positive; bareness counts down whenever its detector exists.
     */
    public synchronized void feedFrame(byte[] data)
    {
        boolean frameCopied = false;

        if (dataRecycler != null && remainingUploads > 0)
        {
            if (dataRecycleInterval == 0)
            {
                // Reallocating when the length differs lets put take the whole array; rewind, put,
                // rewind leaves the buffer at position 0 holding the full frame.
                if (frameBuffer == null || frameBuffer.capacity() != data.length)
                    frameBuffer = ByteBuffer.allocate(data.length);

                frameBuffer.rewind();
                frameBuffer.put(data);
                frameBuffer.rewind();

                // When both countdowns reach 0 on the same frame, bareness reuses this copy
                // instead of copying again.
                frameCopied = true;

                handler.sendMessage(handler.obtainMessage(1));

                dataRecycleInterval = 20;
            } else
            {
                dataRecycleInterval--;
            }
        }

        if (barenessDetector != null)
        {
            if (barenessInterval == 0)
            {
                if (!frameCopied)
                {
                    if (frameBuffer == null || frameBuffer.capacity() != data.length)
                        frameBuffer = ByteBuffer.allocate(data.length);

                    frameBuffer.rewind();
                    frameBuffer.put(data);
                    frameBuffer.rewind();
                }

                handler.sendMessage(handler.obtainMessage(2));

                barenessInterval = 22;
            } else
            {
                barenessInterval--;
            }
        }
    }

    /**
     * Runs on the worker. The listener hears of each attempt before ProcessFrame, and a result
     * only counts when ProcessFrame succeeds and fills a non-empty image buffer.
     */
    private void runDataRecycle(MMFrameInfo frame, MMParamsInfo params)
    {
        if(dataRecycler !=null){
            DataRecycleInfo info = new DataRecycleInfo();
            if(dataRecycleListener !=null){
                dataRecycleListener.onDataRecycleCalled();
            }
            boolean result = dataRecycler.ProcessFrame(frame.getFrame(),params.getParams(),info);

            if (result && info.datum_buf_ != null && info.datum_buf_.length > 0)
            {
                if (dataRecycleListener != null)
                {
                    dataRecycleListener.onMMCVCheckStatus(info.type_);
                }
                if (remainingUploads > 0)
                {
                    if (info.type_ == 1)
                        uploadCounter--;
                    else if (info.type_ == 0)
                        uploadCounter = 3;

                    // A file is written for every non-zero type, and type 0 only resets the
                    // counter. With type 1 results the counter goes 3, 2, 1, 0 with one write
                    // each, and the write made at 0 sets it back to 3.
                    if ((uploadCounter == 0 && info.type_ == 1) || info.type_ != 0)
                    {
                        // The name joins the directory, score and an underscore, then type and
                        // timestamp with no separator: score 0.8 and type 1 give
                        // "<dir>/0.8_1<millis>.jpg".
                        String filePath = dataRecyclePath +"/" + info.score_ + "_" + info.type_ + System.currentTimeMillis() + ".jpg";
                        boolean writeState = writeFileBytes(filePath, info.datum_buf_);
                        if (writeState)
                        {
                            if (dataRecycleListener != null)
                            {
                                MMCVUploadModel uploadModel = new MMCVUploadModel();
                                uploadModel.score = info.score_;
                                uploadModel.type = info.type_;
                                uploadModel.path = filePath;

                                dataRecycleListener.onMMCVModelUploadListener(uploadModel);
                                // The budget drops only when the file was written and a listener
                                // received it.
                                remainingUploads--;
                            }
                        }

                        uploadCounter = uploadCounter == 0 ? 3 : uploadCounter;
                    }
                }
            }
        }

    }

    /**
     * Skips the frame if the budget ran out after the message was queued. data.array() is the
     * whole backing array, so the frame length is the buffer's capacity.
     */
    private synchronized void runDataRecycleFrame(ByteBuffer data)
    {
        if (remainingUploads > 0)
        {
            data.position(0);

            MMFrameInfo frame = new MMFrameInfo();
            frame.setFormat(format);
            frame.setWidth(width);
            frame.setHeight(height);
            frame.setDataPtr(data.array());
            frame.setStep_(width);
            frame.setDataLen(data.array().length);

            MMParamsInfo params = new MMParamsInfo();
            params.setRotateDegree(rotateDegree);
            params.setRestoreDegree(restoreDegree);
            params.setFlipedShow(flipedShow);
            params.setExpressionSwitch(true);

            runDataRecycle(frame, params);

        }
    }

    /**
     * Builds the frame the same way as data recycle. A hit (ret_state_ 1) notifies the check
     * listener, may save an image, and then releases the detector, so at most one hit is reported
     * per loaded model. Returns ProcessFrame's result, or false when no detector is loaded.
     */
    private synchronized boolean runBarenessFrame(ByteBuffer imageData)
    {
        MMFrameInfo frame = new MMFrameInfo();
        frame.setFormat(format);
        frame.setWidth(width);
        frame.setHeight(height);
        frame.setDataPtr(imageData.array());
        frame.setDataLen(imageData.array().length);
        frame.setStep_(width);

        MMParamsInfo params = new MMParamsInfo();
        params.setRotateDegree(rotateDegree);
        params.setRestoreDegree(restoreDegree);
        params.setFlipedShow(flipedShow);
        params.setExpressionSwitch(true);

        BarenessDetectInfo barenessInfo = new BarenessDetectInfo();

        if (barenessDetector != null)
        {
            boolean result = barenessDetector.ProcessFrame(frame.getFrame(), params.getParams(), barenessInfo);

            if (barenessInfo.ret_state_ == 1)
            {
                if (barenessCheckListener != null)
                {
                    barenessCheckListener.onBarenessChecked();
                }

                if (barenessSavePath != null)
                {
                    // The frame goes through ConvertNV21ToARGB, is copied into a width by height
                    // ARGB_8888 bitmap, rotated by restoreDegree and saved with quality 70 under a
                    // timestamped .jpg name.
                    byte[] argbData = YuvEditor.getDefault().ConvertNV21ToARGB(imageData.array(), width, height);
                    ByteBuffer byteBuffer = ByteBuffer.wrap(argbData).order(ByteOrder.BIG_ENDIAN);
                    byteBuffer.position(0);

                    Bitmap imageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    imageBitmap.copyPixelsFromBuffer(byteBuffer);

                    Matrix matrix = new Matrix();
                    matrix.postRotate(restoreDegree);
                    imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, width, height, matrix, true);

                    String filePath = barenessSavePath + "/" + System.currentTimeMillis() + ".jpg";
                    boolean saveState = ImageUtils.saveImage(imageBitmap, 70, new File(filePath));
                    if (saveState)
                    {
                        if (barenessUploadListener != null)
                        {
                            MMCVUploadModel uploadModel = new MMCVUploadModel();
                            // Bareness uploads carry a zero score and always type 1.
                            uploadModel.score = 0.0f;
                            uploadModel.type = 1;
                            uploadModel.path = filePath;

                            barenessUploadListener.onMMCVModelUploadListener(uploadModel);
                        }
                    }

                }

                barenessDetector.Release();
                barenessDetector = null;
            }

            return result;
        }


        return false;
    }

    /**
     * Takes no lock itself; loadBarenessModel does. A null path only logs.
     */
    public void startBarenessCheck(String barenessModelPath)
    {
        if (barenessModelPath != null)
        {
            loadBarenessModel(barenessModelPath);
        }

        MDLog.i("ImageProcess", "ImageDetectProcess startBarenessCheck !!!");
    }

    public synchronized void stopBarenessCheck()
    {
        if (barenessDetector != null)
        {
            barenessDetector.Release();
            barenessDetector = null;

        }

        MDLog.i("ImageProcess", "ImageDetectProcess stopBarenessCheck !!!");
    }

    public void setDotErrorListener(MRecorderActions.onDotErrorListener onDotErrorListener) {
        dotErrorListener = onDotErrorListener;
    }

    /**
     * Runs on processThread's looper: message 1 runs data recycle, 2 runs bareness, any other
     * value is ignored. Each reads frameBuffer at the time the message is handled.
     */
    class ProcessHandler extends Handler
    {

        public ProcessHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    runDataRecycleFrame(frameBuffer);
                    break;
                case 2:
                    runBarenessFrame(frameBuffer);
                    break;
                default:
                    break;
            }

        }
    }
}
