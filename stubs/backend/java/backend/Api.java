/*
 * Replacement backend for the app: the REST calls, each reading and changing the store. Keys are
 * named as the app reads them. Signed-in calls need the Bearer token from
 * authentication/hcp/login; the registration link needs any token, also one from anonymous.
 */
package backend;

import backend.Http.Part;
import backend.Http.Refusal;
import backend.Http.Reply;
import backend.Http.Request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Api {

    /** The HCP fields the app reads; the password and other inner fields never leave. */
    private static final String[] HCP_FIELDS = {"id", "name", "email", "availability", "cell_phone",
            "timezone", "hcp_type_id", "healthcare_facility_id", "npi_number", "state", "specialties",
            "languages", "created_at", "updated_at"};

    private final Store store;
    private final Realtime realtime;

    public Api(Store store, Realtime realtime) {
        this.store = store;
        this.realtime = realtime;
    }

    public void register(Http http) {
        http.route("POST", "authentication/hcp/unlock-app", this::unlockApp);
        http.route("POST", "authentication/hcp/login", this::login);
        http.route("POST", "authentication/hcp/forgot-password", this::forgotPassword);
        http.route("POST", "anonymous", this::anonymous);
        http.route("GET", "hcp/registration-url", this::registrationUrl);
        http.route("GET", "hcp/specialties", req -> list("specialties"));
        http.route("GET", "cms/timezones", req -> list("timezones"));
        http.route("GET", "cms/languages", req -> list("languages"));
        http.route("GET", "hcp", this::listHcps);
        http.route("GET", "hcp/{id}", this::getHcp);
        http.route("PUT", "hcp/{id}", this::updateHcp);
        http.route("POST", "push/register-device", this::registerDevice);
        http.route("DELETE", "push/deregister-device", this::deregisterDevice);
        http.route("POST", "ably", this::ablyToken);
        http.route("POST", "file", this::uploadFile);
        http.route("GET", "file/{id}/download", this::downloadFile);

        http.open("GET", "files/{id}", this::fileBytes);
        http.open("GET", "registration", this::registrationForm);
        http.open("POST", "registration", this::register);
        http.open("GET", "registration/review", this::registrationReview);
    }

    // ---- sign-in path

    private Object unlockApp(Request req) {
        String code = req.require("code").trim();
        for (JsonElement known : store.array("unlock_codes")) {
            if (known.getAsString().equalsIgnoreCase(code)) {
                return new JsonObject();
            }
        }
        throw new Refusal(422, "code", "This unlock code is not valid.");
    }

    private Object login(Request req) {
        String username = req.require("username").trim();
        String password = req.require("password");
        JsonObject hcp = store.findBy("hcps", "email", username);
        if (hcp == null || !password.equals(Store.text(hcp, "password"))) {
            throw new Refusal(401, "password", "The e-mail address or password is incorrect.");
        }
        JsonObject data = new JsonObject();
        data.addProperty("token", store.newToken(Store.text(hcp, "id")));
        data.add("hcp", hcpView(hcp, false));
        return data;
    }

    private Object forgotPassword(Request req) {
        String username = req.require("username").trim();
        JsonObject hcp = store.findBy("hcps", "email", username);
        if (hcp != null) {
            JsonObject reset = new JsonObject();
            reset.addProperty("hcp_id", hcp.get("id").getAsLong());
            reset.addProperty("email", Store.text(hcp, "email"));
            reset.addProperty("reset_token", Store.randomHex(16));
            store.insert("password_resets", reset);
        }
        JsonObject data = new JsonObject();
        data.addProperty("forgot_password", hcp != null);
        return data;
    }

    private Object anonymous(Request req) {
        JsonObject data = new JsonObject();
        data.addProperty("token", store.newToken(""));
        return data;
    }

    private Object registrationUrl(Request req) {
        if (store.tokenOwner(req.bearer) == null) {
            throw new Refusal(401, "token", "Please sign in again.");
        }
        JsonObject data = new JsonObject();
        data.addProperty("registration_url", req.base + "registration?token=" + req.bearer);
        return data;
    }

    // ---- HCPs and lists

    private Object list(String table) {
        JsonObject data = new JsonObject();
        data.add(table, store.array(table).deepCopy());
        return data;
    }

    private Object listHcps(Request req) {
        JsonObject me = store.signedIn(req);
        // "hcp" names whose list this is (the caller, or a patient when adding doctors); the app
        // leaves out the doctors it already shows, so the server lists every HCP.
        String search = req.param("search");
        String specialty = req.param("specialty");
        String language = req.param("language");
        String state = req.param("state");
        String facility = req.param("healthcare_facility");
        boolean myPractice = req.flag("my_practice_only");
        boolean searchable = req.flag("searchable");

        List<JsonObject> found = new ArrayList<>();
        for (JsonObject hcp : store.records("hcps")) {
            if (search != null && !search.trim().isEmpty()
                    && !Store.text(hcp, "name").toLowerCase().contains(search.trim().toLowerCase())) {
                continue;
            }
            if (!Store.empty(specialty) && !contains(hcp.getAsJsonArray("specialties"), specialty)) {
                continue;
            }
            if (!Store.empty(language) && !contains(hcp.getAsJsonArray("languages"), language)) {
                continue;
            }
            if (!Store.empty(state) && !state.equalsIgnoreCase(Store.text(hcp, "state"))) {
                continue;
            }
            if (!Store.empty(facility) && !facility.equals(Store.text(hcp, "healthcare_facility_id"))) {
                continue;
            }
            // A named practice (a practice's doctors) is listed whatever my_practice_only says.
            if (myPractice && Store.empty(facility) && !String.valueOf(Store.text(me, "healthcare_facility_id"))
                    .equals(Store.text(hcp, "healthcare_facility_id"))) {
                continue;
            }
            if (searchable && hcp.has("searchable") && !hcp.get("searchable").getAsBoolean()) {
                continue;
            }
            found.add(hcp);
        }
        found.sort(Comparator.comparing(h -> Store.text(h, "name").toLowerCase()));
        JsonArray hcps = new JsonArray();
        for (JsonObject hcp : found) {
            hcps.add(hcpView(hcp, false));
        }
        JsonObject data = new JsonObject();
        data.add("hcp", hcps);
        return data;
    }

    private Object getHcp(Request req) {
        store.signedIn(req);
        JsonObject data = new JsonObject();
        data.add("hcp", hcpView(store.hcp(req.capture("id")), req.flag("with_patients")));
        return data;
    }

    private Object updateHcp(Request req) {
        JsonObject me = store.signedIn(req);
        JsonObject hcp = store.hcp(req.capture("id"));
        if (hcp != me) {
            throw new Refusal(403, "hcp", "You can only change your own profile.");
        }
        String availability = req.param("availability");
        if (availability != null) {
            if (!availability.equals("available") && !availability.equals("unavailable")) {
                throw new Refusal(422, "availability", "Availability must be available or unavailable.");
            }
            hcp.addProperty("availability", availability);
        }
        String timezone = req.param("timezone");
        if (timezone != null) {
            try {
                hcp.addProperty("timezone", ZoneId.of(timezone).getId());
            } catch (DateTimeException e) {
                throw new Refusal(422, "timezone", "Unknown time zone: " + timezone);
            }
        }
        hcp.addProperty("updated_at", Store.now());
        JsonObject data = new JsonObject();
        data.add("hcp", hcpView(hcp, false));
        return data;
    }

    // ---- push devices and realtime token

    private Object registerDevice(Request req) {
        JsonObject me = store.signedIn(req);
        String token = req.require("registration_token");
        JsonObject device = store.findBy("devices", "registration_token", token);
        if (device == null) {
            device = store.insert("devices", new JsonObject());
        }
        device.addProperty("registration_token", token);
        device.addProperty("hcp_id", me.get("id").getAsLong());
        device.addProperty("device", req.param("device"));
        device.addProperty("version", req.param("version"));
        device.addProperty("updated_at", Store.now());
        JsonObject data = new JsonObject();
        data.add("device", device.deepCopy());
        return data;
    }

    private Object deregisterDevice(Request req) {
        JsonObject me = store.signedIn(req);
        String token = req.param("registration_token");
        int removed = 0;
        for (JsonObject device : store.records("devices")) {
            if (Store.text(device, "hcp_id").equals(Store.text(me, "id"))
                    && (Store.empty(token) || token.equals(Store.text(device, "registration_token")))) {
                store.remove("devices", device);
                removed++;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("removed", removed);
        return data;
    }

    private Object ablyToken(Request req) {
        JsonObject me = store.signedIn(req);
        String clientId = req.require("client_id");
        if (!clientId.equals("hcp-" + Store.text(me, "id"))) {
            throw new Refusal(403, "client_id", "A token can only be made for your own client id.");
        }
        JsonObject data = new JsonObject();
        data.addProperty("token", realtime.issueToken(clientId));
        data.addProperty("tokbox_api_key", Store.text(store.settings(), "tokbox_api_key"));
        return data;
    }

    // ---- files

    private Object uploadFile(Request req) {
        JsonObject me = store.signedIn(req);
        Part part = req.files.get("file");
        if (part == null) {
            throw new Refusal(422, "file", "The file field is required.");
        }
        JsonObject file = new JsonObject();
        file.addProperty("name", part.fileName);
        file.addProperty("mime_type", part.contentType);
        file.addProperty("size", part.bytes.length);
        file.addProperty("is_temp", req.flag("is_temp"));
        file.addProperty("hcp_id", me.get("id").getAsLong());
        store.insert("files", file);
        store.putFileBytes(Store.text(file, "id"), part.bytes);
        JsonObject data = new JsonObject();
        data.add("file", file.deepCopy());
        return data;
    }

    private Object downloadFile(Request req) {
        store.signedIn(req);
        JsonObject file = file(req.capture("id"));
        JsonObject data = new JsonObject();
        data.addProperty("url", req.base + "files/" + Store.text(file, "id"));
        data.addProperty("name", Store.text(file, "name"));
        return data;
    }

    private Object fileBytes(Request req) {
        JsonObject file = file(req.capture("id"));
        byte[] bytes = store.fileBytes(Store.text(file, "id"));
        return Reply.bytes(Store.text(file, "mime_type"), bytes == null ? new byte[0] : bytes);
    }

    // ---- the registration pages opened by the app's web view

    private Object registrationForm(Request req) {
        if (store.tokenOwner(req.param("token")) == null) {
            return Reply.html(403, page("Registration", "<p>This registration link is no longer valid.</p>"));
        }
        return Reply.html(200, form(req.param("token"), ""));
    }

    private Object register(Request req) {
        String token = req.param("token");
        if (store.tokenOwner(token) == null) {
            return Reply.html(403, page("Registration", "<p>This registration link is no longer valid.</p>"));
        }
        String name = req.param("name");
        String email = req.param("email");
        if (Store.empty(name) || Store.empty(email) || !email.contains("@")) {
            return Reply.html(200, form(token, "Please enter your name and a valid e-mail address."));
        }
        JsonObject registration = new JsonObject();
        for (String field : new String[] {"name", "email", "cell_phone", "practice_name", "npi_number", "state"}) {
            registration.addProperty(field, req.param(field) == null ? "" : req.param(field).trim());
        }
        registration.addProperty("status", "pending");
        store.insert("registrations", registration);
        return Reply.redirect(req.base + "registration/review?id=" + Store.text(registration, "id"));
    }

    private Object registrationReview(Request req) {
        return Reply.html(200, page("Registration received",
                "<p>Thank you. Your registration is now under review; we will contact you once it is approved.</p>"));
    }

    private static String form(String token, String problem) {
        StringBuilder body = new StringBuilder();
        if (!problem.isEmpty()) {
            body.append("<p><b>").append(problem).append("</b></p>");
        }
        body.append("<form method=\"post\" action=\"registration\">")
                .append("<input type=\"hidden\" name=\"token\" value=\"").append(escape(token)).append("\">");
        String[][] fields = {{"name", "Full name"}, {"email", "E-mail"}, {"cell_phone", "Cell phone"},
                {"practice_name", "Practice"}, {"npi_number", "NPI number"}, {"state", "State (e.g. MD)"}};
        for (String[] field : fields) {
            body.append("<p><label>").append(field[1]).append("<br><input name=\"").append(field[0])
                    .append("\"></label></p>");
        }
        body.append("<p><button type=\"submit\">Submit registration</button></p></form>");
        return page("Register as a provider", body.toString());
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

    private JsonObject file(String id) {
        return store.require("files", id, "file", "No such file.");
    }

    /** An HCP as the app reads it (models/HCP.java), with its type and practice name. */
    JsonObject hcpView(JsonObject hcp, boolean withPatients) {
        JsonObject view = new JsonObject();
        for (String field : HCP_FIELDS) {
            if (hcp.has(field)) {
                view.add(field, hcp.get(field).deepCopy());
            }
        }
        JsonObject type = store.find("hcp_types", Store.text(hcp, "hcp_type_id"));
        view.add("type", type == null ? new JsonObject() : type.deepCopy());
        JsonObject practice = store.find("practices", Store.text(hcp, "healthcare_facility_id"));
        view.addProperty("practice_name", practice == null ? "" : Store.text(practice, "name"));
        view.addProperty("is_primary", false);
        if (withPatients) {
            JsonArray patients = new JsonArray();
            for (JsonObject patient : store.records("patients")) {
                for (JsonElement link : patient.getAsJsonArray("hcps")) {
                    if (Store.text(link.getAsJsonObject(), "hcp_id").equals(Store.text(hcp, "id"))) {
                        JsonObject p = new JsonObject();
                        p.add("id", patient.get("id"));
                        p.add("name", patient.get("name"));
                        patients.add(p);
                    }
                }
            }
            view.add("patients", patients);
        }
        return view;
    }

    private static boolean contains(JsonArray ids, String id) {
        if (ids != null) {
            for (JsonElement e : ids) {
                if (e.getAsString().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }
}
