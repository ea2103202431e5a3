/*
 * Replacement backend for the app: the in-memory store. It is loaded from seed.json at start and
 * lives only as long as the program. Every table is a JSON array of records with numeric ids made
 * here; uploaded file bytes and sign-in tokens are kept beside the tables. The calls look up the
 * signed-in HCP and the records they need here, refused when there is none.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import backend.Http.Refusal;
import backend.Http.Request;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Store {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final JsonObject tables;
    private final Map<String, byte[]> fileBytes = new HashMap<>();
    /** Sign-in tokens: token to HCP id, or to "" for an anonymous token. */
    private final Map<String, String> tokens = new HashMap<>();

    private Store(JsonObject tables) {
        this.tables = tables;
    }

    public static Store load(Path seed) throws IOException {
        String text = new String(Files.readAllBytes(seed), StandardCharsets.UTF_8);
        return new Store(JsonParser.parseString(text).getAsJsonObject());
    }

    /** The raw array of a table or list; an unknown name gives a new empty table. */
    public JsonArray array(String table) {
        if (!tables.has(table)) {
            tables.add(table, new JsonArray());
        }
        return tables.getAsJsonArray(table);
    }

    public List<JsonObject> records(String table) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array(table)) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    /** The record whose id equals the given id as text, or null. */
    public JsonObject find(String table, String id) {
        return findBy(table, "id", id);
    }

    /** The record with the id; refused with 404 on the field when there is none. */
    public JsonObject require(String table, String id, String field, String message) {
        JsonObject record = find(table, id);
        if (record == null) {
            throw new Refusal(404, field, message);
        }
        return record;
    }

    public JsonObject hcp(String id) {
        return require("hcps", id, "hcp", "No such HCP.");
    }

    public JsonObject patient(String id) {
        return require("patients", id, "patient", "No such patient.");
    }

    /** The first record whose field equals the value as text, ignoring case, or null. */
    public JsonObject findBy(String table, String field, String value) {
        if (value == null) {
            return null;
        }
        for (JsonObject record : records(table)) {
            if (value.equalsIgnoreCase(text(record, field))) {
                return record;
            }
        }
        return null;
    }

    /** Gives the record the next free id and the current time as created_at/updated_at. */
    public JsonObject insert(String table, JsonObject record) {
        long max = 0;
        for (JsonObject r : records(table)) {
            try {
                max = Math.max(max, Long.parseLong(text(r, "id")));
            } catch (NumberFormatException e) {
                // Ids that are not numbers do not take part in numbering.
            }
        }
        record.addProperty("id", max + 1);
        record.addProperty("created_at", now());
        record.addProperty("updated_at", now());
        array(table).add(record);
        return record;
    }

    public boolean remove(String table, JsonObject record) {
        return array(table).remove(record);
    }

    public JsonObject settings() {
        return tables.has("settings") ? tables.getAsJsonObject("settings") : new JsonObject();
    }

    public void putFileBytes(String id, byte[] bytes) {
        fileBytes.put(id, bytes);
    }

    public byte[] fileBytes(String id) {
        return fileBytes.get(id);
    }

    /** A new random sign-in token for an HCP id, or for "" (anonymous). */
    public String newToken(String hcpId) {
        String token = randomHex(20);
        tokens.put(token, hcpId);
        return token;
    }

    /** The HCP id of a token, "" for an anonymous one, null when unknown. */
    public String tokenOwner(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** The signed-in HCP of the Bearer token; refused with 401 when there is none. */
    public JsonObject signedIn(Request req) {
        String owner = tokenOwner(req.bearer);
        JsonObject hcp = owner == null || owner.isEmpty() ? null : find("hcps", owner);
        if (hcp == null) {
            throw new Refusal(401, "token", "Please sign in again.");
        }
        return hcp;
    }

    /** Epoch seconds, the unit of every date the app reads. */
    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** True for a missing or blank value. */
    public static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** A field as text: null when absent or null, numbers without a fraction as integers. */
    public static String text(JsonObject record, String field) {
        JsonElement e = record.get(field);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
