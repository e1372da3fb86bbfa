/*
 * Drives bitmap rendering on a render line: public post methods store data and queue numbered
 * commands, which handleMessage dispatches to the bitmap renderer or the status listener. In mode
 * 1, a java.util.Timer started on start or timer resume calls requestRender at a fixed interval,
 * and stop or pause cancels it. onSetup lazily creates one BitmapRender and registers it with the
 * base line.
 */
package com.talvetra.moment.renderline.bitmap;

import android.graphics.Bitmap;
import android.os.Message;

import com.cosmos.mdlog.MDLog;
import com.talvetra.moment.render.BitmapRender;
import com.talvetra.moment.renderline.baserenderline.ListenerHelper;
import com.talvetra.moment.renderline.baserenderline.BaseRenderLine;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Bitmap RenderLine
 *
 */
public class BitmapRenderLine extends BaseRenderLine {

	private Timer timer;
	private int frameRate = 25;

	private int frameInterval = 0;

	private Bitmap bitmap;
	private ListenerHelper.BitmapRenderStatusListener renderStatusListener;

	private int renderMode;

	private BitmapRender renderer;

	public BitmapRenderLine(String name) {
		super(name);
		initialize(null);
	}

	/**
	 * Set the mode before starting, or the timer never runs. Mode 1 sets the interval to 1000 / 25
	 * = 40 ms; other modes leave it at 0, and startTimer then schedules nothing.
	 */
	public void setRenderMode(int mode) {

		this.renderMode = mode;

		// 1: timer driven, 2: counter driven
		if (mode == 1) {
			frameInterval = 1000 / frameRate;
		} else if (mode == 2) {
			MDLog.i("MMEdiaSDK", "Set render mode to COUNTER");
		}
	}

	public void postUpdateBitmap(Bitmap _bitmap) {

		MDLog.i("MMEdiaSDK", "post update  bitmap command bmp is " + (_bitmap == null ? "null" : "not null"));
		// Only the latest bitmap is kept. If two posts arrive before command 1 is handled, both
		// handlings apply the second bitmap. A null bitmap is stored but skipped when handled.
		this.bitmap = _bitmap;
		sendCommand(1);
	}

	public void setRenderStatusListener(ListenerHelper.BitmapRenderStatusListener listener) {

		this.renderStatusListener = listener;
	}

	public void postInitBitmap() {

		sendCommand(2);
	}

	public void postWorkInRenderThread(Object data) {

		sendCommand(3, data);
	}

	@Override
	protected void handleMessage(Message msg) {
		super.handleMessage(msg);

		switch (msg.what) {
			case 1:
				handleUpdateBitmap();
				break;
			case 2:
				handleInitBitmap();
				break;
			case 3:
				handleWorkInRenderThread(msg.obj);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onSetup() {

		// The null check keeps repeated setups from creating a second renderer.
		if (renderer == null) {
			renderer = new BitmapRender();
			renderer.startRendering();
			setRender(renderer);
		}
	}

	protected void handleUpdateBitmap() {
		MDLog.i("MMEdiaSDK", "handle update bitmap");
		if (renderer != null && (bitmap != null)) {
			renderer.setBitmap(bitmap);
		}
	}

	protected void handleInitBitmap() {
		MDLog.i("MMEdiaSDK", "handle init bitmap");
		if (renderStatusListener != null) {
			renderStatusListener.onInitAllBitmap();
		}
	}

	protected void handleWorkInRenderThread(Object data) {

		if (renderStatusListener != null) {
			renderStatusListener.onWorkInRenderThread(data);
		}
	}

	@Override
	protected void onStart() {

		super.onStart();
		startTimer();
	}

	@Override
	protected void onStop() {

		super.onStop();
		stopTimer();
	}

	@Override
	protected void onPauseTimer() {
		stopTimer();
	}

	@Override
	protected void onResumeTimer() {
		startTimer();
	}

	/**
	 * Starts at 0, so the first logged cycle shows the full current time in milliseconds rather
	 * than an interval.
	 */
	long lastRenderTime = 0;

	protected void onTimerTick() {

		MDLog.i("MMEdiaSDK", "post render target by timer , timer cycle is " + (System.currentTimeMillis() - lastRenderTime));

		lastRenderTime = System.currentTimeMillis();
		requestRender();
	}

	public int getRenderMode() {
		return renderMode;
	}

	private void startTimer() {
		if (renderMode == 1 && timer == null) {
			timer = new Timer();
			// The first tick fires immediately, then every frameInterval ms on the timer's own
			// thread.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					onTimerTick();
				}
			}, 0, frameInterval);
		}
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			// A cancelled Timer cannot be rescheduled, so clearing it lets startTimer create a
			// fresh one on resume.
			timer = null;
		}
	}

}
