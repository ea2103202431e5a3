/*
 * Replacement backend for the app: the patient calls. The patient list and record with the
 * patient's doctors, notes, uploads, insurance policies, blood pressure readings with their
 * filters, alert thresholds and the alerts the readings raise against them. Keys are named as the
 * app reads them (MyPatients, PatientProfileFragment, VitalsFragment, CustomizeFilterFragment,
 * AdjustThresholdsActivity, ThreshholdsFragment).
 */
package backend;

import backend.Http.Refusal;
import backend.Http.Request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PatientsApi {

    /** The patient fields the app reads; the e-mail and inner links stay here. */
    private static final String[] PATIENT_FIELDS = {"id", "name", "phone", "sex", "date_of_birth", "avatar",
            "address_line_1", "address_line_2", "city", "state", "zip", "country", "timezone", "eazyscript_id",
            "created_at"};

    private static final String[] READING_FIELDS = {"id", "systolic", "diastolic", "heart_rate", "date_time",
            "source", "tags", "measured_arm", "body_position", "notes"};

    /** The threshold of each measured field: its key in a reading and its allowed ranges. */
    private static final String[][] LIMITS = {
            // field, min low, min high, max low, max high, label, unit
            {"systolic", "70", "120", "90", "220", "Systolic", "mmHg"},
            {"diastolic", "30", "70", "50", "120", "Diastolic", "mmHg"},
            {"heart_rate", "30", "100", "100", "220", "Heart Rate", "BPM"}};

    private static final String[] WEEKDAYS = {"mo", "tu", "we", "th", "fr", "sa", "su"};

    private final Store store;
    private final Api api;

    public PatientsApi(Store store, Realtime realtime) {
        this.store = store;
        this.api = new Api(store, realtime);
    }

    public void register(Http http) {
        http.route("GET", "patient", this::listPatients);
        http.route("GET", "patient/{id}", this::getPatient);
        http.route("GET", "patient/{id}/notes", this::listNotes);
        http.route("POST", "patient/{id}/notes", this::addNote);
        http.route("GET", "patient/{id}/uploads", this::listUploads);
        http.route("POST", "patient/{id}/uploads", this::addUpload);
        http.route("GET", "policy", this::listPolicies);
        http.route("GET", "vitals/blood-pressure", this::listReadings);
        http.route("DELETE", "vitals/blood-pressure/{id}", this::removeReading);
        http.route("GET", "vitals/blood-pressure/threshold", this::getThreshold);
        http.route("POST", "vitals/blood-pressure/threshold", this::saveThreshold);
        http.route("GET", "vitals/blood-pressure/alerts", this::listAlerts);
    }

    // ---- patients

    private Object listPatients(Request req) {
        store.signedIn(req);
        String hcp = req.param("hcp");
        String search = req.param("search");
        boolean withHcps = req.flag("with_hcps");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject patient : store.records("patients")) {
            if (!Store.empty(hcp) && link(patient, hcp) == null) {
                continue;
            }
            if (!Store.empty(search) && !Store.text(patient, "name").toLowerCase().contains(search.trim().toLowerCase())) {
                continue;
            }
            found.add(patient);
        }
        found.sort(Comparator.comparing(p -> Store.text(p, "name").toLowerCase()));
        JsonArray patients = new JsonArray();
        for (JsonObject patient : found) {
            patients.add(patientView(patient, withHcps));
        }
        JsonObject data = new JsonObject();
        data.add("patient", patients);
        return data;
    }

    private Object getPatient(Request req) {
        store.signedIn(req);
        JsonObject data = new JsonObject();
        data.add("patient", patientView(store.patient(req.capture("id")), req.flag("with_hcps")));
        return data;
    }

    // ---- notes

    private Object listNotes(Request req) {
        store.signedIn(req);
        String patientId = Store.text(store.patient(req.capture("id")), "id");
        JsonArray notes = new JsonArray();
        for (JsonObject note : newestFirst(owned("patient_notes", patientId), "created_at")) {
            notes.add(noteView(note));
        }
        JsonObject data = new JsonObject();
        data.add("note", notes);
        return data;
    }

    private Object addNote(Request req) {
        JsonObject me = store.signedIn(req);
        JsonObject patient = store.patient(req.capture("id"));
        String text = req.require("note");
        String hcpId = req.param("hcp_id");
        if (!Store.empty(hcpId) && !hcpId.equals(Store.text(me, "id"))) {
            throw new Refusal(403, "hcp_id", "Notes can only be written in your own name.");
        }
        JsonObject note = new JsonObject();
        note.add("patient_id", patient.get("id"));
        note.add("hcp_id", me.get("id"));
        note.addProperty("note", text);
        store.insert("patient_notes", note);
        JsonObject data = new JsonObject();
        data.add("note", noteView(note));
        return data;
    }

    private JsonObject noteView(JsonObject note) {
        JsonObject view = note.deepCopy();
        JsonObject hcp = store.find("hcps", Store.text(note, "hcp_id"));
        JsonObject author = new JsonObject();
        author.add("id", note.get("hcp_id"));
        author.addProperty("name", hcp == null ? "" : Store.text(hcp, "name"));
        view.add("hcp", author);
        return view;
    }

    // ---- uploads

    private Object listUploads(Request req) {
        store.signedIn(req);
        String patientId = Store.text(store.patient(req.capture("id")), "id");
        JsonArray uploads = new JsonArray();
        for (JsonObject upload : newestFirst(owned("patient_uploads", patientId), "created_at")) {
            uploads.add(uploadView(upload));
        }
        JsonObject data = new JsonObject();
        data.add("upload", uploads);
        return data;
    }

    private Object addUpload(Request req) {
        JsonObject me = store.signedIn(req);
        JsonObject patient = store.patient(req.capture("id"));
        String fileId = req.require("file_id");
        JsonObject file = store.find("files", fileId);
        if (file == null) {
            throw new Refusal(422, "file_id", "No such file.");
        }
        JsonObject upload = new JsonObject();
        upload.add("patient_id", patient.get("id"));
        upload.add("file_id", file.get("id"));
        upload.addProperty("category", Store.empty(req.param("category")) ? "general" : req.param("category"));
        upload.add("hcp_id", me.get("id"));
        store.insert("patient_uploads", upload);
        file.addProperty("is_temp", false);
        JsonObject data = new JsonObject();
        data.add("upload", uploadView(upload));
        return data;
    }

    private JsonObject uploadView(JsonObject upload) {
        JsonObject view = upload.deepCopy();
        JsonObject file = store.find("files", Store.text(upload, "file_id"));
        view.add("file", file == null ? new JsonObject() : file.deepCopy());
        return view;
    }

    // ---- insurance

    private Object listPolicies(Request req) {
        store.signedIn(req);
        String patientId = Store.text(store.patient(req.require("patient")), "id");
        JsonArray policies = new JsonArray();
        for (JsonObject policy : owned("policies", patientId)) {
            policies.add(policy.deepCopy());
        }
        JsonObject data = new JsonObject();
        data.add("policy", policies);
        return data;
    }

    // ---- blood pressure readings

    /**
     * Readings of a patient, newest first: from and to are calendar days (inclusive) in the given
     * time zone. The custom filter adds day[week]=mo,we (weekday codes in the week of the month,
     * week 1 being days 1 to 7), date=1, 15 (days of the month), month=1, 12 and
     * time=morning, evening (05-12, 12-17, 17-21 and 21-05 o'clock).
     */
    private Object listReadings(Request req) {
        store.signedIn(req);
        String patientId = Store.text(store.patient(req.require("patient")), "id");
        ZoneId zone = zone(req.param("timezone"));
        LocalDate from = day(req, "from");
        LocalDate to = day(req, "to");
        Set<String> weekDays = new HashSet<>();
        for (Map.Entry<String, String> param : req.query.entrySet()) {
            if (param.getKey().matches("day\\[[1-5]\\]")) {
                String week = param.getKey().substring(4, 5);
                for (String code : list(param.getValue())) {
                    weekDays.add(week + code);
                }
            }
        }
        Set<String> dates = new HashSet<>(list(req.param("date")));
        Set<String> months = new HashSet<>(list(req.param("month")));
        Set<String> times = new HashSet<>(list(req.param("time")));

        JsonArray readings = new JsonArray();
        for (JsonObject reading : newestFirst(owned("blood_pressure_readings", patientId), "date_time")) {
            ZonedDateTime at = Instant.ofEpochSecond(reading.get("date_time").getAsLong()).atZone(zone);
            LocalDate on = at.toLocalDate();
            if ((from != null && on.isBefore(from)) || (to != null && on.isAfter(to))) {
                continue;
            }
            String weekDay = ((on.getDayOfMonth() - 1) / 7 + 1) + WEEKDAYS[on.getDayOfWeek().getValue() - 1];
            if ((!weekDays.isEmpty() && !weekDays.contains(weekDay))
                    || (!dates.isEmpty() && !dates.contains(String.valueOf(on.getDayOfMonth())))
                    || (!months.isEmpty() && !months.contains(String.valueOf(on.getMonthValue())))
                    || (!times.isEmpty() && !times.contains(timeOfDay(at.getHour())))) {
                continue;
            }
            readings.add(readingView(reading));
        }
        JsonObject data = new JsonObject();
        data.add("blood_pressure", readings);
        return data;
    }

    /** Removes one reading; the reason the app sends is not kept. */
    private Object removeReading(Request req) {
        store.signedIn(req);
        JsonObject reading = store.require("blood_pressure_readings", req.capture("id"), "id", "No such reading.");
        store.remove("blood_pressure_readings", reading);
        JsonObject data = new JsonObject();
        data.add("blood_pressure", readingView(reading));
        return data;
    }

    private static String timeOfDay(int hour) {
        if (hour >= 5 && hour < 12) {
            return "morning";
        }
        if (hour >= 12 && hour < 17) {
            return "afternoon";
        }
        return hour >= 17 && hour < 21 ? "evening" : "night";
    }

    private static JsonObject readingView(JsonObject reading) {
        JsonObject view = new JsonObject();
        for (String field : READING_FIELDS) {
            view.add(field, reading.has(field) ? reading.get(field).deepCopy() : new JsonPrimitive(""));
        }
        return view;
    }

    // ---- thresholds and alerts

    private Object getThreshold(Request req) {
        store.signedIn(req);
        JsonObject data = new JsonObject();
        data.add("blood_pressure_threshold", threshold(Store.text(store.patient(req.require("patient")), "id")).deepCopy());
        return data;
    }

    /** Each min and max must lie in its range and the min must stay below the max. */
    private Object saveThreshold(Request req) {
        store.signedIn(req);
        JsonObject patient = store.patient(req.require("patient_id"));
        JsonObject values = new JsonObject();
        for (String[] limit : LIMITS) {
            int min = number(req, "min_" + limit[0]);
            int max = number(req, "max_" + limit[0]);
            if (min < Integer.parseInt(limit[1]) || min > Integer.parseInt(limit[2])) {
                throw new Refusal(422, "min_" + limit[0], limit[5] + " Min needs to be between " + limit[1]
                        + " to " + limit[2] + " " + limit[6] + ".");
            }
            if (max < Integer.parseInt(limit[3]) || max > Integer.parseInt(limit[4])) {
                throw new Refusal(422, "max_" + limit[0], limit[5] + " Max needs to be between " + limit[3]
                        + " to " + limit[4] + " " + limit[6] + ".");
            }
            if (min >= max) {
                throw new Refusal(422, "min_" + limit[0], limit[5] + " Min must be less than the Max " + limit[5] + " field.");
            }
            values.addProperty("min_" + limit[0], min);
            values.addProperty("max_" + limit[0], max);
        }
        JsonObject threshold = store.findBy("blood_pressure_thresholds", "patient_id", Store.text(patient, "id"));
        if (threshold == null) {
            threshold = new JsonObject();
            threshold.add("patient_id", patient.get("id"));
            store.insert("blood_pressure_thresholds", threshold);
        }
        for (Map.Entry<String, JsonElement> value : values.entrySet()) {
            threshold.add(value.getKey(), value.getValue());
        }
        threshold.addProperty("updated_at", Store.now());
        JsonObject data = new JsonObject();
        data.add("blood_pressure_threshold", threshold.deepCopy());
        return data;
    }

    /** One alert for each field of a reading outside the patient's present thresholds, newest first. */
    private Object listAlerts(Request req) {
        store.signedIn(req);
        String patientId = Store.text(store.patient(req.require("patient")), "id");
        JsonObject threshold = threshold(patientId);
        JsonArray alerts = new JsonArray();
        for (JsonObject reading : newestFirst(owned("blood_pressure_readings", patientId), "date_time")) {
            for (String[] limit : LIMITS) {
                int value = reading.get(limit[0]).getAsInt();
                int min = threshold.get("min_" + limit[0]).getAsInt();
                int max = threshold.get("max_" + limit[0]).getAsInt();
                if (value >= min && value <= max) {
                    continue;
                }
                JsonObject alert = new JsonObject();
                alert.addProperty("field", limit[0]);
                alert.addProperty("min_value", min);
                alert.addProperty("max_value", max);
                alert.addProperty("value", value);
                alert.add("source", reading.get("source"));
                alert.add("entry", readingView(reading));
                alerts.add(alert);
            }
        }
        JsonObject data = new JsonObject();
        data.add("blood_pressure_alert", alerts);
        return data;
    }

    /** The patient's thresholds, or the defaults while none were saved. */
    private JsonObject threshold(String patientId) {
        JsonObject threshold = store.findBy("blood_pressure_thresholds", "patient_id", patientId);
        if (threshold != null) {
            return threshold;
        }
        JsonObject defaults = store.array("blood_pressure_threshold_default").size() > 0
                ? store.array("blood_pressure_threshold_default").get(0).getAsJsonObject().deepCopy() : new JsonObject();
        defaults.addProperty("patient_id", Long.parseLong(patientId));
        return defaults;
    }

    // ---- helpers

    /** A patient as the app reads it (models/Patient); with_hcps adds the doctors as HCPModel. */
    private JsonObject patientView(JsonObject patient, boolean withHcps) {
        JsonObject view = new JsonObject();
        for (String field : PATIENT_FIELDS) {
            if (patient.has(field)) {
                view.add(field, patient.get(field).deepCopy());
            }
        }
        if (withHcps) {
            JsonArray hcps = new JsonArray();
            for (JsonElement e : patient.getAsJsonArray("hcps")) {
                JsonObject link = e.getAsJsonObject();
                JsonObject hcp = store.find("hcps", Store.text(link, "hcp_id"));
                if (hcp == null) {
                    continue;
                }
                JsonObject doctor = api.hcpView(hcp, false);
                doctor.addProperty("is_primary", link.has("is_primary") && link.get("is_primary").getAsBoolean());
                JsonArray specialties = new JsonArray();
                if (hcp.has("specialties")) {
                    for (JsonElement id : hcp.getAsJsonArray("specialties")) {
                        JsonObject specialty = store.find("specialties", id.getAsString());
                        if (specialty != null) {
                            specialties.add(specialty.deepCopy());
                        }
                    }
                }
                doctor.add("specialties", specialties);
                hcps.add(doctor);
            }
            view.add("hcps", hcps);
        }
        return view;
    }

    private JsonObject link(JsonObject patient, String hcpId) {
        for (JsonElement e : patient.getAsJsonArray("hcps")) {
            if (hcpId.equals(Store.text(e.getAsJsonObject(), "hcp_id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private List<JsonObject> owned(String table, String patientId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject record : store.records(table)) {
            if (patientId.equals(Store.text(record, "patient_id"))) {
                found.add(record);
            }
        }
        return found;
    }

    private static List<JsonObject> newestFirst(List<JsonObject> records, String field) {
        records.sort(Comparator.comparingLong((JsonObject r) -> r.get(field).getAsLong()).reversed()
                .thenComparing(Comparator.comparingLong((JsonObject r) -> r.get("id").getAsLong()).reversed()));
        return records;
    }

    private static ZoneId zone(String timezone) {
        if (Store.empty(timezone)) {
            return ZoneId.of("UTC");
        }
        try {
            return ZoneId.of(timezone.trim());
        } catch (DateTimeException e) {
            throw new Refusal(422, "timezone", "Unknown time zone: " + timezone);
        }
    }

    private static LocalDate day(Request req, String name) {
        String value = req.param(name);
        if (Store.empty(value)) {
            return null;
        }
        try {
            return LocalDate.parse(value.trim());
        } catch (DateTimeParseException e) {
            throw new Refusal(422, name, "The " + name + " date must be written as yyyy-MM-dd.");
        }
    }

    private static int number(Request req, String name) {
        try {
            return Integer.parseInt(req.require(name).trim());
        } catch (NumberFormatException e) {
            throw new Refusal(422, name, "The " + name.replace('_', ' ') + " field must be a whole number.");
        }
    }

    /** "a, b,c" as its trimmed, lower-case items. */
    private static List<String> list(String value) {
        List<String> items = new ArrayList<>();
        if (value != null) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim().toLowerCase(Locale.US));
                }
            }
        }
        return items;
    }
}
