package com.zalvalor.freestate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.TextView;

import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.AsyncHttpClient;

import backend.Backend;

import java.io.InterruptedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.realtime.ConnectionState;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: runs the app against the replacement backend, started in-process on free loopback
 * ports, and waits for the app's asynchronous work on the main looper.
 */
public final class AppHarness {

    public static Backend backend;

    /** A fresh backend, PrivateConstants pointed at it, and a fresh app singleton. */
    public static Backend start() throws Exception {
        // The HTTP library shares one context among concurrent requests, so a request now and then
        // reads another's released connection and fails as "Connection has been shut down" before
        // it is sent; here it is tried again, so that the race does not decide a test.
        AsyncHttpClient.allowRetryExceptionClass(InterruptedIOException.class);
        backend = Backend.start(0, 0);
        PrivateConstants.apiUrl = backend.apiUrl();
        PrivateConstants.realtimePort = backend.realtimePort();
        Field instance = dataSingleton.class.getDeclaredField("Instance");
        instance.setAccessible(true);
        Constructor<dataSingleton> fresh = dataSingleton.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        instance.set(null, fresh.newInstance());
        return backend;
    }

    /**
     * Closes the app's realtime client and detaches the singleton from the screens, so that late
     * callbacks of this test's connection touch nothing of the next test.
     */
    public static void stop() throws Exception {
        dataSingleton app = dataSingleton.getInstance();
        app.main = null;
        app.chatActivity = null;
        // The next test's Global starts its connection timer on this singleton: keep it idle.
        app.ablyIsSetup = false;
        AblyRealtime client = app.client;
        app.client = null;
        if (client != null) {
            // A close sent while the client still connects can cross the server's CONNECTED; the
            // library then takes the dropped socket for a lost connection and connects again.
            waitUntil("realtime settled", () -> client.connection.state != ConnectionState.initialized
                    && client.connection.state != ConnectionState.connecting);
            client.close();
            waitUntil("realtime closed", () -> client.connection.state == ConnectionState.closed
                    || client.connection.state == ConnectionState.failed);
        }
        backend.stop();
    }

    /**
     * A stored session, as a log-in leaves it (token and HCP in TinyDB), loaded the way Global
     * loads it at process start. The launcher then opens the home screen.
     */
    public static JSONObject signIn(String email) throws Exception {
        String form = "username=" + email + "&password=Welcome2024";
        HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(PrivateConstants.apiUrl + "authentication/hcp/login"))
                .header("X-AUTH-TOKEN", PrivateConstants.authToken)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        JSONObject data = new JSONObject(reply.body()).getJSONObject("data");
        TinyDB tinyDB = new TinyDB(Global.getInstance());
        tinyDB.putBoolean("code_validated", true);
        tinyDB.putString("token", data.getString("token"));
        tinyDB.putString(dataSingleton.HCPKEY, data.getJSONObject("hcp").toString());
        dataSingleton.getInstance().getInfoFromCache();
        return data.getJSONObject("hcp");
    }

    /**
     * Every later call of the app meets an HTML error page, as from a failing server or proxy: the
     * backend's registration page answers one (403) for an unknown token.
     */
    public static void errorPages() {
        PrivateConstants.apiUrl = backend.apiUrl() + "registration?token=none&call=";
    }

    /** Runs the main looper until the condition holds; fails after 30 seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        if (!within(30000, condition)) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /**
     * Waits for the app's realtime connection. One that is not up after 10 s is made again, as the
     * app's 10 s timer does (Global starts that timer on the singleton it finds, before start()).
     */
    public static void realtime() throws InterruptedException {
        dataSingleton app = dataSingleton.getInstance();
        if (!within(10000, () -> app.isAblyConnected)) {
            app.connecting = false;
            app.connectAbly();
        }
        waitUntil("realtime", () -> app.isAblyConnected);
    }

    /** Runs the main looper until the condition holds or the time is up; tells which. */
    public static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Lets the app's timers run: advances the main looper's clock. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The message of the last dialog shown, if it is showing and not a progress indicator. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
