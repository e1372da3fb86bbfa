// Stand-in for the outside bareness detector's result: ret_state_ 1 when the frame is judged bare,
// 0 otherwise.
package com.momocv.barenessdetect;

public class BarenessDetectInfo {

    public int ret_state_;
}
