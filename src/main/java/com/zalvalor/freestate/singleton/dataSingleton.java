/*
 * Holds the app's process-wide state in one instance and runs the realtime connection for the
 * signed-in HCP. connectAbly fetches a token over HTTP, and connectABlyWithToken builds an
 * AblyRealtime client from it. That client's state listener keeps isAblyConnected, connecting and
 * currentBannerStatus up to date and pushes each change to MainActivity and ChatActivity through
 * connectionUpdated. On each connected state, connectToChannels enters presence on the per-HCP
 * publish and subscribe channels and turns invite and join messages into call screens. Call
 * signals are nested maps that encodeHash converts to JSON and publishes on channelPublish.
 * Notification handling, pending-invite and existing-session lookups, subscription status and
 * lists cached in TinyDB share the same public fields and flags.
 */
package com.zalvalor.freestate.singleton;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zalvalor.freestate.activities.CallActivity;
import com.zalvalor.freestate.activities.ChatActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.OutgoingCallActivity;
import com.zalvalor.freestate.activities.VideoChatActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.fragments.WaitingRoomTableFragment;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.Attachment;
import com.zalvalor.freestate.models.HCP;
import com.zalvalor.freestate.models.HCPModel;
import com.zalvalor.freestate.models.Patient;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.stripe.android.model.Token;

import cz.msebera.android.httpclient.Header;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.CompletionListener;
import io.ably.lib.realtime.ConnectionState;
import io.ably.lib.realtime.ConnectionStateListener;
import io.ably.lib.types.AblyException;
import io.ably.lib.types.ClientOptions;
import io.ably.lib.types.ErrorInfo;
import io.ably.lib.types.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All callers share the one instance from getInstance, because the constructor is private. Every
 * field below therefore acts as global state, read and written by activities, HTTP callbacks, the
 * timer thread and Ably listeners alike.
 */
public class dataSingleton {

    /**
     * Created when the class loads, so getInstance never returns null and needs no lazy set-up.
     */
    private static dataSingleton Instance = new dataSingleton();
    /**
     * Replaced by each connectABlyWithToken call. connectAbly closes the previous client before a
     * new token is requested, so each new attempt starts from a closed client.
     */
    public AblyRealtime client;
    public Channel channelRoom;
    /**
     * Set by setupChannels to "hcp-pub:" plus the HCP id. Every signal publisher here dereferences
     * it, so it must exist before any of them runs.
     */
    public Channel channelPublish;
    /**
     * Set by setupChannels to "hcp-sub:" plus the HCP id. connectToChannels subscribes to it for
     * invite and join messages.
     */
    public Channel channelSusbcribe;
    public Channel channelWaitingRoom;
    public Channel channelVideo;
    /**
     * The call-signalling listener on channelSusbcribe, kept so that a reconnect can replace it
     * instead of adding another.
     */
    Channel.MessageListener channelSusbcribeListener;
    /**
     * Optional observer that the connection listener tells about connected and disconnected
     * transitions; it is skipped while null.
     */
    public AblyInterface ablyInterface;
    public String fName = "";
    public String lName = "";
    public String password = "";
    public boolean userIsAvailable = false;
    public String email = "";
    public String couponapplied = "";
    public JSONObject selectedPlan = new JSONObject();
    public Token CCToken = null;
    public String plaidToken = "";
    public String plaidId = "";
    public Patient currentPatient = null;
    public HCP currentHCP = null;
    public JSONObject currentEnvelope = new JSONObject();
    public String docusignEvent = "";
    public boolean showTimeZoneAlert = true;
    public Timer globalTimer;
    /**
     * Set to true just before CallActivity or OutgoingCallActivity is started from this class. The
     * invite handler and getPendingCall both refuse to open another call screen while it is true.
     */
    public boolean inCall = false;
    public boolean isCallClosed = false;
    public boolean makingCall = false;
    //notifications
    public JSONObject notificationPayload = new JSONObject();
    public String notificationMessage = "";
    public String ActiveUid = "";
    public String ActiveToken = "";
    public String ActiveChannel = "";
    /**
     * Set when a notification arrives before main is available, so the payload can be handled once
     * main exists; cleared when a handler gets past its main and login checks.
     */
    public boolean handlePendingNotification = false;
    public boolean hasActiveSubscription = true;
    /**
     * Set by both invite publishers and by invite messages whose caller is this HCP. publishInvite
     * does nothing while it is true. A join message for this device's call clears it, and so does
     * an incoming invite from another caller.
     */
    public boolean madeOutgoingCall = false;
    /**
     * The invite handler opens a screen only while this is true. In this class it becomes true
     * only for invites from another caller. It is reset on every connectToChannels and after a
     * join is handled.
     */
    public boolean calledFromThisDevice = false;
    public boolean hideAddTag = false;
    /**
     * The existingCall fields are filled by getExistingCall from the server's session and
     * session-user objects, and are reset to empty at the start of each successful response.
     */
    public String existingCalluid = "";
    public String existingCallinviteToken = "";
    public String existingCalltoken = "";
    public String existingCallroom = "";
    public String existingCallsessionID = "";
    public String existingCalltimestamp = "";
    public String existingCallvideoID = "";
    public String existingCallLink = "";
    public String videoId = "";
    public String videoTimestamp = "";
    public ArrayList<JSONObject> videosCache = new ArrayList<>();
    /**
     * Drives the banner title, colour and message getters below. It is written by connectAbly, the
     * timer and the connection listener.
     */
    public BannerStatus currentBannerStatus = BannerStatus.None;
    public boolean subscribingFromMyAccount = false;
    public JSONObject currentSubcription = null;
    public JSONObject currentSubcriptionPlan = null;
    public JSONObject currentSubscriptionSource = null;
    /**
     * Starts as loading and is replaced by setSubStatus once a subscription object has been read.
     */
    public SubStatus currentStatus = SubStatus.loading;
    public WaitingRoomTableFragment waitingRoomFragment;
    public OutgoingCallActivity outgoingActivity;
    /**
     * MainActivity reference used as the Context for every startActivity in this class. While it
     * is null, calls are deferred or skipped instead of opening screens.
     */
    public MainActivity main = null;
    public CallActivity callActivity = null;
    public ChatActivity chatActivity = null;
    public boolean showedNotification = false;
    public boolean ablyIsSetup = false;
    public boolean startedChatFromWaitingRoom = false;
    boolean skipShowConnected = false;
    /**
     * Set when a call notification arrives while the realtime connection is down.
     * connectABlyWithToken consumes it and runs getPendingCall once a token is in hand.
     */
    boolean pendingCallDeferred = false;
    /**
     * Set after a chat screen is opened from a notification. On the next connected state it makes
     * ChatActivity set its channel up without first resetting its setupChannels flag.
     */
    boolean setupChatRooms = false;
    boolean setupConnectionListeners = false;
    /**
     * Guard so that at most one delayed checkAblyStatus is pending from checkConnection at a time.
     */
    boolean checkingConnection = false;
    boolean getPendingChats = false;
    public String profileImage = "";
    public Bitmap profileAvatar = null;
    public String hcpImage = "";
    public JSONArray hcps = new JSONArray();
    /**
     * Model list rebuilt from the hcps JSON array by setupHCPs.
     */
    public ArrayList<HCPModel> hcpsArray = null;
    /**
     * The first HCP flagged is_primary, or else the first in the list, or null when the list is
     * empty.
     */
    public HCPModel primaryHCP = null;
    public HCPModel hcpToDelete = null;
    public ArrayList<JSONObject> patientsArray = null;
    public JSONObject preferredMedicines = new JSONObject();
    public JSONObject appointmentsSelectedSlot = null;
    public JSONArray appointmentsSelectedSlots = null;
    public JSONObject appointmentsSelectedSlotEdited = null;
    public Date appointmentsSelectedDate = null;
    public HCPModel appointmentsSelectedHcp = null;
    public JSONArray appointments = new JSONArray();
    public JSONArray allHcps = new JSONArray();
    public JSONArray languages = new JSONArray();
    public JSONArray timezones = new JSONArray();
    public JSONArray specialties = new JSONArray();
    public JSONArray states = new JSONArray();
    public Boolean appointmentsIsVirtual;
    public ArrayList<String> chatHCPSOnline = new ArrayList<>();
    public ArrayList<String> chatPATSOnline = new ArrayList<>();
    public ArrayList<JSONObject> chatUsers = new ArrayList<>();
    public ArrayList<String> appointmentDates = new ArrayList<>();
    public JSONArray currentHcpAvailability = new JSONArray();
    public ArrayList<JSONObject> myChats = null;
    /**
     * True only between a connected state and the next closed, disconnected, failed or suspended
     * state, or an offline change reported by the listener.
     */
    public boolean isAblyConnected = false;
    /**
     * Set on any successful HTTP response to the token request, even one whose result is not
     * success.
     */
    public boolean receivedToken = false;
    /**
     * Re-entry guard for connectAbly, described in that method's comment.
     */
    public boolean connecting = false;
    public String insuranceProvider = "";
    public String insuranceNumber = "";
    public String insuranceHolder = "";
    public ArrayList<Attachment> insuranceCards = new ArrayList<>();
    public boolean gotoWaitingRoom = false;
    /**
     * TinyDB keys: each save method writes a JSON string under one of these, and getInfoFromCache
     * reads the same key back.
     */
    private static String APPOINTMENTSKEY = "appointments";
    private static String HCPSKEY = "hcps";
    private static String PATIENTKEY = "patient";
    public static String HCPKEY = "hcp";
    private static String LANGUAGESKEY = "languages";
    private static String SPECIALTIESKEY = "specialties";
    private static String TIMEZONESKEY = "timezones";
    public JSONObject newPrimaryHCP = null;
    /**
     * Saved from the connection on each connected state and cleared on disconnected. A non-empty
     * value is passed as opt.recover, so the next client tries to resume that connection instead
     * of starting a new one.
     */
    String ablyRecoveryKey = "";

    public static dataSingleton getInstance(){
        return Instance;
    }

    private dataSingleton(){
    }

    /**
     * Only closes the client. The reference is kept, so later client != null checks still pass,
     * and the next connectAbly closes it again before building a new one.
     */
    public void disconnectAbly() {
        if(client!=null){
            client.close();
        }
    }

    /**
     * One pass of the connection watchdog. If the client was never set up it starts connectAbly.
     * If the client is set up but disconnected while the device is online, it asks the existing
     * client to reconnect and refreshes the banners. It then re-arms checkConnection, so the two
     * methods form a loop that runs every 20 seconds while a user is logged in.
     */
    void checkAblyStatus(){
        //check token
        TinyDB tinydb = new TinyDB(Global.getInstance());
        String token = tinydb.getString("token");
        // With no stored login token the method returns before checkConnection, so the 20-second
        // loop stops until something calls checkConnection again.
        if(token.isEmpty()){
            Log.w("idleX", "user not logged in");
            return;
        }
        if(token.length() == 0){
            Log.w("idleX", "user not logged in");
            return;
        }
        // ablyIsSetup only becomes true on the first connected state, so until then every pass
        // goes through connectAbly.
        if(!ablyIsSetup){
            Log.w("idleX", "ably is not setup");
            connectAbly();
        }else{
            if(!isAblyConnected){
                Log.w("CONNECTION ", "not connected");
                if(!isOnline()){
                    Log.w("idleX", "user offline");
                }else{
                    // Cleared so that a connectAbly left waiting on an earlier attempt is not
                    // blocked by the guard later.
                    connecting = false;
                    if(client!=null){
                        client.connect();
                    }
                    Log.w("idleX", "trying to manually reconnect to ably");
                }
            }else{
                Log.w("CONNECTION ", "connected");

            }
            if(!isAblyConnected){
                connectionUpdated();
            }
        }
        // Cleared again so that the call below always schedules the next pass, whichever branch
        // led here.
        checkingConnection = false;
        checkConnection();
    }

    /**
     * Schedules checkAblyStatus 20000 ms later. The no-argument Handler binds to the calling
     * thread's Looper, so this must run on a thread that has one, such as the main thread.
     */
    public void checkConnection(){
        // A check is already pending, so a second request is dropped rather than doubling the
        // loop.
        if(checkingConnection){
            return;
        }
        checkingConnection = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This method will be executed once the timer is over
                checkingConnection = false;
                Log.w("idleX", "connectionCheck10seconds");
                checkAblyStatus();
            }
        }, 20000);
    }


    /**
     * Starts a java.util.Timer whose task runs on the timer's own background thread. Each call
     * adds another independent timer.
     */
    public void startTimer(){


        Timer timer = new Timer();
        TimerTask checkTask = new TimerTask () {
            @Override
            public void run () {
                TinyDB tinydb = new TinyDB(Global.getInstance());
                String token = tinydb.getString("token");
                if(token.isEmpty()){
                    Log.w("timer", "user not logged in");
                    return;
                }
                // Before the first successful connection the task only logs, which leaves the
                // first connect to connectAbly's callers and to checkAblyStatus.
                if(!ablyIsSetup){
                    Log.w("timer", "ably is not setup");
                }else{
                    if(!isAblyConnected){
                        if(!isOnline()){
                            Log.w("timer", "offline not reconnecting to ably");
                            // The banner is refreshed only when it changes to NoNetwork, so an
                            // offline device is not redrawn on every tick.
                            if(currentBannerStatus != BannerStatus.NoNetwork){
                                currentBannerStatus = BannerStatus.NoNetwork;
                                connectionUpdated();
                            }
                        }else{
                            // The guard is cleared first, so every tick while online and
                            // disconnected closes the current client and requests a new token.
                            // This happens even if the request from 10 seconds earlier has not
                            // finished yet.
                            connecting = false;
                            connectAbly();
                            Log.w("timer", "trying to manually reconnect to ably");
                        }
                    }else{
                        Log.w("timer", "ably is connected");
                        // While connected, every tick resets the banner to None, whose title is
                        // empty. The Connected banner set by the listener therefore lasts at most
                        // about one tick.
                        currentBannerStatus = BannerStatus.None;
                        connectionUpdated();
                    }
                }
            }
        };

// schedule the task to run starting now and then every 10 seconds...
        timer.scheduleAtFixedRate(checkTask, 0l, 1000*10);
    }

    /**
     * Does nothing when main is null. The token argument is passed under the extra key
     * "sessionToken", while the other arguments keep their own names.
     */
    public void startVideoChat(String channel,String callerName,String uid,String invite_token,String sessionId,String token){
        if (main != null) {

            Intent intent = new Intent(main, VideoChatActivity.class);
            intent.putExtra("channel", channel);
            intent.putExtra("callerName", callerName);
            intent.putExtra("uid", uid);
            intent.putExtra("invite_token", invite_token);
            intent.putExtra("sessionId", sessionId);
            intent.putExtra("sessionToken", token);
            main.startActivity(intent);
        }
    }

    /**
     * Publishes an event named "loading" whose data is {type: "video", body: {type: "loading",
     * session: {uid, invite_token}}}. channelPublish must already exist.
     */
    public void sendLoadingOnCall(String uid,String invite_token,String ts){
        //send loading message on publish channel
        java.util.Map<String, Object> session = new HashMap<>();
        session.put("uid",uid);
        session.put("invite_token",invite_token);

        java.util.Map<String, Object> body = new HashMap<>();
        body.put("type","loading");
        body.put("session",session);

        java.util.Map<String, Object> message = new HashMap<>();
        message.put("type","video");
        message.put("body",body);
        try {
            // encodeHash turns the nested maps into a Gson JsonElement, so the message travels as
            // JSON rather than as a Java map.
            getInstance().channelPublish.publish("loading",getInstance().encodeHash(message));
        } catch (AblyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as sendLoadingOnCall, but the body type and the event name are both "connected".
     */
    public void sendConnectedOnCall(String uid,String invite_token,String ts){
        //send connected message on publish channel
        java.util.Map<String, Object> session = new HashMap<>();
        session.put("uid",uid);
        session.put("invite_token",invite_token);

        java.util.Map<String, Object> body = new HashMap<>();
        body.put("type","connected");
        body.put("session",session);

        java.util.Map<String, Object> message = new HashMap<>();
        message.put("type","video");
        message.put("body",body);
        try {
            getInstance().channelPublish.publish("connected",getInstance().encodeHash(message));
        } catch (AblyException e) {
            e.printStackTrace();
        }
    }

    /**
     * The session carries only the uid, and the flag is sent as the string "true" or "false"
     * rather than as a JSON boolean. The event name is "curtain".
     */
    public void toggleCurtain(boolean isCurtainOn,String uid){
            //send curtain message on publish channel
            java.util.Map<String, Object> session = new HashMap<>();
            session.put("uid",uid);

            java.util.Map<String, Object> body = new HashMap<>();
            body.put("type","curtain_mode");
            body.put("session",session);
            body.put("value",isCurtainOn ? "true" : "false");

            java.util.Map<String, Object> message = new HashMap<>();
            message.put("body",body);
            message.put("type","video");
        try {
            getInstance().channelPublish.publish("curtain",getInstance().encodeHash(message));
        } catch (AblyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets MainActivity and ChatActivity redraw their connection banners from currentBannerStatus.
     * Calling onStart on MainActivity's current fragment makes it re-read connection state without
     * a lifecycle change.
     */
    public void connectionUpdated(){
        if(main != null){
            main.updateBanner();
            main.mFragment.onStart();
        }
        if(chatActivity != null){
            chatActivity.updateBanner();
        }
    }

    /**
     * Passes the existing-session result to whichever of the two screens is set; status true means
     * getExistingCall found a session uid.
     */
    public void existingCallUpdated(boolean status){
        if(main != null){
            main.updateExistingCallBanner(status);
        }
        if(chatActivity != null){
            chatActivity.updateExistingCallBanner(status);
        }
    }

    /**
     * Re-runs ChatActivity's base initialisation when a chat screen is open; otherwise it does
     * nothing.
     */
    public void updateChat(){
        if(chatActivity != null) {
            chatActivity.baseInit();
        }
    }

    /**
     * Maps the banner status to its title. None, and any state not listed, give an empty title,
     * which leaves the banner with no text.
     */
    public String getBannerStatusTitle(){
        if(currentBannerStatus == BannerStatus.NoNetwork){
            return "No Network Detected";
        }else if(currentBannerStatus == BannerStatus.Connecting){
            return "Connecting";
        }else if(currentBannerStatus == BannerStatus.Reconnecting){
            return "Reconnecting";
        }else if(currentBannerStatus == BannerStatus.Disconnected){
            return "Disconnected";
        }else if(currentBannerStatus == BannerStatus.None){
            return "";
        }else if(currentBannerStatus == BannerStatus.Connected){
            return "Connected";
        }else{
            return "";
        }
    }


    /**
     * Colour companion to getBannerStatusTitle. None and Connected return the same colour, and any
     * unlisted state falls back to the Connecting colour.
     */
    public String getStatusBannerBackgroundHex() {
        if(currentBannerStatus == BannerStatus.NoNetwork){
            return "#f29805";
        }else if(currentBannerStatus == BannerStatus.Connecting){
            return "#00B2F4";
        }else if(currentBannerStatus == BannerStatus.Reconnecting){
            return "#FDB937";
        }else if(currentBannerStatus == BannerStatus.Disconnected){
            return "#f24841";
        }else if(currentBannerStatus == BannerStatus.None){
            return "#49BB7B";
        }else if(currentBannerStatus == BannerStatus.Connected){
            return "#49BB7B";
        }else{
            return "#00B2F4";
        }
    }

    /**
     * Longer banner text for the same states; None and unlisted states give an empty message.
     */
    public String getBannerStatusMessage(){
        if(currentBannerStatus == BannerStatus.NoNetwork){
            return "Please try again after a connection is established.";
        }else if(currentBannerStatus == BannerStatus.Connecting){
            return "App is now connecting.";
        }else if(currentBannerStatus == BannerStatus.Reconnecting){
            return "App is reconnecting.";
        }else if(currentBannerStatus == BannerStatus.Disconnected){
            return "App is disconnected.";
        }else if(currentBannerStatus == BannerStatus.None){
            return "";
        }else if(currentBannerStatus == BannerStatus.Connected){
            return "App is now connected.";
        }else{
            return "";
        }
    }

    /**
     * Handles a payload whose data sits under "additionalData". For example, {"additionalData":
     * {"room": "r1"}} opens ChatActivity for room r1 and makes no call lookup. {"additionalData":
     * {"call": "1"}} makes a pending-invite lookup, now or after the next token is fetched. A
     * payload with no additionalData falls back to its "body" text.
     */
    public void handleNotification(){
        Log.w("notificatonhandled",(main == null ? "main not loaded" : "main loaded") + " " + notificationPayload.toString());
        // The payload stays in notificationPayload, and the flag asks for this method to be called
        // again once main exists.
        if(main == null){
            handlePendingNotification = true;
            return;
        }

        TinyDB tinydb = new TinyDB(Global.getInstance());
        String token = tinydb.getString("token");
        // A logged-out user's notification is dropped without clearing handlePendingNotification.
        if(token.isEmpty()){
            return;
        }

        handlePendingNotification = false;

        JSONObject payloadObject = null;

        String roomName = "";
        String call_status = "";
        try {
            payloadObject = notificationPayload.getJSONObject("additionalData");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing "additionalData" makes getJSONObject throw, and the catch leaves payloadObject
        // null, which selects the body-text branch.
        if(payloadObject != null){
            try {
                roomName = payloadObject.getString("room");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                call_status = payloadObject.getString("call");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Any non-empty "call" value triggers the lookup. When not connected it is deferred to
            // connectABlyWithToken, so the invite is fetched once a token arrives.
            if(!call_status.isEmpty()){
                Log.w("call",roomName);
                if(isAblyConnected){
                    getPendingCall();
                }else{
                    pendingCallDeferred = true;
                }
            }

            if(!roomName.isEmpty()){
                Log.w("room",roomName);
                if(main != null){
                    final String finalRoom = roomName;
                    // Posted to the main looper because this method can be reached off the UI
                    // thread. setupChatRooms tells the next connected state to set up the chat
                    // channel that this screen opens.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if(main != null){
                                Intent intent = new Intent(main, ChatActivity.class);
                                intent.putExtra("room",finalRoom);
                                main.startActivity(intent);
                                setupChatRooms = true;
                            }
                        }
                    });

                }
            }

        }else{
            String message = "";
            try {
                message = notificationPayload.getString("body");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The text is lower-cased first, so "Waiting Room" and "waiting room" both set
            // gotoWaitingRoom. Only the flag is set; no screen is opened here.
            if(message.toLowerCase().contains("waiting room")){
                if(main != null){
                    gotoWaitingRoom = true;
                }
            }
        }
    }


    /**
     * Variant for a flat payload. "room", "call" and "waiting_room" are read straight from
     * notificationPayload, and each missing key leaves its value empty.
     */
    public void handleNotificationFirebase(){
        Log.w("notificatonhandled",(main == null ? "main not loaded" : "main loaded") + " " + notificationPayload.toString());
        if(main == null){
            handlePendingNotification = true;
            return;
        }

        TinyDB tinydb = new TinyDB(Global.getInstance());
        String token = tinydb.getString("token");
        if(token.isEmpty()){
            return;
        }

        handlePendingNotification = false;

        JSONObject payloadObject = notificationPayload;

        String roomName = "";
        String call_status = "";
        String waitinroom = "";
        if(payloadObject != null){
            try {
                roomName = payloadObject.getString("room");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                call_status = payloadObject.getString("call");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                waitinroom = payloadObject.getString("waiting_room");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(!call_status.isEmpty()){
                Log.w("call",roomName);
                if(isAblyConnected){
                    getPendingCall();
                }else{
                    pendingCallDeferred = true;
                }
            }

            // When both a room and a waiting room are present, the room wins, because the
            // waiting-room branch is an else-if.
            if(!roomName.isEmpty()){
                Log.w("room",roomName);
                if(main != null){
                    final String finalRoom = roomName;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if(main != null){
                                Intent intent = new Intent(main, ChatActivity.class);
                                intent.putExtra("room",finalRoom);
                                main.startActivity(intent);
                                setupChatRooms = true;
                            }
                        }
                    });

                }
            }else if(!waitinroom.isEmpty()){
                // Posted to the main looper and checks main again at run time, because main may be
                // cleared before the runnable runs.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(main != null){
                            main.replaceFragmentNoBackstack(new WaitingRoomTableFragment());
                        }
                    }
                });
            }

        }
    }

    /**
     * setSubStatus assigns active, canceling, canceled or noSubscription. loading is the value
     * before that has run.
     */
    public enum SubStatus {
        active, canceling, canceled, noSubscription, error, loading
    }


    /**
     * Each value picks the title, colour and message the banner getters return.
     */
    public enum BannerStatus {
        Connecting,
        Reconnecting,
        Disconnected,
        NoNetwork,
        None,
        Connected
    }

    /**
     * Invite for a session that already has a uid. Unlike publishInvite it ignores
     * madeOutgoingCall and shows no calling indicator, but it still sets the flag. currentHCP must
     * not be null.
     */
    public void publishInviteWithSession(ArrayList<java.util.Map<String, Object>> recipients, String uid){
        java.util.Map<String, Object> session = new HashMap<>();
        session.put("uid",uid);

        java.util.Map<String, Object> user = new HashMap<>();
        user.put("id",getInstance().currentHCP.id);
        user.put("name",getInstance().currentHCP.name);
        user.put("type","hcp");

        java.util.Map<String, Object> body = new HashMap<>();
        body.put("type","invite");
        body.put("session",session);
        body.put("user",user);
        body.put("recipients",recipients);

        madeOutgoingCall = true;

        java.util.Map<String, Object> message = new HashMap<>();
        message.put("type","video");
        message.put("body",body);
        try {
            getInstance().channelPublish.publish("invite",getInstance().encodeHash(message));
        } catch (AblyException e) {
            e.printStackTrace();
        }
    }

    /**
     * First invite of a new call. The recipients list becomes the body's "recipients" array and
     * the current HCP becomes its "user".
     */
    public void publishInvite(ArrayList<java.util.Map<String, Object>> recipients) {
        // Only one invite per call. Later calls do nothing until madeOutgoingCall is cleared by a
        // join or an incoming invite message.
        if(madeOutgoingCall){
            return;
        }

        java.util.Map<String, Object> user = new HashMap<>();
        user.put("id",getInstance().currentHCP.id);
        user.put("name",getInstance().currentHCP.name);
        user.put("type","hcp");

        java.util.Map<String, Object> body = new HashMap<>();
        body.put("type","invite");
        body.put("user",user);
        body.put("recipients",recipients);

        madeOutgoingCall = true;

        java.util.Map<String, Object> message = new HashMap<>();
        message.put("type","video");
        message.put("body",body);
        // The indicator goes on the chat screen when one is open and otherwise on main. The invite
        // handler hides it on the same screen when the echo of this invite arrives.
        if(chatActivity != null){
            chatActivity.showIndicatorCalling();
        }else{
            main.showIndicatorCalling();
        }
        try {
            getInstance().channelPublish.publish("invite",getInstance().encodeHash(message));
        } catch (AblyException e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks the server for a session this user is already part of and reports the result to the
     * banners through existingCallUpdated.
     */
    public void getExistingCall() {
        RequestParams params = new RequestParams();
        ARHTTPClient.get("video-session/existing-session", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Log.w("existing",response.toString());

                // Reset first, so a response without a session clears any earlier one. If parsing
                // fails midway, the fields read so far keep their new values, but status stays
                // false.
                existingCalluid = "";
                existingCallinviteToken = "";
                existingCalltoken = "";
                existingCallroom = "";
                existingCallsessionID = "";
                existingCalltimestamp = "";
                existingCallvideoID = "";

                boolean status = false;

                try {

                    String result = response.getString("result");
                    JSONObject data = response.getJSONObject("data");

                    JSONObject video_session_user = data.getJSONObject("video_session_user");
                    JSONObject video_session = data.getJSONObject("video_session");

                    existingCalluid = video_session_user.getString("uid");
                    existingCallinviteToken = video_session_user.getString("invite_token");
                    existingCalltoken = video_session_user.getString("token");

                    existingCallroom = video_session.getString("room");
                    existingCallsessionID = video_session.getString("session_id");
                    existingCalltimestamp = video_session.getString("timestamp");
                    existingCallvideoID = video_session.getString("id");

                    // A session counts only when its uid is non-empty and every key above was
                    // present, because any missing key throws before this line.
                    if(!existingCalluid.isEmpty()){
                        status = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                existingCallUpdated(status);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On failure no call is reported, and the fields keep whatever the last successful
                // response left in them.
                existingCallUpdated(false);
            }
        });
    }

    /**
     * Looks up invites waiting for this HCP; currentHCP must be set, because its id goes into the
     * query string. Only the first session is used. For example, status "invited" with users
     * [{user_id: own id, uid: "u1"}, {is_caller: "1", name: "N"}] opens CallActivity with uid u1
     * and caller name N after 500 ms. An empty list or a parse error falls back to
     * getExistingCall.
     */
    public void getPendingCall() {
        RequestParams params = new RequestParams();
        ARHTTPClient.get("video-session/pending-invites?hcp=" + currentHCP.id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Log.w("pendinginvites",response.toString());

                String result = null;
                try {
                    result = response.getString("result");

                    JSONObject data = response.getJSONObject("data");

                    JSONArray video_session = data.getJSONArray("video_session");

                    if(video_session != null && video_session.length() > 0){
                        JSONObject videoObject = video_session.getJSONObject(0);
                        String room = videoObject.getString("room");
                        String uid = "";
                        String invite_token = "";
                        JSONArray users = videoObject.getJSONArray("users");
                        String callerName = "";
                        String status = videoObject.getString("status");

                        // Any status other than invited or started, compared without case, ends
                        // the lookup with no existing-call fallback.
                        if(!status.equalsIgnoreCase("invited") && !status.equalsIgnoreCase("started")){
                            return;
                        }

                        for(int i =0; i < users.length();i++){
                            JSONObject user = users.getJSONObject(i);
                            String user_id = user.getString("user_id");
                            String is_caller = user.getString("is_caller");

                            // The id match ignores case. If no user matches, uid and invite_token
                            // stay empty but are still passed to CallActivity.
                            if(user_id.equalsIgnoreCase(currentHCP.id)){
                                uid = user.getString("uid");
                                invite_token = user.getString("invite_token");
                            }

                            if(is_caller.equalsIgnoreCase("1")){
                                callerName = user.getString("name");
                            }

                        }

                        if (main != null) {
                            final String finalRoom = room;
                            final String finalCallerName = callerName;
                            final String finalUid = uid;
                            final String finalInvite_token = invite_token;

                            // The screen opens 500 ms later on the callback thread's Looper. main
                            // and inCall are checked again at that point, so a call screen opened
                            // in the meantime by the invite handler wins.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // This method will be executed once the timer is over
                                    if (main != null && !inCall) {
                                        inCall = true;
                                        getInstance().hideAddTag = true;
                                        Intent intent = new Intent(main, CallActivity.class);
                                        intent.putExtra("channel", finalRoom);
                                        intent.putExtra("callerName", finalCallerName);
                                        intent.putExtra("uid", finalUid);
                                        intent.putExtra("invite_token", finalInvite_token);
                                        main.startActivity(intent);
                                    }
                                }
                            }, 500);

                        }
                    }else{
                        getExistingCall();
                    }
                } catch (JSONException e) {
                    getExistingCall();
                    e.printStackTrace();
                }
            }

            // Failures are ignored: there is no retry and no existing-call lookup.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }



        });
    }



    /**
     * Round-trips the map through a JSON string so that nested maps and lists become a JsonObject
     * tree. For example, {type: "video", body: {type: "accept"}} becomes a JsonObject holding a
     * nested "body" object.
     */
    public JsonElement encodeHash(java.util.Map<String, Object> hm){
        String json = new Gson().toJson(hm);
        return new Gson().fromJson(json, JsonElement.class);
    }

    /**
     * Fetches a token from the server and builds a new client with it. Re-entry is blocked while
     * connecting is true. connecting is cleared on request failure, on a result other than
     * success, on a parse error, or by the connection state listener.
     */
    public void connectAbly(){
        if(connecting){
            return;
        }

        // Offline: the old client is closed and the banner shows NoNetwork. No retry is scheduled
        // here, which leaves that to the timer or checkAblyStatus.
        if(!isOnline()){
            connecting = false;
            if(client != null){
                client.close();
            }
            currentBannerStatus = BannerStatus.NoNetwork;
            connectionUpdated();
            return;
        }

        // The old client is closed even when the HCP check below then ends the method, so the app
        // may be left with no open client.
        if(client != null){
            client.close();
        }

        // No id means no client_id can be built. Returning here leaves connecting false, because
        // the guard has not been set yet.
        if(currentHCP == null || currentHCP.id.isEmpty()){
            return;
        }

        // Set before the request is posted, so a second call in the same looper turn (the log-in
        // screen and the home screen both call this) opens no second client. The early return
        // below clears it again, so the guard is never left stuck.
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();

                // Checked again because currentHCP can change between the post and the run. The
                // guard is released so that a later call can try again.
                if(currentHCP == null || currentHCP.id.isEmpty()){
                    connecting = false;
                    return;
                }

                // The server is asked for a token for client "hcp-" plus the id; for example, id
                // 42 gives "hcp-42".
                params.put("client_id","hcp-" + currentHCP.id);

                currentBannerStatus = BannerStatus.Connecting;
                connectionUpdated();
                ARHTTPClient.post("ably", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        Log.w("rsp",response.toString());

                        receivedToken = true;
                        String result = "";
                        try {
                            result = response.getString("result");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        TinyDB tinydb = new TinyDB(Global.getInstance());
                        if(result.equalsIgnoreCase("success")){
                            try {
                                JSONObject data = response.getJSONObject("data");
                                String token = data.getString("token");
                                String api_key = data.getString("tokbox_api_key");
                                tinydb.putString("tokbox_api_key", api_key);
                                // connecting stays true after this. The state listener of the new
                                // client clears it on closed, connected, disconnected, failed or
                                // suspended.
                                connectABlyWithToken(token);
                                //check if there is a pending invite to join a channel
                                getPendingCall();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                connecting = false;
                            }
                        } else {
                            // No token: the guard is cleared as on a failure, so the next timer
                            // tick or connection check can ask again.
                            connecting = false;
                            currentBannerStatus = BannerStatus.NoNetwork;
                            connectionUpdated();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        connecting = false;
                        if(client != null){
                            client.close();
                        }
                        currentBannerStatus = BannerStatus.NoNetwork;
                        connectionUpdated();
                    }

                    // A failure whose body is not JSON (an error page) ends the same way.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // loopj calls this overload when the error body is not JSON. Delegating
                        // gives the same state reset as the JSON failure.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }
                });
            }
        });


    }

    /**
     * Runs a deferred invite lookup first, then builds the client with the token, message
     * queueing, auto-connect, the host and port from PrivateConstants, TLS off, and the recovery
     * key when there is one. Two listeners follow: a one-shot listener that creates the channels
     * and a permanent listener that maps every connection state onto this class's flags.
     */
    private void connectABlyWithToken(String token){
        if(pendingCallDeferred){
            pendingCallDeferred = false;
            getPendingCall();
        }
        try {
            // create Ably client
            ClientOptions opt = new ClientOptions();

            opt.token = token;
            opt.queueMessages = true;
            opt.autoConnect = true;
            opt.realtimeHost = PrivateConstants.host;
            opt.port = PrivateConstants.realtimePort;
            opt.tls = false;

            // After a disconnected state the key is empty, so the new client opens a fresh
            // connection instead of recovering the old one.
            if(ablyRecoveryKey != null && !ablyRecoveryKey.isEmpty()){
                opt.recover = ablyRecoveryKey;
            }

            client = new AblyRealtime(opt);

            //add connected listners
            client.connection.once(new ConnectionStateListener() {
                @Override
                public void onConnectionStateChanged(ConnectionStateChange stateChange) {
                    //setup channels
                    setupChannels();
                }
            });

            currentBannerStatus = BannerStatus.Connecting;
            connectionUpdated();

                // Registered for every state change for the life of this client. Each new client
                // gets its own listener.
                client.connection.on(new ConnectionStateListener() {
                    @Override
                    public void onConnectionStateChanged(ConnectionStateChange stateChange) {
                        System.out.println("New state is " + stateChange.current.name());

                        TinyDB tinydb = new TinyDB(Global.getInstance());
                        String token = tinydb.getString("token");
                        // While logged out every state change is ignored, so the flags keep their
                        // previous values.
                        if(token.isEmpty()){
                            Log.w("idleX", "user not logged in");
                            return;
                        }
                        if(token.length() == 0){
                            Log.w("idleX", "user not logged in");
                            return;
                        }

                        // An offline device in any state other than connected or connecting shows
                        // NoNetwork and skips the switch, so no reconnect is attempted from here
                        // and connecting is left as it was.
                        if(!isOnline() && (stateChange.current != ConnectionState.connected && stateChange.current != ConnectionState.connecting)){
                            isAblyConnected = false;
                            currentBannerStatus = BannerStatus.NoNetwork;
                            connectionUpdated();
                            Log.w("ABLY","NO INTERNET CONNECTION");
                            return;
                        }

                        switch(stateChange.current) {
                            // Closed is final for this client: the guard is released but nothing
                            // reconnects.
                            case closed:
                                isAblyConnected = false;
                                if(ablyInterface != null){
                                    ablyInterface.disconnected();
                                }
                                connecting = false;
                                Log.w("ABLY","DISCONNECTED3");

                                break;

                            case connected:
                                isAblyConnected = true;
                                // ablyIsSetup turning true switches checkAblyStatus and the timer
                                // from first-connect mode to reconnect mode.
                                ablyIsSetup = true;
                                connectToChannels();
                                if(ablyInterface != null) {
                                    ablyInterface.connected();
                                }
                                connecting = false;
                                // Saved so that a later client built by connectABlyWithToken can
                                // recover this connection.
                                ablyRecoveryKey = client.connection.recoveryKey;
                                currentBannerStatus = BannerStatus.Connected;
                                connectionUpdated();
                                // Fetches invites that may have been missed while disconnected. It
                                // is posted so that the no-argument Handler in getPendingCall's
                                // callback has the main Looper.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        getPendingCall();
                                    }
                                });

                                // A chat opened from a notification is set up as it is. Otherwise
                                // ChatActivity's setupChannels flag is reset first to force a
                                // fresh set-up after the reconnect.
                                if(setupChatRooms){
                                    setupChatRooms = false;
                                    if(chatActivity != null){
                                        chatActivity.setupChannel();
                                    }
                                }else{
                                    if(chatActivity != null){
                                        chatActivity.setupChannels = false;
                                        chatActivity.setupChannel();
                                    }
                                }

                                break;

                            case connecting:
                                currentBannerStatus = BannerStatus.Connecting;
                                connectionUpdated();
                                break;

                            case disconnected:
                                isAblyConnected = false;
                                if(ablyInterface != null) {
                                    ablyInterface.disconnected();
                                }
                                connecting = false;
                                // The recovery key is cleared, and the same client is asked to
                                // reconnect. The banner value changes without a call to
                                // connectionUpdated, so screens show Disconnected on their next
                                // refresh.
                                ablyRecoveryKey = "";
                                currentBannerStatus = BannerStatus.Disconnected;
                                skipShowConnected = true;
                                if(client != null) {
                                    client.connect();
                                }

                                Log.w("ABLY","DISCONNECTED4");

                                break;

                            case failed:
                                isAblyConnected = false;
                                if(ablyInterface != null) {
                                    ablyInterface.disconnected();
                                }
                                connecting = false;
                                currentBannerStatus = BannerStatus.Disconnected;
                                skipShowConnected = true;
                                // A failed client is replaced. connectAbly closes it and, if
                                // online with an HCP set, requests a new token and builds a new
                                // client.
                                connectAbly();
                                Log.w("ABLY","DISCONNECTED5");

                                break;

                            case suspended:
                                isAblyConnected = false;
                                if(ablyInterface != null) {
                                    ablyInterface.disconnected();
                                    Log.w("ABLY","DISCONNECTED2");
                                }
                                connecting = false;
                                // Suspended reuses the same client and keeps the recovery key. The
                                // banner is left as it was.
                                if(client != null) {
                                    client.connect();
                                }
                                Log.w("ABLY","DISCONNECTED1");
                                break;
                        }
                    }
                });
        } catch (AblyException e) {
            e.printStackTrace();
        }
    }


    /**
     * Delegates straight to connectAbly, so the same connecting guard and online check apply.
     */
    private void retryConnection(){
        connectAbly();
    }

    /**
     * Decline signal: it carries the session, this HCP as user, reason "decline" and the room at
     * the message's top level. currentHCP and channelPublish must be set.
     */
    public void denyCall(String uid,String invite_token,String room){
        java.util.Map<String, Object> session = new HashMap<>();
        session.put("uid",uid);
        session.put("invite_token",invite_token);

        java.util.Map<String, Object> user = new HashMap<>();
        user.put("type","hcp");
        user.put("id",currentHCP.id);
        user.put("name",currentHCP.name);

        java.util.Map<String, Object> body = new HashMap<>();
        body.put("type","decline");
        body.put("session",session);
        body.put("user",user);
        body.put("reason","decline");

        java.util.Map<String, Object> message = new HashMap<>();
        message.put("type","video");
        message.put("body",body);
        message.put("room",room);
        try {
            getInstance().channelPublish.publish("decline",getInstance().encodeHash(message));
        } catch (AblyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accept signal with only the session. The completion listener is empty, so the outcome of the
     * publish is not reported to the caller.
     */
    public void acceptCall(String uid,String invite_token){
        java.util.Map<String, Object> session = new HashMap<>();
        session.put("uid",uid);
        session.put("invite_token",invite_token);

        java.util.Map<String, Object> body = new HashMap<>();
        body.put("type","accept");
        body.put("session",session);

        java.util.Map<String, Object> message = new HashMap<>();
        message.put("type","video");
        message.put("body",body);
        try {
            getInstance().channelPublish.publish("accept",getInstance().encodeHash(message), new CompletionListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(ErrorInfo errorInfo) {

                }
            });
        } catch (AblyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Names the two channels after the current HCP id. Asking the same client for a name again
     * returns that client's existing channel, which is why reconnects on one client keep the same
     * channel and listener.
     */
    private void setupChannels(){
        channelPublish = client.channels.get("hcp-pub:" + currentHCP.id);
        channelSusbcribe = client.channels.get("hcp-sub:" + currentHCP.id);
    }

    /**
     * Presence data entered on both channels. It holds name, id, app version name, "android", the
     * device name, "hcp" and the OS release string.
     */
    public java.util.Map<String, Object>  presenseMessage(){
        java.util.Map<String, Object> message = new HashMap<>();
        message.put("name",getInstance().currentHCP.name);
        message.put("id",getInstance().currentHCP.id);

        message.put("version",getAppVersion());
        message.put("device","android");
        message.put("model",getDeviceName());
        message.put("type","hcp");
        message.put("deviceVersion",android.os.Build.VERSION.RELEASE);
        return message;
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public int getVersionCode(){
        int versionCode = 0;
        try {
            versionCode = Global.getInstance().getPackageManager().getPackageInfo(Global.getInstance().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionCode;
    }

    /**
     * Upper-cases only the first character; for example, "acme" gives "Acme". Null or empty input
     * gives an empty string.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Reads versionName from the app's own package info.
     */
    public String getAppVersion(){
        PackageManager pm = Global.getInstance().getPackageManager();
        PackageInfo pInfo = null;

        try {
            pInfo = pm.getPackageInfo(Global.getInstance().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        return pInfo.versionName;
    }


    /**
     * Avoids repeating the maker when the model already starts with it, ignoring case. For
     * example, maker "acme" and model "acme X1" give "Acme X1", while maker "acme" and model "Z2"
     * give "Acme Z2".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Runs on every connected state. It enters presence on both channels, resets
     * calledFromThisDevice and (re)subscribes the call-signalling listener.
     */
    private void connectToChannels() {

        // Covers the case where the one-shot listener has not created the channels yet.
        if(channelSusbcribe == null || channelPublish == null){
            setupChannels();
        }

        //enter presense - subscribe
        try {
            // The presence results are only logged, so the connection continues whether or not
            // presence was entered.
            channelSusbcribe.presence.enter(encodeHash(presenseMessage()), new CompletionListener() {
                @Override
                public void onSuccess() {
                    Log.w("connected","a");
                }

                @Override
                public void onError(ErrorInfo reason) {
                    Log.w("connected","a");
                }
            });
        } catch (AblyException e) {
            e.printStackTrace();
        }

        //enter presense - publish
        try {
            channelPublish.presence.enter(encodeHash(presenseMessage()), new CompletionListener() {
                    @Override
                    public void onSuccess() {
                        Log.w("connected","a");
                    }

                    @Override
                    public void onError(ErrorInfo reason) {
                        Log.w("connected","a");
                    }
                });
        } catch (AblyException e) {
            e.printStackTrace();
        }

        // Reset on every reconnect, so an invite that arrives after it opens a screen only when it
        // comes from another caller.
        calledFromThisDevice = false;

        //start channel notification listener
        try {
            // A reconnect on the same client keeps the channel and its listener: that one is
            // removed first, so each message is handled once.
            channelSusbcribe.unsubscribe(channelSusbcribeListener);
            channelSusbcribe.subscribe( channelSusbcribeListener = new Channel.MessageListener() {

                @Override
                public void onMessage(final Message message) {

                    System.out.println("Received `" + message.name + "` message with data: " + message.data);
                    // Invite data is parsed as JSON with channel, caller {name, id}, session {uid,
                    // invite_token} and, for this HCP's own calls, recipients. Any missing key
                    // aborts the handling through the catch.
                    if(message.name.equalsIgnoreCase("invite")){
                        String data = message.data.toString();
                        JSONObject dataObj = null;
                        try {
                            dataObj = new JSONObject(data);
                            String channel = dataObj.getString("channel");
                            JSONObject caller = dataObj.getJSONObject("caller");
                            String callerName = caller.getString("name");
                            String callerID = caller.getString("id");
                            JSONObject session = dataObj.getJSONObject("session");
                            String uid = session.getString("uid");
                            String invite_token = session.getString("invite_token");

                            // An invite whose caller is this HCP is the echo of its own invite.
                            // Any other caller means an incoming call, and the flags are set for
                            // it.
                            if(callerID.equalsIgnoreCase(currentHCP.id)){
                                madeOutgoingCall = true; //outgoing call
                            }else{
                                madeOutgoingCall = false; //incoming call
                                hideAddTag = true;
                                calledFromThisDevice = true;
                            }

                            // A screen opens only when main exists, no call screen is open, and
                            // calledFromThisDevice is true. For this HCP's own invites that flag
                            // keeps whatever value it already had.
                            if (main != null && !inCall && calledFromThisDevice) {
                                inCall = true;

                                if(madeOutgoingCall){
                                    //start videocall outgoing
                                    JSONArray recipients = dataObj.getJSONArray("recipients");
                                    ArrayList<String> listofnames = new ArrayList<String>();
                                    for(int i=0;i < recipients.length();i++){
                                        JSONObject recipient = recipients.getJSONObject(i);
                                        listofnames.add(recipient.getString("name"));
                                    }

                                    // Recipient names are joined with a comma and a space; for
                                    // example, names A and B give "A, B".
                                    String recipientNames = TextUtils.join(", ", listofnames);
                                    Intent intent = new Intent(main, OutgoingCallActivity.class);
                                    intent.putExtra("channel", channel);
                                    intent.putExtra("callerName", recipientNames);
                                    intent.putExtra("uid", uid);
                                    intent.putExtra("invite_token", invite_token);
                                    if(chatActivity != null){
                                        // Hides the calling indicator on the same screen that
                                        // publishInvite chose, either the chat screen if open or
                                        // main.
                                        chatActivity.hideCalling();
                                    }else{
                                        main.hideCalling();
                                    }
                                    main.startActivity(intent);
                                }else{
                                    //incoming call
                                    //start videocall incoming
                                    getInstance().hideAddTag = true;
                                    Intent intent = new Intent(main, CallActivity.class);
                                    intent.putExtra("channel", channel);
                                    intent.putExtra("callerName", callerName);
                                    intent.putExtra("uid", uid);
                                    intent.putExtra("invite_token", invite_token);
                                    main.startActivity(intent);


                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }





                    }
                    else if(message.name.equalsIgnoreCase("join")){
                        //someone joined the channel
                        if(madeOutgoingCall && calledFromThisDevice){
                            madeOutgoingCall = false;
                            calledFromThisDevice = false;
                            String data = message.data.toString();
                            JSONObject dataObj = null;
                            try {
                                dataObj = new JSONObject(data);
                                JSONObject session = dataObj.getJSONObject("session");
                                String uid = session.getString("uid");
                                if(outgoingActivity != null){
                                    outgoingActivity.acceptedCall();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // While CallActivity is open, each join message passes its session uid to
                        // it, whether or not the call started here.
                        if(callActivity != null){
                            String data = message.data.toString();
                            JSONObject dataObj = null;
                            String uid = "";
                            try {
                                dataObj = new JSONObject(data);
                                JSONObject session = dataObj.getJSONObject("session");
                                uid = session.getString("uid");
                                callActivity.userJoined(uid);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                    }

                    if(message.name.equalsIgnoreCase("start_chat")){
                        final String data = message.data.toString();

                    }

                }
            });
        } catch (AblyException e) {
            e.printStackTrace();
        }


    }


    /**
     * The save methods store their array as a JSON string under its key; getInfoFromCache parses
     * the same strings back.
     */
    public void saveAppointments(){
        TinyDB tinydb = new TinyDB(Global.getInstance());
        tinydb.putString(APPOINTMENTSKEY, appointments.toString());
    }

    public void saveTimezones(){
        TinyDB tinydb = new TinyDB(Global.getInstance());
        tinydb.putString(TIMEZONESKEY, timezones.toString());
    }

    public void saveLanguages(){
        TinyDB tinydb = new TinyDB(Global.getInstance());
        tinydb.putString(LANGUAGESKEY, languages.toString());
    }

    public void saveSpecialties(){
        TinyDB tinydb = new TinyDB(Global.getInstance());
        tinydb.putString(SPECIALTIESKEY, specialties.toString());
    }

    /**
     * Linear search that ignores case when comparing ids; malformed entries are skipped. It
     * returns an empty string when no entry matches, for example when specialties is still empty.
     */
    public String getSpecialtyName(String id){
        for(int i = 0; i < specialties.length(); i++){
            try {
                JSONObject object = specialties.getJSONObject(i);
                String spId = object.getString("id");
                if(spId.equalsIgnoreCase(id)){
                    return object.getString("name");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return "";
    }


    /**
     * True when the active network is connected or in the middle of connecting. No active network
     * gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)Global.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Derives currentStatus from the subscription's stripe_status, expires_at and canceled_at
     * values. For example, with a current time of 1000 s and expires_at "2000", status "active"
     * and canceled_at "null" give active, while canceled_at "1500" gives canceling. Status
     * "canceled" gives canceled whatever the expiry, and an expires_at below now on a status other
     * than canceled gives noSubscription.
     */
    public void setSubStatus(){
        String status = "";
        try {
            status = currentSubcription.getString("stripe_status");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String nextDate = "";
        String cancel_at = "";

        try {
            nextDate = currentSubcription.getString("expires_at");
            cancel_at = currentSubcription.getString("canceled_at");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // expires_at is in seconds, so the current milliseconds are divided by 1000 before the
        // comparison.
        Long expires_at = Long.parseLong(nextDate);
        Long nowMills = System.currentTimeMillis();
        Long now = nowMills / 1000L;

        boolean is_canceling = false;

        // org.json returns the text "null" for a JSON null, so that text counts as no
        // cancellation, just like an empty string.
        if(cancel_at != null && !cancel_at.isEmpty() && !cancel_at.equalsIgnoreCase("null")){
            is_canceling = true;
        }else{
            is_canceling = false;
        }


        //status is active - user has a subscription
        if(!status.equalsIgnoreCase("canceled") && expires_at >= now && !is_canceling){
            //on
            currentStatus = SubStatus.active;
        }else if(!status.equalsIgnoreCase("canceled") && expires_at >= now && is_canceling) {
            //on until cancel date - then off
            currentStatus = SubStatus.canceling;
        }else if(status.equalsIgnoreCase("canceled")){
            //off
            currentStatus = SubStatus.canceled;
        }else{
            currentStatus = SubStatus.noSubscription;
        }
    }

    /**
     * Rebuilds hcpsArray from hcps with Gson and picks the primary HCP, then stores hcps under its
     * TinyDB key. Entries that cannot be read as objects are skipped.
     */
    public void setupHCPs(){
        hcpsArray = new ArrayList<>();
        hcpsArray.clear();

        for(int i = 0; i < hcps.length(); i++){
            try {
                JSONObject object = hcps.getJSONObject(i);
                HCPModel hcp = new Gson().fromJson(object.toString(),HCPModel.class);
                hcpsArray.add(hcp);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //setup primary hcp
        primaryHCP = null;

        // The first entry flagged is_primary wins, and later ones are ignored.
        for(int i = 0; i < hcpsArray.size(); i++){
            HCPModel primaryHcp = hcpsArray.get(i);
            if(primaryHcp.is_primary){
                primaryHCP = primaryHcp;
                break;
            }
        }

        // With no flagged entry the first HCP becomes primary. An empty list leaves primaryHCP
        // null.
        if(primaryHCP == null && !hcpsArray.isEmpty()){
            primaryHCP = hcpsArray.get(0);
        }

        TinyDB tinydb = new TinyDB(Global.getInstance());
        tinydb.putString(HCPSKEY, hcps.toString());
    }

    /**
     * Restores cached state at start-up. Each key that is absent or empty leaves the matching
     * field at its current value. Restoring hcps also runs setupHCPs, which writes the same string
     * straight back.
     */
    public void getInfoFromCache(){
        TinyDB tinydb = new TinyDB(Global.getInstance());

        String hcpString = tinydb.getString(HCPKEY);
        Log.w("hcpinfo",hcpString);
        if(hcpString != null && !hcpString.isEmpty()){
            currentHCP = new Gson().fromJson(hcpString,HCP.class);
        }

        String patientString = tinydb.getString(PATIENTKEY);
        if(patientString != null && !patientString.isEmpty()){
            currentPatient = new Gson().fromJson(patientString, Patient.class);
        }

        String hcpsString = tinydb.getString(HCPSKEY);
        if(hcpsString != null && !hcpsString.isEmpty()){
            try {
                hcps = new JSONArray(hcpsString);
                setupHCPs();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String appointmentsString = tinydb.getString(APPOINTMENTSKEY);
        if(appointmentsString != null && !appointmentsString.isEmpty()){
            try {
                appointments = new JSONArray(appointmentsString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //languages
        String languagesString = tinydb.getString(LANGUAGESKEY);
        if(languagesString != null && !languagesString.isEmpty()){
            try {
                languages = new JSONArray(languagesString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //specialties
        String specialtiesString = tinydb.getString(SPECIALTIESKEY);
        if(specialtiesString != null && !specialtiesString.isEmpty()){
            try {
                specialties = new JSONArray(specialtiesString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String timezonesString = tinydb.getString(TIMEZONESKEY);
        if(timezonesString != null && !timezonesString.isEmpty()){
            try {
                timezones = new JSONArray(timezonesString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }



    }

    /**
     * Observer interface for ablyInterface, called by the connection state listener.
     */
    public interface AblyInterface{
        void connected();
        void disconnected();
    }
}
