/*
 * Draws its input texture to the default framebuffer of a separate drawing EGL context. It crops
 * the texture coordinates so the sampled region matches the output's aspect. newTextureReady
 * records the texture and a rotation-adjusted source size. When that size changes after the first
 * texture, handleSizeChange rebuilds fitTexCoords, and passShaderValues uses them once built.
 * drawFrame switches to drawContext, draws, calls the onFrameDrawn hook, swaps, then makes
 * displayContext current again.
 */
package com.talvetra.moment.recorder2;

import android.opengl.GLES20;

import com.core.glcore.gl.EGL14Wrapper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.input.GLTextureOutputRenderer;

public class AspectFitFilter extends BasicFilter implements EglContextTarget{
	EGL14Wrapper drawContext,displayContext;
	private float fitScaleX = 1f;
	private float fitScaleY = 1f;
	private float sourceWidth;
	private float sourceHeight;
	private float fittedWidth;
	private float fittedHeight;
	/**
	 * Null until the first size change; until then the base class's texture coordinates are used.
	 */
	private FloatBuffer fitTexCoords = null;

	@Override
	public void newTextureReady(int texture, GLTextureOutputRenderer source,
			boolean newData) {

        if(newData)
			markAsDirty();

        texture_in = texture;
        setWidth(source.getWidth());
        setHeight(source.getHeight());

		int sw, sh;
		if(1 == curRotation%2){// 旋转90或270度时宽高互换
			sw = source.getHeight();
			sh = source.getWidth();
		}else{
			sw = source.getWidth();
			sh = source.getHeight();
		}

		float oldHeight = sourceHeight;
		float oldWidth = sourceWidth;
		sourceHeight = sh;
		sourceWidth = sw;

		// Skipped for the first texture, when oldWidth is still 0. After that, the fit is recomputed
		// only when the rotated source size changes.
		if(oldWidth != 0 && ((int)oldHeight != sh || (int)oldWidth != sw)){
			// 如果原有值得修改，更新渲染区域
			handleSizeChange();
		}

        onDrawFrame();

		source.unlockRenderBuffer();
	}
	
	@Override
	protected void passShaderValues() {
		if(fitTexCoords != null) {

	        renderVertices.position(0);
	        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, renderVertices);
	        GLES20.glEnableVertexAttribArray(positionHandle);
	        
	        fitTexCoords.position(0);
	        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, fitTexCoords); // 8 = 2 floats x 4 bytes/float
	        GLES20.glEnableVertexAttribArray(texCoordHandle);
			
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_in);
	        GLES20.glUniform1i(textureHandle, 0);
		} else {
			super.passShaderValues();
		}
	}
	
	/**
	 * ratio is the smaller of the two source-to-output ratios, giving the largest rect of output
	 * aspect that fits in the source. Source 720x1280 and output 1080x1080 give ratios 0.667 and
	 * 1.185, so the fitted size is 720 by 720.
	 */
	private void computeFittedSize() {
		float widthRatio = 1f*sourceWidth/getWidth();
		float heightRatio = 1f*sourceHeight/getHeight();

		// 比例小的适配，对角线同比例变换
		float ratio = widthRatio < heightRatio ? widthRatio: heightRatio;

		fittedWidth = ratio * getWidth();
		fittedHeight = ratio * getHeight();
	}
	
	protected void handleSizeChange(){
		float texv[] = new float[8]; // 4 vertices x 2 coordinates
		textureVertices[curRotation].position(0);
		textureVertices[curRotation].get(texv);
		computeFittedSize();
		
		// 当摄像头rotion为90或270度时，实际width和height与显示width和height调换
		fitScaleY = fittedWidth / sourceWidth;
		fitScaleX = fittedHeight / sourceHeight;
		float marginX = (1f-fitScaleX)/2f;
		float marginY = (1f-fitScaleY)/2f;
		fitTexCoords = ByteBuffer.allocateDirect(texv.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

		// Each coordinate below 0.5 moves up by its margin and the rest move down, shrinking the
		// sampled range around the centre. With odd rotation x takes marginX and y takes marginY;
		// otherwise they swap. So in the example at rotation 0, y goes from 0 to 0.21875 and from
		// 1 to 0.78125.
		if(0!=curRotation%2){
			for(int i=0; i<4; i++){
				texv[i*2] = texv[i*2] < 0.5 ? (texv[i*2] + marginX ) : (texv[i*2] - marginX );
				texv[i*2+1] = texv[i*2+1] < 0.5 ? (texv[i*2+1] + marginY ) : (texv[i*2+1] - marginY );
			}
		}else{
			for(int i=0; i<4; i++){
				texv[i*2] = texv[i*2] < 0.5 ? (texv[i*2] + marginY ) : (texv[i*2] - marginY );
				texv[i*2+1] = texv[i*2+1] < 0.5 ? (texv[i*2+1] + marginX ) : (texv[i*2+1] - marginX );
			}
		}
		fitTexCoords.position(0);
		fitTexCoords.put(texv);
		fitTexCoords.position(0);

		super.handleSizeChange();
	}
	
	@Override
	protected void drawFrame()
    {
        // 0 means no input texture has arrived yet.
        if (this.texture_in == 0)
        {
            return;
        }

        // Blocks until earlier GL commands finish before another context becomes current and
        // samples the texture.
        GLES20.glFinish();

		if(drawContext != null){
			drawContext.makeCurrent();
		}

        // Framebuffer 0 is the current context's window surface, so this draws to drawContext's
        // surface when one is set.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        GLES20.glViewport(0, 0, getWidth(), getHeight());

        GLES20.glUseProgram(this.programHandle );

        GLES20.glClearColor(this.getBackgroundRed(), this.getBackgroundGreen(), this.getBackgroundBlue(),
                this.getBackgroundAlpha());
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT
                | GLES20.GL_COLOR_BUFFER_BIT);

        passShaderValues();

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        disableDrawArray();

        // Runs before swapBuffer, while the drawn image is still in the current surface;
        // PhotoFilter hooks its capture in here.
        onFrameDrawn();

		if(drawContext != null){
			drawContext.swapBuffer();
		}

		// Leaves displayContext current for whatever runs next on this thread.
		if(displayContext != null){
			displayContext.makeCurrent();
		}

    }

	protected void onFrameDrawn() {

	}

	@Override
	public void setEglContexts(EGL14Wrapper drawContext,
			EGL14Wrapper displayContext) {
		// Null arguments are ignored, keeping any context set earlier.
		if(drawContext != null){
			this.drawContext = drawContext;
		}
		
		if(displayContext != null){
			this.displayContext = displayContext;
		}
	}
}
