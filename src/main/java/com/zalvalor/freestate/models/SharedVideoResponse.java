/*
 * Gson maps the shared-video body onto this wrapper and its nested Data. No field holds the
 * top-level "result" key, so it is ignored, and a missing key leaves its field null.
 */
package com.zalvalor.freestate.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The body of video-session/videoshare: {"result": ..., "data": {"video_share": [...]}}.
 */
public class SharedVideoResponse {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("video_share")
        @Expose
        private List<SharedVideoData> videoShare;

        public List<SharedVideoData> getVideoShare() {
            return videoShare;
        }

    }

}
