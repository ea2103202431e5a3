package com.zalvalor.freestate.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Incoming call screen, opened by dataSingleton with the extras channel, callerName, uid and
 * invite_token. Accept joins the session in video chat; decline or back refuses the call. It
 * closes by itself when the same session uid joins from another device.
 */
public class CallActivity extends BaseActivity {

    String channel = "";
    String callerName = "";
    String uid = "";
    String invite_token = "";

    /**
     * Set once Accept is tapped. Joins of this uid that follow are then this device's own, and
     * inCall is left set for the video chat.
     */
    boolean accepted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        dataSingleton.getInstance().callActivity = this;

        Bundle extras = getIntent().getExtras();
        channel = extras.getString("channel");
        callerName = extras.getString("callerName");
        uid = extras.getString("uid");
        invite_token = extras.getString("invite_token");

        TextView name = (TextView) findViewById(R.id.callername);
        name.setText(callerName);

        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accepted) {
                    return;
                }
                accepted = true;
                // channelPublish exists only after the realtime connection's first state change.
                if (dataSingleton.getInstance().channelPublish != null) {
                    dataSingleton.getInstance().acceptCall(uid, invite_token);
                }
                getSession();
            }
        });

        findViewById(R.id.deny).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decline();
            }
        });
    }

    private void decline() {
        if (accepted) {
            return;
        }
        if (dataSingleton.getInstance().channelPublish != null) {
            dataSingleton.getInstance().denyCall(uid, invite_token, channel);
        }
        finish();
    }

    /**
     * Called from the realtime thread for every "join". A join of this uid that this device did
     * not make means the call was taken on another device.
     */
    public void userJoined(String joinedUid) {
        if (joinedUid.equalsIgnoreCase(uid) && !accepted) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    /**
     * Reads the session id and this user's token as the ringing screen does, then opens video
     * chat. On a failure Accept can be tapped again.
     */
    private void getSession() {
        showIndicator();
        RequestParams params = new RequestParams();
        ARHTTPClient.get("video-session?uid=" + uid, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());
                hideIndicator();
                if (isFinishing()) {
                    return;
                }

                String sessionId = "";
                String sessionToken = "";
                try {
                    if (response.getString("result").equalsIgnoreCase("success")) {
                        JSONObject session = response.getJSONObject("data").getJSONObject("video_session");
                        sessionId = session.getString("session_id");
                        dataSingleton.getInstance().videoId = session.getString("id");
                        dataSingleton.getInstance().videoTimestamp = session.getString("timestamp");

                        JSONArray users = session.getJSONArray("users");
                        for (int i = 0; i < users.length(); i++) {
                            JSONObject item = users.getJSONObject(i);
                            if (item.getString("uid").equalsIgnoreCase(uid)) {
                                sessionToken = item.getString("token");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (sessionId.isEmpty()) {
                    accepted = false;
                    simpleDialog("Please try again later");
                    return;
                }
                dataSingleton.getInstance().startVideoChat(channel, callerName, uid, invite_token, sessionId, sessionToken);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideIndicator();
                accepted = false;
                simpleDialog("Please try again later");
            }
        });
    }

    @Override
    public void onBackPressed() {
        decline();
    }

    /**
     * inCall stays set only when the call was accepted; video chat keeps it from there.
     */
    @Override
    protected void onDestroy() {
        if (dataSingleton.getInstance().callActivity == this) {
            dataSingleton.getInstance().callActivity = null;
        }
        if (!accepted) {
            dataSingleton.getInstance().inCall = false;
        }
        if (prog != null) {
            prog.dismiss();
        }
        super.onDestroy();
    }
}
