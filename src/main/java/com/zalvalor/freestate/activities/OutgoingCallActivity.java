/*
 * Shows the ringing screen for a call this device places, fetching a video session from the server
 * and watching the call's Ably channel until the call is accepted, declined, left or timed out.
 * onCreate records the call in the shared dataSingleton, starts getSession and subscribes through
 * enterVideoChannel. The session reply fills sessionId and sessionToken, enables the deny button
 * and arms the 30-second runnable. acceptedCall hands the session to startVideoChat, while endCall
 * and the deny button send denyCall. The leaving flag stops the channel listener and back press
 * from ending the call a second time, and onDestroy clears the shared flags and the subscription.
 */
package com.zalvalor.freestate.activities;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.CompletionListener;
import io.ably.lib.types.AblyException;
import io.ably.lib.types.ErrorInfo;
import io.ably.lib.types.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutgoingCallActivity extends BaseActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    MediaPlayer mediaPlayer;
    String channel = "";
    String callerName = "";
    String uid = "";
    String invite_token = "";

    String sessionId = "";
    String sessionToken = "";
    Handler handler = new Handler();

    /**
     * Retries left for the session request: starting at 5, one first request plus up to five
     * repeats run before a sixth failure clears loadingSession.
     */
    int retry = 5;
    /**
     * Set as soon as an exit path begins; the channel listener and onBackPressed check it before
     * calling endCall.
     */
    boolean leaving = false;

    /**
     * Posted 30 seconds after the session response arrives. acceptedCall, endCall and a deny tap
     * remove it, so it fires only if none ran first.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            endCall();
        }
    };

    /**
     * True until the session request answers or its retries run out; while true, taps on the deny
     * button are ignored.
     */
    boolean loadingSession = true;
    String tokboxKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outgoing_call);

        // inCall is cleared by endCall or the deny tap, makingCall by onDestroy.
        dataSingleton.getInstance().inCall = true;
        dataSingleton.getInstance().makingCall = true;

        Bundle extras = getIntent().getExtras();
        // Publishing this screen through the singleton lets other code reach acceptedCall or the
        // beep methods; onDestroy resets it to null.
        dataSingleton.getInstance().outgoingActivity = this;
        channel = extras.getString("channel");
        callerName = extras.getString("callerName");
        uid = extras.getString("uid");
        invite_token = extras.getString("invite_token");
        TinyDB tinydb = new TinyDB(Global.getInstance());
        tokboxKey = tinydb.getString("tokbox_api_key");

        TextView name = (TextView) findViewById(R.id.callername);
        name.setText(callerName);

        // The active uid, token and channel stay in the singleton after this screen closes.
        dataSingleton.getInstance().ActiveUid = uid;
        dataSingleton.getInstance().ActiveToken = invite_token;
        dataSingleton.getInstance().ActiveChannel = channel;

        findViewById(R.id.deny).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadingSession) {
                    return;
                }

                // The timeout is removed first so it cannot call endCall and send a second deny
                // after this one.
                handler.removeCallbacks(runnable);
                leaving = true;
                dataSingleton.getInstance().denyCall(uid, invite_token, channel);
                finish();
                dataSingleton.getInstance().inCall = false;
            }
        });

        getSupportActionBar().hide();
        this.setTitle("");

        // The channel subscription does not wait for the session reply; both start together.
        getSession(true);
        enterVideoChannel();
    }

    /**
     * Only a player that is still playing is stopped and released before a new looping player is
     * created from R.raw.call; any exception is printed, not thrown.
     */
    public void playBeep() {
        try {

            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }

            mediaPlayer = MediaPlayer.create(this, R.raw.call);
            mediaPlayer.setVolume(1.0f,1.0f);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no player yet, isPlaying throws on null and the exception is caught and printed.
     */
    public void stopBeep() {
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * sessionId and sessionToken are still empty strings if the session reply has not filled them
     * yet.
     */
    public void acceptedCall() {
        handler.removeCallbacks(runnable);
        dataSingleton.getInstance().startVideoChat(channel, callerName, uid, invite_token, sessionId, sessionToken);
        finish();
    }

    /**
     * The call's channel as this screen subscribed to it, with its listener. Both stay null while
     * the Ably client was not connected.
     */
    Channel videoChannel;
    Channel.MessageListener videoListener;

    /**
     * Returns without subscribing when the Ably client is not connected, leaving videoChannel null
     * so endCall and onDestroy skip it.
     */
    void enterVideoChannel() {

        if (!dataSingleton.getInstance().isAblyConnected) {
            return;
        }

        // The channel is also stored in the singleton as channelVideo.
        dataSingleton.getInstance().channelVideo = dataSingleton.getInstance().client.channels.get(channel);
        videoChannel = dataSingleton.getInstance().channelVideo;

        try {
            dataSingleton.getInstance().channelVideo.subscribe(videoListener = new Channel.MessageListener() {
                @Override
                public void onMessage(Message message) {
                    Log.w("new Message", message.name);

                    // Messages can still arrive after finish, so they are dropped once the screen
                    // is closing.
                    if (isFinishing()) {
                        return;
                    }

                    String name = message.name;

                    // "connected" messages are ignored here
                    if (name.contains("connected")) {
                        return;
                    }

                    // Names are matched by substring, so any name containing "decline" ends the
                    // call, once.
                    if (name.contains("decline")) {
                        if (!leaving) {
                            leaving = true;
                            endCall();
                        }
                    } else if (name.contains("leave")) {
                        try {
                            JSONObject root = new JSONObject(message.data.toString());
                            JSONObject member = root.getJSONObject("user");
                            String type = member.getString("type");
                            String id = root.getJSONObject("user").getString("id");
                            if (id.equalsIgnoreCase(dataSingleton.getInstance().currentHCP.id) && type.equalsIgnoreCase("hcp")) {
                                if (!leaving) {
                                    leaving = true;
                                    OutgoingCallActivity.this.endCall();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (AblyException e) {
            e.printStackTrace();
        }
    }

    public void callFailed() {
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed closes the screen first; endCall then sends the deny unless an exit
        // path has already run.
        super.onBackPressed();
        if (!leaving) {
            endCall();
        }
    }

    /**
     * The order matters: cancel the timeout, mark leaving, send the deny, clear inCall and finish.
     * Presence leave on the channel this screen subscribed to, if any, runs last, and its result is
     * only logged.
     */
    public void endCall() {
        handler.removeCallbacks(runnable);
        leaving = true;

        dataSingleton.getInstance().denyCall(uid, invite_token, channel);
        dataSingleton.getInstance().inCall = false;

        finish();

        try {
            if (videoChannel != null) {
                videoChannel.presence.leave(new CompletionListener() {
                    @Override
                    public void onSuccess() {
                        Log.w("rsp", "rsp");
                    }

                    @Override
                    public void onError(ErrorInfo reason) {
                        Log.w("rsp", "rsp");

                    }
                });
            }
        } catch (AblyException e) {
            e.printStackTrace();
        }
    }

    /**
     * The firstAttempt flag is not read; retries are counted by the retry field instead.
     */
    private void getSession(final boolean firstAttempt) {
        if (isFinishing()) {
            return;
        }

        RequestParams params = new RequestParams();
        // The uid is appended to the query string as given.
        ARHTTPClient.get("video-session?uid=" + uid, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                if (isFinishing()) {
                    return;
                }

                Log.w("rsp", response.toString());

                String result = "";
                try {
                    // A missing result leaves an empty string, which is treated like a non-success
                    // reply.
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Any reply, success or not, enables the deny button and starts the 30-second
                // timeout; a failed retry sequence enables deny but starts no timeout.
                loadingSession = false;
                handler.postDelayed(runnable, 30000);

                if (result.equalsIgnoreCase("success")) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        JSONObject session = data.getJSONObject("video_session");

                        sessionId = session.getString("session_id");
                        dataSingleton.getInstance().videoId = session.getString("id");
                        dataSingleton.getInstance().videoTimestamp = session.getString("timestamp");

                        JSONArray users = session.getJSONArray("users");
                        // The token of the user whose uid matches this call's uid is kept; with no
                        // match sessionToken stays empty, and with several the last wins.
                        for (int i = 0; i < users.length(); i++) {
                            JSONObject item = users.getJSONObject(i);
                            String userID = item.getString("uid");
                            String Token = item.getString("token");
                            if (userID.equalsIgnoreCase(uid)) {
                                sessionToken = Token;
                            }
                        }

                    } catch (JSONException e) {

                        e.printStackTrace();

                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                if (isFinishing()) {
                    return;
                }

                if (errorResponse != null) {
                    Log.w("error", errorResponse.toString());
                }

                // Each failure decrements retry and asks again; at 0 the request stops and only
                // loadingSession is cleared.
                if (retry == 0) {
                    loadingSession = false;
                } else {
                    retry--;
                    getSession(false);
                }


            }

        });
    }

    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        // These shared flags are reset however the screen closes, whether by accept, deny, timeout
        // or back.
        dataSingleton.getInstance().calledFromThisDevice = false;
        dataSingleton.getInstance().outgoingActivity = null;
        dataSingleton.getInstance().madeOutgoingCall = false;
        dataSingleton.getInstance().makingCall = false;

        // The listener holds this screen, so it comes off the shared channel with it.
        if (videoChannel != null) {
            videoChannel.unsubscribe(videoListener);
        }

        super.onDestroy();
    }
}
