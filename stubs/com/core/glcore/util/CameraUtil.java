// Stand-in for the outside library's CameraUtil: size rules between the camera preview and the
// view that shows it, and the focus-move test.
// - The preview is first turned by the camera rotation: 90 and 270 swap width and height.
// - rescalAspectRatio: the largest size with the target's aspect ratio that fits in the turned
//   preview (a centre crop at preview resolution); with alignTo16 both sides are rounded down to
//   multiples of 16. E.g. 1280x720 at 90 with target 720x1280 gives 720x1280; with target 720x720
//   it gives 720x720.
// - reScaleSize: the target size, scaled down (aspect kept) only when it does not fit in the
//   turned preview. E.g. 1280x720 at 90 with target 1080x1920 gives 720x1280.
// - needUpdateFocus: true when the width, height or any edge changed by more than the threshold.
package com.core.glcore.util;

import android.graphics.Rect;

import com.core.glcore.config.Size;

public class CameraUtil {

    private static Size rotate(Size size, int rotation) {
        if (rotation % 180 != 0) {
            return new Size(size.getHeight(), size.getWidth());
        }
        return size;
    }

    public static Size reScaleSize(Size preview, Size target, int rotation) {
        Size src = rotate(preview, rotation);
        float scale = Math.min(src.getWidth() * 1f / target.getWidth(), src.getHeight() * 1f / target.getHeight());
        if (scale >= 1f) {
            return target;
        }
        return new Size((int) (target.getWidth() * scale), (int) (target.getHeight() * scale));
    }

    public static Size rescalAspectRatio(Size preview, int rotation, Size target) {
        return rescalAspectRatio(preview, rotation, target, false);
    }

    public static Size rescalAspectRatio(Size preview, int rotation, Size target, boolean alignTo16) {
        Size src = rotate(preview, rotation);
        int width = src.getWidth();
        int height = src.getHeight();
        // Compare aspect ratios by cross-multiplying: a wider source is cropped in width.
        if ((long) width * target.getHeight() > (long) height * target.getWidth()) {
            width = (int) ((long) height * target.getWidth() / target.getHeight());
        } else {
            height = (int) ((long) width * target.getHeight() / target.getWidth());
        }
        if (alignTo16) {
            width &= ~15;
            height &= ~15;
        }
        return new Size(width, height);
    }

    public static boolean needUpdateFocus(Rect last, Rect current, int threshold) {
        return Math.abs(current.width() - last.width()) > threshold
                || Math.abs(current.height() - last.height()) > threshold
                || Math.abs(current.left - last.left) > threshold
                || Math.abs(current.top - last.top) > threshold
                || Math.abs(current.right - last.right) > threshold
                || Math.abs(current.bottom - last.bottom) > threshold;
    }
}
