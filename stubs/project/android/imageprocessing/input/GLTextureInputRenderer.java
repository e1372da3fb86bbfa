// Stand-in for the outside GL filter library interface GLTextureInputRenderer: a node that takes
// a texture from a GLTextureOutputRenderer (the type of addTarget/removeTarget).
package project.android.imageprocessing.input;

public interface GLTextureInputRenderer {

    /** Called by the source after each draw with its output texture. */
    void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData);
}
