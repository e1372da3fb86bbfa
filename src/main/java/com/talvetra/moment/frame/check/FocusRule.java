/*
 * Per-frame test that returns true when the frame passes the rule.
 */
package com.talvetra.moment.frame.check;

import com.core.glcore.cv.MMCVInfo;

public interface FocusRule {

    public boolean checkFrame(MMCVInfo frame);

}
