package com.talvetra.moment.mediautils;

/**
 * Converts NV21 frames into the byte layout of an ARGB_8888 bitmap buffer, which holds each pixel
 * as R, G, B, A bytes in memory (what Bitmap.copyPixelsFromBuffer reads).
 */
class YuvEditor {
    private static final YuvEditor DEFAULT = new YuvEditor();

    static YuvEditor getDefault() {
        return DEFAULT;
    }

    /**
     * NV21 is a full Y plane followed by V,U pairs for each 2x2 block. Colours use BT.601 full
     * range, e.g. Y 128 with U and V at 128 gives grey (128, 128, 128), alpha 255.
     */
    byte[] ConvertNV21ToARGB(byte[] nv21, int width, int height) {
        byte[] out = new byte[width * height * 4];
        int frameSize = width * height;
        for (int row = 0; row < height; row++) {
            int uvRow = frameSize + (row >> 1) * width;
            for (int col = 0; col < width; col++) {
                int y = nv21[row * width + col] & 0xFF;
                int uv = uvRow + (col & ~1);
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                int at = (row * width + col) * 4;
                out[at] = clamp(y + 1.402f * v);
                out[at + 1] = clamp(y - 0.344f * u - 0.714f * v);
                out[at + 2] = clamp(y + 1.772f * u);
                out[at + 3] = (byte) 0xFF;
            }
        }
        return out;
    }

    private static byte clamp(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }
}
