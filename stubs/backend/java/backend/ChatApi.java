/*
 * Replacement backend for the app: the chat calls and the routing of chat events. A room is named
 * like the app's channel, "room:h12p34" (HCP 12 with patient 34) or "room:h12h56" (two HCPs); the
 * REST paths carry the name without "room:". GET chat/<room> finds the room, or makes it for the
 * users its name gives, with the first HCP as its owner. Only a member may read or change a room.
 * A "message" or "typing" that a member publishes on its own <type>-pub:<id> channel with
 * {type:"chat", room, body} goes on to the room's channel under the same name; a message is
 * stored first and carries its new id as body.message_id.
 */
package backend;

import backend.Http.Refusal;
import backend.Http.Request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each REST handler starts with store.signedIn, then most go through room(...), which checks that
 * the caller is an HCP member; only getRoom passes create, so a room is made only by GET
 * chat/<room>. Rooms and messages are JSON records in the Store collections chat_rooms and
 * chat_messages, linked by room_id. Unread state is kept per member as last_read, a message id,
 * and roomView compares it against the ids of other users' messages. route is called from the
 * realtime hook, locks the store while it checks membership and stores a message, and publishes to
 * the room's channel after leaving the lock.
 */
public class ChatApi {

    private static final Pattern ROOM_NAME = Pattern.compile("h(\\d+)([hp])(\\d+)");

    private final Store store;
    private final Realtime realtime;

    public ChatApi(Store store, Realtime realtime) {
        this.store = store;
        this.realtime = realtime;
    }

    public void register(Http http) {
        http.route("GET", "chat", this::listRooms);
        http.route("GET", "chat/{room}", this::getRoom);
        http.route("GET", "chat/{room}/messages", this::listMessages);
        http.route("POST", "chat/{room}/messages/mark-read", this::markRead);
        http.route("POST", "chat/{room}/users", this::addUser);
        http.route("DELETE", "chat/{room}/users/{type}/{id}", this::removeUser);
    }

    // ---- REST

    private Object listRooms(Request req) {
        JsonObject me = store.signedIn(req);
        String hcpId = Store.text(me, "id");
        if (req.param("hcp") != null && !req.param("hcp").equals(hcpId)) {
            throw new Refusal(403, "hcp", "You can only list your own chats.");
        }
        List<JsonObject> rooms = new ArrayList<>();
        for (JsonObject room : store.records("chat_rooms")) {
            if (member(room, "hcp", hcpId) != null) {
                rooms.add(room);
            }
        }
        rooms.sort(Comparator.comparingLong((JsonObject r) -> r.get("updated_at").getAsLong()).reversed());
        JsonArray list = new JsonArray();
        for (JsonObject room : rooms) {
            list.add(roomView(room, hcpId));
        }
        JsonObject data = new JsonObject();
        data.add("chat_room", list);
        return data;
    }

    private Object getRoom(Request req) {
        JsonObject me = store.signedIn(req);
        JsonObject data = new JsonObject();
        data.add("chat_room", roomView(room(req, me, true), Store.text(me, "id")));
        return data;
    }

    private Object listMessages(Request req) {
        JsonObject me = store.signedIn(req);
        JsonObject room = room(req, me, false);
        JsonArray rows = new JsonArray();
        for (JsonObject message : messages(room)) {
            JsonObject row = message.deepCopy();
            row.remove("room_id");
            row.remove("created_at");
            row.remove("updated_at");
            row.addProperty("room", Store.text(room, "name"));
            row.addProperty("active", 1);
            rows.add(row);
        }
        JsonObject data = new JsonObject();
        data.add("chat_message", rows);
        return data;
    }

    private Object markRead(Request req) {
        JsonObject me = store.signedIn(req);
        JsonObject room = room(req, me, false);
        List<JsonObject> messages = messages(room);
        long last = messages.isEmpty() ? 0 : messages.get(messages.size() - 1).get("id").getAsLong();
        member(room, "hcp", Store.text(me, "id")).addProperty("last_read", last);
        return new JsonObject();
    }

    private Object addUser(Request req) {
        JsonObject me = store.signedIn(req);
        JsonObject room = room(req, me, false);
        String type = req.require("type");
        String id = req.require("id");
        if (!type.equals("hcp")) {
            throw new Refusal(422, "type", "Only an HCP can be added to a chat.");
        }
        if (store.find("hcps", id) == null) {
            throw new Refusal(404, "id", "No such HCP.");
        }
        if (member(room, type, id) == null) {
            room.getAsJsonArray("users").add(user(type, id, false));
            room.addProperty("updated_at", Store.now());
        }
        JsonObject data = new JsonObject();
        data.add("chat_room", roomView(room, Store.text(me, "id")));
        return data;
    }

    private Object removeUser(Request req) {
        JsonObject me = store.signedIn(req);
        JsonObject room = room(req, me, false);
        String myId = Store.text(me, "id");
        JsonObject user = member(room, req.capture("type"), req.capture("id"));
        if (user == null) {
            throw new Refusal(404, "id", "This user is not in the chat.");
        }
        boolean self = user == member(room, "hcp", myId);
        if (!self && member(room, "hcp", myId).get("owner").getAsInt() != 1) {
            throw new Refusal(403, "id", "Only the owner of the chat can remove someone.");
        }
        room.getAsJsonArray("users").remove(user);
        room.addProperty("updated_at", Store.now());
        return new JsonObject();
    }

    // ---- realtime routing

    /**
     * Routes a chat event published on a <type>-pub:<id> channel by that same client; returns
     * whether it was one (also when it is dropped because the sender is not in the room).
     */
    public boolean route(String channel, String clientId, String name, Object data) {
        if (!(data instanceof JsonObject) || clientId == null || !("message".equals(name) || "typing".equals(name))) {
            return false;
        }
        JsonObject event = ((JsonObject) data).deepCopy();
        int dash = clientId.indexOf('-');
        if (dash < 0 || !"chat".equals(Store.text(event, "type")) || !event.has("body") || !event.get("body").isJsonObject()
                || !channel.equals(clientId.substring(0, dash) + "-pub:" + clientId.substring(dash + 1))) {
            return false;
        }
        String userType = clientId.substring(0, dash);
        String userId = clientId.substring(dash + 1);
        String roomName;
        synchronized (store) {
            JsonObject room = store.findBy("chat_rooms", "name", Store.text(event, "room"));
            if (room == null || member(room, userType, userId) == null) {
                return true;
            }
            roomName = Store.text(room, "name");
            JsonObject body = event.getAsJsonObject("body");
            JsonObject user = new JsonObject();
            user.addProperty("id", Long.parseLong(userId));
            user.addProperty("name", Store.text(record(userType, userId), "name"));
            user.addProperty("type", userType);
            body.add("user", user);
            if (name.equals("message")) {
                long timestamp = body.has("timestamp") ? body.get("timestamp").getAsLong() : Store.now();
                JsonObject file = body.has("file") && body.get("file").isJsonObject() ? body.getAsJsonObject("file") : null;
                JsonObject message = new JsonObject();
                message.add("room_id", room.get("id"));
                message.addProperty("value", body.has("value") ? body.get("value").getAsString() : "");
                message.addProperty("file_id", file == null ? "" : Store.text(file, "id"));
                message.addProperty("file_type", file == null ? "" : Store.text(file, "type"));
                message.addProperty("type", file == null ? "message" : "file");
                message.addProperty("user_id", userId);
                message.addProperty("user_name", Store.text(user, "name"));
                message.addProperty("user_type", userType);
                message.addProperty("timestamp", timestamp);
                store.insert("chat_messages", message);
                body.addProperty("timestamp", timestamp);
                body.add("message_id", message.get("id"));
                room.addProperty("updated_at", Store.now());
                // The sender has read what it sent.
                member(room, userType, userId).add("last_read", message.get("id"));
            }
        }
        realtime.publish(roomName, name, event);
        return true;
    }

    // ---- helpers

    /** The room of the path, which the caller must be in; made from its name when create is set. */
    private JsonObject room(Request req, JsonObject me, boolean create) {
        String name = "room:" + req.capture("room");
        String myId = Store.text(me, "id");
        JsonObject room = store.findBy("chat_rooms", "name", name);
        if (room == null && create) {
            Matcher m = ROOM_NAME.matcher(req.capture("room"));
            if (!m.matches()) {
                throw new Refusal(404, "room", "No such chat room.");
            }
            String otherType = m.group(2).equals("h") ? "hcp" : "patient";
            if (store.find("hcps", m.group(1)) == null || record(otherType, m.group(3)) == null
                    || (otherType.equals("hcp") && m.group(1).equals(m.group(3)))) {
                throw new Refusal(404, "room", "No such chat room.");
            }
            if (!m.group(1).equals(myId) && !(otherType.equals("hcp") && m.group(3).equals(myId))) {
                throw new Refusal(403, "room", "You do not have access to this chat room.");
            }
            room = new JsonObject();
            room.addProperty("name", name);
            JsonArray users = new JsonArray();
            users.add(user("hcp", m.group(1), true));
            users.add(user(otherType, m.group(3), false));
            room.add("users", users);
            store.insert("chat_rooms", room);
        }
        if (room == null) {
            throw new Refusal(404, "room", "No such chat room.");
        }
        if (member(room, "hcp", myId) == null) {
            throw new Refusal(403, "room", "You do not have access to this chat room.");
        }
        return room;
    }

    private static JsonObject user(String type, String id, boolean owner) {
        JsonObject user = new JsonObject();
        user.addProperty("user_type", type);
        user.addProperty("user_id", Long.parseLong(id));
        user.addProperty("owner", owner ? 1 : 0);
        user.addProperty("last_read", 0);
        return user;
    }

    private static JsonObject member(JsonObject room, String type, String id) {
        for (JsonElement e : room.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (type.equals(Store.text(user, "user_type")) && String.valueOf(id).equals(Store.text(user, "user_id"))) {
                return user;
            }
        }
        return null;
    }

    private JsonObject record(String type, String id) {
        return store.find(type.equals("hcp") ? "hcps" : "patients", id);
    }

    /** The room's messages, oldest first. */
    private List<JsonObject> messages(JsonObject room) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject message : store.records("chat_messages")) {
            if (Store.text(message, "room_id").equals(Store.text(room, "id"))) {
                list.add(message);
            }
        }
        list.sort(Comparator.comparingLong((JsonObject m) -> m.get("timestamp").getAsLong())
                .thenComparingLong(m -> m.get("id").getAsLong()));
        return list;
    }

    /** A room as the app reads it: its users with their records, and has_unread for hcpId. */
    private JsonObject roomView(JsonObject room, String hcpId) {
        JsonObject view = new JsonObject();
        view.add("id", room.get("id"));
        view.add("name", room.get("name"));
        view.add("updated_at", room.get("updated_at"));
        long lastRead = member(room, "hcp", hcpId).get("last_read").getAsLong();
        boolean unread = false;
        for (JsonObject message : messages(room)) {
            boolean mine = "hcp".equals(Store.text(message, "user_type")) && hcpId.equals(Store.text(message, "user_id"));
            unread |= !mine && message.get("id").getAsLong() > lastRead;
        }
        view.addProperty("has_unread", unread);
        JsonArray users = new JsonArray();
        for (JsonElement e : room.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            String type = Store.text(user, "user_type");
            JsonObject found = record(type, Store.text(user, "user_id"));
            JsonObject record = new JsonObject();
            record.add("id", user.get("user_id"));
            record.addProperty("name", found == null ? "" : Store.text(found, "name"));
            if (found != null && found.has("date_of_birth")) {
                record.add("date_of_birth", found.get("date_of_birth"));
            }
            JsonObject u = new JsonObject();
            u.add("user_id", user.get("user_id"));
            u.addProperty("user_type", type);
            u.add("owner", user.get("owner"));
            u.add("record", record);
            u.addProperty("subscription", found == null || !found.has("subscription") ? "" : Store.text(found, "subscription"));
            users.add(u);
        }
        view.add("users", users);
        return view;
    }
}
