// Stand-in for the outside GL filter library class FrameCoverFilter; only its callback type is
// used, through which a cover frame is handed back as a bitmap.
package project.android.imageprocessing.filter.processing;

import android.graphics.Bitmap;

public class FrameCoverFilter {

    public interface CoverFrameCallback {
        void bitmapCreated(Bitmap bitmap);
    }
}
