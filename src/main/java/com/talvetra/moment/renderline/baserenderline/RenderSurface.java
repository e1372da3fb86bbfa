/*
 * Holds a render target object of any type together with its Size, both set in the constructor and
 * read back through the two getters.
 */
package com.talvetra.moment.renderline.baserenderline;

import com.core.glcore.config.Size;

public class RenderSurface {
    Object target;
    Size size;

    public RenderSurface(Object target, Size size) {
        if (target == null || size == null) {
            new NullPointerException("Invalid argument !");
        }
        this.target = target;
        this.size = size;
    }

    public Object getTarget() {
        return target;
    }

    public Size getSize() {
        return size;
    }
}
