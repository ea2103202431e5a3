/*
 * Exercises the chat screens in Robolectric against a locally running backend started by
 * AppHarness, with a second Ably realtime client standing in for the other participant. Each test
 * signs in, opens activities through open(), then polls with AppHarness.waitUntil until the screen
 * or the server reaches the expected state. Rows are checked by asking each list's adapter for a
 * freshly built view. Server state is cross-checked in two ways: through the backend's in-process
 * store while holding its lock, or over real HTTP through request(), which logs in again on every
 * call.
 */
package com.zalvalor.freestate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvalor.freestate.activities.ChatActivity;
import com.zalvalor.freestate.activities.ChatPeopleActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.PdfActivity;
import com.zalvalor.freestate.activities.SelectHcpActivity;
import com.zalvalor.freestate.fragments.AppFragment;
import com.zalvalor.freestate.fragments.MyChatsFragment;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.localdb.AppDatabase;
import com.zalvalor.freestate.singleton.dataSingleton;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.realtime.ConnectionState;
import io.ably.lib.types.ClientOptions;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Chat (jobs E1-E6) against the running backend, with a second realtime client as the other side. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Controllers of every opened activity, newest first because open() inserts at index 0, so
     * opened.get(0) and opened.remove(0) reach the most recent screen and tearDown destroys them
     * newest first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Second realtime client for tests that need another participant; it stays null in tests that
     * never create one.
     */
    private AblyRealtime other;

    @Before
    public void setUp() throws Exception {
        // The harness is started before the database field is cleared, so the cleared state is
        // what the app sees once activities open.
        AppHarness.start();
        // Clears the static AppDatabase.INSTANCE by reflection so that no instance cached by an
        // earlier test carries over into this one.
        Field instance = AppDatabase.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        // Only some tests create the second client, hence the null check.
        if (other != null) {
            other.close();
        }
        for (ActivityController<?> c : opened) {
            // Runs the remaining lifecycle in order for each activity still listed; tests that
            // destroy one themselves remove it from the list first.
            c.pause().stop().destroy();
        }
        // The harness is stopped last, after the realtime client and every activity have been shut
        // down.
        AppHarness.stop();
    }

    // ---- jobs

    @Test
    public void myChatsListsTheRoomsAndOpensOne() throws Exception {
        AppHarness.signIn("doctor@example.com");
        MainActivity main = open(MainActivity.class, null);
        // Waits for the home fragment before clicking, because the chats button belongs to the
        // screen that fragment completes.
        AppHarness.waitUntil("home", () -> main.mFragment instanceof AppFragment);
        main.findViewById(R.id.chats).performClick();
        // Gives the fragment switch started by the click time to run before polling.
        AppHarness.idleFor(700);
        // Both conditions are needed: the fragment is swapped first and its list fills later, from
        // two rooms on the server.
        AppHarness.waitUntil("my chats", () -> main.mFragment instanceof MyChatsFragment
                && ((ListView) main.mFragment.getView().findViewById(R.id.listView)).getCount() == 2);
        ListView list = main.mFragment.getView().findViewById(R.id.listView);
        // Row 0 is the unread room: its name appears in field1v2 while field1 stays hidden,
        // whereas the read room in row 1 uses field1 and also shows the DOB and last-activity
        // time.
        View unread = list.getAdapter().getView(0, null, list);
        assertEquals("Brian Chen ➞", text(unread, R.id.field1v2));
        assertEquals(View.GONE, unread.findViewById(R.id.field1).getVisibility());
        View read = list.getAdapter().getView(1, null, list);
        assertEquals("Evelyn Brooks,Brian Chen ➞", text(read, R.id.field1));
        assertEquals("DOB: 04/12/1956", text(read, R.id.tvDOB));
        assertEquals("Mar 10 2026 10:20AM EDT", text(read, R.id.field2));

        // A click with a null view still reaches the list's item listener; Robolectric records the
        // started intent instead of launching it, so the test builds ChatActivity from that intent
        // itself.
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("room:h1h2", intent.getStringExtra("room"));
        ChatActivity chat = open(ChatActivity.class, intent);
        AppHarness.waitUntil("the room's message", () -> rows(chat) == 1);
        // roomOf(1, 2) asks the server, as HCP 1, for room id 2; has_unread turning false shows
        // that opening the room marked it read.
        AppHarness.waitUntil("marked read", () -> !roomOf(1, 2).get("has_unread").getAsBoolean());
    }

    @Test
    public void myChatsFetchesAgainAfterAnErrorPage() throws Exception {
        AppHarness.signIn("doctor@example.com");
        MainActivity main = open(MainActivity.class, null);
        // The home screen is the only activity opened so far, so index 0 is its controller.
        ActivityController<?> controller = opened.get(0);
        AppHarness.waitUntil("home", () -> main.mFragment instanceof AppFragment);
        // The API address is saved because errorPages() makes the app's requests get error pages;
        // it is put back below to model the server recovering.
        String api = PrivateConstants.apiUrl;
        AppHarness.errorPages();
        main.findViewById(R.id.chats).performClick();
        AppHarness.idleFor(700);
        AppHarness.waitUntil("my chats", () -> main.mFragment instanceof MyChatsFragment);
        // Idling, sleeping in real time and idling again lets the failing request finish on its
        // own thread and its result reach the main looper, so an empty list means the fetch is
        // over, not still pending.
        AppHarness.idleFor(500);
        Thread.sleep(500);
        AppHarness.idleFor(500);
        ListView list = main.mFragment.getView().findViewById(R.id.listView);
        assertEquals(0, list.getCount());

        // The server is back; the screen asks again when it comes back into view.
        PrivateConstants.apiUrl = api;
        // Cycling the lifecycle brings the fragment back into view, which is what makes it fetch
        // again; the same ListView is reused, so the earlier list reference sees the two rooms.
        controller.pause().stop().start().resume();
        AppHarness.waitUntil("the rooms", () -> list.getCount() == 2);
    }

    @Test
    public void chatRoomShowsHistoryLiveMessagesTypingAndWhoIsOnline() throws Exception {
        ChatActivity chat = openChat("doctor@example.com", "room:h1p1");
        // Four seeded messages in this room.
        AppHarness.waitUntil("history", () -> rows(chat) == 4);
        View first = row(chat, 0);
        assertEquals("March 09, 2026", text(first, R.id.date));
        assertEquals("Good evening doctor, my readings were high today.", text(first, R.id.chat1));
        assertEquals("10:30PM EDT Evelyn Brooks", text(first, R.id.chat1title));
        // Row 1 falls on the same day as row 0, so its date header is hidden; row 2 starts a new
        // day and shows one.
        assertEquals(View.GONE, row(chat, 1).findViewById(R.id.date).getVisibility());
        // Row 1 is drawn on the chat2 side, whose title holds only the time, while chat1 rows put
        // the sender's name after the time.
        assertEquals("10:45PM EDT", text(row(chat, 1), R.id.chat2title));
        assertEquals("March 10, 2026", text(row(chat, 2), R.id.date));
        assertEquals("10:20AM EDT Dr. Brian Chen", text(row(chat, 3), R.id.chat1title));
        // The header counts the room's members; this room has three.
        AppHarness.waitUntil("title", () -> "3 people".equals(text(chat.getWindow().getDecorView(), R.id.head_text)));

        // The second client enters presence as hcp-2; the app records the online member by id as
        // the string "2".
        other = otherSide("hcp-2", "room:h1p1");
        AppHarness.waitUntil("Brian online", () -> dataSingleton.getInstance().chatHCPSOnline.contains("2"));
        // Typing and message events come in on that member's publish channel, not on the room's
        // own channel, wrapped in the chat envelope built by publish().
        publish("hcp-pub:2", "typing", "room:h1p1", "{\"type\":\"typing\",\"value\":true,\"timestamp\":1773241200}");
        AppHarness.waitUntil("typing", () -> "Brian Chen is typing...".equals(text(chat.getWindow().getDecorView(), R.id.typing)));
        publish("hcp-pub:2", "message", "room:h1p1", "{\"type\":\"message\",\"value\":\"On my way.\",\"timestamp\":1773241200}");
        // The live message is appended as a fifth row and gets its own date header because it
        // falls on a later day than row 3.
        AppHarness.waitUntil("live message", () -> rows(chat) == 5);
        assertEquals("On my way.", text(row(chat, 4), R.id.chat1));
        assertEquals("March 11, 2026", text(row(chat, 4), R.id.date));
        // Closing the client ends its presence, which should take id "2" back out of the online
        // set.
        other.close();
        AppHarness.waitUntil("Brian offline", () -> !dataSingleton.getInstance().chatHCPSOnline.contains("2"));
    }

    @Test
    public void aClosedChatNoLongerHandlesTheRoomsMessages() throws Exception {
        ChatActivity closed = openChat("doctor@example.com", "room:h1p1");
        AppHarness.waitUntil("history", () -> rows(closed) == 4);
        // remove(0) takes the chat's controller out of the list so tearDown does not destroy it a
        // second time.
        opened.remove(0).pause().stop().destroy();
        // channelRoom returning to null shows the destroyed screen left the room.
        AppHarness.waitUntil("left the room", () -> dataSingleton.getInstance().channelRoom == null);
        ChatActivity again = open(ChatActivity.class, new Intent().putExtra("room", "room:h1p1"));
        AppHarness.waitUntil("history again", () -> rows(again) == 4);
        // Message id 41 is new to the room, so the open screen should add it.
        String event = "{\"type\":\"chat\",\"room\":\"room:h1p1\",\"body\":{\"type\":\"message\",\"message_id\":41,"
                + "\"timestamp\":1773241200,\"value\":\"On my way.\","
                + "\"user\":{\"id\":2,\"name\":\"Brian Chen\",\"type\":\"hcp\"}}}";
        // The backend's realtime side publishes straight onto the room channel, with no second
        // client involved.
        AppHarness.backend.realtime().publish("room:h1p1", "message", JsonParser.parseString(event));
        AppHarness.waitUntil("live message", () -> rows(again) == 5);
        // After the new screen has its fifth row, more idle and real time are allowed before
        // checking that the destroyed screen still holds only its four rows, i.e. it no longer
        // handles the room's events.
        AppHarness.idleFor(300);
        Thread.sleep(300);
        AppHarness.idleFor(300);
        assertEquals(4, rows(closed));
    }

    @Test
    public void sendsWithTheKeyboardsSendAction() throws Exception {
        ChatActivity chat = openChat("doctor@example.com", "room:h1p1");
        AppHarness.waitUntil("history", () -> rows(chat) == 4);
        send(chat, "See you at nine.");
        AppHarness.waitUntil("sent", () -> rows(chat) == 5);
        // The sender's own message is drawn on the chat2 side, and its resend icon stays hidden
        // because delivery succeeded.
        assertEquals("See you at nine.", text(row(chat, 4), R.id.chat2));
        assertEquals(View.GONE, row(chat, 4).findViewById(R.id.ivResend).getVisibility());
        // The stored record confirms both the text and the sender name the app attached to it.
        JsonObject stored = lastMessage();
        assertEquals("See you at nine.", stored.get("value").getAsString());
        assertEquals("Alice Morgan", stored.get("user_name").getAsString());
    }

    @Test
    public void picturePickedIsUploadedSentAndOpens() throws Exception {
        ChatActivity chat = openChat("doctor@example.com", "room:h1p1");
        AppHarness.waitUntil("history", () -> rows(chat) == 4);
        chat.findViewById(R.id.upload).performClick();
        // The upload button starts the picker for a result; the wait covers that start happening
        // after other main-thread work.
        AppHarness.waitUntil("picker", () -> shadowOf(chat).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // A real 8 by 8 PNG is written to the cache directory so the app has actual bytes to read
        // from the returned URI.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the picker's result as if a file had been chosen.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        AppHarness.waitUntil("attachment", () -> rows(chat) == 5);
        JsonObject stored = lastMessage();
        assertEquals("file", stored.get("type").getAsString());
        // The stored message is of type file and refers to uploaded bytes by file_id; the store is
        // read under its lock, as everywhere in this class.
        String fileId = stored.get("file_id").getAsString();
        synchronized (AppHarness.backend.store()) {
            assertNotNull(AppHarness.backend.store().fileBytes(fileId));
        }
        // The attachment row shows the stored value in its rightfile1 field.
        assertEquals(stored.get("value").getAsString(), text(row(chat, 4), R.id.rightfile1));

        ListView list = chat.findViewById(R.id.listView);
        // Clicking the attachment row opens PdfActivity with the same file id.
        list.performItemClick(null, 4, 0);
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(fileId, viewer.getStringExtra("file"));
    }

    @Test
    public void peopleShowsWhoIsOnlineAndTheOwnerRemovesSomeone() throws Exception {
        ChatActivity chat = openChat("doctor@example.com", "room:h1p1");
        other = otherSide("hcp-2", "room:h1p1");
        AppHarness.waitUntil("Brian online", () -> dataSingleton.getInstance().chatHCPSOnline.contains("2"));
        AppHarness.waitUntil("title", () -> "3 people".equals(text(chat.getWindow().getDecorView(), R.id.head_text)));
        chat.findViewById(R.id.head_text).performClick();
        // Tapping the header starts the people screen for a result; the test builds that screen
        // from the recorded intent.
        ChatPeopleActivity people = open(ChatPeopleActivity.class, shadowOf(chat).getNextStartedActivityForResult().intent);
        ListView list = people.findViewById(R.id.listView);
        // Three entries: a header at 0, the other doctor at 1 and a footer at 2.
        AppHarness.waitUntil("people", () -> list.getAdapter().getCount() == 3);
        View brian = list.getAdapter().getView(1, null, list);
        assertEquals("Brian Chen", text(brian, R.id.title));
        // The online dot is checked through the drawable resource its background was created from.
        assertEquals(R.drawable.circleonline, shadowOf(brian.findViewById(R.id.circle).getBackground()).getCreatedFromResId());
        assertEquals("Chatting with\nEvelyn Brooks", text(list.getAdapter().getView(0, null, list), R.id.title));
        // The signed-in user owns the room, so the footer's leave option is hidden.
        assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.leaveview).getVisibility());

        // Clicking a member opens a confirmation dialog; confirming removes that member, leaving
        // two entries and two users on the server.
        list.performItemClick(null, 1, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_yes).performClick();
        AppHarness.waitUntil("removed", () -> list.getAdapter().getCount() == 2);
        assertEquals(2, roomOf(1, 1).getAsJsonArray("users").size());
    }

    @Test
    public void aMemberLeavesTheChat() throws Exception {
        // Signed in as HCP 2, a member but not the owner of this room, so the footer's leave
        // option is shown.
        AppHarness.signIn("brian.chen@example.com");
        ChatPeopleActivity people = open(ChatPeopleActivity.class, new Intent().putExtra("room", "room:h1p1"));
        ListView list = people.findViewById(R.id.listView);
        AppHarness.waitUntil("people", () -> list.getAdapter().getCount() == 3);
        View footer = list.getAdapter().getView(2, null, list);
        assertEquals(View.VISIBLE, footer.findViewById(R.id.leaveview).getVisibility());
        footer.findViewById(R.id.leave).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // After leaving, the screen finishes with RESULT_OK, and the server then answers 403 to
        // that user for the room.
        AppHarness.waitUntil("left", people::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(people).getResultCode());
        assertEquals(403, call("GET", "chat/h1p1", "brian.chen@example.com"));
    }

    @Test
    public void addsADoctorToTheChat() throws Exception {
        AppHarness.signIn("doctor@example.com");
        SelectHcpActivity select = open(SelectHcpActivity.class, new Intent().putExtra("room", "room:h1h2"));
        ListView list = select.findViewById(R.id.listView);
        // The first list holds the doctors of the user's own practice; toggle2 switches to every
        // doctor, adding a fourth.
        AppHarness.waitUntil("my practice", () -> list.getAdapter().getCount() == 3);
        select.findViewById(R.id.toggle2).performClick();
        AppHarness.waitUntil("all doctors", () -> list.getAdapter().getCount() == 4);
        assertEquals("Carla Reyes", text(list.getAdapter().getView(3, null, list), R.id.title));
        View brian = list.getAdapter().getView(2, null, list);
        assertEquals("Brian Chen", text(brian, R.id.title));
        assertEquals(R.drawable.circleonline, shadowOf(brian.findViewById(R.id.circle).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.circleoffline, shadowOf(list.getAdapter().getView(3, null, list).findViewById(R.id.circle)
                .getBackground()).getCreatedFromResId());
        // Picking the offline doctor at position 3 adds them and closes the screen; the room then
        // has three users and that doctor's GET now succeeds.
        list.performItemClick(null, 3, 0);
        AppHarness.waitUntil("added", select::isFinishing);
        assertEquals(3, roomOf(1, 2).getAsJsonArray("users").size());
        assertEquals(200, call("GET", "chat/h1h2", "carla.reyes@example.com"));
    }

    @Test
    public void doctorsListAnsweredWithAnErrorPageHidesTheIndicator() throws Exception {
        AppHarness.signIn("doctor@example.com");
        // With error pages in place, the progress dialog shown when the screen opens must still be
        // dismissed once the failed reply arrives.
        AppHarness.errorPages();
        open(SelectHcpActivity.class, new Intent().putExtra("room", "room:h1h2"));
        Dialog indicator = ShadowDialog.getLatestDialog();
        assertTrue(indicator instanceof ProgressDialog);
        AppHarness.waitUntil("indicator hidden", () -> !indicator.isShowing());
    }

    // ---- rules

    @Test
    public void roomAccessIsRefusedToOthersAndNewRoomsAreMadeFromTheName() throws Exception {
        // HCP 3 is not a member of this room, so after settling the chat shows no rows at all.
        ChatActivity chat = openChat("carla.reyes@example.com", "room:h1p1");
        AppHarness.idleFor(500);
        Thread.sleep(500);
        AppHarness.idleFor(500);
        assertEquals(0, rows(chat));
        // Members-only routes refuse outsiders: reading messages, reading another room, and HCP 2
        // removing a user from a room HCP 2 does not own.
        assertEquals(403, call("GET", "chat/h1p1/messages", "carla.reyes@example.com"));
        assertEquals(403, call("GET", "chat/h1p2", "carla.reyes@example.com"));
        assertEquals(403, call("DELETE", "chat/h1p1/users/patient/1", "brian.chen@example.com"));
        // A GET for an unknown room name creates it; roomOf(3, 3) finds it as room id 3 with the
        // name the request used.
        assertEquals(200, call("GET", "chat/h3p2", "carla.reyes@example.com"));
        JsonObject made = roomOf(3, 3);
        assertEquals("room:h3p2", made.get("name").getAsString());
        assertEquals("Frank Ortiz", made.getAsJsonArray("users").get(1).getAsJsonObject()
                .getAsJsonObject("record").get("name").getAsString());
    }

    @Test
    public void offlineMessagesAreKeptThenResentOrDeleted() throws Exception {
        ChatActivity chat = openChat("doctor@example.com", "room:h1p1");
        AppHarness.waitUntil("history", () -> rows(chat) == 4);
        send(chat, "Before the outage.");
        AppHarness.waitUntil("live row", () -> rows(chat) == 5);
        // Closing the app's own realtime client models losing the network.
        AblyRealtime client = dataSingleton.getInstance().client;
        client.close();
        AppHarness.waitUntil("offline", () -> !dataSingleton.getInstance().isAblyConnected);
        // The first offline send shows the no-network dialog, yet both offline messages are still
        // kept as rows: four seeded, one sent, two kept make seven.
        send(chat, "First while offline.");
        assertEquals(chat.getString(R.string.no_network_try_again), AppHarness.dialogText());
        send(chat, "Second while offline.");
        AppHarness.waitUntil("kept", () -> rows(chat) == 7);
        assertEquals("Before the outage.", text(row(chat, 4), R.id.chat2));
        View kept = row(chat, 5);
        assertEquals("First while offline.", text(kept, R.id.chat2));
        // A kept message shows its resend icon; deleting the first kept one leaves six rows, with
        // the second moving up to index 5.
        assertEquals(View.VISIBLE, kept.findViewById(R.id.ivResend).getVisibility());
        kept.findViewById(R.id.ivDelete).performClick();
        AppHarness.waitUntil("deleted", () -> rows(chat) == 6);
        assertEquals("Second while offline.", text(row(chat, 5), R.id.chat2));

        // Back online the way the app's timer brings it back: a new connection through connectAbly.
        dataSingleton.getInstance().connecting = false;
        dataSingleton.getInstance().connectAbly();
        AppHarness.waitUntil("online", () -> dataSingleton.getInstance().isAblyConnected);
        // Online again once the app hears the room again: Brian's typing shows.
        other = otherSide("hcp-2", "room:h1p1");
        // Typing is published again every quarter second, up to 60 times, until it shows, because
        // it is not known when the app is listening to the room again.
        for (int i = 0; i < 60 && !"Brian Chen is typing...".equals(text(chat.getWindow().getDecorView(), R.id.typing)); i++) {
            publish("hcp-pub:2", "typing", "room:h1p1", "{\"type\":\"typing\",\"value\":true,\"timestamp\":1773241200}");
            AppHarness.idleFor(250);
            Thread.sleep(250);
        }
        assertTrue(dataSingleton.getInstance().isAblyConnected);
        // Resending the kept message must keep six rows, keep its text at index 5 and hide its
        // resend icon once it is delivered.
        row(chat, 5).findViewById(R.id.ivResend).performClick();
        AppHarness.waitUntil("resent", () -> rows(chat) == 6 && text(row(chat, 5), R.id.chat2).equals("Second while offline.")
                && row(chat, 5).findViewById(R.id.ivResend).getVisibility() == View.GONE);
        assertEquals("Second while offline.", lastMessage().get("value").getAsString());
        synchronized (AppHarness.backend.store()) {
            // Seven stored records: the backend's seeded messages plus the two delivered here; the
            // deleted message never reached the server.
            assertEquals(7, AppHarness.backend.store().records("chat_messages").size());
        }
    }

    @Test
    public void aMessageDeliveredTwiceIsShownOnce() throws Exception {
        ChatActivity chat = openChat("doctor@example.com", "room:h1p1");
        AppHarness.waitUntil("history", () -> rows(chat) == 4);
        // Message id 4 duplicates one already in the history, so it must not add a row.
        String event = "{\"type\":\"chat\",\"room\":\"room:h1p1\",\"body\":{\"type\":\"message\",\"message_id\":4,"
                + "\"timestamp\":1773152400,\"value\":\"That looks better. Keep up the evening walks.\","
                + "\"user\":{\"id\":2,\"name\":\"Brian Chen\",\"type\":\"hcp\"}}}";
        AppHarness.backend.realtime().publish("room:h1p1", "message", JsonParser.parseString(event));
        // Replacing ":4," changes only the message id, to 40, since neither the timestamp nor the
        // text contains that sequence; the same new message is then delivered twice and must add
        // exactly one row.
        AppHarness.backend.realtime().publish("room:h1p1", "message", JsonParser.parseString(event.replace(":4,", ":40,")));
        AppHarness.backend.realtime().publish("room:h1p1", "message", JsonParser.parseString(event.replace(":4,", ":40,")));
        AppHarness.waitUntil("the new one", () -> rows(chat) == 5);
        // Extra idle and real time let any late duplicate arrive before the final check that the
        // count is still five.
        AppHarness.idleFor(300);
        Thread.sleep(300);
        AppHarness.idleFor(300);
        assertEquals(5, rows(chat));
    }

    // ---- helpers

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible before
        // it is returned.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(0, c);
        return c.get();
    }

    /** Signs in, connects the realtime client as the log-in does, and opens the room. */
    private ChatActivity openChat(String email, String room) throws Exception {
        AppHarness.signIn(email);
        // Connects the way the app does after logging in, before the room screen is opened.
        dataSingleton.getInstance().connectAbly();
        AppHarness.realtime();
        return open(ChatActivity.class, new Intent().putExtra("room", room));
    }

    private static void send(ChatActivity chat, String text) {
        EditText field = chat.findViewById(R.id.chat);
        field.setText(text);
        // The key event the framework makes of the keyboard's send action (TextView.onEditorAction).
        field.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_EDITOR_ACTION));
        // Runs the main-thread work the key event posted before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int rows(ChatActivity chat) {
        ListAdapter adapter = ((ListView) chat.findViewById(R.id.listView)).getAdapter();
        // A list with no adapter yet counts as zero rows, for example before history arrives or
        // when access is refused.
        return adapter == null ? 0 : adapter.getCount();
    }

    private static View row(ChatActivity chat, int position) {
        ListView list = chat.findViewById(R.id.listView);
        // Each call builds a new row view from the adapter, so the checks read bound data rather
        // than what happens to be on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View in, int id) {
        TextView view = in.findViewById(id);
        // Returns null when the id is not in the given view; callers compare with the expected
        // string first, so waitUntil conditions do not throw on null.
        return view == null ? null : view.getText().toString();
    }

    /** The second client: attached to the room and present in it. */
    private static AblyRealtime otherSide(String clientId, String room) throws Exception {
        ClientOptions options = new ClientOptions();
        // The token comes from the backend's realtime server, which is reached on localhost
        // without TLS at the harness's port.
        options.token = AppHarness.backend.realtime().issueToken(clientId);
        options.realtimeHost = "localhost";
        options.port = AppHarness.backend.realtimePort();
        options.tls = false;
        options.autoConnect = true;
        AblyRealtime client = new AblyRealtime(options);
        // The client must be connected before it enters presence, so the app sees a member join.
        AppHarness.waitUntil("other side", () -> client.connection.state == ConnectionState.connected);
        client.channels.get(room).presence.enterClient(clientId, "{}");
        return client;
    }

    private void publish(String channel, String name, String room, String body) throws Exception {
        // Wraps the body in the chat envelope with the target room; the channel it is sent on is
        // chosen separately.
        other.channels.get(channel).publish(name, JsonParser.parseString(
                "{\"type\":\"chat\",\"room\":\"" + room + "\",\"body\":" + body + "}"));
    }

    private static JsonObject lastMessage() {
        synchronized (AppHarness.backend.store()) {
            List<JsonObject> all = AppHarness.backend.store().records("chat_messages");
            // The newest chat_messages record is deep-copied under the store's lock, so the caller
            // holds a snapshot after the lock is released.
            return all.get(all.size() - 1).deepCopy();
        }
    }

    /** Room id as HCP hcpId sees it through GET chat?hcp=. */
    private static JsonObject roomOf(int hcpId, int roomId) {
        // HCP ids 1 and 2 map to their own logins; any other id uses the third account.
        String email = hcpId == 1 ? "doctor@example.com" : hcpId == 2 ? "brian.chen@example.com" : "carla.reyes@example.com";
        try {
            JsonObject reply = JsonParser.parseString(request("GET", "chat?hcp=" + hcpId, email).body()).getAsJsonObject();
            // Searches data.chat_room for the matching id; any failure becomes an AssertionError,
            // and an id that is not found gives null.
            for (JsonElement room : reply.getAsJsonObject("data").getAsJsonArray("chat_room")) {
                if (room.getAsJsonObject().get("id").getAsInt() == roomId) {
                    return room.getAsJsonObject();
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return null;
    }

    private static int call(String method, String path, String email) throws Exception {
        // Only the HTTP status is returned.
        return request(method, path, email).statusCode();
    }

    private static HttpResponse<String> request(String method, String path, String email) throws Exception {
        String form = "username=" + email + "&password=Welcome2024";
        HttpClient http = HttpClient.newHttpClient();
        // Every request logs in first with a form-encoded POST and then reads the bearer token
        // from data.token in the reply.
        HttpResponse<String> login = http.send(HttpRequest.newBuilder(URI.create(AppHarness.backend.apiUrl() + "authentication/hcp/login"))
                .header("X-AUTH-TOKEN", "freestate-local").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        String token = new JSONObject(login.body()).getJSONObject("data").getString("token");
        // The request itself carries the same X-AUTH-TOKEN header plus the bearer token, and never
        // a body, whatever the method.
        return http.send(HttpRequest.newBuilder(URI.create(AppHarness.backend.apiUrl() + path))
                .header("X-AUTH-TOKEN", "freestate-local").header("Authorization", "Bearer " + token)
                .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }
}
