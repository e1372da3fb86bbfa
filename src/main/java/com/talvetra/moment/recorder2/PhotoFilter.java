/*
 * Captures the rendered output to a file through PhotoCapture. startCapture validates and clamps
 * the crop region, stores it in fields and requests a photo. Every drawn frame passes those fields
 * to takePhoto from the onFrameDrawn hook, and drawFrame skips drawing entirely while a capture is
 * in progress.
 */
package com.talvetra.moment.recorder2;

import com.talvetra.moment.config.MRecorderActions;
import com.talvetra.moment.util.PhotoCapture;

/**
 * 截图功能
 * 
 */
public class PhotoFilter extends AspectFitFilter {

	private PhotoCapture photoCapturer;
	
	String filePath;

	public PhotoFilter() {
		photoCapturer = new PhotoCapture();
	}


	@Override
	protected void drawFrame() {
		if (photoCapturer == null)
			return;

		if (photoCapturer.isCapturing()) {
			// 截图时，不渲染
			return;
		}

		super.drawFrame();
	}
	
	
	@Override
	protected void onFrameDrawn() {
		super.onFrameDrawn();
		photoCapturer.takePhoto(filePath, rotation, cropX, cropY, cropWidth, cropHeight);
	}

    /**
     * The crop region is in output pixels, set by startCapture and read on each onFrameDrawn.
     */
    int rotation = 0;
    int cropX = 0;
    int cropY = 0;
    int cropWidth = 0;
	int cropHeight = 0;
	
	/**
	 * @param filePath
	 *            截图文件路径
	 * @param rotation
	 *            截图旋转角度
	 * @param startX
	 *            开始截取的x点位置，左上角为0点
	 * @param startY
	 *            开始截取的y点位置，左上角为0点
	 * @param cropWidth
	 *            所要截取的宽度
	 * @param cropHeight
	 *            所要截取的高度
	 * @param isLocal
	 *            是否将截取的图像保存在本地
	 */
	public void startCapture(String filePath, int rotation, int startX, int startY, int cropWidth, int cropHeight, boolean isLocal) {
		if (photoCapturer == null || getWidth() <= 0 || getHeight() <= 0) {
			return;
		}

		if (filePath == null || filePath.length() <= 0)
			return;

		this.filePath = filePath;
		this.rotation = rotation;
		this.cropX = Math.min(Math.max(startX, 0), getWidth());
		this.cropY = Math.min(Math.max(startY, 0), getHeight());
		cropWidth = Math.min(Math.max(cropWidth, 0), getWidth());
		cropHeight = Math.min(Math.max(cropHeight, 0), getHeight());
		// cropX here is the field just clamped above. A zero width, or one that would run past the
		// edge, falls back to the rest of the row from cropX: with width 720, startX 600 and
		// cropWidth 200, cropWidth becomes 120.
		this.cropWidth = (cropWidth + cropX) <= getWidth() && cropWidth != 0 ? cropWidth : getWidth() - cropX;
		this.cropHeight = (cropHeight + cropY) <= getHeight() && cropHeight != 0 ? cropHeight : getHeight() - cropY;
		photoCapturer.requestTakePhoto(isLocal);
	}

	/**
	 * @param listener
	 *            截图监听器
	 */
	public void setOnTakePhotoListener(MRecorderActions.OnTakePhotoListener listener) {
		if (photoCapturer != null)
			photoCapturer.setTakePhotoListener(listener);
	}
	public void setOnTakePhotoInBitmapListener(MRecorderActions.OnTakePhotoInBitmapListener listener) {
		if (photoCapturer != null)
			photoCapturer.setTakePhotoBitmapListener(listener);
	}
}
