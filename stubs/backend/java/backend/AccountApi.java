/*
 * Replacement backend for the app: account, billing and the rest. A patient's account changes and
 * password (PUT patient/<id>), the patient's subscription with its plan and payment source, its
 * invoices, the signed-in HCP's audit trail, and text messages sent from the SMS screen. The
 * HCP's own changes here are written to the audit trail.
 */
package backend;

import backend.Http.Refusal;
import backend.Http.Request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AccountApi {

    /** The account fields an HCP may change with PUT patient/<id>. */
    private static final String[] PATIENT_FIELDS = {"phone", "address_line_1", "address_line_2", "city",
            "state", "zip", "country", "sex"};

    private final Store store;
    private final Realtime realtime;

    public AccountApi(Store store, Realtime realtime) {
        this.store = store;
        this.realtime = realtime;
    }

    public void register(Http http) {
        http.route("GET", "patient/hcpaudit", this::auditTrail);
        http.route("POST", "patient/sendsms", this::sendSms);
        http.route("PUT", "patient/{id}", this::updatePatient);
        http.route("GET", "subscription", this::listSubscriptions);
        http.route("GET", "subscription/invoices", this::listInvoices);
        http.route("GET", "subscription/{id}", this::getSubscription);
        http.route("PUT", "subscription/{id}", this::updateSubscription);
        http.route("POST", "subscription/{id}/re-enable", this::reEnableSubscription);
        http.route("DELETE", "subscription/{id}", this::cancelSubscription);
    }

    // ---- patient account

    private Object updatePatient(Request req) {
        JsonObject me = store.signedIn(req);
        JsonObject patient = store.patient(req.capture("id"));
        String password = req.param("password");
        if (password != null) {
            checkPassword(password, req.param("confirm_password"));
        }
        String phone = req.param("phone");
        if (phone != null && !phone.trim().isEmpty() && phone.replaceAll("[^0-9]", "").length() < 10) {
            throw new Refusal(422, "phone", "The Phone number field must be 10 digits.");
        }
        String timezone = req.param("timezone");
        if (timezone != null && !timezone.isEmpty()) {
            try {
                ZoneId.of(timezone);
            } catch (DateTimeException e) {
                throw new Refusal(422, "timezone", "Unknown time zone: " + timezone);
            }
            patient.addProperty("timezone", timezone);
        }
        String avatar = req.param("avatar");
        if (avatar != null) {
            if (store.find("files", avatar) == null) {
                throw new Refusal(422, "avatar", "No such file.");
            }
            patient.addProperty("avatar", avatar);
        }
        List<String> changed = new ArrayList<>();
        for (String field : PATIENT_FIELDS) {
            String value = req.param(field);
            if (value != null) {
                patient.addProperty(field, value.trim());
                changed.add(field.replace('_', ' '));
            }
        }
        if (password != null) {
            // Kept apart from the patient record, so no view of a patient can carry it.
            JsonObject login = store.findBy("patient_passwords", "patient_id", Store.text(patient, "id"));
            if (login == null) {
                login = store.insert("patient_passwords", new JsonObject());
                login.add("patient_id", patient.get("id"));
            }
            login.addProperty("password", password);
            audit(me, "Password changed", "Changed the password of " + Store.text(patient, "name") + ".");
        }
        if (!changed.isEmpty() || avatar != null || timezone != null) {
            audit(me, "Account updated", "Updated the account of " + Store.text(patient, "name") + ".");
        }
        patient.addProperty("updated_at", Store.now());
        JsonObject data = new JsonObject();
        data.add("patient", patient.deepCopy());
        return data;
    }

    /** The rules ChangePasswordFragment tells, in its order. */
    private static void checkPassword(String password, String confirm) {
        if (password.length() < 8) {
            throw new Refusal(422, "password", "Password should be at least 8 characters long");
        }
        if (!password.matches(".*[A-Z].*") || !password.matches(".*[a-z].*") || !password.matches(".*[0-9].*")) {
            throw new Refusal(422, "password",
                    "The password field must be a minimum of 8 characters containing letters and numbers.");
        }
        if (!password.equals(confirm)) {
            throw new Refusal(422, "confirm_password", "Please confirm your password matches");
        }
    }

    // ---- subscriptions

    private Object listSubscriptions(Request req) {
        store.signedIn(req);
        String patientId = req.require("patient");
        JsonArray list = new JsonArray();
        for (JsonObject subscription : store.records("subscriptions")) {
            if (patientId.equals(Store.text(subscription, "patient_id"))) {
                list.add(subscriptionView(subscription, req.flag("with_customer"), false));
            }
        }
        JsonObject data = new JsonObject();
        data.add("subscription", list);
        return data;
    }

    private Object getSubscription(Request req) {
        store.signedIn(req);
        JsonObject data = new JsonObject();
        data.add("subscription", subscriptionView(subscription(req.capture("id")), false, req.flag("with_plan")));
        return data;
    }

    /** A new payment source: a card token, or a bank account linked through Plaid. */
    private Object updateSubscription(Request req) {
        JsonObject me = store.signedIn(req);
        JsonObject subscription = subscription(req.capture("id"));
        JsonObject source = new JsonObject();
        if (req.flag("use_plaid")) {
            String accountId = req.require("plaidAccountId");
            req.require("plaidToken");
            JsonObject account = store.findBy("plaid_accounts", "account_id", accountId);
            if (account == null) {
                throw new Refusal(422, "plaidAccountId", "This bank account could not be linked.");
            }
            source.addProperty("id", accountId);
            source.addProperty("object", "bank_account");
            source.add("bank_name", account.get("bank_name"));
            source.add("last4", account.get("last4"));
        } else {
            String token = req.require("stripeToken");
            if (!token.startsWith("tok_")) {
                throw new Refusal(422, "stripeToken", "The card could not be read.");
            }
            // The card details stay with the card service; only the token reaches this server.
            source.addProperty("id", token);
            source.addProperty("object", "card");
        }
        subscription.add("source", source);
        subscription.addProperty("updated_at", Store.now());
        audit(me, "Payment method changed", "Changed the payment method of " + patientName(subscription) + ".");
        JsonObject data = new JsonObject();
        data.add("subscription", subscriptionView(subscription, true, false));
        return data;
    }

    /** Cancels at the end of the paid period; a lapsed subscription is canceled at once. */
    private Object cancelSubscription(Request req) {
        JsonObject me = store.signedIn(req);
        JsonObject subscription = subscription(req.capture("id"));
        if (!isNull(subscription, "canceled_at") || "canceled".equals(Store.text(subscription, "stripe_status"))) {
            throw new Refusal(422, "subscription", "This subscription is already canceled.");
        }
        subscription.addProperty("canceled_at", Store.now());
        if (subscription.get("expires_at").getAsLong() < Store.now()) {
            subscription.addProperty("stripe_status", "canceled");
        }
        audit(me, "Subscription canceled", "Canceled the subscription of " + patientName(subscription) + ".");
        JsonObject data = new JsonObject();
        data.add("subscription", subscriptionView(subscription, false, false));
        return data;
    }

    /** Takes back a cancellation that has not yet taken effect. */
    private Object reEnableSubscription(Request req) {
        JsonObject me = store.signedIn(req);
        JsonObject subscription = subscription(req.capture("id"));
        if (isNull(subscription, "canceled_at") || "canceled".equals(Store.text(subscription, "stripe_status"))
                || subscription.get("expires_at").getAsLong() < Store.now()) {
            throw new Refusal(422, "subscription", "Only a subscription that is canceling can be re-enabled.");
        }
        subscription.add("canceled_at", JsonNull.INSTANCE);
        audit(me, "Subscription re-enabled", "Re-enabled the subscription of " + patientName(subscription) + ".");
        JsonObject data = new JsonObject();
        data.add("subscription", subscriptionView(subscription, false, false));
        return data;
    }

    private Object listInvoices(Request req) {
        store.signedIn(req);
        String patientId = req.require("patient");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject invoice : store.records("invoices")) {
            if (patientId.equals(Store.text(invoice, "patient_id"))) {
                found.add(invoice);
            }
        }
        found.sort(Comparator.comparingLong((JsonObject i) -> i.get("date").getAsLong()).reversed());
        JsonArray invoices = new JsonArray();
        for (JsonObject invoice : found) {
            JsonObject line = new JsonObject();
            line.add("description", invoice.get("description"));
            JsonObject plan = store.find("plans", Store.text(invoice, "plan_id"));
            line.add("plan", plan == null ? JsonNull.INSTANCE : plan.deepCopy());
            JsonArray lines = new JsonArray();
            lines.add(line);
            JsonObject view = new JsonObject();
            view.add("id", invoice.get("id"));
            view.add("total", invoice.get("total"));
            view.add("date", invoice.get("date"));
            view.add("lines", new JsonObject());
            view.getAsJsonObject("lines").add("data", lines);
            invoices.add(view);
        }
        JsonObject data = new JsonObject();
        data.add("invoices", invoices);
        return data;
    }

    /** The record as the app reads it; the source becomes customer.default_source. */
    private JsonObject subscriptionView(JsonObject subscription, boolean withCustomer, boolean withPlan) {
        JsonObject view = subscription.deepCopy();
        view.remove("source");
        if (!view.has("canceled_at")) {
            view.add("canceled_at", JsonNull.INSTANCE);
        }
        if (withCustomer) {
            JsonObject customer = new JsonObject();
            customer.addProperty("id", "cus_" + Store.text(subscription, "patient_id"));
            customer.add("default_source", subscription.has("source") ? subscription.get("source").deepCopy() : JsonNull.INSTANCE);
            view.add("customer", customer);
        }
        if (withPlan) {
            JsonObject plan = store.find("plans", Store.text(subscription, "stripe_plan"));
            view.add("plan", plan == null ? JsonNull.INSTANCE : plan.deepCopy());
        }
        return view;
    }

    // ---- audit trail and text messages

    private Object auditTrail(Request req) {
        JsonObject me = store.signedIn(req);
        if (!Store.text(me, "id").equals(req.require("hcp_id"))) {
            throw new Refusal(403, "hcp_id", "You can only see your own audit trail.");
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject entry : store.records("hcp_audit")) {
            if (Store.text(me, "id").equals(Store.text(entry, "hcp_id"))) {
                found.add(entry);
            }
        }
        found.sort(Comparator.comparingLong(e -> e.get("created_at").getAsLong()));
        JsonArray list = new JsonArray();
        for (JsonObject entry : found) {
            list.add(entry.deepCopy());
        }
        JsonObject data = new JsonObject();
        data.add("hcp_audit", list);
        return data;
    }

    private Object sendSms(Request req) {
        JsonObject me = store.signedIn(req);
        if (!Store.text(me, "id").equals(req.require("hcp_id"))) {
            throw new Refusal(403, "hcp_id", "You can only send messages as yourself.");
        }
        String phone = req.require("phone").trim();
        String digits = phone.replaceAll("[^0-9]", "");
        if (digits.length() < 10 || digits.length() > 15 || !phone.matches("[0-9+()\\-. ]+")) {
            throw new Refusal(422, "phone", "The phone number is not valid.");
        }
        String message = req.require("message").trim();
        if (message.length() > 1600) {
            throw new Refusal(422, "message", "The message may not be longer than 1600 characters.");
        }
        JsonObject sms = new JsonObject();
        sms.add("hcp_id", me.get("id"));
        sms.addProperty("phone", phone);
        sms.addProperty("message", message);
        sms.addProperty("status", "queued");
        store.insert("sms", sms);
        audit(me, "SMS sent", "Sent a text message to " + phone + ".");
        JsonObject data = new JsonObject();
        data.add("sms", sms.deepCopy());
        return data;
    }

    private void audit(JsonObject hcp, String action, String description) {
        JsonObject entry = new JsonObject();
        entry.add("hcp_id", hcp.get("id"));
        entry.addProperty("action", action);
        entry.addProperty("description", description);
        store.insert("hcp_audit", entry);
    }

    // ---- helpers

    private JsonObject subscription(String id) {
        return store.require("subscriptions", id, "subscription", "No such subscription.");
    }

    private String patientName(JsonObject subscription) {
        JsonObject patient = store.find("patients", Store.text(subscription, "patient_id"));
        return patient == null ? "a patient" : Store.text(patient, "name");
    }

    private static boolean isNull(JsonObject record, String field) {
        JsonElement e = record.get(field);
        return e == null || e.isJsonNull();
    }
}
