// Stand-in for the outside GL filter library class BasicFilter: a node that takes its source's
// texture as texture_in, follows the source's size unless a render size was set, and redraws
// only when marked dirty (new data), then passes its own texture down to its targets.
package project.android.imageprocessing.filter;

import project.android.imageprocessing.input.GLTextureInputRenderer;
import project.android.imageprocessing.input.GLTextureOutputRenderer;

public abstract class BasicFilter extends GLTextureOutputRenderer implements GLTextureInputRenderer {

    private boolean dirty;

    protected void markAsDirty() {
        dirty = true;
    }

    @Override
    public void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData) {
        if (newData) {
            markAsDirty();
        }
        texture_in = texture;
        setWidth(source.getWidth());
        setHeight(source.getHeight());
        onDrawFrame();
    }

    /** Draws and feeds the targets only when there is new data. */
    @Override
    public void onDrawFrame() {
        if (dirty) {
            dirty = false;
            super.onDrawFrame();
        }
    }
}
