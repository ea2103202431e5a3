// Stand-in for the OpenTok Android SDK's SubscriberKit: receives one stream's frames and reports
// video statistics; local, no media server; see README.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Once subscribed (Session.subscribe), the frames of its stream are counted and shown in its
 * view, unless setSubscribeToVideo(false). While subscribed and a VideoStatsListener is set, the
 * listener gets the totals every STATS_INTERVAL_MS on the main thread: one frame travels as one
 * packet here, its byte count is the frame's size, and nothing is lost on the way, so
 * videoPacketsLost stays 0. Audio is not carried; setSubscribeToAudio only records the choice.
 */
public class SubscriberKit {

    public static final long STATS_INTERVAL_MS = 1000;

    public interface VideoStatsListener {
        void onVideoStats(SubscriberKit subscriber, SubscriberVideoStats stats);
    }

    /** Totals since subscribing; timeStamp is the wall-clock time of the report, in ms. */
    public static class SubscriberVideoStats {

        public long videoPacketsLost;
        public long videoPacketsReceived;
        public long videoBytesReceived;
        public double timeStamp;

        SubscriberVideoStats(long videoPacketsLost, long videoPacketsReceived, long videoBytesReceived, double timeStamp) {
            this.videoPacketsLost = videoPacketsLost;
            this.videoPacketsReceived = videoPacketsReceived;
            this.videoBytesReceived = videoBytesReceived;
            this.timeStamp = timeStamp;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Stream stream;
    private final BaseVideoRenderer renderer;
    private volatile boolean subscribeToVideo = true;
    private boolean subscribeToAudio = true;
    private VideoStatsListener statsListener;
    private volatile boolean subscribed;
    private long framesReceived;
    private long bytesReceived;

    private final Runnable statsTask = new Runnable() {
        @Override
        public void run() {
            if (!subscribed || statsListener == null) {
                return;
            }
            long frames, bytes;
            synchronized (SubscriberKit.this) {
                frames = framesReceived;
                bytes = bytesReceived;
            }
            statsListener.onVideoStats(SubscriberKit.this, new SubscriberVideoStats(0, frames, bytes, System.currentTimeMillis()));
            if (subscribed && statsListener != null) {
                mainHandler.postDelayed(this, STATS_INTERVAL_MS);
            }
        }
    };

    protected SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        this.renderer = new BaseVideoRenderer(context);
    }

    public Stream getStream() {
        return stream;
    }

    /** A GLSurfaceView showing the received frames. */
    public View getView() {
        return renderer.getView();
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
        this.subscribeToAudio = subscribeToAudio;
    }

    public void setSubscribeToVideo(boolean subscribeToVideo) {
        this.subscribeToVideo = subscribeToVideo;
    }

    public void setVideoStatsListener(VideoStatsListener listener) {
        statsListener = listener;
        scheduleStats();
    }

    void onSubscribed() {
        subscribed = true;
        scheduleStats();
    }

    void onUnsubscribed() {
        subscribed = false;
        mainHandler.removeCallbacks(statsTask);
    }

    void onFrame(byte[] data, int width, int height, int rotation) {
        if (!subscribed || !subscribeToVideo) {
            return;
        }
        synchronized (this) {
            framesReceived++;
            bytesReceived += data.length;
        }
        renderer.renderFrame(data, width, height, rotation, false);
    }

    private void scheduleStats() {
        mainHandler.removeCallbacks(statsTask);
        if (subscribed && statsListener != null) {
            mainHandler.postDelayed(statsTask, STATS_INTERVAL_MS);
        }
    }
}
