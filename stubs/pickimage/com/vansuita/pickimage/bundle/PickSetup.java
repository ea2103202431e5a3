// Stand-in for the PickImage library's PickSetup: the picker's options; see README.
package com.vansuita.pickimage.bundle;

public class PickSetup {

    private int maxSize = 0;

    /** The longest side, in pixels, of the bitmap handed back; 0 keeps the image's own size. */
    public PickSetup setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public int getMaxSize() {
        return maxSize;
    }

    /** Accepted and not used: the system picker takes no such option. */
    public PickSetup setFlip(boolean flip) {
        return this;
    }
}
