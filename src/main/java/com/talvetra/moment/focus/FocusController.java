/*
 * Chooses camera focus regions from face-detection frames and reports them through FocusListener.
 * updateFocus first lets each FocusRule claim the frame. If none does, it focuses on the first
 * face's rectangle, or on a small centre square when no face is present and centre focus is
 * enabled. lastCenterRect is shared by the face and centre paths, so focusAt fires only when
 * CameraUtil.needUpdateFocus sees a change against whichever rect was reported last.
 * startFaceFocus fires once, then waits for setCenterFocusEnabled to re-arm it.
 */
package com.talvetra.moment.focus;

import android.graphics.Rect;

import com.core.glcore.cv.MMCVInfo;
import com.core.glcore.util.CameraUtil;
import com.cosmos.mdlog.MDLog;
import com.talvetra.moment.frame.check.FocusRule;

public class FocusController {

    public interface FocusListener {
        void startFaceFocus(int previewWidth, int previewHeight, Rect faceRect, boolean autoUnlock);

        void focusAt(int previewWidth, int previewHeight, Rect focusRect, boolean autoUnlock);
    }

    private boolean centerFocusEnabled;
    private final FocusListener focusListener;

    private final FocusRule[] rules;

    private boolean needsFaceFocus = true;

    private Rect lastCenterRect = new Rect(0, 0, 0, 0);
    private Rect lastFaceRect = new Rect(0, 0, 0, 0);

    public FocusController(FocusListener listener, FocusRule... rules) {
        this.focusListener = listener;
        this.rules = rules;
    }

    public void setCenterFocusEnabled(boolean enabled) {
        this.centerFocusEnabled = enabled;
        needsFaceFocus = true;
        // Resetting to an empty rect makes the next frame compare against (0,0,0,0) rather than
        // against the last focused area.
        lastCenterRect.set(0, 0, 0, 0);
    }

    public void updateFocus(MMCVInfo info) {
        if (info == null || info.height <= 0 || info.width <= 0) {
            return;
        }
        // A rule that handles the frame stops the default focusing
        if (rules != null) {
            for (FocusRule rule : rules) {
                if (rule.checkFrame(info)) {
                    return;
                }
            }
        }
        if (info.getMaxFaceCnt() > 0) {
            if (focusListener != null) {
                if (info.getFaceAttributeInfo(0) == null) {
                    return;
                }
                float[] rect = info.getFaceAttributeInfo(0).getOrigFaceRect();
                // The face array holds x, y, width, height, and each value is truncated to int
                // before adding, so [10.7, 20.2, 100.9, 50.5] gives Rect(10, 20, 110, 70).
                Rect faceRect = new Rect((int) rect[0], (int) rect[1], (int) (rect[0]) + (int) rect[2], (int) (rect[1]) + (int) rect[3]);
                if(CameraUtil.needUpdateFocus(lastCenterRect, faceRect, 100)){
                    this.lastCenterRect = faceRect;
                    focusListener.focusAt(info.width, info.height, faceRect, true);
                }
                if (!centerFocusEnabled && needsFaceFocus && CameraUtil.needUpdateFocus(lastFaceRect, faceRect, 100)) {
                    needsFaceFocus = false;
                    this.lastFaceRect = faceRect;
                    MDLog.i("dev_user", "start face focus");
                    focusListener.startFaceFocus(info.width, info.height, faceRect, true);
                }
            }
        } else if (centerFocusEnabled && focusListener != null) {
            // w2 is half the height and h2 is half the width, and focusAt receives (height,
            // width), unlike the face path. For width 1280 and height 720: w2 is 360, h2 is 640
            // and the half-side is 90, giving Rect(270, 550, 450, 730) against a 720 by 1280
            // preview.
            int w2 = info.height >> 1;
            int h2 = info.width >> 1;
            int min = Math.min(w2, h2) / 4;
            int left = Math.max(w2 - min, 0);
            int top = Math.max(h2 - min, 0);
            int right = Math.min(w2 + min, info.height);
            int bottom = Math.min(h2 + min, info.width);
            Rect centerRect = new Rect(left, top, right, bottom);
            if(CameraUtil.needUpdateFocus(lastCenterRect, centerRect, 100)){
                this.lastCenterRect = centerRect;
                focusListener.focusAt(info.height, info.width, centerRect, true);
            }
        }
    }
}
