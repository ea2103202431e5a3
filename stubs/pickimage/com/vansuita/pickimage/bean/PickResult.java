// Stand-in for the PickImage library's PickResult: the picked image, or why there is none; see
// README.
package com.vansuita.pickimage.bean;

import android.graphics.Bitmap;

public class PickResult {

    private final Bitmap bitmap;
    private final Exception error;

    /** Exactly one of bitmap and error is non-null. */
    public PickResult(Bitmap bitmap, Exception error) {
        this.bitmap = bitmap;
        this.error = error;
    }

    /** Null when an image was picked. */
    public Exception getError() {
        return error;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
