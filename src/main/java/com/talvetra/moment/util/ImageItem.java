package com.talvetra.moment.util;

import android.graphics.Bitmap;

public class ImageItem {
	// 图片分辨率缩小的倍数。
	//  只能是原分辨率的1/2/4/8…2^n
	private int sampleSize;     
	// 编号
	private int index;
	// 图片解码后的内容
	private Bitmap bitmap;
	// 图片路径
	private String path;
	//旋转角度
	private int rotation;

	/**
	 * Holds a bitmap that is already decoded. The path stays null and the rotation stays 0.
	 */
	public ImageItem(int index, Bitmap bmp) {
		this.index = index;
		this.bitmap = bmp;
		this.sampleSize = 1;
		this.path = null;
	}

	/**
	 * Holds an image that is decoded later from path. The index is 0 and the bitmap stays null;
	 * ImageDecoder returns a new item holding the decoded bitmap.
	 */
	public ImageItem(String path, int inSampleSize, int rotation) {
		this.index = 0;
		this.bitmap = null;
		this.sampleSize = inSampleSize;
		this.path = path;
		this.rotation = rotation;
	}

	public int getIndex() {
		return index;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getSampleSize() {
		return sampleSize;
	}

	public String getPath() {
		return path;
	}

	public int getRotation() {
		return rotation;
	}
}
