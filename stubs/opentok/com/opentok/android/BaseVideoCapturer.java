// Stand-in for the OpenTok Android SDK's BaseVideoCapturer: the base of a publisher's video
// source; local, no media server; see README.
package com.opentok.android;

/**
 * A subclass produces frames between startCapture and stopCapture and hands each one to
 * provideByteArrayFrame; the publisher it belongs to shows it and passes it to its subscribers.
 * Frames may arrive on any thread.
 */
public abstract class BaseVideoCapturer {

    private volatile PublisherKit publisher;

    /** Starts producing frames; returns 0 on success, anything else when capture cannot start. */
    public abstract int startCapture();

    /** Stops producing frames and frees the source; returns 0 on success. */
    public abstract int stopCapture();

    void setPublisher(PublisherKit publisher) {
        this.publisher = publisher;
    }

    /**
     * Hands on one frame in NV21 layout (width x height luma bytes, then interleaved V/U at half
     * resolution). rotation (0, 90, 180 or 270) is the clockwise turn that shows the frame
     * upright; mirror asks the publisher's own view to show it mirrored, as a front camera's
     * preview is shown. The array is not copied: it must not be changed afterwards.
     */
    protected void provideByteArrayFrame(byte[] data, int width, int height, int rotation, boolean mirror) {
        PublisherKit target = publisher;
        if (target != null && data != null && width > 0 && height > 0 && data.length >= width * height * 3 / 2) {
            target.onFrame(data, width, height, rotation, mirror);
        }
    }
}
