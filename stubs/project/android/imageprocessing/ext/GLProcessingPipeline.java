// Stand-in for the outside GL filter library class GLProcessingPipeline: keeps the root renderers
// of a filter graph and, once started, draws each root on every onDrawFrame (a root passes its
// texture down its targets). Filters handed to addFilterToDestroy are destroyed on the next draw,
// on the GL thread.
package project.android.imageprocessing.ext;

import java.util.ArrayList;
import java.util.List;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.input.GLTextureOutputRenderer;

public class GLProcessingPipeline {

    private final List<GLTextureOutputRenderer> rootRenderers = new ArrayList<>();
    private final List<BasicFilter> filtersToDestroy = new ArrayList<>();
    private int width;
    private int height;
    private boolean rendering;

    /** The size given to roots that have none of their own when rendering starts. */
    public void changeSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public synchronized void addRootRenderer(GLTextureOutputRenderer renderer) {
        if (!rootRenderers.contains(renderer)) {
            rootRenderers.add(renderer);
        }
    }

    public synchronized void startRendering() {
        for (GLTextureOutputRenderer root : rootRenderers) {
            if (root.getWidth() <= 0 && width > 0 && height > 0) {
                root.setRenderSize(width, height);
            }
        }
        rendering = true;
    }

    public synchronized void addFilterToDestroy(BasicFilter filter) {
        filtersToDestroy.add(filter);
    }

    /** Does nothing but the pending destroys until startRendering. */
    public synchronized void onDrawFrame() {
        destroyPending();
        if (!rendering) {
            return;
        }
        for (GLTextureOutputRenderer root : rootRenderers) {
            root.onDrawFrame();
        }
    }

    private void destroyPending() {
        for (BasicFilter filter : filtersToDestroy) {
            filter.destroy();
        }
        filtersToDestroy.clear();
    }

    /** Stops drawing and destroys the roots and the pending filters. */
    public synchronized void destroy() {
        rendering = false;
        destroyPending();
        for (GLTextureOutputRenderer root : rootRenderers) {
            root.destroy();
        }
        rootRenderers.clear();
    }
}
