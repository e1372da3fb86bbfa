// Stand-in for the outside GL filter library class YUV420pPreviewInput: a camera input for planar
// YUV420p (I420: Y plane, then U plane, then V plane, each quarter size). The U and V planes are
// interleaved as V,U pairs so that it draws as NV21PreviewInput does.
package project.android.imageprocessing.input;

import java.nio.ByteBuffer;

public class YUV420pPreviewInput extends NV21PreviewInput {

    /** The type is not needed: the planes are always interleaved as V,U. */
    @Override
    public void updateYUVBuffer(byte[] data, int type) {
        super.updateYUVBuffer(data, 0);
    }

    @Override
    protected ByteBuffer chromaPlane(byte[] data, int ySize) {
        int quarter = ySize / 4;
        byte[] vu = new byte[quarter * 2];
        for (int i = 0; i < quarter; i++) {
            vu[2 * i] = data[ySize + quarter + i];
            vu[2 * i + 1] = data[ySize + i];
        }
        return ByteBuffer.wrap(vu);
    }
}
