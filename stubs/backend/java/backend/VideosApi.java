/*
 * Replacement backend for the app: the video library and the call log. Recorded video sessions
 * with their tagged notes, clips of them shared between HCPs, and the calls an HCP took part in.
 *
 * Table "video_sessions", one record per call, as the app reads it: id, session_id, room,
 * timestamp (start, epoch seconds), duration (seconds, once the call has ended), archive and
 * thumbnail (names of the recording and its picture, only for a recorded call; views give them as
 * signed addresses), users[] {id, uid, user_type ("hcp"/"patient"), is_caller ("1"/"0"),
 * record {id, name}}, tags[] {id, timestamp (seconds into the call), notes}.
 * Table "video_shares": a clip (start_time/end_time seconds, end 0 = to the end) of a session sent
 * by one HCP to another with a note.
 */
package backend;

import backend.Http.Refusal;
import backend.Http.Reply;
import backend.Http.Request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

public class VideosApi {

    private final Store store;
    private final Realtime realtime;

    public VideosApi(Store store, Realtime realtime) {
        this.store = store;
        this.realtime = realtime;
    }

    public void register(Http http) {
        http.route("GET", "video-session/videos", this::listVideos);
        http.route("GET", "video-session/videos/{id}", this::getVideo);
        http.route("POST", "video-session/videoshare", this::shareVideo);
        http.route("GET", "video-session/videoshare", this::listShares);
        http.route("POST", "hcp/calllog", this::callLog);

        http.open("GET", "recordings/{name}", this::recording);
        http.open("GET", "thumbnails/{name}", this::thumbnail);
    }

    // ---- the video library

    /** A patient's recorded calls (for one of its doctors), or the calls of a doctor and me. */
    private Object listVideos(Request req) {
        JsonObject me = store.signedIn(req);
        String myId = Store.text(me, "id");
        String patientId = req.param("patient");
        String hcpId = req.param("hcp");
        if (Store.empty(patientId) && Store.empty(hcpId)) {
            req.require("patient");
        }
        if (Store.empty(patientId)) {
            if (!myId.equals(req.require("hcp_id"))) {
                throw new Refusal(403, "hcp_id", "You can only see your own videos.");
            }
            store.hcp(hcpId);
        } else {
            JsonObject patient = store.patient(patientId);
            if (!isDoctorOf(myId, patient)) {
                throw new Refusal(403, "patient", "You can only see the videos of your own patients.");
            }
        }
        String search = req.param("search");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject session : store.records("video_sessions")) {
            if (!session.has("archive")) {
                continue;
            }
            boolean mine = Store.empty(patientId) ? hasUser(session, "hcp", hcpId) && hasUser(session, "hcp", myId)
                    : hasUser(session, "patient", patientId);
            if (mine && (Store.empty(search) || mentions(session, search.trim().toLowerCase()))) {
                found.add(session);
            }
        }
        found.sort(Comparator.comparingLong((JsonObject s) -> s.get("timestamp").getAsLong()).reversed());
        JsonArray list = new JsonArray();
        for (JsonObject session : found) {
            list.add(view(session, req, req.flag("with_tags"), req.flag("with_signed_thumbnails")));
        }
        JsonObject data = new JsonObject();
        data.add("video_session", list);
        return data;
    }

    /** One recorded call with its signed address; type=share opens it through a clip sent to me. */
    private Object getVideo(Request req) {
        JsonObject me = store.signedIn(req);
        JsonObject session = store.find("video_sessions", req.capture("id"));
        if (session == null || !session.has("archive")) {
            throw new Refusal(404, "video_session", "No such video.");
        }
        boolean shared = "share".equals(req.param("type"));
        if (shared ? activeShare(Store.text(me, "id"), Store.text(session, "id")) == null
                : !canSee(Store.text(me, "id"), session)) {
            throw new Refusal(403, "video_session", "You cannot see this video.");
        }
        JsonObject data = new JsonObject();
        data.add("video_session", view(session, req, !shared, true));
        return data;
    }

    private Object shareVideo(Request req) {
        JsonObject me = store.signedIn(req);
        String myId = Store.text(me, "id");
        if (!myId.equals(req.require("sender_hcp_id"))) {
            throw new Refusal(403, "sender_hcp_id", "You can only share videos as yourself.");
        }
        JsonObject receiver = store.find("hcps", req.require("receiver_hcp_id"));
        if (receiver == null) {
            throw new Refusal(422, "receiver_hcp_id", "No such HCP.");
        }
        if (receiver == me) {
            throw new Refusal(422, "receiver_hcp_id", "You cannot share a video with yourself.");
        }
        JsonObject session = store.find("video_sessions", req.require("video_session_id"));
        if (session == null || !session.has("archive")) {
            throw new Refusal(404, "video_session_id", "No such video.");
        }
        if (!canSee(myId, session)) {
            throw new Refusal(403, "video_session_id", "You cannot share this video.");
        }
        String notes = req.require("notes").trim();
        long start = seconds(req, "start_time");
        long end = seconds(req, "end_time");
        if (end != 0 && end <= start) {
            throw new Refusal(422, "end_time", "The end time must be after the start time.");
        }
        JsonObject share = new JsonObject();
        share.add("sender_hcp_id", me.get("id"));
        share.add("receiver_hcp_id", receiver.get("id"));
        share.add("video_session_id", session.get("id"));
        share.addProperty("notes", notes);
        share.addProperty("start_time", start);
        share.addProperty("end_time", end);
        share.addProperty("active", 1);
        share.addProperty("timestamp", Store.now());
        store.insert("video_shares", share);
        JsonObject data = new JsonObject();
        data.add("video_share", shareView(share));
        return data;
    }

    /** The clips sent to me, newest first. */
    private Object listShares(Request req) {
        JsonObject me = store.signedIn(req);
        String myId = Store.text(me, "id");
        if (!myId.equals(req.require("hcp_id"))) {
            throw new Refusal(403, "hcp_id", "You can only see the videos shared with you.");
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject share : store.records("video_shares")) {
            if (myId.equals(Store.text(share, "receiver_hcp_id")) && "1".equals(Store.text(share, "active"))) {
                found.add(share);
            }
        }
        found.sort(Comparator.comparingLong((JsonObject s) -> s.get("timestamp").getAsLong()).reversed());
        JsonArray list = new JsonArray();
        for (JsonObject share : found) {
            list.add(shareView(share));
        }
        JsonObject data = new JsonObject();
        data.add("video_share", list);
        return data;
    }

    // ---- the call log

    /** My ended calls, oldest first, between two days (yyyy-MM-dd, "" = open) of my time zone. */
    private Object callLog(Request req) {
        JsonObject me = store.signedIn(req);
        String myId = Store.text(me, "id");
        if (!myId.equals(req.require("hcp_id"))) {
            throw new Refusal(403, "hcp_id", "You can only see your own call log.");
        }
        ZoneId zone;
        try {
            zone = ZoneId.of(Store.text(me, "timezone"));
        } catch (DateTimeException | NullPointerException e) {
            zone = ZoneId.of("UTC");
        }
        LocalDate startDay = day(req, "start_date");
        LocalDate endDay = day(req, "end_date");
        if (startDay != null && endDay != null && endDay.isBefore(startDay)) {
            throw new Refusal(422, "end_date", "The end date must be on or after the start date.");
        }
        long from = startDay == null ? Long.MIN_VALUE : startDay.atStartOfDay(zone).toEpochSecond();
        long to = endDay == null ? Long.MAX_VALUE : endDay.plusDays(1).atStartOfDay(zone).toEpochSecond();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject session : store.records("video_sessions")) {
            long at = session.get("timestamp").getAsLong();
            if (session.has("duration") && hasUser(session, "hcp", myId) && at >= from && at < to) {
                found.add(session);
            }
        }
        found.sort(Comparator.comparingLong(s -> s.get("timestamp").getAsLong()));
        JsonArray list = new JsonArray();
        for (JsonObject session : found) {
            String caller = null;
            List<String> receivers = new ArrayList<>();
            for (JsonElement e : session.getAsJsonArray("users")) {
                JsonObject user = e.getAsJsonObject();
                String name = Store.text(user.getAsJsonObject("record"), "name");
                if (caller == null && "1".equals(Store.text(user, "is_caller"))) {
                    caller = name;
                } else {
                    receivers.add(name);
                }
            }
            JsonObject call = new JsonObject();
            call.add("id", session.get("id"));
            call.addProperty("caller_name", caller);
            call.addProperty("receiver_name", String.join(", ", receivers));
            call.add("start_time", session.get("timestamp"));
            call.add("duration", session.get("duration"));
            list.add(call);
        }
        JsonObject data = new JsonObject();
        data.add("call_history", list);
        return data;
    }

    // ---- the recording and its picture, opened by the player and the image loader

    /**
     * The recording: an MP4 file holding only its movie header, with the length of the call. This
     * server keeps no picture or sound of a call.
     */
    private Object recording(Request req) {
        JsonObject session = signedMedia(req, "archive");
        long millis = session.has("duration") ? session.get("duration").getAsLong() * 1000 : 0;
        ByteBuffer mp4 = ByteBuffer.allocate(24 + 8 + 108);
        mp4.putInt(24).put("ftyp".getBytes()).put("isom".getBytes()).putInt(0x200)
                .put("isom".getBytes()).put("mp41".getBytes());
        mp4.putInt(8 + 108).put("moov".getBytes());
        mp4.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt((int) millis)
                .putInt(0x00010000).putShort((short) 0x0100).put(new byte[10]);
        for (int m : new int[] {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000}) {
            mp4.putInt(m);
        }
        mp4.put(new byte[24]).putInt(1);
        return Reply.bytes("video/mp4", mp4.array());
    }

    /** A plain dark picture in the video's shape. */
    private Object thumbnail(Request req) throws IOException {
        signedMedia(req, "thumbnail");
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x2b, 0x3a, 0x4a));
        g.fillRect(0, 0, 160, 90);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Reply.bytes("image/png", png.toByteArray());
    }

    private JsonObject signedMedia(Request req, String field) {
        JsonObject session = store.findBy("video_sessions", field, req.capture("name"));
        if (session == null || !session.has("media_key") || !Store.text(session, "media_key").equals(req.param("key"))) {
            throw new Refusal(404, field, "No such file.");
        }
        return session;
    }

    // ---- views

    /** The session as the app reads it; its files as addresses signed with the session's key. */
    private JsonObject view(JsonObject session, Request req, boolean withTags, boolean signed) {
        if (!session.has("media_key")) {
            session.addProperty("media_key", Store.randomHex(16));
        }
        String key = "?key=" + Store.text(session, "media_key");
        JsonObject view = session.deepCopy();
        view.remove("media_key");
        view.addProperty("archive", req.base + "recordings/" + Store.text(session, "archive") + key);
        view.addProperty("thumbnail", signed && session.has("thumbnail")
                ? req.base + "thumbnails/" + Store.text(session, "thumbnail") + key : "");
        if (!withTags) {
            view.remove("tags");
        }
        return view;
    }

    private JsonObject shareView(JsonObject share) {
        JsonObject view = share.deepCopy();
        JsonObject sender = store.find("hcps", Store.text(share, "sender_hcp_id"));
        view.addProperty("sender_hcp_name", sender == null ? "" : Store.text(sender, "name"));
        return view;
    }

    // ---- helpers

    /** A user of the call, or a doctor of a patient in it. */
    private boolean canSee(String hcpId, JsonObject session) {
        if (hasUser(session, "hcp", hcpId)) {
            return true;
        }
        for (JsonElement e : session.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if ("patient".equals(Store.text(user, "user_type"))) {
                JsonObject patient = store.find("patients", Store.text(user, "id"));
                if (patient != null && isDoctorOf(hcpId, patient)) {
                    return true;
                }
            }
        }
        return false;
    }

    private JsonObject activeShare(String receiverId, String sessionId) {
        for (JsonObject share : store.records("video_shares")) {
            if (receiverId.equals(Store.text(share, "receiver_hcp_id"))
                    && sessionId.equals(Store.text(share, "video_session_id"))
                    && "1".equals(Store.text(share, "active"))) {
                return share;
            }
        }
        return null;
    }

    private static boolean isDoctorOf(String hcpId, JsonObject patient) {
        for (JsonElement link : patient.getAsJsonArray("hcps")) {
            if (hcpId.equals(Store.text(link.getAsJsonObject(), "hcp_id"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasUser(JsonObject session, String type, String id) {
        for (JsonElement e : session.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (type.equals(Store.text(user, "user_type")) && id.equals(Store.text(user, "id"))) {
                return true;
            }
        }
        return false;
    }

    /** Whether a user's name or a tag's note holds the lower-case term. */
    private static boolean mentions(JsonObject session, String term) {
        for (JsonElement e : session.getAsJsonArray("users")) {
            if (Store.text(e.getAsJsonObject().getAsJsonObject("record"), "name").toLowerCase().contains(term)) {
                return true;
            }
        }
        if (session.has("tags")) {
            for (JsonElement e : session.getAsJsonArray("tags")) {
                String notes = Store.text(e.getAsJsonObject(), "notes");
                if (notes != null && notes.toLowerCase().contains(term)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static long seconds(Request req, String name) {
        try {
            long value = Long.parseLong(req.require(name).trim());
            if (value >= 0) {
                return value;
            }
        } catch (NumberFormatException e) {
            // Told below.
        }
        throw new Refusal(422, name, "The " + name.replace('_', ' ') + " must be a whole number of seconds.");
    }

    private static LocalDate day(Request req, String name) {
        String value = req.param(name);
        if (Store.empty(value)) {
            return null;
        }
        try {
            return LocalDate.parse(value.trim());
        } catch (DateTimeParseException e) {
            throw new Refusal(422, name, "The " + name.replace('_', ' ') + " must be a date (yyyy-MM-dd).");
        }
    }
}
