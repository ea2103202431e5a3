// Stand-in for the OpenTok Android SDK's PublisherKit: publishes a capturer's frames as a stream;
// local, no media server; see README.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Session.publish gives the publisher its stream, starts the capturer and reports onStreamCreated;
 * Session.unpublish stops the capturer and reports onStreamDestroyed. Listener calls come on the
 * main thread. Each captured frame is shown in the publisher's view and handed to the
 * subscribers of its stream. Audio is not carried here; setPublishAudio only records the choice.
 */
public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String name;
    private final BaseVideoCapturer capturer;
    private final BaseVideoRenderer renderer;
    private final List<SubscriberKit> receivers = new CopyOnWriteArrayList<>();
    private PublisherListener listener;
    private boolean publishAudio = true;
    private Stream stream;
    private boolean capturing;

    protected PublisherKit(Context context, String name, BaseVideoCapturer capturer) {
        this.name = name;
        this.capturer = capturer;
        this.renderer = new BaseVideoRenderer(context);
        if (capturer != null) {
            capturer.setPublisher(this);
        }
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    /** A GLSurfaceView showing the captured frames, mirrored as the capturer asks. */
    public View getView() {
        return renderer.getView();
    }

    /** Null until published and again after unpublishing. */
    public Stream getStream() {
        return stream;
    }

    public BaseVideoCapturer getCapturer() {
        return capturer;
    }

    public void setStyle(String key, String value) {
        renderer.setStyle(key, value);
    }

    void startPublishing() {
        final Stream created = new Stream(UUID.randomUUID().toString(), name, capturer != null);
        stream = created;
        startCapture();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStreamCreated(PublisherKit.this, created);
                }
            }
        });
    }

    void stopPublishing() {
        final Stream destroyed = stream;
        stopCapture();
        receivers.clear();
        stream = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && destroyed != null) {
                    listener.onStreamDestroyed(PublisherKit.this, destroyed);
                }
            }
        });
    }

    void startCapture() {
        if (capturer == null || capturing) {
            return;
        }
        if (capturer.startCapture() == 0) {
            capturing = true;
        } else {
            reportError("The video capturer could not start");
        }
    }

    void stopCapture() {
        if (capturer != null && capturing) {
            capturing = false;
            capturer.stopCapture();
        }
    }

    void addReceiver(SubscriberKit subscriber) {
        if (!receivers.contains(subscriber)) {
            receivers.add(subscriber);
        }
    }

    void removeReceiver(SubscriberKit subscriber) {
        receivers.remove(subscriber);
    }

    void reportError(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(PublisherKit.this, new OpentokError(message));
                }
            }
        });
    }

    void onFrame(byte[] data, int width, int height, int rotation, boolean mirror) {
        renderer.renderFrame(data, width, height, rotation, mirror);
        for (SubscriberKit subscriber : receivers) {
            subscriber.onFrame(data, width, height, rotation);
        }
    }
}
