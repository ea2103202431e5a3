/*
 * Checks the app's session handling under Robolectric: unlock code, log-in checks, password reset,
 * sign-up in a web view, log-out, the side menu, notification taps, the status banner and Global's
 * helpers. Each test starts the harness first. Signed-in tests call AppHarness.signIn before
 * launching MainActivity; the others store code_validated in TinyDB so launch skips the unlock
 * screen. Screens are driven by typing into and clicking views of the fragment in R.id.container
 * and polling harness conditions. Results are read from the fake backend's store, TinyDB,
 * OneSignal's recorded tags and the backend's count of realtime connections.
 */
package com.zalvalor.freestate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.activities.ChatActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.SignupActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.fragments.AppFragment;
import com.zalvalor.freestate.fragments.CallLogFragment;
import com.zalvalor.freestate.fragments.EnterCodeFragment;
import com.zalvalor.freestate.fragments.ForgotPasswordConfirmFragment;
import com.zalvalor.freestate.fragments.ForgotPasswordFragment;
import com.zalvalor.freestate.fragments.HealthcarePracticesFragment;
import com.zalvalor.freestate.fragments.InviteExternalUserFragment;
import com.zalvalor.freestate.fragments.ManageCalendarFragment;
import com.zalvalor.freestate.fragments.MyAccountFragment;
import com.zalvalor.freestate.fragments.MyAuditTrailFragment;
import com.zalvalor.freestate.fragments.MyChatsFragment;
import com.zalvalor.freestate.fragments.MyDoctorsFragment;
import com.zalvalor.freestate.fragments.MyPatients;
import com.zalvalor.freestate.fragments.MyUnavailabilityListFragment;
import com.zalvalor.freestate.fragments.OnboardingIntroFragment;
import com.zalvalor.freestate.fragments.PreferredMedicinesFragment;
import com.zalvalor.freestate.fragments.SMSListFragment;
import com.zalvalor.freestate.fragments.SharedVideoListFragment;
import com.zalvalor.freestate.fragments.WaitingRoomTableFragment;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.onesignal.OneSignal;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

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

/** Launch, unlock, log-in, reset, sign-up, log-out, menu, push and the connection banner. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Kept so a test can step the activity through its lifecycle by hand.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;
    /**
     * The same key-value store the app reads and writes, backed by the application context.
     */
    TinyDB tiny;

    @Before
    public void setUp() throws Exception {
        AppHarness.start();
        // Created after the harness starts, over the application context.
        tiny = new TinyDB(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.stop();
    }

    private void launch() {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        AppHarness.idleFor(10);
    }

    private void launchSignedIn(String email) throws Exception {
        // Signs in before the activity exists, so it starts on the signed-in screens.
        AppHarness.signIn(email);
        launch();
        AppHarness.realtime();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void waitFor(Class<?> screen) throws InterruptedException {
        // The class's simple name serves as the wait's description.
        AppHarness.waitUntil(screen.getSimpleName(), () -> screen.isInstance(shown()));
    }

    private void type(int id, String text) {
        ((EditText) shown().getView().findViewById(id)).setText(text);
    }

    private void click(int id) {
        // Finds the view inside the currently shown fragment, so it depends on which screen is in
        // the container.
        shown().getView().findViewById(id).performClick();
    }

    /** Waits for a message dialog, closes it and returns its text. */
    private String nextDialog() throws InterruptedException {
        // Polls until the harness reports a dialog message.
        AppHarness.waitUntil("a dialog", () -> AppHarness.dialogText() != null);
        String text = AppHarness.dialogText();
        // Dismisses it before returning, so the next check waits for a dialog raised later.
        ShadowDialog.getLatestDialog().dismiss();
        return text;
    }

    private int realtimeConnections() {
        // How many realtime clients the backend currently holds.
        return AppHarness.backend.realtime().getConnections().size();
    }

    @Test
    public void launchWithASessionOpensHomeAndFillsTheLists() throws Exception {
        launchSignedIn("doctor@example.com");
        dataSingleton app = dataSingleton.getInstance();
        // The four shared lists fill in asynchronously after launch, so the test waits until none
        // is empty.
        AppHarness.waitUntil("lists", () -> app.timezones.length() > 0 && app.languages.length() > 0
                && app.specialties.length() > 0 && app.allHcps.length() > 0);
        assertTrue(shown() instanceof AppFragment);
        // Counts must match the backend's arrays, so every entry was loaded.
        assertEquals(AppHarness.backend.store().array("hcps").size(), app.allHcps.length());
        assertEquals(AppHarness.backend.store().array("timezones").size(), app.timezones.length());
        // Specialties are also kept in TinyDB as the list's JSON text.
        assertEquals(app.specialties.toString(), tiny.getString("specialties"));
    }

    @Test
    public void unlockCodeLetsOnlyAKnownCodeThrough() throws Exception {
        launch();
        // Without code_validated the app opens on the unlock screen.
        assertTrue(shown() instanceof EnterCodeFragment);
        click(R.id.continuebtn);
        // An empty code and a wrong code each get their own message.
        assertEquals("Please enter an unlock code to continue.", nextDialog());
        type(R.id.field1, "opensesame");
        click(R.id.continuebtn);
        assertEquals("You have entered an incorrect unlock code. Please try again.", nextDialog());
        type(R.id.field1, "freestate");
        click(R.id.continuebtn);
        waitFor(OnboardingIntroFragment.class);
        // The accepted code is remembered so later launches skip this screen.
        assertTrue(tiny.getBoolean("code_validated"));
    }

    @Test
    public void logInChecksTheFormThenReachesHomeWithOneConnectionAndPushTags() throws Exception {
        // Set before launch so the app skips the unlock screen.
        tiny.putBoolean("code_validated", true);
        launch();
        type(R.id.email, "brian.chen@example.com");
        click(R.id.login);
        // With an email but no password, the empty-password message comes first.
        assertEquals("Password is empty", nextDialog());
        type(R.id.password, "short");
        click(R.id.login);
        // A password shorter than 8 characters is rejected next.
        assertEquals("Password should be at least 8 characters long", nextDialog());
        type(R.id.email, "");
        type(R.id.password, "Welcome2024");
        click(R.id.login);
        // A valid password with an empty email gives the general form message.
        assertEquals("Please fill out the form", nextDialog());

        type(R.id.email, "brian.chen@example.com");
        click(R.id.login);
        waitFor(AppFragment.class);
        AppHarness.realtime();
        // The log-in screen and the home screen both ask for the connection: one client results.
        Thread.sleep(1000);
        AppHarness.idleFor(100);
        // Exactly one realtime client, after a pause long enough for a second one to appear.
        assertEquals(1, realtimeConnections());
        // The push tags carry the uid "hcp-2" and the address used to log in.
        assertEquals("hcp-2", OneSignal.getTags().getString("uid"));
        assertEquals("brian.chen@example.com", OneSignal.getTags().getString("email"));
        assertEquals("brian.chen@example.com", OneSignal.getSyncedEmail());
    }

    @Test
    public void passwordResetTellsBadAndUnknownAddressesApart() throws Exception {
        tiny.putBoolean("code_validated", true);
        launch();
        click(R.id.forgot);
        waitFor(ForgotPasswordFragment.class);
        click(R.id.submit);
        // Submitting with nothing typed, then a malformed address, each gives its own message
        // before any lookup.
        assertEquals("Email field is empty", nextDialog());
        type(R.id.email, "not-an-address");
        click(R.id.submit);
        assertEquals("Email field is invalid", nextDialog());
        type(R.id.email, "nobody@example.com");
        click(R.id.submit);
        // A well-formed but unknown address is refused by the backend.
        assertEquals("No user found with this username", nextDialog());
        type(R.id.email, "carla.reyes@example.com");
        click(R.id.submit);
        waitFor(ForgotPasswordConfirmFragment.class);
        // A known address leaves a reset record in the store and moves on to the confirmation
        // screen.
        assertEquals("carla.reyes@example.com",
                AppHarness.backend.store().records("password_resets").get(0).get("email").getAsString());
        click(R.id.back);
        waitFor(OnboardingIntroFragment.class);
    }

    @Test
    public void passwordResetAnsweredWithAnErrorPageHidesTheIndicatorAndSaysSo() throws Exception {
        tiny.putBoolean("code_validated", true);
        launch();
        click(R.id.forgot);
        waitFor(ForgotPasswordFragment.class);
        type(R.id.email, "carla.reyes@example.com");
        // From here the backend answers with error pages.
        AppHarness.errorPages();
        click(R.id.submit);
        // Right after the click, the latest dialog is the progress indicator.
        Dialog indicator = ShadowDialog.getLatestDialog();
        assertTrue(indicator instanceof ProgressDialog && indicator.isShowing());
        assertEquals("Please try again later", nextDialog());
        // The error reply must close the indicator as well as show the message.
        assertFalse(indicator.isShowing());
    }

    @Test
    public void signUpLoadsTheRegistrationPageAndThanksOnReview() throws Exception {
        tiny.putBoolean("code_validated", true);
        launch();
        click(R.id.signup);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), intent.getComponent().getClassName());
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
        WebView web = signup.findViewById(R.id.webview);
        AppHarness.waitUntil("registration page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(AppHarness.backend.apiUrl() + "registration?token="));
        // No session token is stored during sign-up.
        assertEquals("", tiny.getString("token"));

        // The page's form, sent as the web view would send it; the server answers with the review page.
        String form = "token=" + page.substring(page.indexOf("token=") + 6) + "&name=Dana+Ortiz&email=dana%40example.com";
        // Sent with java.net.http, outside the web view, as the page's form would send it.
        HttpResponse<String> sent = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(AppHarness.backend.apiUrl() + "registration"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        // The reply's Location header names the review page; get() fails if the header is missing.
        String review = sent.headers().firstValue("Location").get();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A finished page load shows its URL in the title bar.
        client.onPageFinished(web, page);
        assertEquals(page, ((TextView) signup.findViewById(R.id.toptitle)).getText().toString());
        // Loading the review page finishes the activity and shows a thank-you message.
        client.shouldOverrideUrlLoading(web, review);
        assertTrue(signup.isFinishing());
        assertTrue(AppHarness.dialogText().startsWith("Thank you for registering"));
        assertEquals("Dana Ortiz", AppHarness.backend.store().records("registrations").get(0).get("name").getAsString());
    }

    /** Opens the menu from the current screen, waits for the slide, then taps an entry. */
    private void menuEntry(int id) {
        click(R.id.head_menu);
        // Idles 700 after opening the menu and 1300 after the tap, so the section's transition
        // settles before the caller checks it.
        AppHarness.idleFor(700);
        main.findViewById(id).performClick();
        AppHarness.idleFor(1300);
    }

    private void confirmLogOut() throws InterruptedException {
        // The prompt is the latest dialog once one is showing.
        AppHarness.waitUntil("log-out prompt", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("ARE YOU SURE YOU WANT TO LOG OUT?", ((TextView) prompt.findViewById(R.id.txt_dia)).getText().toString());
        prompt.findViewById(R.id.btn_yes).performClick();
    }

    @Test
    public void menuLogOutWithoutAPushTokenEndsTheSession() throws Exception {
        launchSignedIn("doctor@example.com");
        menuEntry(R.id.logout);
        confirmLogOut();
        // Confirming clears the stored session token.
        assertEquals("", tiny.getString("token"));
        waitFor(OnboardingIntroFragment.class);
        // The backend must see the realtime client disconnect.
        AppHarness.waitUntil("realtime closed", () -> realtimeConnections() == 0);

        // A request made after the log-out no longer carries the old session.
        int[] status = {0};
        // Success and failure both record the status code, so 0 means no answer yet; the
        // one-element array is a holder the anonymous class can write to.
        ARHTTPClient.get("hcp/1", new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                status[0] = statusCode;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                status[0] = statusCode;
            }
        });
        AppHarness.waitUntil("the answer", () -> status[0] != 0);
        // 401 shows the request went out without the old session.
        assertEquals(401, status[0]);
    }

    @Test
    public void pushTokenIsRegisteredAndMenuLogOutDeregistersIt() throws Exception {
        // A push token present before launch is sent to the backend once signed in.
        tiny.putString("firebasetoken", "fcm-device-1");
        launchSignedIn("doctor@example.com");
        // firebasetokensynced turns true once the registration has gone through.
        AppHarness.waitUntil("device registered", () -> tiny.getBoolean("firebasetokensynced"));
        // The device record is tied to hcp_id 1.
        assertEquals("1", AppHarness.backend.store().findBy("devices", "registration_token", "fcm-device-1")
                .get("hcp_id").getAsString());
        menuEntry(R.id.logout);
        confirmLogOut();
        assertEquals("", tiny.getString("token"));
        // Logging out removes the device record.
        AppHarness.waitUntil("device removed", () -> AppHarness.backend.store().records("devices").isEmpty());
        waitFor(OnboardingIntroFragment.class);
    }

    @Test
    public void myAccountLogOutEndsTheSession() throws Exception {
        JSONObject patient = new JSONObject().put("id", "1").put("sex", "female").put("country", "United States")
                .put("timezone", "America/New_York").put("avatar", "");
        // Stored in TinyDB under "patient" before launch; the account screen is then shown
        // directly rather than through the menu.
        tiny.putString("patient", patient.toString());
        launchSignedIn("doctor@example.com");
        main.replaceFragmentNoBackstack(new MyAccountFragment());
        waitFor(MyAccountFragment.class);
        click(R.id.logout);
        confirmLogOut();
        assertEquals("", tiny.getString("token"));
        waitFor(OnboardingIntroFragment.class);
        AppHarness.waitUntil("realtime closed", () -> realtimeConnections() == 0);
    }

    @Test
    public void everyMenuEntryOpensItsSectionAndTheSwitchSavesAvailability() throws Exception {
        launchSignedIn("doctor@example.com");
        // Pairs of a menu entry and the fragment it must show, visited in order; the appointments
        // entry leads back to home.
        Object[][] entries = {{R.id.waitingroom, WaitingRoomTableFragment.class},
                {R.id.calendar, ManageCalendarFragment.class}, {R.id.unAvailabilityList, MyUnavailabilityListFragment.class},
                {R.id.patients, MyPatients.class}, {R.id.healthcare, MyDoctorsFragment.class},
                {R.id.healthCarePractices, HealthcarePracticesFragment.class}, {R.id.callHistory, CallLogFragment.class},
                {R.id.SMS, SMSListFragment.class}, {R.id.medicines, PreferredMedicinesFragment.class},
                {R.id.chats, MyChatsFragment.class}, {R.id.auditTrail, MyAuditTrailFragment.class},
                {R.id.sharedVideo, SharedVideoListFragment.class}, {R.id.appointments, AppFragment.class},
                {R.id.tvInviteUserVideo, InviteExternalUserFragment.class}};
        for (Object[] entry : entries) {
            menuEntry((Integer) entry[0]);
            waitFor((Class<?>) entry[1]);
        }
        // Popping the back stack must land on home, where the availability switch is.
        main.getSupportFragmentManager().popBackStack();
        waitFor(AppFragment.class);

        TextView state = main.findViewById(R.id.availability_text);
        assertEquals("Available", state.getText().toString());
        main.findViewById(R.id.toggle_availability).performClick();
        AppHarness.waitUntil("saved", () -> !state.getText().toString().equals("Available"));
        // The stored availability is "unavailable" after the first tap and "available" after the
        // second.
        assertEquals("unavailable", AppHarness.backend.store().find("hcps", "1").get("availability").getAsString());
        main.findViewById(R.id.toggle_availability).performClick();
        AppHarness.waitUntil("saved again", () -> state.getText().toString().equals("Available"));
        assertEquals("available", AppHarness.backend.store().find("hcps", "1").get("availability").getAsString());
    }

    @Test
    public void tappedNotificationsAskForThePendingCallAndOpenTheChatAndTheWaitingRoom() throws Exception {
        // Signed in, but no activity has been created yet.
        AppHarness.signIn("doctor@example.com");
        // A call tapped while the app is closed: the home screen takes it, and the pending-call
        // fetch waits for the realtime token.
        assertTrue(OneSignal.openNotification(new JSONObject().put("additionalData", new JSONObject().put("call", "1"))));
        assertTrue(dataSingleton.getInstance().handlePendingNotification);
        // create() only: the pending-call fetch must still be deferred because no realtime token
        // exists yet.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        // The flag is private, so it is read by reflection.
        Field deferred = dataSingleton.class.getDeclaredField("pendingCallDeferred");
        deferred.setAccessible(true);
        assertTrue(deferred.getBoolean(dataSingleton.getInstance()));
        main = controller.start().resume().visible().get();
        AppHarness.realtime();
        // Finishing the lifecycle and bringing realtime up clears the deferred flag.
        assertFalse(deferred.getBoolean(dataSingleton.getInstance()));

        // A tap with a room starts ChatActivity with that room as an extra.
        OneSignal.openNotification(new JSONObject().put("additionalData", new JSONObject().put("room", "room-7")));
        AppHarness.idleFor(10);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("room-7", chat.getStringExtra("room"));

        OneSignal.openNotification(new JSONObject().put("body", "A patient is waiting in the Waiting Room"));
        // A waiting-room tap takes effect as the activity comes back to the front, after which the
        // waiting room is shown.
        controller.pause().stop().restart().start().resume();
        waitFor(WaitingRoomTableFragment.class);
    }

    @Test
    public void bannerFollowsTheRealtimeConnectionAndTheNetwork() throws Exception {
        launchSignedIn("doctor@example.com");
        View banner = main.findViewById(R.id.status_banner);
        TextView title = main.findViewById(R.id.status_banner_title);
        AppHarness.waitUntil("connected banner", () -> banner.getVisibility() == View.VISIBLE
                && title.getText().toString().equals("Connected"));
        // The connected banner is the green 0xFF49BB7B.
        assertEquals(0xFF49BB7B, ((ColorDrawable) banner.getBackground()).getColor());

        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network and a connectivity broadcast, the banner switches to its
        // no-network text.
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.waitUntil("no network banner", () -> title.getText().toString().equals("No Network Detected"));
        assertEquals("Please try again after a connection is established.",
                ((TextView) main.findViewById(R.id.status_banner_message)).getText().toString());

        // The saved network is put back and announced the same way.
        shadowOf(cm).setActiveNetworkInfo(online);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Global starts this timer for the process's singleton; the harness made a fresh one.
        dataSingleton.getInstance().startTimer();
        // Once reconnected, the banner hides and its status returns to None.
        AppHarness.waitUntil("banner hidden", () -> banner.getVisibility() == View.GONE);
        assertEquals(dataSingleton.BannerStatus.None, dataSingleton.getInstance().currentBannerStatus);
    }

    @Test
    public void anErrorPageInsteadOfTheRealtimeTokenLetsTheNextAttemptConnect() throws Exception {
        AppHarness.signIn("doctor@example.com");
        dataSingleton app = dataSingleton.getInstance();
        // The API address is saved before errorPages and put back afterwards, so the second
        // attempt reaches the backend.
        String api = PrivateConstants.apiUrl;
        AppHarness.errorPages();
        app.connectAbly();
        // The failed token fetch ends with the no-network banner status.
        AppHarness.waitUntil("no token", () -> app.currentBannerStatus == dataSingleton.BannerStatus.NoNetwork);
        PrivateConstants.apiUrl = api;
        app.connectAbly();
        // The next attempt, against the normal address, connects.
        AppHarness.waitUntil("realtime", () -> app.isAblyConnected);
    }

    @Test
    public void errorStringsAndAddressRules() throws Exception {
        // null, data with no errors object, and an empty errors object all fall back to the same
        // generic text.
        assertEquals("Please try again later", Global.getErrorString(null));
        assertEquals("Please try again later", Global.getErrorString(new JSONObject("{\"data\":{}}")));
        assertEquals("Please try again later", Global.getErrorString(new JSONObject("{\"data\":{\"errors\":{}}}")));
        // With errors present, their values are joined with ", ", e.g. "Invalid, Required".
        assertEquals("Invalid, Required", Global.getErrorString(
                new JSONObject("{\"data\":{\"errors\":{\"email\":\"Invalid\",\"phone\":\"Required\"}}}")));
        assertTrue(Global.isValidEmail("carla.reyes@example.com"));
        // Empty, null and an address with nothing after "@" are all rejected.
        assertFalse(Global.isValidEmail(""));
        assertFalse(Global.isValidEmail(null));
        assertFalse(Global.isValidEmail("carla.reyes@"));
    }
}
