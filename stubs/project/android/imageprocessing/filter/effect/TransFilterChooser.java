// Stand-in for the outside GL filter library class TransFilterChooser: picks the transition
// between two slideshow images and owns the filter that draws it. Each setTransferFieldImage with
// an old image starts the next transition in turn (0 fade, then the three named ones) and tells
// the listener its index; over the next frameRate frames (one second) the filter blends from the
// old image to its input. lockFrame shows one image until the next transition or reset.
package project.android.imageprocessing.filter.effect;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.filter.processing.FrameCoverFilter;
import project.android.imageprocessing.inter.ProcessErrorListener;

public class TransFilterChooser {

    public static final int FILTER_DIFFUSION_INDEX = 1;
    public static final int FILTER_BOTTOM_TO_TOP_INDEX = 2;
    public static final int FILTER_RIGHT_TO_LEFT_INDEX = 3;
    private static final int FILTER_COUNT = 4;

    private final TransFieldFilter filter = new TransFieldFilter();
    private OnTransFieldFilterChangerListener transListener;
    private ProcessErrorListener errorListener;
    private int transIndex = -1;
    private int frameRate = 25;
    private boolean postWatermark;
    /** The image shown under the input: the old image of a transition, or the locked one. */
    private Bitmap shownImage;
    private boolean locked;
    private boolean imageChanged;
    private int frameCount;

    public BasicFilter getVideoProcessFilter() {
        return filter;
    }

    public void setTransFieldFilterListener(OnTransFieldFilterChangerListener listener) {
        transListener = listener;
    }

    public void setProcessErrorListener(ProcessErrorListener listener) {
        errorListener = listener;
    }

    public synchronized void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    /** While set, the filter darkens the frame where the post watermark goes. */
    public synchronized void startPostWatermark(boolean start) {
        postWatermark = start;
    }

    public void setTransferFieldImage(Bitmap oldImage, Bitmap newImage) {
        int index;
        synchronized (this) {
            shownImage = oldImage;
            locked = false;
            imageChanged = true;
            frameCount = 0;
            if (oldImage == null) {
                return;
            }
            transIndex = (transIndex + 1) % FILTER_COUNT;
            index = transIndex;
        }
        if (transListener != null) {
            transListener.onTransFieldFilterChanged(index);
        }
    }

    public synchronized void lockFrame(Bitmap bitmap) {
        shownImage = bitmap;
        locked = bitmap != null;
        imageChanged = true;
    }

    /** Locks the frame and hands back a copy of it (null when there is no bitmap). */
    public void lockCoverFrame(Bitmap bitmap, FrameCoverFilter.CoverFrameCallback callback) {
        lockFrame(bitmap);
        callback.bitmapCreated(bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false));
    }

    /** Back to the first transition, with no old or locked image. */
    public synchronized void reset() {
        transIndex = -1;
        shownImage = null;
        locked = false;
        imageChanged = true;
    }

    /** Drops the filter's GL objects; they are made again in the current EGL context. */
    public synchronized void resetInternalStatusInEglThread() {
        filter.destroy();
        imageChanged = true;
    }

    public synchronized void destroy() {
        filter.destroy();
        shownImage = null;
    }

    private class TransFieldFilter extends BasicFilter {
        int imageTexture;

        @Override
        protected void drawFrame() {
            synchronized (TransFilterChooser.this) {
                if (imageChanged && shownImage != null) {
                    upload(shownImage);
                }
                imageChanged = false;
                frameCount++;
            }
            super.drawFrame();
        }

        private void upload(Bitmap image) {
            if (image.isRecycled()) {
                if (errorListener != null) {
                    errorListener.onProcessingError(1, "transition image is recycled");
                }
                shownImage = null;
                return;
            }
            imageTexture = bindTexture(imageTexture);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
        }

        @Override
        public void destroy() {
            super.destroy();
            if (imageTexture != 0) {
                GLES20.glDeleteTextures(1, new int[]{imageTexture}, 0);
                imageTexture = 0;
            }
        }

        @Override
        protected void passShaderValues() {
            super.passShaderValues();
            float progress;
            synchronized (TransFilterChooser.this) {
                // 0 shows only the old or locked image, 1 only the input.
                progress = shownImage == null ? 1f : locked ? 0f : Math.min(1f, (float) frameCount / frameRate);
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, imageTexture);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(programHandle, "shownImage"), 1);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(programHandle, "progress"), progress);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(programHandle, "mode"), Math.max(transIndex, 0));
            GLES20.glUniform1f(GLES20.glGetUniformLocation(programHandle, "watermark"), postWatermark ? 1f : 0f);
        }

        @Override
        protected String getFragmentShader() {
            return "precision mediump float;\n"
                    + "varying vec2 textureCoordinate;\n"
                    + "uniform sampler2D inputImageTexture0;\n"
                    + "uniform sampler2D shownImage;\n"
                    + "uniform float progress;\n"
                    + "uniform int mode;\n"
                    + "uniform float watermark;\n"
                    + "void main() {\n"
                    + "  vec2 uv = textureCoordinate;\n"
                    + "  float edge = mode == 1 ? fract(sin(dot(uv, vec2(12.9, 78.2))) * 43758.5)\n"
                    + "      : mode == 2 ? uv.y : mode == 3 ? 1.0 - uv.x : 0.0;\n"
                    + "  float t = mode == 0 ? progress : step(edge, progress);\n"
                    + "  vec4 c = mix(texture2D(shownImage, uv), texture2D(inputImageTexture0, uv), t);\n"
                    + "  if (watermark > 0.5 && uv.y < 0.1) c.rgb *= 0.5;\n"
                    + "  gl_FragColor = c;\n"
                    + "}";
        }
    }
}
