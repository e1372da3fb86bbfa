package com.talvetra.moment.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.cosmos.mdlog.MDLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A background thread decodes imageList entries one at a time, wrapping around, and hands each
 * result to takeNextImage. The thread starts in the constructor and runs until stop().
 */
public class ImageDecoder {
    // 解码线程
    private Thread decodeThread;
    // 解码结束
    private boolean stopped = false;
    // 同步对象
    private Object lock = new Object();
    // 下一张待解码的图片索引
    private int decodeIndex = 0;
    // 已解码的图片队列
    LinkedList<ImageItem> decodedImages = new LinkedList<>();
    // 待解码的图片列表
    List<ImageItem> imageList = new ArrayList<>();

    /**
     * Constructors
     */
    public ImageDecoder() {
        decodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                decodeLoop();
            }
        }, "imgDec");
        decodeThread.start();
    }

    /**
     * Get image decoded by decoder thread.
     * @return
     */
    public ImageItem takeNextImage() {
        synchronized (lock) {
            if (imageList.size() <= 0) {
                return null;
            }

            // Wakes the decoder so it starts on the next image before this call waits.
            lock.notifyAll();
            if (decodedImages.size() <= 0) {
                try {
                    // Waits at most 200 ms. If nothing is decoded by then, null is returned.
                    lock.wait(200);
                } catch (InterruptedException e) {
                    MDLog.printErrStackTrace("ImageMove", e);
                }
            }

            if (decodedImages.size() > 0) {
                return decodedImages.pollFirst();
            } else {
                return null;
            }
        }
    }

    /**
     * Get image at certain index
     * @param index
     * @return
     */
    public ImageItem decodeAt(int index) {
        synchronized (lock) {
            if (imageList != null && imageList.size() > 0 && index < imageList.size()) {
                return decodeImage(imageList.get(index), index);
            }
        }

        return null;
    }

    /**
     * Set images list
     * @param images
     */
    public void setImageList(List<ImageItem> images)
    {
        if (images == null) return;
        synchronized (lock) {
            // Copies the entries so later changes to the caller's list have no effect here.
            // Decoding restarts from the first image.
            imageList.clear();
            for (ImageItem it : images) {
                imageList.add(it);
            }
            decodeIndex = 0;

            if (imageList != null && images.size() > 0) {
                lock.notifyAll();
            }
        }

    }

    /**
     * Stop decoder thread
     */
    public void stop() {
        // The flag is set before notifying, so the woken loop sees it and exits.
        stopped = true;
        synchronized (lock) {
            lock.notifyAll();
        }
        if (decodedImages != null) {
            decodedImages.clear();
        }
    }

    /**
     * Reset decoder stat
     */
    public void reset() {
        synchronized (lock) {

            if (imageList != null) {
                // Drops images already decoded and restarts at the first entry. imageList is kept.
                decodedImages.clear();
            }
            decodeIndex = 0;
            lock.notifyAll();
        }
    }

    /**
     * 图片解码
     * @param item           待解码ImageItem
     * @param index          item在imageList中的位置
     * @return
     */
    private ImageItem decodeImage(ImageItem item, int index)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // 分辨率缩小
        options.inSampleSize = item.getSampleSize();
        // Decodes the full bitmap, not just its bounds.
        options.inJustDecodeBounds = false;
        // 解码
        Bitmap bmp = BitmapFactory.decodeFile(item.getPath(), options);
        if (bmp != null) {
            //旋转
            if(0 != item.getRotation()) {
                Matrix m = new Matrix();
                m.postRotate(item.getRotation());
                // A 90 or 270 degree rotation swaps the width and height of the result.
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            }
            // The index is the item's position in imageList.
            return new ImageItem(index, bmp);
        } else {
            return null;
        }
    }

    /**
     * 解码循环
     */
    private void decodeLoop()
    {
        // Failures in a row; once every image has failed, the loop waits instead of spinning.
        int failures = 0;
        while(!stopped) {
            // 如果队列里没有数据，延迟处理，降低CPU占用率.
            if (imageList == null || imageList.size() <= 0) {
                try {
                    synchronized (lock) {
                        // Sleeps until setImageList, reset or stop sends a notify.
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // 解码
            try {
                synchronized (lock) {
                    // The list may have been emptied since the check above.
                    if (imageList.size() <= 0) {
                        continue;
                    }
                    ImageItem item = decodeImage(imageList.get(decodeIndex), decodeIndex);
                    if (item != null) {
                        failures = 0;
                        decodedImages.addLast(item);
                        // Wakes a takeNextImage that is waiting for this result.
                        lock.notifyAll();
                        // 每次解码完毕, 切换到下一个索引.
                        decodeIndex = (decodeIndex + 1) % imageList.size();
                        // Produces one image per wakeup, then waits for the next takeNextImage,
                        // reset or stop.
                        lock.wait();
                    } else {
                        MDLog.e("ImageMove", "Decoder iamge [" + imageList.get(decodeIndex) + "] failed !");
                        // A failed image is skipped without waiting, so the loop moves straight on
                        // to the next one, unless all of them have failed.
                        decodeIndex = (decodeIndex + 1) % imageList.size();
                        if (++failures >= imageList.size()) {
                            failures = 0;
                            lock.wait();
                        }
                    }
                }
            } catch (InterruptedException e) {
                MDLog.e("ImageMove", "Decoder image [" + imageList.get(decodeIndex) + "] may be error !", e);
            }
        }
    }
}
