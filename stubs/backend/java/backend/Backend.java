/*
 * Replacement backend for the app: the program. It serves the REST calls (Api over Http) and the
 * realtime service (Realtime) from one in-memory Store seeded from stubs/backend/seed.json, on the
 * loopback address only. The settings are the app's own system properties: freestate.port (REST,
 * 8787), freestate.realtimePort (8788), freestate.authToken (the X-AUTH-TOKEN value,
 * "freestate-local"); freestate.seed may name another seed file.
 *
 * Run: java -cp <test classes + app class path> backend.Backend [restPort [realtimePort]]
 * In a test: Backend b = Backend.start(0, 0); ... b.restPort(), b.realtimePort() ...; b.stop();
 */
package backend;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Backend {

    /** Set by main: log every REST call on standard output. */
    static volatile boolean verbose;

    private final Store store;
    private final Realtime realtime;
    private final Http http;

    private Backend(Store store, Realtime realtime, Http http) {
        this.store = store;
        this.realtime = realtime;
        this.http = http;
    }

    /** Starts both servers on the loopback address; a port of 0 picks a free one. */
    public static Backend start(int restPort, int realtimePort) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        Store store = Store.load(seedFile());
        Realtime realtime = new Realtime(new InetSocketAddress(loopback, realtimePort));
        realtime.begin();
        Http http = new Http(store, System.getProperty("freestate.authToken", "freestate-local"));
        // Before Api: its hcp/{id} would otherwise take GET hcp/unavailable.
        new ScheduleApi(store, realtime).register(http);
        new Api(store, realtime).register(http);
        // Before AccountApi: its PUT patient/{id} would take PUT patient/geolocation.
        VideoApi videoApi = new VideoApi(store, realtime);
        videoApi.register(http);
        new AccountApi(store, realtime).register(http);
        new DoctorsApi(store, realtime).register(http);
        new AppointmentsApi(store, realtime).register(http);
        new PatientsApi(store, realtime).register(http);
        new VideosApi(store, realtime).register(http);
        ChatApi chat = new ChatApi(store, realtime);
        chat.register(http);
        // The service takes one hook: it asks each area's route(...) in turn until one handles it.
        realtime.setHook(new Realtime.Hook() {
            @Override
            public void onMessage(String channel, String clientId, String name, Object data) {
                if (chat.route(channel, clientId, name, data)) {
                    return;
                }
                if (data instanceof com.google.gson.JsonElement) {
                    videoApi.route(channel, clientId, name, (com.google.gson.JsonElement) data);
                }
            }
        });
        try {
            http.start(new InetSocketAddress(loopback, restPort));
        } catch (Exception e) {
            realtime.end();
            throw e;
        }
        return new Backend(store, realtime, http);
    }

    public void stop() throws InterruptedException {
        http.stop();
        realtime.end();
    }

    public int restPort() {
        return http.port();
    }

    public int realtimePort() {
        return realtime.getPort();
    }

    /** The address the app's PrivateConstants.apiUrl must hold, e.g. "http://localhost:8787/". */
    public String apiUrl() {
        return "http://" + System.getProperty("freestate.host", "localhost") + ":" + restPort() + "/";
    }

    /** The state; lock it (synchronized) while reading or changing it from outside. */
    public Store store() {
        return store;
    }

    /** The realtime service: setHook(...) and publish(...) for the routing of later work. */
    public Realtime realtime() {
        return realtime;
    }

    public static void main(String[] args) throws Exception {
        int restPort = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("freestate.port", 8787);
        int realtimePort = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("freestate.realtimePort", 8788);
        verbose = true;
        Backend backend = start(restPort, realtimePort);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                backend.stop();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        System.out.println("Backend up: REST " + backend.apiUrl() + ", realtime port " + backend.realtimePort());
        Thread.currentThread().join();
    }

    /** freestate.seed, else stubs/backend/seed.json under the working folder or above the classes. */
    private static Path seedFile() throws URISyntaxException {
        String property = System.getProperty("freestate.seed");
        if (property != null) {
            return Paths.get(property);
        }
        Path relative = Paths.get("stubs", "backend", "seed.json");
        if (Files.exists(relative)) {
            return relative;
        }
        Path dir = Paths.get(Backend.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (; dir != null; dir = dir.getParent()) {
            if (Files.exists(dir.resolve(relative))) {
                return dir.resolve(relative);
            }
        }
        throw new IllegalStateException("seed.json not found: set -Dfreestate.seed=<path>");
    }
}
