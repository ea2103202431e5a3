// Stand-in for the OpenTok Android SDK's Publisher: a PublisherKit built from a name and a video
// capturer; local, no media server; see README.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    /** Capture sizes a capturer may be asked for. */
    public enum CameraCaptureResolution { MEDIUM }

    /** Capture rates a capturer may be asked for. */
    public enum CameraCaptureFrameRate { FPS_30 }

    public static class Builder {

        private final Context context;
        private String name;
        private BaseVideoCapturer capturer;

        public Builder(Context context) {
            this.context = context;
        }

        /** The name the stream carries. */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** The video source; without one the stream has no video. */
        public Builder capturer(BaseVideoCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        public Publisher build() {
            return new Publisher(context, name, capturer);
        }
    }

    protected Publisher(Context context, String name, BaseVideoCapturer capturer) {
        super(context, name, capturer);
    }
}
