/*
 * Draws a frame through AspectFitFilter only when the optional listener's varRecoder() returns
 * true; with no listener set, every frame is drawn.
 */
package com.talvetra.moment.recorder2;

import com.talvetra.moment.renderline.baserenderline.ListenerHelper;

public class VarRecoderFilter extends AspectFitFilter{
	
	private ListenerHelper.VarRecoderProcessListener varRecoderListener = null;

	@Override
	protected void drawFrame() {
		if (varRecoderListener != null) {
			if(!varRecoderListener.varRecoder()) {
				// not recoder this frame
				return;
			}
		}
		super.drawFrame();
	}
	
	public void setVarRecoderListener(ListenerHelper.VarRecoderProcessListener listener) {
		varRecoderListener = listener;
	}

}
