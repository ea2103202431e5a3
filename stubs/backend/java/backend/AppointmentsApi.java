/*
 * Replacement backend for the app: appointments. The list and its cancel and edit, the open slots
 * of an HCP (made from the HCP's weekly and dated availability, in the HCP's time zone, less the
 * booked and held ones and the HCP's unavailability periods), slot holds (reservations) and
 * booking.
 */
package backend;

import backend.Http.Refusal;
import backend.Http.Request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AppointmentsApi {

    /** The HCP fields of an appointment's or patient's doctor, read as models/HCPModel. */
    private static final String[] HCP_FIELDS = {"id", "name", "email", "availability", "cell_phone",
            "timezone", "healthcare_facility_id", "npi_number", "created_at", "updated_at"};
    /** How far ahead slots are offered, in days. */
    private static final int SLOT_DAYS = 28;

    private final Store store;
    private final Api api;

    public AppointmentsApi(Store store, Realtime realtime) {
        this.store = store;
        this.api = new Api(store, realtime);
    }

    public void register(Http http) {
        http.route("GET", "appointment", this::listAppointments);
        http.route("POST", "appointment", this::book);
        http.route("PUT", "appointment/{id}", this::updateAppointment);
        http.route("POST", "appointment/reservation", this::reserve);
        http.route("GET", "appointment/reservation/{id}", this::getReservation);
        http.route("DELETE", "appointment/reservation/{id}", this::deleteReservation);
        http.route("GET", "availability/slots", this::slots);
    }

    // ---- appointments

    private Object listAppointments(Request req) {
        store.signedIn(req);
        String hcp = req.param("hcp");
        String patient = req.param("patient");
        String status = req.param("status");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject a : store.records("appointments")) {
            if ((hcp == null || hcp.equals(Store.text(a, "hcp_id")))
                    && (patient == null || patient.equals(Store.text(a, "patient_id")))
                    && (status == null || status.equalsIgnoreCase(Store.text(a, "status")))) {
                found.add(a);
            }
        }
        found.sort(Comparator.comparingLong(a -> a.get("date_time").getAsLong()));
        JsonArray list = new JsonArray();
        for (JsonObject a : found) {
            list.add(appointmentView(a));
        }
        JsonObject data = new JsonObject();
        data.add("appointment", list);
        return data;
    }

    private Object book(Request req) {
        store.signedIn(req);
        JsonObject patient = store.patient(req.require("patient_id"));
        JsonObject hcp = store.hcp(req.require("hcp_id"));
        String topic = req.require("topic").trim();
        String type = type(req.require("type"));
        long start = number(req, "date_time");
        requireOpen(hcp, patient, start, type, null);
        JsonObject appointment = new JsonObject();
        appointment.addProperty("hcp_id", hcp.get("id").getAsLong());
        appointment.addProperty("patient_id", patient.get("id").getAsLong());
        appointment.addProperty("date_time", start);
        appointment.addProperty("topic", topic);
        appointment.addProperty("type", type);
        appointment.addProperty("timezone", req.param("timezone") == null ? Store.text(patient, "timezone") : req.param("timezone"));
        appointment.addProperty("status", "scheduled");
        store.insert("appointments", appointment);
        releaseHolds(patient, hcp, start);
        JsonObject data = new JsonObject();
        data.add("appointment", appointmentView(appointment));
        return data;
    }

    private Object updateAppointment(Request req) {
        JsonObject me = store.signedIn(req);
        JsonObject appointment = store.find("appointments", req.capture("id"));
        if (appointment == null) {
            throw new Refusal(404, "appointment", "No such appointment.");
        }
        if (!Store.text(me, "id").equals(Store.text(appointment, "hcp_id"))
                && !isDoctorOf(me, store.patient(Store.text(appointment, "patient_id")))) {
            throw new Refusal(403, "appointment", "This appointment is not one of yours or your patients'.");
        }
        String status = req.param("status");
        if (status != null) {
            if (!status.equals("cancelled") && !status.equals("scheduled") && !status.equals("completed")) {
                throw new Refusal(422, "status", "Status must be scheduled, cancelled or completed.");
            }
            if (status.equals("cancelled") && "cancelled".equals(Store.text(appointment, "status"))) {
                throw new Refusal(422, "status", "This appointment is already cancelled.");
            }
            appointment.addProperty("status", status);
        }
        if (req.param("date_time") != null || req.param("hcp_id") != null || req.param("patient_id") != null
                || req.param("type") != null) {
            if (!"scheduled".equals(Store.text(appointment, "status"))) {
                throw new Refusal(422, "status", "Only a scheduled appointment can be changed.");
            }
            JsonObject patient = store.patient(req.param("patient_id") == null ? Store.text(appointment, "patient_id") : req.param("patient_id"));
            JsonObject hcp = store.hcp(req.param("hcp_id") == null ? Store.text(appointment, "hcp_id") : req.param("hcp_id"));
            long start = req.param("date_time") == null ? appointment.get("date_time").getAsLong() : number(req, "date_time");
            String type = req.param("type") == null ? Store.text(appointment, "type") : type(req.param("type"));
            boolean sameSlot = start == appointment.get("date_time").getAsLong()
                    && Store.text(hcp, "id").equals(Store.text(appointment, "hcp_id"))
                    && type.equals(Store.text(appointment, "type"));
            if (!sameSlot) {
                requireOpen(hcp, patient, start, type, appointment);
            }
            appointment.addProperty("patient_id", patient.get("id").getAsLong());
            appointment.addProperty("hcp_id", hcp.get("id").getAsLong());
            appointment.addProperty("date_time", start);
            appointment.addProperty("type", type);
            releaseHolds(patient, hcp, start);
        }
        String topic = req.param("topic");
        if (topic != null) {
            if (topic.trim().isEmpty()) {
                throw new Refusal(422, "topic", "The topic field is required.");
            }
            appointment.addProperty("topic", topic.trim());
        }
        appointment.addProperty("updated_at", Store.now());
        JsonObject data = new JsonObject();
        data.add("appointment", appointmentView(appointment));
        return data;
    }

    // ---- holds on a slot while the booking is confirmed

    private Object reserve(Request req) {
        store.signedIn(req);
        JsonObject patient = store.patient(req.require("patient_id"));
        JsonObject hcp = store.hcp(req.require("hcp_id"));
        long start = number(req, "timestamp");
        requireOpen(hcp, patient, start, null, null);
        JsonObject reservation = new JsonObject();
        reservation.addProperty("hcp_id", hcp.get("id").getAsLong());
        reservation.addProperty("patient_id", patient.get("id").getAsLong());
        reservation.addProperty("timestamp", start);
        reservation.addProperty("topic", req.param("topic") == null ? "" : req.param("topic"));
        reservation.addProperty("expires_at", Store.now() + 60L * holdMinutes());
        store.insert("reservations", reservation);
        // Not a number: an id never comes back after a hold ends, so a late delete meets no other hold.
        reservation.addProperty("id", Store.randomHex(8));
        JsonObject data = new JsonObject();
        data.add("reservation", reservation.deepCopy());
        return data;
    }

    private Object getReservation(Request req) {
        store.signedIn(req);
        JsonObject data = new JsonObject();
        data.add("reservation", reservation(req.capture("id")).deepCopy());
        return data;
    }

    private Object deleteReservation(Request req) {
        store.signedIn(req);
        store.remove("reservations", reservation(req.capture("id")));
        return new JsonObject();
    }

    // ---- open slots

    private Object slots(Request req) {
        store.signedIn(req);
        JsonObject patient = store.patient(req.require("patient"));
        JsonObject hcp = store.hcp(req.require("hcp"));
        JsonArray slots = new JsonArray();
        for (JsonObject slot : openSlots(hcp, patient, null)) {
            slots.add(slot);
        }
        JsonObject data = new JsonObject();
        data.add("slots", slots);
        return data;
    }

    /**
     * The HCP's slots from now on for SLOT_DAYS days: each availability range ("HHMM" to "HHMM",
     * contiguous quarter hours joined, in the zone the entry was saved in, else the HCP's) cut into
     * slots of the configured length. A dated entry replaces the weekly ones on its date. Slots
     * taken by a scheduled appointment (other than the one being moved), held for another patient
     * or inside one of the HCP's unavailability periods are left out.
     */
    private List<JsonObject> openSlots(JsonObject hcp, JsonObject patient, JsonObject moving) {
        ZoneId zone = ZoneId.of(Store.text(hcp, "timezone"));
        int length = store.settings().has("appointment_minutes") ? store.settings().get("appointment_minutes").getAsInt() : 30;
        long now = Store.now();
        List<JsonObject> availability = new ArrayList<>();
        for (JsonObject entry : store.records("availability")) {
            if (Store.text(hcp, "id").equals(Store.text(entry, "hcp_id"))) {
                availability.add(entry);
            }
        }
        List<JsonObject> slots = new ArrayList<>();
        LocalDate today = LocalDate.now(zone);
        for (int d = 0; d < SLOT_DAYS; d++) {
            LocalDate day = today.plusDays(d);
            String weekday = day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US).toLowerCase();
            boolean dated = false;
            for (JsonObject entry : availability) {
                dated |= "1".equals(Store.text(entry, "is_date")) && day.toString().equals(Store.text(entry, "date_string"));
            }
            for (JsonObject entry : availability) {
                boolean applies = dated
                        ? "1".equals(Store.text(entry, "is_date")) && day.toString().equals(Store.text(entry, "date_string"))
                        : !"1".equals(Store.text(entry, "is_date")) && weekday.equals(Store.text(entry, "day"));
                if (!applies) {
                    continue;
                }
                ZoneId saved = entry.has("timezone") ? ZoneId.of(Store.text(entry, "timezone")) : zone;
                JsonArray ranges = entry.getAsJsonArray("slots");
                for (int i = 0; i < ranges.size(); i++) {
                    JsonObject range = ranges.get(i).getAsJsonObject();
                    if (!active(range)) {
                        continue;
                    }
                    // The app saves quarter hours: contiguous ones make one range.
                    String end = Store.text(range, "end");
                    while (i + 1 < ranges.size() && active(ranges.get(i + 1).getAsJsonObject())
                            && end.equals(Store.text(ranges.get(i + 1).getAsJsonObject(), "start"))) {
                        end = Store.text(ranges.get(++i).getAsJsonObject(), "end");
                    }
                    ZonedDateTime from = day.atTime(hhmm(Store.text(range, "start"))).atZone(saved);
                    ZonedDateTime to = day.atTime(hhmm(end)).atZone(saved);
                    if (!to.isAfter(from)) {
                        to = to.plusDays(1); // ends at midnight, "0000"
                    }
                    for (ZonedDateTime t = from; !t.plusMinutes(length).isAfter(to); t = t.plusMinutes(length)) {
                        long start = t.toEpochSecond();
                        if (start > now && !taken(hcp, patient, start, moving) && !away(hcp, start, length)) {
                            JsonObject slot = new JsonObject();
                            slot.addProperty("type", type(Store.text(entry, "type")));
                            slot.addProperty("start", start);
                            slot.addProperty("length", length);
                            slots.add(slot);
                        }
                    }
                }
            }
        }
        slots.sort(Comparator.comparingLong(s -> s.get("start").getAsLong()));
        return slots;
    }

    private boolean taken(JsonObject hcp, JsonObject patient, long start, JsonObject moving) {
        String hcpId = Store.text(hcp, "id");
        for (JsonObject a : store.records("appointments")) {
            if (a != moving && hcpId.equals(Store.text(a, "hcp_id")) && "scheduled".equals(Store.text(a, "status"))
                    && a.get("date_time").getAsLong() == start) {
                return true;
            }
        }
        for (JsonObject r : store.records("reservations")) {
            if (r.get("expires_at").getAsLong() <= Store.now()) {
                store.remove("reservations", r);
            } else if (hcpId.equals(Store.text(r, "hcp_id")) && r.get("timestamp").getAsLong() == start
                    && !Store.text(patient, "id").equals(Store.text(r, "patient_id"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean active(JsonObject range) {
        return !range.has("active") || "1".equals(Store.text(range, "active")) || "true".equals(Store.text(range, "active"));
    }

    /** Whether the slot overlaps one of the HCP's unavailability periods. */
    private boolean away(JsonObject hcp, long start, int length) {
        for (JsonObject period : store.records("unavailability")) {
            if (Store.text(hcp, "id").equals(Store.text(period, "hcp_id"))
                    && start < period.get("end_date").getAsLong()
                    && start + length * 60L > period.get("start_date").getAsLong()) {
                return true;
            }
        }
        return false;
    }

    /** Refuses unless start is an open slot of the HCP (of the type, when one is given). */
    private void requireOpen(JsonObject hcp, JsonObject patient, long start, String type, JsonObject moving) {
        for (JsonObject slot : openSlots(hcp, patient, moving)) {
            if (slot.get("start").getAsLong() == start && (type == null || type.equals(Store.text(slot, "type")))) {
                return;
            }
        }
        throw new Refusal(422, "date_time", "This time is no longer available. Please choose another slot.");
    }

    /** The patient's holds on this HCP's slot end once the slot is booked. */
    private void releaseHolds(JsonObject patient, JsonObject hcp, long start) {
        for (JsonObject r : store.records("reservations")) {
            if (Store.text(patient, "id").equals(Store.text(r, "patient_id")) && Store.text(hcp, "id").equals(Store.text(r, "hcp_id"))
                    && r.get("timestamp").getAsLong() == start) {
                store.remove("reservations", r);
            }
        }
    }

    // ---- views and helpers

    /** An appointment with its patient ({id, name}) and doctor (as models/HCPModel reads it). */
    private JsonObject appointmentView(JsonObject appointment) {
        JsonObject view = appointment.deepCopy();
        JsonObject patient = store.find("patients", Store.text(appointment, "patient_id"));
        if (patient != null) {
            JsonObject p = new JsonObject();
            p.add("id", patient.get("id"));
            p.add("name", patient.get("name"));
            view.add("patient", p);
        }
        JsonObject hcp = store.find("hcps", Store.text(appointment, "hcp_id"));
        if (hcp != null) {
            view.add("hcp", doctorView(hcp));
        }
        return view;
    }

    /** An HCP as models/HCPModel reads it: specialties as {id, name} objects. */
    private JsonObject doctorView(JsonObject hcp) {
        JsonObject full = api.hcpView(hcp, false);
        JsonObject view = new JsonObject();
        for (String field : HCP_FIELDS) {
            if (full.has(field)) {
                view.add(field, full.get(field));
            }
        }
        view.add("type", full.get("type"));
        view.add("practice_name", full.get("practice_name"));
        view.addProperty("is_primary", false);
        JsonArray specialties = new JsonArray();
        if (hcp.has("specialties")) {
            for (JsonElement id : hcp.getAsJsonArray("specialties")) {
                JsonObject specialty = store.find("specialties", id.getAsString());
                if (specialty != null) {
                    specialties.add(specialty.deepCopy());
                }
            }
        }
        view.add("specialties", specialties);
        return view;
    }

    private boolean isDoctorOf(JsonObject hcp, JsonObject patient) {
        for (JsonElement e : patient.getAsJsonArray("hcps")) {
            if (Store.text(hcp, "id").equals(Store.text(e.getAsJsonObject(), "hcp_id"))) {
                return true;
            }
        }
        return false;
    }

    private int holdMinutes() {
        return store.settings().has("reservation_minutes") ? store.settings().get("reservation_minutes").getAsInt() : 10;
    }

    /** "virtual" or "in-person", from the app's "Virtual" / "In-Person". */
    private static String type(String type) {
        String t = type.trim().toLowerCase();
        if (!t.equals("virtual") && !t.equals("in-person")) {
            throw new Refusal(422, "type", "The type must be Virtual or In-Person.");
        }
        return t;
    }

    private static LocalTime hhmm(String text) {
        String t = text.replace(":", "");
        return LocalTime.of(Integer.parseInt(t.substring(0, t.length() - 2)) % 24, Integer.parseInt(t.substring(t.length() - 2)));
    }

    private static long number(Request req, String name) {
        try {
            return Long.parseLong(req.require(name).trim());
        } catch (NumberFormatException e) {
            throw new Refusal(422, name, "The " + name.replace('_', ' ') + " must be a time in seconds.");
        }
    }

    private JsonObject reservation(String id) {
        JsonObject reservation = store.find("reservations", id);
        if (reservation == null || reservation.get("expires_at").getAsLong() <= Store.now()) {
            throw new Refusal(404, "reservation", "This slot is no longer held for you. Please choose it again.");
        }
        return reservation;
    }
}
