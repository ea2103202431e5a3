/*
 * Replacement backend for the app: video calls. Calls are records of the "video_sessions" table
 * (the video library's table too): {id, session_id, room, timestamp, status, curtain_mode,
 * external_link, thumbnail, archive, users[], tags[]}, each user {id, user_type, record{id,name},
 * uid, invite_token, token, is_caller, status}. A call's status goes invited -> started -> ended;
 * a user's goes invited -> joined -> left (or declined). The app signals through realtime
 * messages on hcp-pub:<id>, routed by route(); keys are named as the app reads them
 * (dataSingleton, OutgoingCallActivity, CallActivity, VideoChatActivity).
 */
package backend;

import backend.Http.Refusal;
import backend.Http.Request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class VideoApi {

    private final Store store;
    private final Realtime realtime;

    public VideoApi(Store store, Realtime realtime) {
        this.store = store;
        this.realtime = realtime;
    }

    public void register(Http http) {
        http.route("GET", "video-session", this::session);
        http.route("GET", "video-session/existing-session", this::existingSession);
        http.route("GET", "video-session/pending-invites", this::pendingInvites);
        http.route("POST", "video-session/{id}/tags", this::addTag);
        http.route("PUT", "video-session/{id}/tags/{tagId}", this::updateTag);
        http.route("PUT", "patient/geolocation", this::geolocation);
    }

    // ---- realtime

    /**
     * A message an HCP's client published on its own hcp-pub:<id>; returns whether it was a
     * video call message.
     */
    public boolean route(String channel, String clientId, String name, JsonElement data) {
        if (!channel.startsWith("hcp-pub:") || !("hcp-" + channel.substring(8)).equals(clientId)
                || data == null || !data.isJsonObject()) {
            return false;
        }
        JsonObject message = data.getAsJsonObject();
        JsonObject body = message.has("body") && message.get("body").isJsonObject() ? message.getAsJsonObject("body") : null;
        if (!"video".equals(Store.text(message, "type")) || body == null) {
            return false;
        }
        String hcpId = channel.substring(8);
        synchronized (store) {
            JsonObject me = store.find("hcps", hcpId);
            if (me == null) {
                return false;
            }
            String uid = body.has("session") ? Store.text(body.getAsJsonObject("session"), "uid") : null;
            switch (name) {
                case "invite":
                    invite(me, body, uid);
                    return true;
                case "accept":
                    accept(uid);
                    return true;
                case "decline":
                    decline(uid);
                    return true;
                case "loading":
                case "connected":
                case "curtain":
                    sync(name, uid, body);
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * A new call, echoed to the caller, or with a session uid more doctors for a running call; each
     * doctor invited hears it with his own uid and invite token.
     */
    private void invite(JsonObject me, JsonObject body, String uid) {
        JsonObject call;
        if (uid != null) {
            call = callOf(uid);
            if (call == null) {
                return;
            }
        } else {
            call = new JsonObject();
            call.addProperty("session_id", "vs-" + Store.randomHex(12));
            call.addProperty("room", "video:" + Store.randomHex(8));
            call.addProperty("timestamp", Store.now());
            call.addProperty("status", "invited");
            call.addProperty("curtain_mode", false);
            call.addProperty("thumbnail", "");
            call.addProperty("archive", "");
            call.add("users", new JsonArray());
            call.add("tags", new JsonArray());
            store.insert("video_sessions", call);
            call.addProperty("external_link", "video-call/" + Store.text(call, "id") + "/" + Store.randomHex(8));
            addUser(call, me, true);
        }
        JsonArray recipients = new JsonArray();
        JsonArray invited = new JsonArray();
        if (body.has("recipients") && body.get("recipients").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("recipients")) {
                JsonObject recipient = e.getAsJsonObject();
                String type = Store.text(recipient, "type");
                JsonObject record = store.find("patient".equals(type) ? "patients" : "hcps", Store.text(recipient, "id"));
                if (record == null || userOf(call, Store.text(record, "id"), type) != null) {
                    continue;
                }
                JsonObject user = addUser(call, record, false);
                user.addProperty("user_type", "patient".equals(type) ? "patient" : "hcp");
                JsonObject view = new JsonObject();
                view.add("id", record.get("id"));
                view.add("name", record.get("name"));
                view.addProperty("type", Store.text(user, "user_type"));
                recipients.add(view);
                invited.add(user);
            }
        }
        if (uid == null) {
            sendInvite(call, userOf(call, Store.text(me, "id"), "hcp"), me, recipients);
        }
        for (JsonElement e : invited) {
            JsonObject user = e.getAsJsonObject();
            if ("hcp".equals(Store.text(user, "user_type"))) {
                sendInvite(call, user, me, recipients);
            }
        }
    }

    private void sendInvite(JsonObject call, JsonObject to, JsonObject caller, JsonArray recipients) {
        JsonObject callerView = new JsonObject();
        callerView.add("id", caller.get("id"));
        callerView.add("name", caller.get("name"));
        JsonObject session = new JsonObject();
        session.add("uid", to.get("uid"));
        session.add("invite_token", to.get("invite_token"));
        JsonObject data = new JsonObject();
        data.add("channel", call.get("room"));
        data.add("caller", callerView);
        data.add("session", session);
        data.add("recipients", recipients);
        realtime.publish("hcp-sub:" + Store.text(to, "id"), "invite", data);
    }

    /** The callee takes the call: the caller hears "join", and so do the callee's other devices. */
    private void accept(String uid) {
        JsonObject call = callOf(uid);
        if (call == null || "ended".equals(Store.text(call, "status"))) {
            return;
        }
        JsonObject user = userByUid(call, uid);
        user.addProperty("status", "joined");
        call.addProperty("status", "started");
        JsonObject session = new JsonObject();
        session.addProperty("uid", uid);
        JsonObject data = new JsonObject();
        data.add("session", session);
        for (JsonElement e : call.getAsJsonArray("users")) {
            JsonObject other = e.getAsJsonObject();
            if ("1".equals(Store.text(other, "is_caller"))) {
                realtime.publish("hcp-sub:" + Store.text(other, "id"), "join", data);
            }
        }
        if (!"1".equals(Store.text(user, "is_caller"))) {
            realtime.publish("hcp-sub:" + Store.text(user, "id"), "join", data);
        }
    }

    /**
     * A refusal, a cancelled ringing or a hang-up: the user is out, the call's channel hears it,
     * and the call ends when nobody is left to talk to.
     */
    private void decline(String uid) {
        JsonObject call = callOf(uid);
        if (call == null) {
            return;
        }
        JsonObject user = userByUid(call, uid);
        user.addProperty("status", "joined".equals(Store.text(user, "status")) ? "left" : "declined");
        int waiting = 0;
        int joined = 0;
        for (JsonElement e : call.getAsJsonArray("users")) {
            String status = Store.text(e.getAsJsonObject(), "status");
            waiting += "invited".equals(status) ? 1 : 0;
            joined += "joined".equals(status) ? 1 : 0;
        }
        boolean callerLeft = "1".equals(Store.text(user, "is_caller")) && "invited".equals(Store.text(call, "status"));
        if (callerLeft || joined + waiting < 2 || joined == 0) {
            call.addProperty("status", "ended");
        }
        JsonObject session = new JsonObject();
        session.addProperty("uid", uid);
        JsonObject who = new JsonObject();
        who.addProperty("type", Store.text(user, "user_type"));
        who.add("id", user.get("id"));
        who.add("name", user.getAsJsonObject("record").get("name"));
        JsonObject data = new JsonObject();
        data.add("session", session);
        data.add("user", who);
        data.addProperty("reason", "decline");
        realtime.publish(Store.text(call, "room"), "decline", data);
    }

    /** A user's call screen is loading or connected, or turned the curtain: the call hears "sync". */
    private void sync(String name, String uid, JsonObject body) {
        JsonObject call = callOf(uid);
        if (call == null) {
            return;
        }
        if (name.equals("curtain")) {
            call.addProperty("curtain_mode", "true".equals(Store.text(body, "value")));
        } else if (name.equals("connected")) {
            userByUid(call, uid).addProperty("status", "joined");
            call.addProperty("status", "started");
        }
        JsonObject data = new JsonObject();
        data.add("curtain_mode", call.get("curtain_mode"));
        realtime.publish(Store.text(call, "room"), "sync", data);
    }

    private JsonObject addUser(JsonObject call, JsonObject record, boolean caller) {
        JsonObject view = new JsonObject();
        view.add("id", record.get("id"));
        view.add("name", record.get("name"));
        JsonObject user = new JsonObject();
        user.add("id", record.get("id"));
        user.addProperty("user_type", "hcp");
        user.add("record", view);
        user.addProperty("uid", Store.randomHex(8));
        user.addProperty("invite_token", Store.randomHex(12));
        user.addProperty("token", Store.randomHex(16));
        user.addProperty("is_caller", caller ? "1" : "0");
        user.addProperty("status", caller ? "joined" : "invited");
        call.getAsJsonArray("users").add(user);
        return user;
    }

    private JsonObject callOf(String uid) {
        if (uid == null) {
            return null;
        }
        for (JsonObject call : store.records("video_sessions")) {
            if (call.has("users") && userByUid(call, uid) != null) {
                return call;
            }
        }
        return null;
    }

    private static JsonObject userByUid(JsonObject call, String uid) {
        for (JsonElement e : call.getAsJsonArray("users")) {
            if (uid.equals(Store.text(e.getAsJsonObject(), "uid"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject userOf(JsonObject call, String id, String type) {
        for (JsonElement e : call.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (id != null && id.equals(Store.text(user, "id")) && ("patient".equals(type) ? "patient" : "hcp").equals(Store.text(user, "user_type"))) {
                return user;
            }
        }
        return null;
    }

    // ---- REST

    private Object session(Request req) {
        JsonObject me = store.signedIn(req);
        String uid = req.require("uid");
        JsonObject call = callOf(uid);
        if (call == null || userOf(call, Store.text(me, "id"), "hcp") == null) {
            throw new Refusal(404, "uid", "No such video session.");
        }
        JsonObject data = new JsonObject();
        data.add("video_session", call.deepCopy());
        data.addProperty("external_link", req.base + Store.text(call, "external_link"));
        return data;
    }

    /** The call I am in (joined), still running. */
    private Object existingSession(Request req) {
        JsonObject me = store.signedIn(req);
        JsonObject data = new JsonObject();
        for (JsonObject call : store.records("video_sessions")) {
            JsonObject user = call.has("users") ? userOf(call, Store.text(me, "id"), "hcp") : null;
            if (user != null && "started".equals(Store.text(call, "status")) && "joined".equals(Store.text(user, "status"))) {
                data.add("video_session_user", user.deepCopy());
                data.add("video_session", call.deepCopy());
            }
        }
        return data;
    }

    /** Calls ringing for me that I have not answered. */
    private Object pendingInvites(Request req) {
        JsonObject me = store.signedIn(req);
        JsonArray list = new JsonArray();
        for (JsonObject call : store.records("video_sessions")) {
            JsonObject mine = call.has("users") ? userOf(call, Store.text(me, "id"), "hcp") : null;
            String status = Store.text(call, "status");
            if (mine == null || !"invited".equals(Store.text(mine, "status")) || (!"invited".equals(status) && !"started".equals(status))) {
                continue;
            }
            JsonObject view = call.deepCopy();
            for (JsonElement e : view.getAsJsonArray("users")) {
                JsonObject user = e.getAsJsonObject();
                user.add("user_id", user.get("id"));
                user.add("name", user.getAsJsonObject("record").get("name"));
            }
            list.add(view);
        }
        JsonObject data = new JsonObject();
        data.add("video_session", list);
        return data;
    }

    private JsonObject myCall(Request req) {
        JsonObject me = store.signedIn(req);
        JsonObject call = store.find("video_sessions", req.capture("id"));
        if (call == null || !call.has("users") || userOf(call, Store.text(me, "id"), "hcp") == null) {
            throw new Refusal(404, "video_session", "No such video session.");
        }
        return call;
    }

    /** A timed note: timestamp is the offset in seconds from the call's start. */
    private Object addTag(Request req) {
        JsonObject call = myCall(req);
        String offset = req.require("timestamp").trim();
        if (!offset.matches("\\d+")) {
            throw new Refusal(422, "timestamp", "The timestamp must be a number of seconds.");
        }
        JsonArray tags = call.getAsJsonArray("tags");
        long max = 0;
        for (JsonElement e : tags) {
            max = Math.max(max, e.getAsJsonObject().get("id").getAsLong());
        }
        JsonObject tag = new JsonObject();
        tag.addProperty("id", max + 1);
        tag.addProperty("timestamp", offset);
        tag.addProperty("type", req.param("type") == null ? "note" : req.param("type"));
        tag.addProperty("notes", "");
        tags.add(tag);
        JsonObject data = new JsonObject();
        data.add("tag", tag.deepCopy());
        return data;
    }

    private Object updateTag(Request req) {
        JsonObject call = myCall(req);
        String notes = req.require("notes");
        for (JsonElement e : call.getAsJsonArray("tags")) {
            JsonObject tag = e.getAsJsonObject();
            if (Store.text(tag, "id").equals(req.capture("tagId"))) {
                tag.addProperty("notes", notes);
                JsonObject data = new JsonObject();
                data.add("tag", tag.deepCopy());
                return data;
            }
        }
        throw new Refusal(404, "tag", "No such note.");
    }

    /** Where a caller is during a call. */
    private Object geolocation(Request req) {
        JsonObject me = store.signedIn(req);
        JsonObject call = callOf(req.require("uid"));
        if (call == null || userOf(call, Store.text(me, "id"), "hcp") == null) {
            throw new Refusal(404, "uid", "No such video session.");
        }
        JsonObject place = new JsonObject();
        place.add("video_session_id", call.get("id"));
        place.add("user_id", me.get("id"));
        place.addProperty("uid", req.param("uid"));
        place.addProperty("latitude", Double.parseDouble(req.require("latitude")));
        place.addProperty("longitude", Double.parseDouble(req.require("longitude")));
        for (String field : new String[] {"address", "city", "location_state", "country", "zip"}) {
            place.addProperty(field, req.param(field));
        }
        store.insert("geolocations", place);
        JsonObject data = new JsonObject();
        data.add("geolocation", place.deepCopy());
        return data;
    }
}
