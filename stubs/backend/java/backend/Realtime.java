/*
 * Replacement backend for the app: the realtime service. A WebSocket server speaking the protocol
 * of io.ably:ably-java 1.2.33 (whose own ProtocolMessage types read the client's msgpack or JSON
 * frames): connection with a token from POST ably, channel attach/detach, publish with ack,
 * presence enter/update/leave with sync, heartbeats and close. Server frames are JSON text.
 *
 * Hook for routing: setHook(Hook) is told of every message a client publishes and every presence
 * change; publish(channel, name, data) sends a server-made message on any channel.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.ably.lib.types.AblyException;
import io.ably.lib.types.Message;
import io.ably.lib.types.PresenceMessage;
import io.ably.lib.types.ProtocolMessage;
import io.ably.lib.types.ProtocolMessage.Action;
import io.ably.lib.types.ProtocolMessage.Flag;
import io.ably.lib.types.ProtocolSerializer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Relays messages and presence only among the connections open at that moment and keeps no message
 * history, unlike Ably, which holds recent messages so a client can recover what it missed on
 * reconnecting.
 */
public class Realtime extends WebSocketServer {

    /**
     * Told of what clients send, after it has been relayed, outside the service's lock. data is
     * a JsonElement for JSON data, a String for text, a byte[] for binary data, or null.
     */
    public interface Hook {
        default void onMessage(String channel, String clientId, String name, Object data) {
        }

        /** action is "enter", "update" or "leave" (also sent when a member's connection ends). */
        default void onPresence(String channel, String clientId, String action, Object data) {
        }
    }

    private static final long MAX_IDLE_INTERVAL = 15000;
    private static final long HEARTBEAT_PERIOD = 5000;
    private static final Gson GSON = new Gson();

    private static class Connection {
        final String id;
        final String key;
        final String clientId;
        final boolean echo;
        final WebSocket socket;
        final Set<String> channels = new LinkedHashSet<>();

        Connection(String clientId, boolean echo, WebSocket socket) {
            this.id = Store.randomHex(6);
            this.key = "k-" + Store.randomHex(8);
            this.clientId = clientId;
            this.echo = echo;
            this.socket = socket;
        }
    }

    private static class Channel {
        final Set<Connection> attached = new LinkedHashSet<>();
        /** Presence members by connection id + ":" + client id, as the client's memberKey. */
        final Map<String, JsonObject> members = new LinkedHashMap<>();
        final Map<String, Connection> memberOwners = new HashMap<>();
    }

    /** What a call did that the hook must hear of, once the lock is released. */
    private interface Event {
        void tell(Hook hook);
    }

    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Channel> channels = new HashMap<>();
    private final Set<Connection> connections = new LinkedHashSet<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final ScheduledExecutorService heartbeats = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "realtime-heartbeat");
        t.setDaemon(true);
        return t;
    });
    private volatile Hook hook = new Hook() {
    };
    private volatile Exception startError;
    private long serverSerial;

    public Realtime(InetSocketAddress address) {
        super(address);
        setReuseAddr(true);
    }

    /** Starts listening and waits until the port is bound. */
    public void begin() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS) || startError != null) {
            throw startError != null ? startError : new IllegalStateException("realtime did not start");
        }
        heartbeats.scheduleAtFixedRate(this::heartbeat, HEARTBEAT_PERIOD, HEARTBEAT_PERIOD, TimeUnit.MILLISECONDS);
    }

    public void end() throws InterruptedException {
        heartbeats.shutdownNow();
        stop(1000);
    }

    /** A new token that connects as clientId (what POST ably hands out). */
    public String issueToken(String clientId) {
        String token = Store.randomHex(20);
        // A token here is only a key to a client id, with no expiry and no capabilities, unlike an
        // Ably token, which expires and limits the channels and operations a client may use; here
        // any channel may be attached, published to or entered.
        tokens.put(token, clientId);
        return token;
    }

    public void setHook(Hook hook) {
        this.hook = hook == null ? new Hook() {
        } : hook;
    }

    /** Sends a server-made message to every connection attached to the channel. */
    public void publish(String channel, String name, JsonElement data) {
        synchronized (this) {
            JsonObject message = new JsonObject();
            message.addProperty("id", "server-" + (++serverSerial) + ":0");
            message.addProperty("name", name);
            if (data != null) {
                message.addProperty("data", data.isJsonPrimitive() ? data.getAsString() : data.toString());
                if (!data.isJsonPrimitive()) {
                    message.addProperty("encoding", "json");
                }
            }
            message.addProperty("timestamp", System.currentTimeMillis());
            JsonArray messages = new JsonArray();
            messages.add(message);
            JsonObject frame = frame(Action.message, channel);
            frame.addProperty("id", "server-" + serverSerial);
            frame.add("messages", messages);
            broadcast(channel, frame, null);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        Map<String, String> params = query(handshake.getResourceDescriptor());
        // ably-java sends the token as accessToken; access_token is the other spelling it accepts.
        String token = params.getOrDefault("accessToken", params.get("access_token"));
        String clientId = token == null ? null : tokens.get(token);
        if (clientId == null) {
            JsonObject frame = frame(Action.error, null);
            // 40101 is fatal to the client (FAILED), so the app asks POST ably for a new token; a
            // 40140-40149 token error would make it retry the same token again and again.
            frame.add("error", error(40101, 401, "Token not recognised; ask POST ably for a new one"));
            socket.send(GSON.toJson(frame));
            // The client closes on its own once FAILED; closing at once could overtake the error.
            heartbeats.schedule(() -> socket.close(), 2, TimeUnit.SECONDS);
            return;
        }
        // Each connect makes a new connection with a new id and key, and the resume and recover
        // parameters that ably-java sends when it reconnects are not read, whereas Ably would
        // resume the earlier connection with its channel attachments.
        Connection conn = new Connection(clientId, !"false".equals(params.get("echo")), socket);
        socket.setAttachment(conn);
        synchronized (this) {
            connections.add(conn);
        }
        JsonObject details = new JsonObject();
        details.addProperty("clientId", clientId);
        details.addProperty("connectionKey", conn.key);
        details.addProperty("serverId", "freestate-local");
        details.addProperty("maxMessageSize", 65536);
        details.addProperty("maxFrameSize", 524288);
        details.addProperty("maxInboundRate", 250);
        details.addProperty("maxOutboundRate", 250);
        details.addProperty("maxIdleInterval", MAX_IDLE_INTERVAL);
        details.addProperty("connectionStateTtl", 120000);
        JsonObject frame = frame(Action.connected, null);
        frame.addProperty("connectionId", conn.id);
        frame.add("connectionDetails", details);
        socket.send(GSON.toJson(frame));
    }

    @Override
    public void onMessage(WebSocket socket, ByteBuffer bytes) {
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        try {
            // With format=json the client sends its JSON text in binary frames; a msgpack
            // protocol message starts with a map header, never with '{'.
            receive(socket, data.length > 0 && data[0] == '{'
                    ? ProtocolSerializer.fromJSON(new String(data, StandardCharsets.UTF_8))
                    : ProtocolSerializer.readMsgpack(data));
        } catch (AblyException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        try {
            receive(socket, ProtocolSerializer.fromJSON(text));
        } catch (AblyException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        Connection conn = socket.getAttachment();
        if (conn == null) {
            return;
        }
        List<Event> events = new ArrayList<>();
        synchronized (this) {
            connections.remove(conn);
            for (String name : new ArrayList<>(conn.channels)) {
                leaveChannel(conn, name, events);
            }
        }
        tell(events);
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        if (socket == null) {
            startError = e;
            started.countDown();
        } else {
            e.printStackTrace();
        }
    }

    private void receive(WebSocket socket, ProtocolMessage msg) {
        Connection conn = socket.getAttachment();
        if (conn == null || msg == null || msg.action == null) {
            return;
        }
        List<Event> events = new ArrayList<>();
        synchronized (this) {
            switch (msg.action) {
                case heartbeat:
                    JsonObject beat = frame(Action.heartbeat, null);
                    if (msg.id != null) {
                        beat.addProperty("id", msg.id);
                    }
                    send(conn, beat);
                    break;
                case attach:
                    attach(conn, msg.channel);
                    break;
                case detach:
                    leaveChannel(conn, msg.channel, events);
                    send(conn, frame(Action.detached, msg.channel));
                    break;
                case message:
                    publishFrom(conn, msg, events);
                    break;
                case presence:
                    presenceFrom(conn, msg, events);
                    break;
                case close:
                    send(conn, frame(Action.closed, null));
                    break;
                // Other actions, such as auth, which the client sends to swap its token without
                // reconnecting, get no reply here, while Ably answers them.
                default:
                    break;
            }
        }
        if (msg.action == Action.close) {
            // Closed outside this lock: the socket holds its own lock while it calls onClose,
            // which takes this one.
            conn.socket.close();
        }
        tell(events);
    }

    private void attach(Connection conn, String name) {
        Channel channel = channels.computeIfAbsent(name, n -> new Channel());
        channel.attached.add(conn);
        conn.channels.add(name);
        JsonObject attached = frame(Action.attached, name);
        attached.addProperty("flags", channel.members.isEmpty() ? 0 : Flag.has_presence.getMask());
        send(conn, attached);
        if (!channel.members.isEmpty()) {
            JsonArray present = new JsonArray();
            for (JsonObject member : channel.members.values()) {
                JsonObject copy = member.deepCopy();
                copy.addProperty("action", PresenceMessage.Action.present.getValue());
                present.add(copy);
            }
            JsonObject sync = frame(Action.sync, name);
            // An empty cursor after ':' tells the client that the sync is complete.
            sync.addProperty("channelSerial", "sync-" + Store.randomHex(4) + ":");
            sync.add("presence", present);
            send(conn, sync);
        }
    }

    private void publishFrom(Connection conn, ProtocolMessage msg, List<Event> events) {
        long now = System.currentTimeMillis();
        String baseId = conn.id + ":" + msg.msgSerial;
        JsonArray out = new JsonArray();
        Message[] messages = msg.messages == null ? new Message[0] : msg.messages;
        for (int i = 0; i < messages.length; i++) {
            Message m = messages[i];
            JsonObject json = encoded(m.data, m.encoding);
            json.addProperty("id", baseId + ":" + i);
            if (m.name != null) {
                json.addProperty("name", m.name);
            }
            json.addProperty("clientId", conn.clientId);
            json.addProperty("connectionId", conn.id);
            json.addProperty("timestamp", now);
            out.add(json);
            String channel = msg.channel;
            Object data = decoded(m.data, m.encoding);
            events.add(hook -> hook.onMessage(channel, conn.clientId, m.name, data));
        }
        ack(conn, msg);
        JsonObject frame = frame(Action.message, msg.channel);
        frame.addProperty("id", baseId);
        frame.addProperty("connectionId", conn.id);
        frame.addProperty("timestamp", now);
        frame.add("messages", out);
        broadcast(msg.channel, frame, conn.echo ? null : conn);
    }

    private void presenceFrom(Connection conn, ProtocolMessage msg, List<Event> events) {
        Channel channel = channels.computeIfAbsent(msg.channel, n -> new Channel());
        long now = System.currentTimeMillis();
        String baseId = conn.id + ":" + msg.msgSerial;
        JsonArray out = new JsonArray();
        PresenceMessage[] presence = msg.presence == null ? new PresenceMessage[0] : msg.presence;
        for (int i = 0; i < presence.length; i++) {
            PresenceMessage p = presence[i];
            // A client id set on the presence message is used as given, while Ably refuses one
            // that differs from the client id the connection is identified with.
            String clientId = p.clientId != null ? p.clientId : conn.clientId;
            JsonObject json = encoded(p.data, p.encoding);
            json.addProperty("action", p.action.getValue());
            json.addProperty("id", baseId + ":" + i);
            json.addProperty("clientId", clientId);
            json.addProperty("connectionId", conn.id);
            json.addProperty("timestamp", now);
            out.add(json);
            String key = conn.id + ":" + clientId;
            if (p.action == PresenceMessage.Action.leave) {
                channel.members.remove(key);
                channel.memberOwners.remove(key);
            } else {
                channel.members.put(key, json);
                channel.memberOwners.put(key, conn);
            }
            String name = msg.channel;
            String action = p.action == PresenceMessage.Action.present ? "enter" : p.action.name();
            Object data = decoded(p.data, p.encoding);
            events.add(hook -> hook.onPresence(name, clientId, action, data));
        }
        ack(conn, msg);
        JsonObject frame = frame(Action.presence, msg.channel);
        frame.addProperty("id", baseId);
        frame.addProperty("connectionId", conn.id);
        frame.addProperty("timestamp", now);
        frame.add("presence", out);
        broadcast(msg.channel, frame, null);
    }

    /** Takes the connection off a channel; its members there leave, and the others are told. */
    private void leaveChannel(Connection conn, String name, List<Event> events) {
        conn.channels.remove(name);
        Channel channel = channels.get(name);
        if (channel == null) {
            return;
        }
        channel.attached.remove(conn);
        JsonArray leaves = new JsonArray();
        long now = System.currentTimeMillis();
        for (String key : new ArrayList<>(channel.members.keySet())) {
            if (channel.memberOwners.get(key) != conn) {
                continue;
            }
            JsonObject leave = channel.members.remove(key).deepCopy();
            channel.memberOwners.remove(key);
            leave.addProperty("action", PresenceMessage.Action.leave.getValue());
            // An id that does not start with the connection id makes the client compare
            // timestamps, so the leave must be later than the member's last change.
            leave.addProperty("id", "leave-" + (++serverSerial) + ":0:0");
            leave.addProperty("timestamp", Math.max(now, leave.get("timestamp").getAsLong() + 1));
            leaves.add(leave);
            String clientId = leave.get("clientId").getAsString();
            events.add(hook -> hook.onPresence(name, clientId, "leave", null));
        }
        if (leaves.size() > 0) {
            JsonObject frame = frame(Action.presence, name);
            frame.addProperty("timestamp", now);
            frame.add("presence", leaves);
            broadcast(name, frame, null);
        }
    }

    private void ack(Connection conn, ProtocolMessage msg) {
        if (msg.msgSerial == null) {
            return;
        }
        JsonObject ack = frame(Action.ack, null);
        ack.addProperty("msgSerial", msg.msgSerial);
        ack.addProperty("count", 1);
        send(conn, ack);
    }

    private void broadcast(String name, JsonObject frame, Connection except) {
        Channel channel = channels.get(name);
        if (channel == null) {
            return;
        }
        for (Connection c : channel.attached) {
            if (c != except) {
                send(c, frame);
            }
        }
    }

    private synchronized void heartbeat() {
        for (Connection c : connections) {
            send(c, frame(Action.heartbeat, null));
        }
    }

    private void send(Connection conn, JsonObject frame) {
        if (conn.socket.isOpen()) {
            conn.socket.send(GSON.toJson(frame));
        }
    }

    private void tell(List<Event> events) {
        for (Event e : events) {
            try {
                e.tell(hook);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }

    private static JsonObject frame(Action action, String channel) {
        JsonObject frame = new JsonObject();
        frame.addProperty("action", action.getValue());
        if (channel != null) {
            frame.addProperty("channel", channel);
        }
        return frame;
    }

    private static JsonObject error(int code, int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("statusCode", status);
        error.addProperty("message", message);
        return error;
    }

    /** The data as the client sent it; binary data travels in JSON as base64. */
    private static JsonObject encoded(Object data, String encoding) {
        JsonObject json = new JsonObject();
        if (data instanceof byte[]) {
            json.addProperty("data", Base64.getEncoder().encodeToString((byte[]) data));
            encoding = encoding == null ? "base64" : encoding + "/base64";
        } else if (data != null) {
            json.addProperty("data", data.toString());
        }
        if (encoding != null) {
            json.addProperty("encoding", encoding);
        }
        return json;
    }

    private static Object decoded(Object data, String encoding) {
        if (data instanceof String && "json".equals(encoding)) {
            return JsonParser.parseString((String) data);
        }
        return data;
    }

    private static Map<String, String> query(String resource) {
        Map<String, String> params = new HashMap<>();
        int q = resource == null ? -1 : resource.indexOf('?');
        if (q < 0) {
            return params;
        }
        for (String pair : resource.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
