package com.zalvalor.freestate.helpers;

/**
 * Server settings. They point at this machine: the host comes from the system property
 * "freestate.host" (localhost when unset), the REST port from "freestate.port" (8787) and the
 * realtime port from "freestate.realtimePort" (8788), where the README starts the replacement
 * backend. The fields stay assignable so a test can point them at its own server.
 */
public class PrivateConstants {

    public static String host = System.getProperty("freestate.host", "localhost");
    public static String apiUrl = "http://" + host + ":" + Integer.getInteger("freestate.port", 8787) + "/";
    public static int realtimePort = Integer.getInteger("freestate.realtimePort", 8788);
    /** Sent as X-AUTH-TOKEN on every call; the backend checks it against the same setting. */
    public static String authToken = System.getProperty("freestate.authToken", "freestate-local");

    /** The "environment" tag sent to the push service. */
    public static String getOneSignalEnvironment() {
        return System.getProperty("freestate.environment", "development");
    }
}
