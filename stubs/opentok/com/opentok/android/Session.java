// Stand-in for the OpenTok Android SDK's Session: local, no media server; streams published here
// can be subscribed to on this device only; see README.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * connect reports onConnected on the main thread. publish and unpublish start and stop a
 * publisher's stream; subscribe connects a subscriber to the frames of a stream published in this
 * session; disconnect unsubscribes and unpublishes whatever is left and reports onDisconnected.
 * onPause stops the published capturers and onResume starts them again. The other clients are
 * the other Session objects of this process with the same session id: while both are connected,
 * each stream one publishes is reported to the other by onStreamReceived (also the streams already
 * published when it connects) and onStreamDropped when it is unpublished, and can be subscribed
 * to. The stream property and the reconnection callbacks are not called. All listener calls come
 * on the main thread.
 */
public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface StreamPropertiesListener {
        void onStreamHasAudioChanged(Session session, Stream stream, boolean hasAudio);

        void onStreamHasVideoChanged(Session session, Stream stream, boolean hasVideo);

        void onStreamVideoDimensionsChanged(Session session, Stream stream, int width, int height);

        void onStreamVideoTypeChanged(Session session, Stream stream, Stream.StreamVideoType videoType);
    }

    public interface ReconnectionListener {
        void onReconnecting(Session session);

        void onReconnected(Session session);
    }

    /** Renderer views here are always GLSurfaceViews, which useTextureViews() == false asks for. */
    public abstract static class SessionOptions {
        public boolean useTextureViews() {
            return false;
        }
    }

    public static class Builder {

        private final Context context;
        private final String sessionId;

        /** apiKey is not needed by this local session. */
        public Builder(Context context, String apiKey, String sessionId) {
            this.context = context;
            this.sessionId = sessionId;
        }

        public Builder sessionOptions(SessionOptions options) {
            return this;
        }

        public Session build() {
            return new Session(context, sessionId);
        }
    }

    /** The connected sessions of this process, by session id. */
    private static final Map<String, List<Session>> CONNECTED = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String sessionId;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private final List<SubscriberKit> subscribers = new ArrayList<>();
    private SessionListener sessionListener;
    private ReconnectionListener reconnectionListener;
    private StreamPropertiesListener streamPropertiesListener;
    private boolean connecting;
    private boolean connected;

    protected Session(Context context, String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setReconnectionListener(ReconnectionListener listener) {
        reconnectionListener = listener;
    }

    public void setStreamPropertiesListener(StreamPropertiesListener listener) {
        streamPropertiesListener = listener;
    }

    public String getSessionId() {
        return sessionId;
    }

    /** The token is not checked by this local session. */
    public void connect(String token) {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                connected = true;
                if (sessionListener != null) {
                    sessionListener.onConnected(Session.this);
                }
                for (Session other : others()) {
                    for (PublisherKit publisher : other.publishers) {
                        if (publisher.getStream() != null) {
                            reportStream(publisher.getStream(), true);
                        }
                    }
                }
                synchronized (CONNECTED) {
                    List<Session> peers = CONNECTED.get(sessionId);
                    if (peers == null) {
                        peers = new ArrayList<>();
                        CONNECTED.put(sessionId, peers);
                    }
                    peers.add(Session.this);
                }
            }
        });
    }

    public void disconnect() {
        boolean wasConnected = connected || connecting;
        for (SubscriberKit subscriber : new ArrayList<>(subscribers)) {
            unsubscribe(subscriber);
        }
        for (PublisherKit publisher : new ArrayList<>(publishers)) {
            unpublish(publisher);
        }
        connecting = false;
        connected = false;
        synchronized (CONNECTED) {
            List<Session> peers = CONNECTED.get(sessionId);
            if (peers != null) {
                peers.remove(this);
            }
        }
        if (wasConnected) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (sessionListener != null) {
                        sessionListener.onDisconnected(Session.this);
                    }
                }
            });
        }
    }

    public void publish(PublisherKit publisher) {
        if (publisher == null || publishers.contains(publisher)) {
            return;
        }
        if (!connected) {
            publisher.reportError("The session is not connected");
            return;
        }
        publishers.add(publisher);
        publisher.startPublishing();
        for (Session other : others()) {
            other.reportStream(publisher.getStream(), true);
        }
    }

    public void unpublish(PublisherKit publisher) {
        if (publisher == null || !publishers.remove(publisher)) {
            return;
        }
        Stream stream = publisher.getStream();
        publisher.stopPublishing();
        for (Session other : others()) {
            other.reportStream(stream, false);
        }
    }

    public void subscribe(SubscriberKit subscriber) {
        if (subscriber == null || subscribers.contains(subscriber)) {
            return;
        }
        if (!connected) {
            reportError("The session is not connected");
            return;
        }
        PublisherKit source = publisherOf(subscriber.getStream());
        if (source == null) {
            reportError("The stream is not published in this session");
            return;
        }
        subscribers.add(subscriber);
        source.addReceiver(subscriber);
        subscriber.onSubscribed();
    }

    public void unsubscribe(SubscriberKit subscriber) {
        if (subscriber == null || !subscribers.remove(subscriber)) {
            return;
        }
        PublisherKit source = publisherOf(subscriber.getStream());
        if (source != null) {
            source.removeReceiver(subscriber);
        }
        subscriber.onUnsubscribed();
    }

    public void onPause() {
        for (PublisherKit publisher : publishers) {
            publisher.stopCapture();
        }
    }

    public void onResume() {
        for (PublisherKit publisher : publishers) {
            publisher.startCapture();
        }
    }

    private PublisherKit publisherOf(Stream stream) {
        if (stream == null) {
            return null;
        }
        List<Session> sessions = others();
        sessions.add(0, this);
        for (Session session : sessions) {
            for (PublisherKit publisher : session.publishers) {
                Stream own = publisher.getStream();
                if (own != null && own.getStreamId().equals(stream.getStreamId())) {
                    return publisher;
                }
            }
        }
        return null;
    }

    /** The other connected sessions of this process with this session id. */
    private List<Session> others() {
        List<Session> list = new ArrayList<>();
        synchronized (CONNECTED) {
            List<Session> peers = CONNECTED.get(sessionId);
            if (peers != null) {
                list.addAll(peers);
            }
        }
        list.remove(this);
        return list;
    }

    /** Tells this session's listener of another client's stream, received or dropped. */
    private void reportStream(final Stream stream, final boolean received) {
        if (stream == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected || sessionListener == null) {
                    return;
                }
                if (received) {
                    sessionListener.onStreamReceived(Session.this, stream);
                } else {
                    sessionListener.onStreamDropped(Session.this, stream);
                }
            }
        });
    }

    private void reportError(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sessionListener != null) {
                    sessionListener.onError(Session.this, new OpentokError(message));
                }
            }
        });
    }
}
