// Stand-in for the outside GL filter library interface ARCoreInterface: a filter that takes each
// ARCore frame and its session.
package project.android.imageprocessing.inter;

import com.google.ar.core.Frame;
import com.google.ar.core.Session;

public interface ARCoreInterface {

    void updateFrameInfo(Frame frame, Session session);
}
