/*
 * Replacement backend for the app: the schedule calls. An HCP's weekly and dated availability
 * (table "availability", one record per weekday or date and type, with its quarter-hour slots in
 * the HCP's time zone) and the HCP's unavailability periods with a covering doctor (table
 * "unavailability", epoch seconds). AppointmentsApi offers the bookable slots from both.
 */
package backend;

import backend.Http.Refusal;
import backend.Http.Request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ScheduleApi {

    private static final List<String> DAYS = Arrays.asList("sun", "mon", "tue", "wed", "thu", "fri", "sat");
    private static final List<String> TYPES = Arrays.asList("virtual", "in-person");
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final Store store;
    private final Realtime realtime;

    public ScheduleApi(Store store, Realtime realtime) {
        this.store = store;
        this.realtime = realtime;
    }

    public void register(Http http) {
        http.route("GET", "availability", this::getAvailability);
        http.route("POST", "availability", this::saveAvailability);
        http.route("GET", "hcp/unavailable", this::listUnavailable);
        http.route("POST", "hcp/unavailable", this::createUnavailable);
        http.route("PUT", "hcp/unavailable/{id}", this::updateUnavailable);
        http.route("DELETE", "hcp/unavailable/{id}", this::deleteUnavailable);
    }

    // ---- availability

    private Object getAvailability(Request req) {
        store.signedIn(req);
        JsonObject hcp = store.hcp(req.require("hcp"));
        JsonArray list = new JsonArray();
        for (JsonObject record : availabilityOf(Store.text(hcp, "id"))) {
            list.add(record.deepCopy());
        }
        JsonObject data = new JsonObject();
        data.add("availability", list);
        return data;
    }

    /** Replaces the whole schedule: the app sends all seven weekdays and every dated entry. */
    private Object saveAvailability(Request req) {
        JsonObject me = store.signedIn(req);
        if (!Store.text(me, "id").equals(req.require("hcp_id"))) {
            throw new Refusal(403, "hcp_id", "You can only change your own availability.");
        }
        String timezone = req.param("timezone");
        try {
            timezone = ZoneId.of(timezone == null || timezone.isEmpty() ? Store.text(me, "timezone") : timezone).getId();
        } catch (DateTimeException e) {
            throw new Refusal(422, "timezone", "Unknown time zone: " + timezone);
        }
        List<JsonObject> records = new ArrayList<>();
        JsonObject weekDays = req.json.has("week_days") && req.json.get("week_days").isJsonObject()
                ? req.json.getAsJsonObject("week_days") : new JsonObject();
        for (String day : weekDays.keySet()) {
            if (!DAYS.contains(day)) {
                throw new Refusal(422, "week_days", "Unknown weekday: " + day);
            }
            for (JsonElement group : array(weekDays.get(day), "week_days." + day)) {
                JsonObject entry = object(group, "week_days." + day);
                JsonArray slots = slots(entry, "week_days." + day);
                // A weekday without slots is not part of the schedule.
                if (slots.size() > 0) {
                    records.add(record(Store.text(me, "id"), day, "0", "", type(entry, "week_days." + day), timezone, slots));
                }
            }
        }
        for (JsonElement element : array(req.json.get("dates"), "dates")) {
            JsonObject entry = object(element, "dates");
            String date = Store.text(entry, "date");
            LocalDate day;
            try {
                day = LocalDate.parse(date == null ? "" : date);
            } catch (DateTimeParseException e) {
                throw new Refusal(422, "dates", "A date must be given as yyyy-MM-dd: " + date);
            }
            // A dated entry replaces its weekday on that date, also with no slots (a day off).
            String abbr = DAYS.get(day.getDayOfWeek().getValue() % 7);
            records.add(record(Store.text(me, "id"), abbr, "1", date, type(entry, "dates"), timezone, slots(entry, "dates")));
        }
        for (JsonObject old : availabilityOf(Store.text(me, "id"))) {
            store.remove("availability", old);
        }
        JsonArray saved = new JsonArray();
        for (JsonObject record : records) {
            saved.add(store.insert("availability", record).deepCopy());
        }
        JsonObject data = new JsonObject();
        data.add("availability", saved);
        return data;
    }

    private static JsonObject record(String hcpId, String day, String isDate, String date, String type,
                                     String timezone, JsonArray slots) {
        JsonObject record = new JsonObject();
        record.addProperty("hcp_id", Long.parseLong(hcpId));
        record.addProperty("day", day);
        record.addProperty("is_date", isDate);
        record.addProperty("date_string", date);
        record.addProperty("type", type);
        record.addProperty("timezone", timezone);
        record.add("slots", slots);
        return record;
    }

    private static String type(JsonObject entry, String field) {
        String type = Store.text(entry, "type");
        if (type == null || !TYPES.contains(type.toLowerCase())) {
            throw new Refusal(422, field, "The type must be virtual or in-person.");
        }
        return type.toLowerCase();
    }

    /** The entry's slots as stored: start and end "HHMM", a quarter hour apart, and active 1. */
    private static JsonArray slots(JsonObject entry, String field) {
        JsonArray slots = new JsonArray();
        List<String> starts = new ArrayList<>();
        for (JsonElement element : array(entry.get("slots"), field)) {
            JsonObject slot = object(element, field);
            String start = Store.text(slot, "start");
            String end = Store.text(slot, "end");
            int from = minutes(start, field);
            if ((minutes(end, field) - from + 1440) % 1440 != 15 || from % 15 != 0) {
                throw new Refusal(422, field, "A slot is a quarter hour: " + start + " to " + end + ".");
            }
            if (starts.contains(start)) {
                continue;
            }
            starts.add(start);
            JsonObject stored = new JsonObject();
            stored.addProperty("start", start);
            stored.addProperty("end", end);
            stored.addProperty("active", 1);
            slots.add(stored);
        }
        List<JsonElement> sorted = new ArrayList<>();
        slots.forEach(sorted::add);
        sorted.sort(Comparator.comparing(s -> Store.text(s.getAsJsonObject(), "start")));
        JsonArray result = new JsonArray();
        sorted.forEach(result::add);
        return result;
    }

    /** Minutes after midnight of a "HHMM" time. */
    private static int minutes(String hhmm, String field) {
        if (hhmm == null || !hhmm.matches("\\d{4}")) {
            throw new Refusal(422, field, "A time must be given as HHMM: " + hhmm);
        }
        int hour = Integer.parseInt(hhmm.substring(0, 2));
        int minute = Integer.parseInt(hhmm.substring(2));
        if (hour > 23 || minute > 59) {
            throw new Refusal(422, field, "Not a time of day: " + hhmm);
        }
        return hour * 60 + minute;
    }

    private List<JsonObject> availabilityOf(String hcpId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject record : store.records("availability")) {
            if (hcpId.equals(Store.text(record, "hcp_id"))) {
                list.add(record);
            }
        }
        return list;
    }

    // ---- unavailability

    private Object listUnavailable(Request req) {
        JsonObject me = store.signedIn(req);
        String hcpId = req.param("hcp_id");
        if (hcpId != null && !hcpId.equals(Store.text(me, "id"))) {
            throw new Refusal(403, "hcp_id", "You can only see your own unavailability.");
        }
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject period : store.records("unavailability")) {
            if (Store.text(me, "id").equals(Store.text(period, "hcp_id"))) {
                mine.add(period);
            }
        }
        mine.sort(Comparator.comparingLong(p -> p.get("start_date").getAsLong()));
        JsonArray list = new JsonArray();
        for (JsonObject period : mine) {
            list.add(unavailableView(period));
        }
        JsonObject data = new JsonObject();
        data.add("hcp_availability", list);
        return data;
    }

    private Object createUnavailable(Request req) {
        JsonObject me = store.signedIn(req);
        JsonObject period = new JsonObject();
        period.addProperty("hcp_id", me.get("id").getAsLong());
        fillUnavailable(period, me, req);
        store.insert("unavailability", period);
        JsonObject data = new JsonObject();
        data.add("hcp_availability", unavailableView(period));
        return data;
    }

    private Object updateUnavailable(Request req) {
        JsonObject me = store.signedIn(req);
        JsonObject period = ownUnavailable(me, req.capture("id"));
        fillUnavailable(period, me, req);
        period.addProperty("updated_at", Store.now());
        JsonObject data = new JsonObject();
        data.add("hcp_availability", unavailableView(period));
        return data;
    }

    private Object deleteUnavailable(Request req) {
        JsonObject me = store.signedIn(req);
        store.remove("unavailability", ownUnavailable(me, req.capture("id")));
        return new JsonObject();
    }

    /** The five fields of create and update; the times are read in the HCP's own time zone. */
    private void fillUnavailable(JsonObject period, JsonObject me, Request req) {
        if (!Store.text(me, "id").equals(req.require("hcp_id"))) {
            throw new Refusal(403, "hcp_id", "You can only record your own unavailability.");
        }
        String coveringId = req.require("available_hcp_id");
        JsonObject covering = store.find("hcps", coveringId);
        if (covering == null) {
            throw new Refusal(422, "available_hcp_id", "No such HCP.");
        }
        if (covering == me) {
            throw new Refusal(422, "available_hcp_id", "Please select another HCP to cover for you.");
        }
        String reason = req.require("reason").trim();
        ZoneId zone = zone(Store.text(me, "timezone"));
        long start = epoch(req.require("start_date"), zone, "start_date");
        long end = epoch(req.require("end_date"), zone, "end_date");
        if (end <= start) {
            throw new Refusal(422, "end_date", "The end date must be after the start date.");
        }
        period.addProperty("available_hcp_id", covering.get("id").getAsLong());
        period.addProperty("reason", reason);
        period.addProperty("start_date", start);
        period.addProperty("end_date", end);
    }

    private static long epoch(String text, ZoneId zone, String field) {
        try {
            return LocalDateTime.parse(text.trim(), MINUTE).atZone(zone).toEpochSecond();
        } catch (DateTimeParseException e) {
            throw new Refusal(422, field, "A date must be given as yyyy-MM-dd HH:mm.");
        }
    }

    private JsonObject ownUnavailable(JsonObject me, String id) {
        JsonObject period = store.find("unavailability", id);
        if (period == null) {
            throw new Refusal(404, "id", "No such unavailability record.");
        }
        if (!Store.text(me, "id").equals(Store.text(period, "hcp_id"))) {
            throw new Refusal(403, "id", "This unavailability record is not yours.");
        }
        return period;
    }

    /** A record as models.UnavailabilityData reads it, with the covering doctor's name. */
    private JsonObject unavailableView(JsonObject period) {
        JsonObject view = period.deepCopy();
        JsonObject covering = store.find("hcps", Store.text(period, "available_hcp_id"));
        view.addProperty("available_hcp_name", covering == null ? "" : Store.text(covering, "name"));
        return view;
    }

    // ---- helpers

    private static ZoneId zone(String id) {
        try {
            return ZoneId.of(id == null ? "UTC" : id);
        } catch (DateTimeException e) {
            return ZoneId.of("UTC");
        }
    }

    private static JsonArray array(JsonElement element, String field) {
        if (element == null || element.isJsonNull()) {
            return new JsonArray();
        }
        if (!element.isJsonArray()) {
            throw new Refusal(422, field, "The " + field + " field must be a list.");
        }
        return element.getAsJsonArray();
    }

    private static JsonObject object(JsonElement element, String field) {
        if (!element.isJsonObject()) {
            throw new Refusal(422, field, "Each entry of " + field + " must be an object.");
        }
        return element.getAsJsonObject();
    }
}
