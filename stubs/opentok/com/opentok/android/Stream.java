// Stand-in for the OpenTok Android SDK's Stream: one published video stream in a session; local,
// no media server; see README.
package com.opentok.android;

public class Stream {

    public enum StreamVideoType { StreamVideoTypeCamera }

    private final String streamId;
    private final String name;
    private final boolean hasVideo;

    Stream(String streamId, String name, boolean hasVideo) {
        this.streamId = streamId;
        this.name = name;
        this.hasVideo = hasVideo;
    }

    public String getStreamId() {
        return streamId;
    }

    /** The publisher's name. */
    public String getName() {
        return name;
    }

    public boolean hasVideo() {
        return hasVideo;
    }
}
