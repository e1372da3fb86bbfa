// Stand-in for the outside library's ImageUtils: reads an image's EXIF rotation and saves bitmaps
// as JPEG files.
package com.core.glcore.util;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * The clockwise rotation (0, 90, 180 or 270) the EXIF orientation tag asks for; 0 when the
     * tag is missing. Throws when the file cannot be read.
     */
    public static int getBitmapDegree(String path) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /** Writes the bitmap as JPEG; false when the file cannot be written. */
    public static boolean saveImage(Bitmap bitmap, int quality, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Log4Cam.e("saveImage failed: " + e.getMessage());
            return false;
        }
    }
}
