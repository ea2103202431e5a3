/*
 * Replacement backend for the app: practices, a patient's doctors, medicines and invitations.
 * Keys are named as the app reads them (HealthcarePracticesFragment, AddDoctorsFragment,
 * EditDoctorFragment, PreferredMedicinesFragment, AddMedicationActivity,
 * InviteExternalUserFragment). A patient's doctors are the links in the patient record's "hcps"
 * ({hcp_id, is_primary}); preferred medicines belong to the signed-in HCP.
 */
package backend;

import backend.Http.Refusal;
import backend.Http.Reply;
import backend.Http.Request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The handlers read and change Store records directly: doctor links in the patient record's hcps
 * array, preferred_medicines rows matched by hcp_id, invites, and patient_hcp_removals rows
 * written when a link is removed. Every route except invite/{token} is registered with route and
 * begins with store.signedIn. The invite page is registered with open and returns HTML through
 * Reply.html instead of JSON. Lists are sorted by name, ignoring case, and deep copies are
 * returned, so changing a reply does not change the store. Preferred medicines are paged PER_PAGE
 * at a time, with page, total and per_page in the reply.
 */
public class DoctorsApi {

    /** Preferred medicines per page of prescription/preferred-medicines. */
    static final int PER_PAGE = 10;

    private final Store store;
    private final Realtime realtime;

    public DoctorsApi(Store store, Realtime realtime) {
        this.store = store;
        this.realtime = realtime;
    }

    public void register(Http http) {
        http.route("GET", "healthcare-facility", this::listPractices);
        http.route("POST", "patient/{id}/hcp", this::addPatientHcp);
        http.route("DELETE", "patient/{id}/hcp/{hcpId}", this::removePatientHcp);
        http.route("GET", "prescription/medicines", this::listMedicines);
        http.route("GET", "prescription/preferred-medicines", this::listPreferred);
        http.route("POST", "prescription/preferred-medicines", this::addPreferred);
        http.route("DELETE", "prescription/preferred-medicines/{id}", this::removePreferred);
        http.route("POST", "authentication/generatelink", this::generateLink);

        http.open("GET", "invite/{token}", this::invitePage);
    }

    // ---- practices

    private Object listPractices(Request req) {
        store.signedIn(req);
        String search = req.param("search");
        String state = req.param("state");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject practice : store.records("practices")) {
            if (!Store.empty(search) && !matches(practice, search.trim().toLowerCase())) {
                continue;
            }
            if (!Store.empty(state) && !state.equalsIgnoreCase(Store.text(practice, "state"))) {
                continue;
            }
            found.add(practice);
        }
        found.sort(Comparator.comparing(p -> Store.text(p, "name").toLowerCase()));
        JsonArray practices = new JsonArray();
        for (JsonObject practice : found) {
            practices.add(practice.deepCopy());
        }
        JsonObject data = new JsonObject();
        data.add("healthcare_facility", practices);
        return data;
    }

    private static boolean matches(JsonObject practice, String term) {
        for (String field : new String[] {"name", "city"}) {
            String value = Store.text(practice, field);
            if (value != null && value.toLowerCase().contains(term)) {
                return true;
            }
        }
        return false;
    }

    // ---- a patient's doctors

    private Object addPatientHcp(Request req) {
        store.signedIn(req);
        JsonObject patient = patient(req.capture("id"));
        String hcpId = req.require("hcp_id");
        JsonObject hcp = store.find("hcps", hcpId.trim());
        if (hcp == null) {
            throw new Refusal(422, "hcp_id", "No such doctor.");
        }
        if (link(patient, hcpId) != null) {
            throw new Refusal(422, "hcp_id", "This doctor is already one of the patient's doctors.");
        }
        boolean primary = req.flag("is_primary");
        JsonArray links = patient.getAsJsonArray("hcps");
        if (primary) {
            // One primary doctor: the one made primary takes over from the previous one.
            for (JsonElement e : links) {
                e.getAsJsonObject().addProperty("is_primary", false);
            }
        }
        JsonObject added = new JsonObject();
        added.add("hcp_id", hcp.get("id"));
        added.addProperty("is_primary", primary);
        links.add(added);
        patient.addProperty("updated_at", Store.now());
        JsonObject view = added.deepCopy();
        view.add("patient_id", patient.get("id"));
        JsonObject data = new JsonObject();
        data.add("patient_hcp", view);
        return data;
    }

    private Object removePatientHcp(Request req) {
        JsonObject me = store.signedIn(req);
        JsonObject patient = patient(req.capture("id"));
        JsonObject link = link(patient, req.capture("hcpId"));
        if (link == null) {
            throw new Refusal(404, "hcp", "This doctor is not one of the patient's doctors.");
        }
        patient.getAsJsonArray("hcps").remove(link);
        patient.addProperty("updated_at", Store.now());
        JsonObject removal = new JsonObject();
        removal.add("patient_id", patient.get("id"));
        removal.add("hcp_id", link.get("hcp_id"));
        removal.add("was_primary", link.get("is_primary"));
        removal.addProperty("reason", req.param("reason") == null ? "" : req.param("reason").trim());
        removal.add("removed_by", me.get("id"));
        store.insert("patient_hcp_removals", removal);
        JsonObject data = new JsonObject();
        data.add("removed", removal.deepCopy());
        return data;
    }

    private JsonObject patient(String id) {
        JsonObject patient = store.patient(id);
        if (!patient.has("hcps")) {
            patient.add("hcps", new JsonArray());
        }
        return patient;
    }

    private static JsonObject link(JsonObject patient, String hcpId) {
        for (JsonElement e : patient.getAsJsonArray("hcps")) {
            if (Store.text(e.getAsJsonObject(), "hcp_id").equals(hcpId == null ? null : hcpId.trim())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- medicines

    /** The catalogue, searched by name; without a search term nothing is listed. */
    private Object listMedicines(Request req) {
        store.signedIn(req);
        String search = req.param("search");
        JsonArray medicines = new JsonArray();
        if (!Store.empty(search)) {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject medicine : store.records("medicines")) {
                if (Store.text(medicine, "name").toLowerCase().contains(search.trim().toLowerCase())) {
                    found.add(medicine);
                }
            }
            found.sort(Comparator.comparing(m -> Store.text(m, "name").toLowerCase()));
            for (JsonObject medicine : found) {
                medicines.add(medicine.deepCopy());
            }
        }
        JsonObject data = new JsonObject();
        data.add("medicines", medicines);
        return data;
    }

    private Object listPreferred(Request req) {
        JsonObject me = store.signedIn(req);
        int page;
        try {
            page = req.param("page") == null ? 1 : Integer.parseInt(req.param("page").trim());
        } catch (NumberFormatException e) {
            throw new Refusal(422, "page", "The page must be a number.");
        }
        if (page < 1) {
            throw new Refusal(422, "page", "The page must be 1 or more.");
        }
        List<JsonObject> mine = preferredOf(me);
        mine.sort(Comparator.comparing(p -> Store.text(p, "name").toLowerCase()));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(mine.size(), page * PER_PAGE); i++) {
            list.add(mine.get(i).deepCopy());
        }
        JsonObject data = new JsonObject();
        data.add("preferred_medicine", list);
        data.addProperty("page", page);
        data.addProperty("total", mine.size());
        data.addProperty("per_page", PER_PAGE);
        return data;
    }

    private Object addPreferred(Request req) {
        JsonObject me = store.signedIn(req);
        String medicineId = req.require("medicine_id");
        JsonObject medicine = store.find("medicines", medicineId.trim());
        if (medicine == null) {
            throw new Refusal(422, "medicine_id", "No such medicine.");
        }
        for (JsonObject preferred : preferredOf(me)) {
            if (Store.text(preferred, "medicine_id").equals(Store.text(medicine, "id"))) {
                throw new Refusal(422, "medicine_id", "This medicine is already one of your preferred medicines.");
            }
        }
        JsonObject preferred = new JsonObject();
        preferred.add("hcp_id", me.get("id"));
        preferred.add("medicine_id", medicine.get("id"));
        preferred.add("name", medicine.get("name"));
        store.insert("preferred_medicines", preferred);
        JsonObject data = new JsonObject();
        data.add("preferred_medicine", preferred.deepCopy());
        return data;
    }

    private Object removePreferred(Request req) {
        JsonObject me = store.signedIn(req);
        JsonObject preferred = store.find("preferred_medicines", req.capture("id"));
        if (preferred == null || !Store.text(preferred, "hcp_id").equals(Store.text(me, "id"))) {
            throw new Refusal(404, "preferred_medicine", "No such preferred medicine.");
        }
        store.remove("preferred_medicines", preferred);
        JsonObject data = new JsonObject();
        data.add("preferred_medicine", preferred.deepCopy());
        return data;
    }

    private List<JsonObject> preferredOf(JsonObject hcp) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject preferred : store.records("preferred_medicines")) {
            if (Store.text(preferred, "hcp_id").equals(Store.text(hcp, "id"))) {
                mine.add(preferred);
            }
        }
        return mine;
    }

    // ---- invitations

    private Object generateLink(Request req) {
        JsonObject me = store.signedIn(req);
        if (!Store.text(me, "id").equals(req.require("hcp_id").trim())) {
            throw new Refusal(403, "hcp_id", "You can only invite in your own name.");
        }
        String option = req.require("invite_option");
        JsonObject invite = new JsonObject();
        invite.add("hcp_id", me.get("id"));
        invite.addProperty("invite_option", option);
        if (option.equals("email")) {
            invite.addProperty("invite_user_name", req.require("invite_user_name").trim());
            String email = req.require("invite_user_email").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Refusal(422, "invite_user_email", "Please enter a valid e-mail address.");
            }
            invite.addProperty("invite_user_email", email);
        } else if (option.equals("mobile")) {
            String code = req.require("country_code").trim();
            String mobile = req.require("receiver_mobile_no").trim();
            if (!code.matches("\\+?[0-9]{1,4}") || !mobile.matches("[0-9][0-9 -]{5,18}")) {
                throw new Refusal(422, "receiver_mobile_no", "Please enter a valid mobile number.");
            }
            invite.addProperty("country_code", code);
            invite.addProperty("receiver_mobile_no", mobile);
        } else {
            throw new Refusal(422, "invite_option", "The invite option must be email or mobile.");
        }
        String token = Store.randomHex(12);
        invite.addProperty("token", token);
        invite.addProperty("invite_url", req.base + "invite/" + token);
        invite.addProperty("status", "sent");
        store.insert("invites", invite);
        JsonObject data = new JsonObject();
        data.add("invite_user", invite.deepCopy());
        return data;
    }

    /** The page the invite link opens in a browser. */
    private Object invitePage(Request req) {
        JsonObject invite = store.findBy("invites", "token", req.capture("token"));
        if (invite == null) {
            return Reply.html(404, page("Invitation", "<p>This invitation link is not valid.</p>"));
        }
        JsonObject hcp = store.find("hcps", Store.text(invite, "hcp_id"));
        String from = hcp == null ? "your provider" : escape(Store.text(hcp, "name"));
        return Reply.html(200, page("Invitation", "<p>You have been invited by " + from
                + ". Your provider will start the visit with you from the app.</p>"));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body><h1>" + title + "</h1>"
                + body + "</body></html>";
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    // ---- helpers
}
