// Stand-in for the outside library's BitmapPrivateProtocolUtil: saves a photo bitmap to a file as
// JPEG (quality 100). A write failure is thrown unchecked, so callers that catch report it.
package com.core.glcore.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class BitmapPrivateProtocolUtil {

    public static void saveBitmap(String path, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
