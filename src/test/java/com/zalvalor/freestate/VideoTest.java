package com.zalvalor.freestate;

import static com.zalvalor.freestate.AppHarness.idleFor;
import static com.zalvalor.freestate.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvalor.freestate.activities.CallActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.OutgoingCallActivity;
import com.zalvalor.freestate.activities.SelectHcpActivity;
import com.zalvalor.freestate.activities.VideoChatActivity;
import com.zalvalor.freestate.fragments.AppFragment;
import com.zalvalor.freestate.fragments.MyDoctorsFragment;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import backend.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.ChannelState;
import io.ably.lib.realtime.ConnectionState;
import io.ably.lib.types.ClientOptions;
import io.ably.lib.types.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs F1-F4: video calls between Alice Morgan (the app, HCP 1) and Brian Chen (HCP 2, a second
 * realtime client and, in a call, a second video session in this process), against the running
 * replacement backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class VideoTest {

    MainActivity main;
    AblyRealtime brian;
    final List<Message> brianHears = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHarness.start();
        new TinyDB(RuntimeEnvironment.getApplication()).putBoolean("code_validated", true);
        AppHarness.signIn("doctor@example.com");
        ClientOptions options = new ClientOptions();
        options.token = AppHarness.backend.realtime().issueToken("hcp-2");
        options.realtimeHost = "localhost";
        options.port = AppHarness.backend.realtimePort();
        options.tls = false;
        brian = new AblyRealtime(options);
        listen("hcp-sub:2");
    }

    @After
    public void tearDown() throws Exception {
        brian.close();
        AppHarness.stop();
    }

    private void launch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("home", () -> main.mFragment instanceof AppFragment && main.mFragment.getView() != null);
        AppHarness.realtime();
        // Invites reach the app once its hcp-sub channel is attached.
        waitUntil("call signals", () -> dataSingleton.getInstance().channelSusbcribe != null
                && dataSingleton.getInstance().channelSusbcribe.state == ChannelState.attached);
    }

    private void listen(String channel) throws Exception {
        Channel c = brian.channels.get(channel);
        c.subscribe(brianHears::add);
        waitUntil(channel, () -> c.state == ChannelState.attached);
    }

    private void brianSends(String name, String json) throws Exception {
        brian.channels.get("hcp-pub:2").publish(name, JsonParser.parseString(json));
    }

    private JsonObject brianHeard(String name) throws InterruptedException {
        waitUntil("Brian hears " + name, () -> brianHears.stream().anyMatch(m -> m.name.equals(name)));
        for (Message m : brianHears) {
            if (m.name.equals(name)) {
                return JsonParser.parseString(m.data.toString()).getAsJsonObject();
            }
        }
        return null;
    }

    private Intent started(Class<?> screen) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitUntil(screen.getSimpleName(), () -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The bandwidth test reads the wall clock, its stats come on the looper's: one second of both. */
    private static void passSecond() throws InterruptedException {
        Thread.sleep(1000);
        idleFor(1000);
    }

    private static JsonObject call() {
        synchronized (AppHarness.backend.store()) {
            List<JsonObject> calls = AppHarness.backend.store().records("video_sessions");
            return calls.get(calls.size() - 1).deepCopy();
        }
    }

    private static JsonObject user(JsonObject call, String id) {
        for (JsonElement e : call.getAsJsonArray("users")) {
            if (Store.text(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private String inviteFromBrian() throws Exception {
        brianSends("invite", "{\"type\":\"video\",\"body\":{\"type\":\"invite\",\"user\":{\"id\":\"2\",\"name\":\"Brian Chen\",\"type\":\"hcp\"},"
                + "\"recipients\":[{\"id\":\"1\",\"name\":\"Alice Morgan\",\"type\":\"hcp\"}]}}");
        return Store.text(brianHeard("invite").getAsJsonObject("session"), "uid");
    }

    /** Calls Brian from his row in Find doctors; returns the ringing screen the echo opens. */
    private OutgoingCallActivity callBrianFromHisRow() throws Exception {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
        shown.getView().findViewById(R.id.head_menu).performClick();
        idleFor(1000);
        main.findViewById(R.id.healthcare).performClick();
        idleFor(1000);
        waitUntil("doctors", () -> main.mFragment instanceof MyDoctorsFragment && main.mFragment.getView() != null);
        RecyclerView list = main.mFragment.getView().findViewById(R.id.listView);
        waitUntil("Brian's row", () -> !list.isLayoutRequested() && list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.call).performClick();
        Intent ringing = started(OutgoingCallActivity.class);
        assertEquals("Brian Chen", ringing.getStringExtra("callerName"));
        OutgoingCallActivity outgoing = Robolectric.buildActivity(OutgoingCallActivity.class, ringing).setup().get();
        waitUntil("session read", () -> !(boolean) ReflectionHelpers.getField(outgoing, "loadingSession"));
        return outgoing;
    }

    // ---- F1

    @Test
    public void callFromADoctorsRowRingsAndGoesOnToTheCallOnJoin() throws Exception {
        launch();
        OutgoingCallActivity outgoing = callBrianFromHisRow();
        assertEquals("Brian Chen", ((TextView) outgoing.findViewById(R.id.callername)).getText().toString());
        JsonObject invite = brianHeard("invite");
        assertEquals("Alice Morgan", Store.text(invite.getAsJsonObject("caller"), "name"));

        brianSends("accept", "{\"type\":\"video\",\"body\":{\"type\":\"accept\",\"session\":" + invite.get("session") + "}}");
        Intent video = started(VideoChatActivity.class);
        JsonObject call = call();
        assertEquals(Store.text(call, "session_id"), video.getStringExtra("sessionId"));
        assertEquals(Store.text(user(call, "1"), "token"), video.getStringExtra("sessionToken"));
        assertEquals("started", Store.text(call, "status"));
        assertTrue(outgoing.isFinishing());
    }

    @Test
    public void ringingEndsOnTheOtherSidesDeclineOnDenyAndAfterThirtySeconds() throws Exception {
        launch();
        OutgoingCallActivity outgoing = callBrianFromHisRow();
        JsonObject invite = brianHeard("invite");
        brianSends("decline", "{\"type\":\"video\",\"room\":\"" + Store.text(invite, "channel") + "\",\"body\":{\"type\":\"decline\",\"session\":"
                + invite.get("session") + ",\"user\":{\"type\":\"hcp\",\"id\":\"2\",\"name\":\"Brian Chen\"},\"reason\":\"decline\"}}");
        waitUntil("declined", outgoing::isFinishing);
        assertEquals("ended", Store.text(call(), "status"));
        assertFalse(dataSingleton.getInstance().inCall);

        idleFor(4000);
        OutgoingCallActivity second = callBrianFromHisRow();
        idleFor(29000);
        assertFalse(second.isFinishing());
        idleFor(1000);
        assertTrue(second.isFinishing());
        waitUntil("caller's decline", () -> "ended".equals(Store.text(call(), "status")));
        assertEquals("left", Store.text(user(call(), "1"), "status"));

        idleFor(4000);
        OutgoingCallActivity third = callBrianFromHisRow();
        brianHears.clear();
        listen(Store.text(call(), "room"));
        third.findViewById(R.id.deny).performClick();
        assertTrue(third.isFinishing());
        waitUntil("denied", () -> "ended".equals(Store.text(call(), "status")));
        // The deny also ends the ringing's timeout: no second decline comes 30 s later.
        idleFor(30000);

        idleFor(4000);
        OutgoingCallActivity fourth = callBrianFromHisRow();
        fourth.onBackPressed();
        assertTrue(fourth.isFinishing());
        waitUntil("backed out", () -> "ended".equals(Store.text(call(), "status")));
        assertFalse(dataSingleton.getInstance().inCall);
        assertEquals(1, brianHears.stream().filter(m -> m.name.equals("decline")).count());
    }

    @Test
    public void myOwnCallPlacedElsewhereOpensNoRingingScreenHere() throws Exception {
        launch();
        ClientOptions options = new ClientOptions();
        options.token = AppHarness.backend.realtime().issueToken("hcp-1");
        options.realtimeHost = "localhost";
        options.port = AppHarness.backend.realtimePort();
        options.tls = false;
        AblyRealtime otherDevice = new AblyRealtime(options);
        try {
            otherDevice.channels.get("hcp-pub:1").publish("invite", JsonParser.parseString("{\"type\":\"video\",\"body\":{\"type\":\"invite\","
                    + "\"user\":{\"id\":\"1\",\"name\":\"Alice Morgan\",\"type\":\"hcp\"},\"recipients\":[{\"id\":\"2\",\"name\":\"Brian Chen\",\"type\":\"hcp\"}]}}"));
            brianHeard("invite");
            idleFor(1000);
            assertNull(shadowOf(main).getNextStartedActivity());
            assertFalse(dataSingleton.getInstance().inCall);
        } finally {
            otherDevice.close();
        }
    }

    // ---- F2

    @Test
    public void incomingCallShowsTheCallerAndAcceptJoinsIt() throws Exception {
        launch();
        String brianUid = inviteFromBrian();
        Intent ringing = started(CallActivity.class);
        CallActivity incoming = Robolectric.buildActivity(CallActivity.class, ringing).setup().get();
        assertEquals(incoming, dataSingleton.getInstance().callActivity);
        assertEquals("Brian Chen", ((TextView) incoming.findViewById(R.id.callername)).getText().toString());

        incoming.findViewById(R.id.accept).performClick();
        Intent video = started(VideoChatActivity.class);
        assertEquals(Store.text(brianHeard("join").getAsJsonObject("session"), "uid"), ringing.getStringExtra("uid"));
        JsonObject call = call();
        assertEquals(Store.text(call, "session_id"), video.getStringExtra("sessionId"));
        assertEquals(Store.text(user(call, "1"), "token"), video.getStringExtra("sessionToken"));
        assertEquals(Store.text(call, "room"), video.getStringExtra("channel"));
        assertTrue(incoming.isFinishing());
        assertTrue(brianUid.length() > 0);
    }

    @Test
    public void declineTellsTheCallAndAJoinFromMyOtherDeviceClosesTheScreen() throws Exception {
        launch();
        inviteFromBrian();
        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, started(CallActivity.class)).setup();
        CallActivity incoming = controller.get();
        listen(Store.text(call(), "room"));
        incoming.findViewById(R.id.deny).performClick();
        assertTrue(incoming.isFinishing());
        controller.destroy();
        assertEquals("Alice Morgan", Store.text(brianHeard("decline").getAsJsonObject("user"), "name"));
        assertEquals("ended", Store.text(call(), "status"));

        brianHears.clear();
        inviteFromBrian();
        Intent ringing = started(CallActivity.class);
        CallActivity second = Robolectric.buildActivity(CallActivity.class, ringing).setup().get();
        dataSingleton.getInstance().callActivity.userJoined(ringing.getStringExtra("uid"));
        waitUntil("closed", second::isFinishing);
    }

    // ---- F3

    /** The platform geocoder, answering each lookup with the next of the answers given here. */
    @Implements(Geocoder.class)
    public static class GeocoderAnswers {
        static final List<List<Address>> answers = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return answers.isEmpty() ? new ArrayList<>() : answers.remove(0);
        }
    }

    /** Another doctor joins the call's video session from this process, publishing audio only. */
    private static Session joinVideo(Intent call, String name) {
        Context context = RuntimeEnvironment.getApplication();
        Session session = new Session.Builder(context, "", call.getStringExtra("sessionId")).build();
        session.setSessionListener(new Session.SessionListener() {
            public void onConnected(Session session) {
            }

            public void onDisconnected(Session session) {
            }

            public void onStreamReceived(Session session, Stream stream) {
            }

            public void onStreamDropped(Session session, Stream stream) {
            }

            public void onError(Session session, OpentokError error) {
            }
        });
        session.connect("");
        idleFor(100);
        session.publish(new Publisher.Builder(context).name(name).build());
        idleFor(100);
        return session;
    }

    @Test
    @Config(shadows = GeocoderAnswers.class)
    public void inACallTheOthersShowAndEveryControlWorks() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        launch();
        inviteFromBrian();
        CallActivity incoming = Robolectric.buildActivity(CallActivity.class, started(CallActivity.class)).setup().get();
        incoming.findViewById(R.id.accept).performClick();
        Intent intent = started(VideoChatActivity.class);
        ActivityController<VideoChatActivity> controller = Robolectric.buildActivity(VideoChatActivity.class, intent).setup();
        VideoChatActivity video = controller.get();
        Object capturer = ((Publisher) ReflectionHelpers.getField(video, "mPublisher")).getCapturer();

        // The bandwidth test, on the wall clock: a 640x480 frame every 2 s is well above 150 kbps.
        for (int i = 0; i < 9; i++) {
            if (i % 2 == 0) {
                Camera camera = ReflectionHelpers.getField(capturer, "mCamera");
                shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
            }
            passSecond();
        }
        waitUntil("test over", () -> !video.initialTestInProgress);
        assertFalse(video.isFinishing());
        assertEquals(View.VISIBLE, video.findViewById(R.id.main_container).getVisibility());
        assertEquals(View.GONE, video.findViewById(R.id.tvNetworkStatus).getVisibility());

        // Brian joins the video session.
        joinVideo(intent, "Brian Chen");
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(video, "mSubscribers")).size());

        // Carla joins too: Brian fills the screen, and her thumbnail, without video, shows its
        // placeholder; the placeholder of my own thumbnail, after hers, stays hidden.
        joinVideo(intent, "Carla Reyes");
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(video, "mSubscribers")).size());
        ViewGroup placeholders = video.findViewById(R.id.thumbsplaceholder);
        assertEquals(2, placeholders.getChildCount());
        assertEquals(View.VISIBLE, placeholders.getChildAt(0).getVisibility());
        assertEquals(View.INVISIBLE, placeholders.getChildAt(1).getVisibility());

        video.findViewById(R.id.mictoggle).performClick();
        assertFalse((boolean) ReflectionHelpers.getField(video, "isAudioEnabled"));

        video.findViewById(R.id.privtoggle).performClick();
        waitUntil("curtain synced", () -> (boolean) ReflectionHelpers.getField(video, "curtain_mode"));
        assertTrue(call().get("curtain_mode").getAsBoolean());

        int cameraBefore = ReflectionHelpers.getField(capturer, "mCameraIndex");
        video.findViewById(R.id.camtoggle).performClick();
        // Read under the capturer's lock, which its camera switch holds until the new camera is open.
        waitUntil("camera switched", () -> {
            synchronized (capturer) {
                return (int) ReflectionHelpers.getField(capturer, "mCameraIndex") != cameraBefore;
            }
        });

        Camera rear = ReflectionHelpers.getField(capturer, "mCamera");
        Camera.Parameters parameters = rear.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        rear.setParameters(parameters);
        assertEquals(View.VISIBLE, video.findViewById(R.id.flashtoggle).getVisibility());
        video.findViewById(R.id.flashtoggle).performClick();
        waitUntil("torch on", () -> Camera.Parameters.FLASH_MODE_TORCH.equals(rear.getParameters().getFlashMode()));

        // The note: its offset is the seconds since the call began.
        video.findViewById(R.id.addnote).setVisibility(View.VISIBLE);
        video.findViewById(R.id.addnote).performClick();
        waitUntil("tag made", () -> call().getAsJsonArray("tags").size() == 1);
        long offset = System.currentTimeMillis() / 1000 - call().get("timestamp").getAsLong();
        assertTrue(Math.abs(call().getAsJsonArray("tags").get(0).getAsJsonObject().get("timestamp").getAsLong() - offset) <= 2);
        waitUntil("tag id", () -> !((String) ReflectionHelpers.getField(video, "tempTagId")).isEmpty());
        android.app.Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.txt_dia)).setText("Swelling has gone down");
        note.findViewById(R.id.done).performClick();
        waitUntil("note saved", () -> "Swelling has gone down".equals(Store.text(call().getAsJsonArray("tags").get(0).getAsJsonObject(), "notes")));

        // A note whose Done comes before its tag is made is saved once the tag is there.
        video.findViewById(R.id.addnote).performClick();
        android.app.Dialog quick = ShadowDialog.getLatestDialog();
        ((EditText) quick.findViewById(R.id.txt_dia)).setText("Follow up in a week");
        quick.findViewById(R.id.done).performClick();
        waitUntil("second note saved", () -> call().getAsJsonArray("tags").size() == 2
                && "Follow up in a week".equals(Store.text(call().getAsJsonArray("tags").get(1).getAsJsonObject(), "notes")));

        video.findViewById(R.id.adddoctor).performClick();
        Intent select = shadowOf(video).getNextStartedActivity();
        assertEquals(SelectHcpActivity.class.getName(), select.getComponent().getClassName());
        assertEquals(intent.getStringExtra("uid"), select.getStringExtra("channeluid"));

        video.findViewById(R.id.btnShare).performClick();
        Intent share = shadowOf(video).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(Store.text(call(), "external_link")));

        // The geocoder first has no service, then finds a place without a postal code.
        Address place = new Address(Locale.US);
        place.setLocality("Baltimore");
        place.setAdminArea("Maryland");
        place.setCountryName("United States");
        GeocoderAnswers.answers.clear();
        GeocoderAnswers.answers.add(null);
        for (int i = 0; i < 4; i++) {
            GeocoderAnswers.answers.add(List.of(place));
        }
        Location fix = new Location("gps");
        fix.setLatitude(39.29);
        fix.setLongitude(-76.61);
        ReflectionHelpers.setField(video, "currentLocation", fix);
        idleFor(10000);
        waitUntil("location sent", () -> {
            synchronized (AppHarness.backend.store()) {
                return AppHarness.backend.store().records("geolocations").size() == 1;
            }
        });
        JsonObject sent = AppHarness.backend.store().records("geolocations").get(0);
        assertEquals("39.29", Store.text(sent, "latitude"));
        assertEquals("", Store.text(sent, "address"));
        assertEquals("Baltimore", Store.text(sent, "city"));
        assertEquals("", Store.text(sent, "zip"));

        video.findViewById(R.id.hangup).performClick();
        assertTrue(video.isFinishing());
        waitUntil("call ended", () -> "ended".equals(Store.text(call(), "status")));
        assertFalse(dataSingleton.getInstance().inCall);

        // Once the screen is gone, the call's messages no longer reach it.
        controller.destroy();
        String room = Store.text(call(), "room");
        listen(room);
        brianSends("curtain", "{\"type\":\"video\",\"body\":{\"type\":\"curtain_mode\",\"session\":{\"uid\":\""
                + Store.text(user(call(), "2"), "uid") + "\"},\"value\":\"false\"}}");
        waitUntil("the sync", () -> brianHears.stream().anyMatch(m -> m.name.equals("sync") && m.data.toString().contains("false")));
        assertFalse(AppHarness.within(1000, () -> !(boolean) ReflectionHelpers.getField(video, "curtain_mode")));
    }

    @Test
    public void withoutTheRealtimeConnectionAtOpenBackAndHangUpStillEndTheCall() throws Exception {
        launch();
        // Both screens open while the app takes its realtime client for not connected.
        dataSingleton.getInstance().isAblyConnected = false;
        OutgoingCallActivity outgoing = callBrianFromHisRow();
        outgoing.onBackPressed();
        assertTrue(outgoing.isFinishing());
        waitUntil("backed out", () -> "ended".equals(Store.text(call(), "status")));

        idleFor(4000);
        inviteFromBrian();
        CallActivity incoming = Robolectric.buildActivity(CallActivity.class, started(CallActivity.class)).setup().get();
        incoming.findViewById(R.id.accept).performClick();
        VideoChatActivity video = Robolectric.buildActivity(VideoChatActivity.class, started(VideoChatActivity.class)).setup().get();
        video.findViewById(R.id.hangup).performClick();
        assertTrue(video.isFinishing());
        waitUntil("call ended", () -> "ended".equals(Store.text(call(), "status")));
        assertFalse(dataSingleton.getInstance().inCall);
    }

    @Test
    public void withTooLittleVideoTheCallScreenCloses() throws Exception {
        launch();
        inviteFromBrian();
        CallActivity incoming = Robolectric.buildActivity(CallActivity.class, started(CallActivity.class)).setup().get();
        incoming.findViewById(R.id.accept).performClick();
        VideoChatActivity video = Robolectric.buildActivity(VideoChatActivity.class, started(VideoChatActivity.class)).setup().get();
        for (int i = 0; i < 9 && !video.isFinishing(); i++) {
            passSecond();
        }
        assertTrue(video.isFinishing());
    }

    // ---- F4

    @Test
    public void onConnectAWaitingInviteRingsAndARunningCallIsOffered() throws Exception {
        inviteFromBrian();
        launch();
        // The pending invite opens 500 ms after its reply, whenever that comes.
        Intent[] found = new Intent[1];
        waitUntil("ringing", () -> {
            idleFor(100);
            Intent next = shadowOf(main).getNextStartedActivity();
            found[0] = next != null && next.getComponent().getClassName().equals(CallActivity.class.getName()) ? next : found[0];
            return found[0] != null;
        });
        Intent ringing = found[0];
        assertEquals("Brian Chen", ringing.getStringExtra("callerName"));
        assertEquals(Store.text(user(call(), "1"), "uid"), ringing.getStringExtra("uid"));

        CallActivity incoming = Robolectric.buildActivity(CallActivity.class, ringing).setup().get();
        incoming.findViewById(R.id.accept).performClick();
        started(VideoChatActivity.class);
        dataSingleton.getInstance().inCall = false;
        // A connect made while the last one is still settling is skipped; the app's timer tries
        // again, and so does this test.
        boolean offered = false;
        for (int i = 0; i < 3 && !offered; i++) {
            dataSingleton.getInstance().connectAbly();
            offered = AppHarness.within(10000, () -> main.findViewById(R.id.existing_call_banner).getVisibility() == View.VISIBLE);
        }
        assertTrue(offered);
        assertEquals(Store.text(call(), "session_id"), dataSingleton.getInstance().existingCallsessionID);
    }
}
