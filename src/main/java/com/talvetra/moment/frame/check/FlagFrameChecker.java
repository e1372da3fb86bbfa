/*
 * Gives every frame the same answer from one switch, which stays false until setEnabled(true) is
 * called.
 */
package com.talvetra.moment.frame.check;

import com.core.glcore.cv.MMCVInfo;

public class FlagFrameChecker implements FocusRule {

    private boolean enabled = false;

    @Override
    public boolean checkFrame(MMCVInfo frame) {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
