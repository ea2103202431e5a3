/*
 * Replacement backend for the app: the REST plumbing. A route table (method + path pattern with
 * {name} captures), one Request with every kind of parameter the app sends (query string,
 * url-encoded form, multipart form with files, JSON body), the reply envelope
 * {"result":"success","data":{...}} and, for a Refusal, a non-2xx status with
 * {"result":"error","data":{"errors":{field: message}}}.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Http {

    /** Returns the data object of a success reply, or a Reply for anything that is not JSON. */
    public interface Handler {
        Object handle(Request req) throws IOException;
    }

    /** A refused call: the status and one field with its message. */
    public static class Refusal extends RuntimeException {
        public final int status;
        public final String field;

        public Refusal(int status, String field, String message) {
            super(message);
            this.status = status;
            this.field = field;
        }
    }

    /** A reply that is not the JSON envelope: a page, file bytes or a redirect. */
    public static class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final String location;

        Reply(int status, String contentType, byte[] body, String location) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.location = location;
        }

        public static Reply html(int status, String html) {
            return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null);
        }

        public static Reply bytes(String contentType, byte[] body) {
            return new Reply(200, contentType, body, null);
        }

        public static Reply redirect(String location) {
            return new Reply(303, "text/plain", new byte[0], location);
        }
    }

    /** An uploaded file of a multipart form. */
    public static class Part {
        public final String fileName;
        public final String contentType;
        public final byte[] bytes;

        Part(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public static class Request {
        public final String method;
        public final String path;
        /** The address the caller used to reach this server, ending with '/'. */
        public final String base;
        public final String bearer;
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> form = new HashMap<>();
        public final Map<String, Part> files = new HashMap<>();
        public final Map<String, String> captures = new HashMap<>();
        public JsonObject json = new JsonObject();

        Request(String method, String path, String base, String bearer) {
            this.method = method;
            this.path = path;
            this.base = base;
            this.bearer = bearer;
        }

        /** A parameter from the JSON body, the form or the query string, in that order; or null. */
        public String param(String name) {
            JsonElement e = json.get(name);
            if (e != null && !e.isJsonNull()) {
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            if (form.containsKey(name)) {
                return form.get(name);
            }
            return query.get(name);
        }

        /** A parameter that must be there and not blank. */
        public String require(String name) {
            String value = param(name);
            if (value == null || value.trim().isEmpty()) {
                throw new Refusal(422, name, "The " + name.replace('_', ' ') + " field is required.");
            }
            return value;
        }

        public boolean flag(String name) {
            String value = param(name);
            return "1".equals(value) || "true".equalsIgnoreCase(value);
        }

        public String capture(String name) {
            return captures.get(name);
        }
    }

    private static class Route {
        final String method;
        final String[] segments;
        final boolean open;
        final Handler handler;

        Route(String method, String pattern, boolean open, Handler handler) {
            this.method = method;
            this.segments = pattern.split("/");
            this.open = open;
            this.handler = handler;
        }

        boolean matches(String method, String[] parts, Map<String, String> captures) {
            if (!this.method.equals(method) || parts.length != segments.length) {
                return false;
            }
            for (int i = 0; i < parts.length; i++) {
                if (segments[i].startsWith("{")) {
                    captures.put(segments[i].substring(1, segments[i].length() - 1), parts[i]);
                } else if (!segments[i].equals(parts[i])) {
                    captures.clear();
                    return false;
                }
            }
            return true;
        }
    }

    private static final Gson GSON = new Gson();

    private final List<Route> routes = new ArrayList<>();
    private final Object lock;
    private final String appKey;
    private HttpServer server;
    private ExecutorService executor;

    /** Handlers run one at a time, synchronized on lock. */
    public Http(Object lock, String appKey) {
        this.lock = lock;
        this.appKey = appKey;
    }

    /** A call of the app: it must carry X-AUTH-TOKEN. Earlier routes win over later ones. */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, false, handler));
    }

    /** A page or file opened without the app's headers (by a web view or an image loader). */
    public void open(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, true, handler));
    }

    public void start(InetSocketAddress address) throws IOException {
        server = HttpServer.create(address, 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            Request req = parse(ex);
            Route route = null;
            for (Route r : routes) {
                if (r.matches(req.method, req.path.split("/", -1), req.captures)) {
                    route = r;
                    break;
                }
            }
            Object result;
            if (route == null) {
                result = error(404, "path", "No such call: " + req.method + " " + req.path);
            } else if (!route.open && !appKey.equals(ex.getRequestHeaders().getFirst("X-AUTH-TOKEN"))) {
                result = error(403, "auth", "This app is not allowed to use the server.");
            } else {
                try {
                    synchronized (lock) {
                        result = route.handler.handle(req);
                    }
                } catch (Refusal r) {
                    result = error(r.status, r.field, r.getMessage());
                }
            }
            if (!(result instanceof Reply)) {
                JsonObject body = new JsonObject();
                body.addProperty("result", "success");
                body.add("data", result == null ? new JsonObject() : (JsonElement) result);
                result = json(200, body);
            }
            send(ex, (Reply) result);
            if (Backend.verbose) {
                System.out.println(req.method + " /" + req.path + " -> " + ((Reply) result).status);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, error(500, "server", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static Reply error(int status, String field, String message) {
        JsonObject errors = new JsonObject();
        errors.addProperty(field, message);
        JsonObject data = new JsonObject();
        data.add("errors", errors);
        JsonObject body = new JsonObject();
        body.addProperty("result", "error");
        body.add("data", data);
        return json(status, body);
    }

    private static Reply json(int status, JsonObject body) {
        return new Reply(status, "application/json; charset=utf-8",
                GSON.toJson(body).getBytes(StandardCharsets.UTF_8), null);
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.location != null) {
            ex.getResponseHeaders().set("Location", reply.location);
        }
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Request parse(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        path = decode(path.startsWith("/") ? path.substring(1) : path);
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = System.getProperty("freestate.host", "localhost") + ":" + ex.getLocalAddress().getPort();
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        Request req = new Request(ex.getRequestMethod().toUpperCase(), path, "http://" + host + "/", bearer);

        parseUrlEncoded(ex.getRequestURI().getRawQuery(), req.query);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        if (body.length == 0) {
            return req;
        }
        if (type.startsWith("application/json")) {
            JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (json.isJsonObject()) {
                req.json = json.getAsJsonObject();
            }
        } else if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, headerParam(type, "boundary"), req);
        } else {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), req.form);
        }
        return req;
    }

    private static void parseUrlEncoded(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (!key.isEmpty()) {
                into.put(decode(key), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // A stray '%' that is not an escape is kept as it was sent.
            return s;
        }
    }

    /** The parts between "--boundary" lines; each has headers, a blank line and its content. */
    private static void parseMultipart(byte[] body, String boundary, Request req) {
        if (boundary == null) {
            throw new Refusal(400, "file", "The upload has no multipart boundary.");
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, blankLine, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            Map<String, String> headers = new LinkedHashMap<>();
            String headerText = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            for (String line : headerText.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            byte[] content = Arrays.copyOfRange(body, headersEnd + blankLine.length, Math.max(headersEnd + blankLine.length, next - 2));
            String disposition = headers.getOrDefault("content-disposition", "");
            String name = headerParam(disposition, "name");
            String fileName = headerParam(disposition, "filename");
            if (name != null) {
                if (fileName != null) {
                    req.files.put(name, new Part(fileName, headers.getOrDefault("content-type", "application/octet-stream"), content));
                } else {
                    req.form.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    /** A parameter of a header value, e.g. boundary in "multipart/form-data; boundary=x". */
    private static String headerParam(String header, String name) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            if (p.toLowerCase().startsWith(name + "=")) {
                String value = p.substring(name.length() + 1);
                return value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2
                        ? value.substring(1, value.length() - 1) : value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
