/*
 * Runs one chat room screen for the current HCP (currentHCP). It first asks the server for the
 * room. A "success" answer loads the message log and the member list and marks the room read; any
 * other answer closes the screen. Server rows, rows saved locally while offline, and live realtime
 * messages are merged into dataList, given day and hour labels in sortArray, and shown by the
 * inner Adapter. The room's realtime channel delivers typing signals, new messages and presence
 * changes, while outgoing text, typing state and uploaded images go out through the shared
 * channelPublish. Chat users, online members, the connection flag and the channels are shared
 * through dataSingleton.
 */
package com.zalvalor.freestate.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.localdb.AppDatabase;
import com.zalvalor.freestate.localdb.ChatMessage;
import com.zalvalor.freestate.localdb.ChatMessageDao;
import com.zalvalor.freestate.models.Attachment;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickCancel;
import com.vansuita.pickimage.listeners.IPickResult;

import cz.msebera.android.httpclient.Header;

import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.CompletionListener;
import io.ably.lib.realtime.Presence;
import io.ably.lib.types.AblyException;
import io.ably.lib.types.ErrorInfo;
import io.ably.lib.types.Message;
import io.ably.lib.types.PresenceMessage;
import io.ably.lib.types.PresenceMessage.Action;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives picked images through onPickResult, since the upload button hands this activity to the
 * pick dialog.
 */
public class ChatActivity extends BaseActivity implements IPickResult {

    /**
     * The room name from the "room" extra. It is used whole as the realtime channel name and as
     * the "room" field of every published message. HTTP paths remove every "room:" from it, so
     * "room:12" becomes "chat/12".
     */
    String chatRoom = "";
    /**
     * localList holds this room's rows from the local database. It is assigned on the database
     * executor thread and stays null until the first load there finishes.
     */
    ListView listView;  EditText messageField;  Adapter adapter; ArrayList<ChatMessage> localList;
    /**
     * dataList is the ordered, labelled list the adapter copies from. tempDataList keeps the
     * server rows plus the live rows added by addItem, and refreshChatList rebuilds from it. dates
     * holds each day label already given to a row, so later rows of the same day get an empty
     * label.
     */
    ArrayList<JSONObject> dataList = new ArrayList<>();   ArrayList<JSONObject> tempDataList = new ArrayList<>(); ArrayList<String> dates = new ArrayList<>();
    /**
     * Index 0 holds the single placeholder attachment created in onCreate; uploadImage and its
     * callback read and update only that entry.
     */
    ArrayList<Attachment> attachments = new ArrayList<>();
    int chatMemberCount = 2;
    /**
     * lastTypedEnd marks when the last typing pause was published. A keystroke publishes a start
     * signal only if at least one whole second has passed since then.
     */
    Date lastTyped = new Date(); Date lastTypedEnd = new Date();
    /**
     * Timer for the typing pause. Each keystroke clears all of its pending callbacks and posts a
     * new one, and onDestroy clears it as well.
     */
    Handler handler = new Handler();
    /**
     * True from a published "typing true" until personTypingIdle publishes false, so a burst of
     * keystrokes sends a single start signal.
     */
    boolean personAlreadyTyping = false;
    boolean isVisible = false;
    /**
     * Blocks repeat taps on the call button for four seconds after each accepted tap.
     */
    boolean pressedCall = false;
    /**
     * Set by confirmChannelSetup; once it is true, setupChannel returns without subscribing again.
     */
    public boolean setupChannels = false;
    // The room channel and the listeners this screen added to it, so that the same ones can be
    // removed again.
    Channel roomChannel; Channel.MessageListener roomListener; Presence.PresenceListener enterListener, leaveListener;

    /**
     * Uses the listener references saved by confirmChannelSetup. Before the first setup,
     * roomChannel is null and nothing is removed.
     */
    private void removeRoomListeners() {
        if (roomChannel != null) {
            roomChannel.unsubscribe(roomListener);
            roomChannel.presence.unsubscribe(Action.enter, enterListener);
            roomChannel.presence.unsubscribe(Action.leave, leaveListener);
        }
    }

    /**
     * Writes the picked bitmap as a PNG file in the cache directory and uploads it; a result that
     * carries an error is ignored.
     */
    @Override
    public void onPickResult(PickResult r) {
        if (r.getError() == null) {
            // The name uses a number from 0 to 200, for example image42.png. Two picks that draw
            // the same number reuse the same file, and the stream overwrites its contents.
            Random random = new Random();int rndInt = random.nextInt(201) + 0;
            File chatPhoto = new File(getCacheDir(), "image" + rndInt + ".png");
            try { chatPhoto.createNewFile(); } catch (IOException e) { e.printStackTrace(); }

            Bitmap bitmap = r.getBitmap();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
            byte[] bitmapdata = bos.toByteArray();

            FileOutputStream fos = null;
            try { fos = new FileOutputStream(chatPhoto); } catch (FileNotFoundException e) { e.printStackTrace(); }
            try { fos.write(bitmapdata); fos.flush(); fos.close(); } catch (IOException e) { e.printStackTrace(); }

            this.uploadImage(chatPhoto.getPath());
        }
    }

    /**
     * Tells the server the room has been read; for "room:12" it posts to
     * "chat/12/messages/mark-read". It runs after a successful room check and again in onDestroy.
     * The response is only logged and failures are ignored.
     */
    private void markRead() {
        RequestParams rp = new RequestParams();
        String urlString = "chat/" + this.chatRoom.replaceAll("room:", "")+"/messages/mark-read";
        ARHTTPClient.post(urlString, rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp",response.toString());
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });
    }

    /**
     * Expects the intent to carry a "room" extra. It registers this screen in dataSingleton,
     * starts loading the local rows, wires the input field and buttons, and builds the adapter
     * before starting the network and realtime setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Bundle bundle = getIntent().getExtras();
        this.chatRoom = bundle.getString("room");

        dataSingleton.getInstance().chatActivity = this;

        // Started before the HTTP requests so that localList may already be loaded when getChatLog
        // merges it. If it is not loaded yet, those rows are left out until the next refresh.
        this.initLocalDB();

        messageField = (EditText) findViewById(R.id.chat);
        messageField.setImeOptions(EditorInfo.IME_ACTION_SEND);
        messageField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        messageField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event of Enter is consumed. The field is cleared and the
                // keyboard hidden even when the text is empty, and empty text is not sent.
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // When connected, the text is published live and the typing label may be
                    // cleared. Otherwise the user sees the no-network dialog, and publishMessage
                    // stores the text in the local database instead of publishing it.
                    if(dataSingleton.getInstance().isAblyConnected){
                        String chat = messageField.getText().toString();
                        messageField.setText("");
                        hideKeyboard();
                        if (!chat.isEmpty()) {
                            publishMessage(chat);
                            checkOnlineMembers();
                        }
                    } else {
                        simpleDialog(getString(R.string.no_network_try_again));
                        hideKeyboard();
                        String chat = messageField.getText().toString();
                        messageField.setText("");
                        if (!chat.isEmpty()) {
                            publishMessage(chat);
                        }
                    }

                    return true;
                }
                return false;
            }
        });

        messageField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            // Example: the previous pause was published 10 s ago, so the first keystroke publishes
            // "typing true". Keys at 0.5 s and 1.5 s each restart the 2 s timer, and at 3.5 s
            // personTypingIdle publishes false. A keystroke at 4.2 s is 0 whole seconds after that
            // pause, so no new start signal goes out, but its timer still ends with another false.
            @Override
            public void afterTextChanged(Editable s) {
                lastTyped = new Date();
                long elapsedMillis = lastTyped.getTime() - lastTypedEnd.getTime();
                // toSeconds truncates, so 1999 ms counts as 1 second and 999 ms as 0.
                long seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis);

                if( seconds >= 1 ){
                    if( personAlreadyTyping == false ){
                        personAlreadyTyping = true;
                        publishPersonIsTyping( true );
                        lastTyped = new Date();
                    }
                }

                if( handler != null){
                    // Removes every pending callback on this handler, so only the timer from the
                    // latest keystroke survives.
                    handler.removeCallbacksAndMessages(null);
                }
                handler.postDelayed(new Runnable() {
                    public void run() {
                        personTypingIdle();
                    }
                }, 2 * 1000 );
            }
        });

        findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // Builds the invite list from chatUsers. It leaves out the current HCP (type "hcp" with
        // the current id) and keeps everyone else, including other HCPs. A user with a missing
        // field throws before it is added and is skipped, along with its type check. hideAddTag
        // ends false only if some listed user's type contains "pat".
        findViewById(R.id.head_call).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if( pressedCall ){
                    return;
                }
                pressedCall = true;
                // Re-enables the button after 4000 ms, whatever the outcome of the invite.
                new Handler().postDelayed(new Runnable() {
                    public void run() { pressedCall = false; }
                }, 4000);

                ArrayList<Map<String, Object>> parsedArrayList = new ArrayList<Map<String, Object>>();
                dataSingleton.getInstance().hideAddTag = true;
                for (int i = 0; i < dataSingleton.getInstance().chatUsers.size(); i++) {
                    Map<String, Object> patientMap = new HashMap<>();
                    JSONObject chatUser = dataSingleton.getInstance().chatUsers.get(i);
                    String id = ""; String name = ""; String userType = "";
                    try {
                        id = chatUser.getString("user_id");
                        JSONObject rec = chatUser.getJSONObject("record");
                        name = rec.getString("name");
                        userType = chatUser.getString("user_type");

                        if( userType.equalsIgnoreCase("hcp") && id.equalsIgnoreCase(dataSingleton.getInstance().currentHCP.id) ){
                            //NOT OKAY, DO NOT ADD!
                        } else {
                            patientMap.put("id", id);
                            patientMap.put("name", name);
                            patientMap.put("type", userType);
                            parsedArrayList.add(patientMap);
                        }

                        if( userType.toLowerCase().contains("pat") ){
                            dataSingleton.getInstance().hideAddTag = false;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                dataSingleton.getInstance().calledFromThisDevice = true;
                dataSingleton.getInstance().madeOutgoingCall = false;
                dataSingleton.getInstance().publishInvite( parsedArrayList );
            }
        });
        listView = (ListView) findViewById(R.id.listView);

        // Opens the image picker with a maximum size of 500 and flipping enabled. A pick comes
        // back through onPickResult; a cancel does nothing.
        findViewById(R.id.upload).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            PickSetup setup = new PickSetup();
            setup.setMaxSize(500);
            setup.setFlip(true);
            PickImageDialog.build(setup).setOnPickCancel(new IPickCancel() {
                @Override
                public void onCancelClick() { }
            }).show(ChatActivity.this);
        }});

        // The placeholder at index 0 has to exist before any upload, because uploadImage and its
        // callback always use attachments.get(0).
        Attachment attTemp = new Attachment();   attTemp.setFileTitle(""); attTemp.setFileSubtitle("");
        attTemp.setType(Attachment.Type.CHAT);   attachments.add(attTemp);

        // Must run after listView is found and before baseInit. The HTTP and realtime callbacks
        // end in sortArray or addItem, and both use adapter.
        this.setupViews();

        this.baseInit();

        // Replaces any earlier connection callback held by dataSingleton; this screen only logs
        // the changes.
        dataSingleton.getInstance().ablyInterface = new dataSingleton.AblyInterface() {
            @Override public void disconnected() { Log.w("ablyinterface", "disconnected"); }
            @Override public void connected() {  Log.w("ablyinterface", "connected"); }
        };
    }

    /**
     * Runs the query on the database executor, off the UI thread, and assigns localList there. The
     * cast expects the DAO to return an ArrayList.
     */
    private void initLocalDB(){
        final ChatMessageDao chatDao = AppDatabase.getInstance(Global.getInstance()).chatMessageDao();
        AppDatabase.databaseWriteExecutor.execute(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                localList = (ArrayList<ChatMessage>) chatDao.getAllChatData(chatRoom);
            }
        });
    }

    /**
     * Starts the access check and the realtime setup. setupChannel returns early if the channel is
     * already set up or the connection is down.
     */
    public void baseInit(){
        this.getChatRoom();  this.setupChannel();
    }

    /**
     * Only a "success" result starts loading messages and users and marking the room read. A
     * missing "result" key leaves result empty, which closes the screen the same way a refusal
     * does. Failures of the request itself change nothing, so the screen stays open with an empty
     * list.
     */
    private void getChatRoom(){
        RequestParams rp = new RequestParams(); 
        String urlString = "chat/" + this.chatRoom.replaceAll("room:", "");
        ARHTTPClient.get(urlString, rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp",response.toString());
                String result = "";
                try { result = response.getString("result");
                } catch (JSONException e) { e.printStackTrace(); }

                if(result.equalsIgnoreCase("success")){
                    getChatLog();
                    getChatUsers();
                    markRead();
                } else {
                    Toast.makeText(ChatActivity.this, "You do not have access to this chat room", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) { }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) { }
        });
    }

    /**
     * Runs after a live send. When dataSingleton lists no HCP online, the typing label is cleared
     * after five seconds; otherwise it is cleared at once.
     */
    private void checkOnlineMembers(){
        if (dataSingleton.getInstance().chatHCPSOnline.size() == 0) {
            List<String> nameArray = new ArrayList<String>();
            for (JSONObject item: dataSingleton.getInstance().chatUsers) {
                try {
                    String name="", userType=item.getString("user_type");
                    if( userType.equalsIgnoreCase("hcp") ){
                        JSONObject rec = item.getJSONObject("record");
                        name = rec.getString("name");
                        nameArray.add(name);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String names = TextUtils.join(", ", nameArray);
            int memberCount = dataSingleton.getInstance().chatHCPSOnline.size();

            // Posted to the main looper because the delayed runnable changes a view.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    TextView typing = (TextView) findViewById(R.id.typing);
                    typing.setText("");
                }
            }, 5000);
        } else {
            TextView typing = (TextView) findViewById(R.id.typing);
            typing.setText("");
        }
    }

    /**
     * Ends a typing burst. It cancels the pending timer, records the pause time that
     * afterTextChanged measures from, and publishes "typing false" so the start signal can fire
     * again later.
     */
    private void personTypingIdle(){
        if( handler != null){
            handler.removeCallbacksAndMessages(null);
        }
        lastTypedEnd = new Date();
        personAlreadyTyping = false;
        this.publishPersonIsTyping( false );
    }

    /**
     * Sends a "typing" event through channelPublish with the HCP as user, the time in seconds, and
     * the flag as value. The room listener in confirmChannelSetup reads this same shape and drops
     * signals whose user id is the receiver's own. currentHCP.id must parse as an integer.
     */
    private void publishPersonIsTyping( boolean typing){
        Map<String, Object> signalMessage = new HashMap<String, Object>();
        Map<String, Object> messageContent = new HashMap<String, Object>();
        Map<String, Object> messageUser = new HashMap<String, Object>();

        messageUser.put("id", Integer.parseInt(dataSingleton.getInstance().currentHCP.id));
        messageUser.put("name", dataSingleton.getInstance().currentHCP.name);
        messageUser.put("type", "hcp");

        // Whole seconds since the Unix epoch; for example, 1234567 ms gives 1234.
        messageContent.put("timestamp", System.currentTimeMillis() / 1000L);
        messageContent.put("type", "typing");
        messageContent.put("user", messageUser);
        messageContent.put("value", typing);

        signalMessage.put("type", "chat");
        signalMessage.put("room", this.chatRoom);
        signalMessage.put("body", messageContent);

        try {
            dataSingleton.getInstance().channelPublish.publish("typing", dataSingleton.getInstance().encodeHash(signalMessage) );
        } catch (AblyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the same request as getChatRoom, replaces dataSingleton.chatUsers with
     * data.chat_room.users, then updates the title. If a JSON error stops the loop partway, the
     * list keeps the users read so far. It also runs from onResume, so the count is refreshed each
     * time the screen returns.
     */
    private void getChatUsers(){
        RequestParams rp = new RequestParams();
        String urlString = "chat/" + this.chatRoom.replaceAll("room:", "");
        ARHTTPClient.get(urlString, rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp",response.toString());
                String result="";
                try { result = response.getString("result");
                } catch (JSONException e) { e.printStackTrace(); }

                if(result.equalsIgnoreCase("success")) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        JSONObject chatObj = data.getJSONObject("chat_room");
                        JSONArray chatArr = chatObj.getJSONArray("users");

                        // Clearing first means a user who left the room does not remain in the
                        // shared list.
                        dataSingleton.getInstance().chatUsers.clear();
                        for( int i=0; i<chatArr.length(); i++){
                            dataSingleton.getInstance().chatUsers.add(chatArr.getJSONObject(i));
                            JSONObject item = chatArr.getJSONObject(i);
                            JSONObject record = item.getJSONObject("record");

                            String userId = record.getString("id");
                            String owner = item.getString("owner");

                            if( item.getString("owner").equalsIgnoreCase("hcp") && userId.equalsIgnoreCase(dataSingleton.getInstance().currentHCP.id)){

                            }
                        }
                    } catch (JSONException e) { e.printStackTrace(); }

                    handleNavTitle();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) { }
        });
    }

    /**
     * Request 55 is the people screen opened from the title; when it returns RESULT_OK, this chat
     * closes too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if( requestCode == 55 && resultCode == RESULT_OK ){
            finish();
        }
    }

    /**
     * The title counts every user in chatUsers, online or not: one gives "1 person", three gives
     * "3 people" and none gives "0 people". The two click listeners are set again on each call,
     * replacing the earlier ones. Called after getChatUsers and after updateMembers.
     */
    void handleNavTitle(){
        if(dataSingleton.getInstance().chatUsers.size()==1){
            ((TextView) findViewById(R.id.head_text)).setText( "1 person" );
        } else {
            ((TextView) findViewById(R.id.head_text)).setText( dataSingleton.getInstance().chatUsers.size() + " people" );
        }

        findViewById(R.id.head_text).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ChatActivity.this, ChatPeopleActivity.class);
                i.putExtra("room", chatRoom);
                startActivityForResult( i, 55);
            }
        });

        findViewById(R.id.doctor).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ChatActivity.this, SelectHcpActivity.class);
                i.putExtra("room", chatRoom);
                startActivity( i );
            }
        });
    }

    /**
     * isVisible is true only between onResume and onPause.
     */
    @Override protected void onPause() {
        super.onPause(); this.isVisible = false;
    }

    /**
     * updateBanner is inherited from BaseActivity; the member list is fetched again on every
     * resume.
     */
    @Override protected void onResume() {
        super.onResume(); this.isVisible = true;
        this.updateBanner();  getChatUsers();
    }

    /**
     * Posts the file as "file" with is_temp false to the "file" endpoint while the progress
     * indicator shows. On success, the returned file id and a name such as "chat_file_1000.jpeg"
     * (for Unix second 1000) are stored in attachment 0 and published. A response without
     * data.file clears the path and the name instead.
     */
    public void uploadImage(String filePath){
        this.showIndicator();
        RequestParams rp = new RequestParams();
        File tempImage = new File(filePath);
        try {
            rp.put("file", new File(filePath), "image/jpeg");
            rp.put("is_temp", false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Marked as uploading before the request starts; the success callback clears the mark and
        // sets hasAttachment.
        attachments.get(0).setUploading(true);
        String urlString = "file";
        ARHTTPClient.post(urlString, rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                hideIndicator();
                attachments.get(0).setUploading(false);
                attachments.get(0).setHasAttachment(true);
                try {
                    JSONObject data = response.getJSONObject("data");
                    JSONObject file = data.getJSONObject("file");
                    long unixTime = System.currentTimeMillis() / 1000L;

                    attachments.get(0).setFilePath(file.getString("id"));
                    attachments.get(0).setFileName("chat_file_" + unixTime+".jpeg");

                    publishAttachment(attachments.get(0).getFilePath(), attachments.get(0).getFileName() );
                } catch (JSONException e) {
                    e.printStackTrace();
                    attachments.get(0).setFilePath("");
                    attachments.get(0).setFileName("");
                }

                Log.w("rsp", response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });
    }

    /**
     * Marks the room read one last time, unregisters this screen from dataSingleton, and stops the
     * typing timer before leaving presence.
     */
    @Override protected void onDestroy() { super.onDestroy(); this.markRead();

        dataSingleton.getInstance().chatActivity = null;
        if( handler != null){
            handler.removeCallbacksAndMessages(null);
        }
        if( dataSingleton.getInstance().startedChatFromWaitingRoom ){
            dataSingleton.getInstance().startedChatFromWaitingRoom = false;
        }
        // The room channel outlives this screen: its listeners are removed so that it no longer
        // calls into a closed screen.
        removeRoomListeners();

        // channelRoom is cleared in both the success and the error callback of the leave, so it
        // ends up null either way.
        if (dataSingleton.getInstance().channelRoom != null) {
            try {
                dataSingleton.getInstance().channelRoom.presence.leave(new CompletionListener() { @Override
                    public void onSuccess() {
                        dataSingleton.getInstance().channelRoom = null;
                    } @Override
                    public void onError(ErrorInfo reason) { dataSingleton.getInstance().channelRoom = null; }
                });
            } catch (AblyException e) { e.printStackTrace(); }
        }

    }

    /**
     * Works only while connected; an attachment picked offline is neither published nor stored
     * locally. It publishes a "message" event whose body type is "file", holding the file id, the
     * type "image" and the file name as value. fileId must parse as an integer. The room listener
     * turns any body carrying a file into a row of type "file".
     */
    private void publishAttachment(String fileId, String fileName){
        if(dataSingleton.getInstance().isAblyConnected){
            Map<String, Object> signalMessage = new HashMap<String, Object>();
            Map<String, Object> messageContent = new HashMap<String, Object>();
            Map<String, Object> messageUser = new HashMap<String, Object>();
            Map<String, Object> messageFile = new HashMap<String, Object>();

            messageUser.put("id", Integer.parseInt(dataSingleton.getInstance().currentHCP.id));
            messageUser.put("name", dataSingleton.getInstance().currentHCP.name);
            messageUser.put("type", "hcp");

            messageFile.put("id", Integer.parseInt(fileId));
            messageFile.put("type", "image");

            messageContent.put("timestamp", System.currentTimeMillis() / 1000L);
            messageContent.put("type", "file");
            messageContent.put("file", messageFile);
            messageContent.put("value", fileName);
            messageContent.put("user", messageUser);

            signalMessage.put("type", "chat");
            signalMessage.put("room", this.chatRoom);
            signalMessage.put("body", messageContent);

        try {
            dataSingleton.getInstance().channelPublish.publish("message", dataSingleton.getInstance().encodeHash(signalMessage) );
        } catch (AblyException e) {
            e.printStackTrace();
        }
        }
    }

    /**
     * Subscribes to the room channel and enters its presence with this user's presence data. The
     * member lists are refreshed after a successful enter and on every later enter or leave event.
     */
    void confirmChannelSetup(){
        setupChannels = true;

        // Listens on the room's own channel, while outgoing messages are published through
        // channelPublish. Listeners from an earlier setup (a reconnect on the same client) are
        // removed first, so each event is handled once.
        removeRoomListeners();
        // The same channel is kept in roomChannel, which removeRoomListeners uses, and in
        // dataSingleton.channelRoom, which updateMembers and onDestroy use.
        roomChannel = dataSingleton.getInstance().channelRoom = dataSingleton.getInstance().client.channels.get( this.chatRoom );
        try {
            dataSingleton.getInstance().channelRoom.subscribe(roomListener = new Channel.MessageListener() { @Override
                public void onMessage(Message message) {
                    Log.w("new Message", message.name);
                    String event = message.name;

                    // Event names are matched with contains, so any name holding "typing" takes
                    // this branch before the "message" test.
                    if(event.contains("typing")){
                        try {
                            JSONObject data = new JSONObject(message.data.toString());
                            JSONObject body = data.getJSONObject("body");
                            JSONObject user = body.getJSONObject("user");
                            String name = user.getString("name");
                            boolean typing = body.getBoolean("value");
                            int userId = user.getInt("id");

                            // Drops this user's own typing signal, compared by numeric id.
                            if(Integer.parseInt(dataSingleton.getInstance().currentHCP.id) == userId ) return;

                            // The listener runs on the realtime library's thread, so the label is
                            // changed on the UI thread.
                            runOnUiThread(new Runnable() { public void run() {
                                if( typing ){
                                    ((TextView) findViewById(R.id.typing)).setText(name + " is typing...");
                                } else {
                                    ((TextView) findViewById(R.id.typing)).setText("");
                                }
                            } });
                        } catch (JSONException e) { e.printStackTrace(); }

                    } else if(event.contains("message")) {
                        // These start empty so that a missing part can be detected. A plain text
                        // body has no "file" object, so getJSONObject throws after data, body and
                        // user are set. file then stays empty, and the row is built as text.
                        JSONObject data = new JSONObject();
                        JSONObject body = new JSONObject();
                        JSONObject user = new JSONObject();
                        JSONObject file = new JSONObject();
                        try {
                            data = new JSONObject(message.data.toString());
                            body = data.getJSONObject("body");
                            user = body.getJSONObject("user");
                            file = body.getJSONObject("file");
                        } catch (JSONException e) { e.printStackTrace(); }

                        try {
                            // A body without "timestamp", "message_id", the user fields or "value"
                            // throws here, and the message is dropped.
                            Long timestamp = body.getLong("timestamp");
                            int messageId = body.getInt("message_id");

                            int userId = user.getInt("id");
                            String name = user.getString("name");
                            String userType = user.getString("type");
                            String messageStr = body.getString("value");
                            com.zalvalor.freestate.models.ChatMessage cm = new com.zalvalor.freestate.models.ChatMessage();
                            // Labels use the HCP's time zone, as sortArray does: a day label such
                            // as "MMMM dd, yyyy" and an hour label such as "3:05PM" followed by
                            // the zone.
                            TimeZone timeZone = TimeZone.getTimeZone(dataSingleton.getInstance().currentHCP.timezone);
                            Date date = new Date(timestamp * 1000L);

                            SimpleDateFormat dayFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
                            dayFormat.setTimeZone(timeZone);
                            String dayFormatted = dayFormat.format(date);

                            SimpleDateFormat hourFormat = new SimpleDateFormat("h:mma z", Locale.US);
                            hourFormat.setTimeZone(timeZone);
                            String hourFormatted = hourFormat.format(date);

                            // Shares dates with sortArray, so a live message shows the day header
                            // only if no row already listed has that day.
                            if (dates.contains(dayFormatted)) dayFormatted = "";
                            else dates.add(dayFormatted);
                            cm.setTimeformatted(dayFormatted);

                            //DURING ATTACHMENT
                            String fileId = "";
                            String fileType = "";
                            if (file.length() > 0) {
                                fileId = file.getString("id");
                                fileType = file.getString("type");
                            }

                            cm.setValue(messageStr);
                            cm.setTimestamp(""+timestamp);
                            cm.setHourformatted(hourFormatted);
                            cm.setUserId(""+userId);
                            cm.setUserName(name);
                            cm.setUserType(userType);
                            cm.setFileId(fileId);
                            cm.setFileType(fileType);
                            cm.setId(""+messageId);
                            cm.setRoom(chatRoom);
                            // The row type follows whether a file id is present; the click
                            // listener and getView both depend on this.
                            cm.setType(fileId.isEmpty() ? "message" : "file");
                            cm.setActive(1);

                            // Converted through Gson so that live rows carry the same keys that
                            // getView and the click listener parse back into the model.
                            Gson gson= new Gson();
                            try {
                                JSONObject jobj = new JSONObject(gson.toJson(cm));
                                addItem(jobj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } });

            // The member lists are refreshed only after the enter succeeds; an error is only
            // logged.
            dataSingleton.getInstance().channelRoom.presence.enter(dataSingleton.getInstance().encodeHash(dataSingleton.getInstance().presenseMessage()), new CompletionListener() {
                @Override public void onSuccess() { Log.w("connected", "a"); updateMembers(); } @Override
                public void onError(ErrorInfo reason) {
                    Log.w("connected", "a");
                }
            });

            // The enter and leave listeners are kept in fields so that removeRoomListeners can
            // remove these exact objects later.
            dataSingleton.getInstance().channelRoom.presence.subscribe(Action.enter, enterListener = new Presence.PresenceListener() { @Override
                public void onPresenceMessage(final PresenceMessage message) {
                    if (message.action == Action.enter) updateMembers();
                } });
            dataSingleton.getInstance().channelRoom.presence.subscribe(Action.leave, leaveListener = new Presence.PresenceListener() { @Override
                public void onPresenceMessage(final PresenceMessage message) {
                    if (message.action == Action.leave) updateMembers();
                } });
        } catch (AblyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns without doing anything once the channel is set up, and also while dataSingleton
     * reports no realtime connection.
     */
    public void setupChannel(){
        if(setupChannels == true) return;

        if(dataSingleton.getInstance().isAblyConnected){
            confirmChannelSetup();
        }
    }

    /**
     * Rebuilds both online lists from the presence set, using lower-cased client ids. "HCP-42"
     * becomes "42" in the HCP list, and "patient-7" becomes "7" in the patient list. Any id
     * without "patient" goes to the HCP list.
     */
    private void updateMembers() { if (dataSingleton.getInstance().channelRoom != null) {
        dataSingleton.getInstance().chatHCPSOnline.clear();
        dataSingleton.getInstance().chatPATSOnline.clear();

        try {
            PresenceMessage[] members = dataSingleton.getInstance().channelRoom.presence.get();
            // With no members, both lists stay cleared and the title is not refreshed.
            if(members==null || members.length==0) return;

            for( int i=0; i<members.length; i++){
                String item = members[i].clientId.toLowerCase();
                if( item.contains("patient") ){
                    item = item.replaceAll("patient-", "");
                    dataSingleton.getInstance().chatPATSOnline.add(item);
                } else {
                    item = item.replaceAll("hcp-", "");
                    dataSingleton.getInstance().chatHCPSOnline.add(item);
                }
            }
            Log.w("data", dataSingleton.getInstance().chatHCPSOnline.toString());
            Log.w("data", dataSingleton.getInstance().chatPATSOnline.toString());
        } catch (AblyException e) { e.printStackTrace(); }

        runOnUiThread(new Runnable() { public void run() { handleNavTitle(); } }); } }

    /**
     * Runs on the UI thread because the realtime listener calls it from another thread. A row
     * whose "id" matches, ignoring case, one already in the adapter is dropped, so a message
     * delivered twice is shown once.
     */
    private void addItem(final JSONObject obj) {
        runOnUiThread(new Runnable() { public void run() {
            boolean didFind = false;
            for (JSONObject item : adapter.data ) {
                String itemId = "";
                String objId = "";
                try {
                    itemId = item.getString("id");
                    objId = obj.getString("id");

                    Log.w("message", itemId + " " + objId );

                    if( !itemId.equalsIgnoreCase(objId) ){
                    } else {
                        didFind = true; break;
                    }

                } catch (JSONException e) { e.printStackTrace(); }
            }

            if( didFind == false ){
                if( !adapter.data.contains(obj)) {
                    // Kept with the server rows too, so that refreshChatList does not drop it.
                    tempDataList.add( obj );
                    adapter.addItem( obj );
                }
            }

        } }); }

    /**
     * Removes newline characters, so "a" newline "b" is sent as "ab". When connected, the text is
     * published as a "message" event; otherwise it is saved locally with the same seconds
     * timestamp.
     */
    private void publishMessage(String message) {
        Map<String, Object> signalMessage = new HashMap<String, Object>();
        Map<String, Object> messageContent = new HashMap<String, Object>();
        Map<String, Object> messageUser = new HashMap<String, Object>();

        messageUser.put("id", Integer.parseInt(dataSingleton.getInstance().currentHCP.id));
        messageUser.put("name", dataSingleton.getInstance().currentHCP.name);
        messageUser.put("type", "hcp");

        long timestamp = System.currentTimeMillis() / 1000L;
        // Both calls remove newline characters: the first matches the character itself, and the
        // second matches the regex escape for it.
        messageContent.put("timestamp", timestamp);  message = message.replaceAll("\n", ""); message = message.replaceAll("\\n","");
        messageContent.put("type", "message");
        messageContent.put("value", message);
        messageContent.put("user", messageUser);

        signalMessage.put("type", "chat");
        signalMessage.put("room", this.chatRoom);
        signalMessage.put("body", messageContent);

        if(dataSingleton.getInstance().isAblyConnected){
            try {
                dataSingleton.getInstance().channelPublish.publish("message", dataSingleton.getInstance().encodeHash(signalMessage));
            } catch (AblyException e) {
                e.printStackTrace();
            }
        } else {
            // Stored so that the row can be resent or deleted later from its buttons.
            saveChatLocalDatabase(timestamp, message);
        }
    }

    /**
     * Replaces both lists with data.chat_message, copies them into tempDataList as the base for
     * later refreshes, appends the local rows and labels everything. sortArray runs even if
     * parsing stopped partway, so whatever was read is still shown.
     */
    private void getChatLog() {
        RequestParams rp = new RequestParams();
        String urlString = "chat/" + this.chatRoom.replaceAll("room:", "") + "/messages";
        ARHTTPClient.get(urlString, rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp",response.toString());
                String result="";
                try { result = response.getString("result");
                } catch (JSONException e) { e.printStackTrace();}
                if(result.equalsIgnoreCase("success")) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray chatArr = data.getJSONArray("chat_message");
                        tempDataList.clear(); dataList.clear();
                        for( int i=0; i<chatArr.length(); i++){
                            dataList.add( chatArr.getJSONObject(i) );
                        }
                        tempDataList.addAll(dataList);
                        addLocalDatabaseMessage();
                    } catch (JSONException e) { e.printStackTrace();}
                    sortArray();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.w("rsp","");
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.w("rsp","");
            }
        });
    }

    /**
     * Keeps the order of dataList. It adds "hourformatted" to each row, and "timeformatted"
     * holding the day only on the first row of each day. Example: rows at 9:00 and 15:00 on one
     * day and 8:00 on the next get the first day's label, "", then the second day's label. dates
     * is rebuilt from scratch on each call.
     */
    private void sortArray(){
        ArrayList<JSONObject> tempList = new ArrayList<>();
        dates = new ArrayList<String>();

        for (JSONObject item : dataList) {
            try {
                // getLong also accepts a numeric string, so rows whose timestamp is stored as text
                // of digits are labelled too.
                Long timestamp = item.getLong("timestamp");
                TimeZone timeZone = TimeZone.getTimeZone(dataSingleton.getInstance().currentHCP.timezone);
                Date date = new Date(timestamp * 1000L);

                SimpleDateFormat dayFormat = new SimpleDateFormat("MMMM dd, yyyy",Locale.US);
                dayFormat.setTimeZone(timeZone);
                String dayFormatted = dayFormat.format(date);

                SimpleDateFormat hourFormat = new SimpleDateFormat("h:mma z",Locale.US);
                hourFormat.setTimeZone(timeZone);
                String hourFormatted = hourFormat.format(date);

                // put changes the JSONObject itself, which tempDataList shares, so its rows keep
                // these labels too.
                item.put("hourformatted", hourFormatted);
                if( dates.contains( dayFormatted )){
                    item.put("timeformatted", "");
                } else {
                    dates.add( dayFormatted );
                    item.put("timeformatted", dayFormatted);
                }
            } catch (JSONException e) { e.printStackTrace();}
            tempList.add(item);
        }
        // dataList becomes a new list here, which reloadAll relies on, because it clears its own
        // list before copying from dataList.
        dataList = tempList;

        runOnUiThread(new Runnable() { public void run() {
            adapter.reloadAll();
            // Scrolls to the end after each reload so the newest row is in view.
            listView.smoothScrollToPosition( adapter.getCount() );
        } });
    }

    /**
     * The adapter starts with dataList as its data. Later reloads copy into that first list,
     * because sortArray gives dataList a new list each time.
     */
    void setupViews(){
        adapter = new Adapter(this, R.layout.list_doctors_item, dataList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                JSONObject json = adapter.getItem(position);
                Gson gson= new Gson();
                // Only rows whose type is "file" open the viewer; a live attachment is stored as
                // "file" too.
                com.zalvalor.freestate.models.ChatMessage cm = gson.fromJson(json.toString(), com.zalvalor.freestate.models.ChatMessage.class);
                if(cm.getType().equalsIgnoreCase("file")){
                    Intent intent = new Intent( ChatActivity.this, PdfActivity.class );
                    intent.putExtra("file", cm.getFileId());
                    startActivity( intent );
                }
            }
        });
    }

    /**
     * Stores a message sent while offline. It then reloads localList on the executor thread and
     * rebuilds the list on the UI thread, in turn with the live rows that addItem adds there.
     */
    private void saveChatLocalDatabase( final long seconds, final String finalMessageStr ){
        final ChatMessageDao chatDao = AppDatabase.getInstance(Global.getInstance()).chatMessageDao();
        AppDatabase.databaseWriteExecutor.execute(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                ChatMessage chatMessage = new ChatMessage(0L, finalMessageStr,0,"","", chatRoom, ""+seconds,
                        "message", dataSingleton.getInstance().currentHCP.id, dataSingleton.getInstance().currentHCP.name, "hcp");
                chatDao.insert(chatMessage);
                localList.clear();
                localList = (ArrayList<ChatMessage>) chatDao.getAllChatData(chatRoom);
                runOnUiThread(new Runnable() { public void run() { refreshChatList(); } });
            }
        });
    }

    /**
     * Deletes the stored row whose id parses as a long, reloads localList on the executor, and
     * rebuilds the list on the UI thread, in the same way saveChatLocalDatabase does.
     */
    private void deleteChatLocalDB(final String id){
        final ChatMessageDao chatDao = AppDatabase.getInstance(Global.getInstance()).chatMessageDao();
        AppDatabase.databaseWriteExecutor.execute(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                chatDao.deleteChat(Long.parseLong(id));
                localList.clear();
                localList = (ArrayList<ChatMessage>) chatDao.getAllChatData(chatRoom);
                runOnUiThread(new Runnable() { public void run() { refreshChatList(); } });
            }
        });
    }

    /**
     * Called only while connected, so publishMessage sends the text live instead of storing it
     * again. The local copy is then deleted by its id, and that deletion's refresh removes its
     * row.
     */
    private void sendLocalChatToServer(com.zalvalor.freestate.models.ChatMessage msg){
        publishMessage(msg.getValue());
        deleteChatLocalDB(msg.getId());
    }

    /**
     * Appends each local row, converted to JSON through Gson, after the rows already in dataList.
     * A null or empty localList adds nothing, and a JSON error stops at that row.
     */
    private void addLocalDatabaseMessage(){
        try {
            if( localList != null ){
                if( localList.size()>0 ){
                    Gson gson= new Gson();
                    for (int a =0; a<localList.size(); a++ ) {
                        String json = gson.toJson(localList.get(a));
                        JSONObject obj = new JSONObject(json);
                        dataList.add( obj );
                    }
                }
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds from tempDataList (server rows and live rows) plus the current localList, so the
     * list reflects local inserts and deletes without fetching the server log again.
     */
    private void refreshChatList(){
        dataList.clear();  dataList.addAll(tempDataList);
        addLocalDatabaseMessage();  sortArray();
    }
        //CUSTOM CLASSES

    public class Adapter extends ArrayAdapter<JSONObject> {
        /**
         * As an inner class, the adapter reaches listView, dataList and the activity's local
         * database methods. Each getView call inflates a fresh row from one of two layouts, chosen
         * by whether the row has a file id.
         */
        Context context;
        /**
         * data is the list passed to the constructor, which ArrayAdapter also counts and reads
         * from.
         */
        int LayoutResourceId; ArrayList<JSONObject> data = null; ImageLoader imageLoader = ImageLoader.getInstance();

        public Adapter(Context context, int layoutResourceId, ArrayList<JSONObject> data) {
            super(context, layoutResourceId, data);
            this.context = context;  this.LayoutResourceId = layoutResourceId;  this.data = data;
        }

        /**
         * A second duplicate check by id. Rows already in data that have an empty id never count
         * as a match. A new row is appended and the list scrolls to its end.
         */
        public void addItem( JSONObject item ){
            boolean didFind = false;
            for (JSONObject jobj : data ) {
                String itemId = ""; String objId = "";
                try {
                    itemId = jobj.getString("id");
                    objId = item.getString("id");

                    if(itemId.isEmpty()) continue;
                    if( !itemId.equalsIgnoreCase(objId) ){
                    } else {
                        didFind = true;
                        break;
                    }

                } catch (JSONException e) { e.printStackTrace(); }
            }

            if( didFind == false ){
                data.add(item);
                this.notifyDataSetChanged();
                listView.smoothScrollToPosition( data.size() );
            }
        }

        public int getTotal(){
            return data.size();
        }

        /**
         * Copies the current dataList into the adapter's own list and redraws.
         */
        public void reloadAll(){
            data.clear(); data.addAll(dataList);
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row reaching this point has gone through sortArray or the live message path,
            // which set both label fields read below.
            JSONObject message = data.get(position);
            Gson gson= new Gson();
            com.zalvalor.freestate.models.ChatMessage cm = gson.fromJson(message.toString(), com.zalvalor.freestate.models.ChatMessage.class);
            String fileId = cm.getFileId();

            // A null or empty file id means a text row, which is handled after this block.
            if( fileId != null ){
                if( fileId.length() > 0){
                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    View row = inflater.inflate(R.layout.list_chat_attachment_item, parent, false);

                    LinearLayout chat1View = row.findViewById(R.id.chat1view);   LinearLayout chat2View = row.findViewById(R.id.chat2view);
                    TextView chat1Title = row.findViewById(R.id.chat1title);     TextView chat2Title = row.findViewById(R.id.chat2title);

                    TextView leftFile1 = row.findViewById(R.id.leftfile1);       TextView leftFile2 = row.findViewById(R.id.leftfile2);
                    TextView rightFile1 = row.findViewById(R.id.rightfile1);     TextView rightFile2 = row.findViewById(R.id.rightfile2);

                    TextView date = row.findViewById(R.id.date);

                    String timeformatted = cm.getTimeformatted();
                    String hourformatted = cm.getHourformatted();

                    if (!timeformatted.isEmpty()) {
                        date.setText(timeformatted);
                        date.setVisibility(View.VISIBLE);
                    } else {
                        date.setVisibility(View.GONE);
                    }

                    // Patients always go on the left. A non-patient whose id equals the current
                    // HCP's id goes on the right, and anyone else goes on the left. For example,
                    // type "hcp" with id "5" when the current id is "5" goes right, while type
                    // "patient" with id "5" goes left.
                    int showLeft = 1;
                    String userId = cm.getUserId();
                    String userType = cm.getUserType();
                    if (userType.contains("patient")) {
                        showLeft = 1;
                    } else if (userId.equalsIgnoreCase(dataSingleton.getInstance().currentHCP.id)) {
                        showLeft = 0;
                    } else {
                        showLeft = 1;
                    }

                    // Neither title is used in the attachment layout; the hour and the name go in
                    // leftFile2 or rightFile2 instead.
                    chat1Title.setVisibility(View.GONE); chat2Title.setVisibility(View.GONE);

                    if (showLeft != 0) {
                        chat2View.setVisibility(View.GONE); chat1View.setVisibility(View.GONE);
                        row.findViewById(R.id.chat1view).setVisibility(View.VISIBLE);  row.findViewById(R.id.chat2view).setVisibility(View.GONE);

                        leftFile1.setText(cm.getValue());
                        // Non-patient names get a "Dr. " prefix. The hour and the name are built
                        // as HTML, so the name shows in bold in the given colour.
                        if (userType.contains("patient")) { leftFile2.setText( Html.fromHtml(hourformatted + " <b><strong><font color='#474747'>"+ cm.getUserName() + "</font></strong></b>") );
                        } else { leftFile2.setText( Html.fromHtml(hourformatted + " <b><strong><font color='#474747'>Dr. "+ cm.getUserName() + "</font></strong></b>")); }
                    } else {
                        chat1View.setVisibility(View.GONE); chat2View.setVisibility(View.VISIBLE);
                        row.findViewById(R.id.chat1view).setVisibility(View.GONE); row.findViewById(R.id.chat2view).setVisibility(View.VISIBLE);

                        rightFile1.setText(cm.getValue());
                        rightFile2.setText(hourformatted);
                    }
                    return row;
                }
            }

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            View row = inflater.inflate(R.layout.list_chat_item, parent, false);

            TextView chat1 = row.findViewById(R.id.chat1);      TextView chat2 = row.findViewById(R.id.chat2);
            TextView chat1Title = row.findViewById(R.id.chat1title); TextView chat2Title = row.findViewById(R.id.chat2title);
            TextView date = row.findViewById(R.id.date);

            ImageView ivResend = row.findViewById(R.id.ivResend);
            ImageView ivDelete = row.findViewById(R.id.ivDelete);

            String timeformatted = cm.getTimeformatted();
            String hourformatted = cm.getHourformatted();
            if (!timeformatted.isEmpty()) {
                date.setText(timeformatted);
                date.setVisibility(View.VISIBLE);
            } else {
                date.setVisibility(View.GONE);
            }

            // Same side rule as in the attachment branch above.
            int showLeft = 1;
            String userId = cm.getUserId();
            String userType = cm.getUserType();
            if (userType.contains("patient")) {
                showLeft = 1;
            } else if (userId.equalsIgnoreCase(dataSingleton.getInstance().currentHCP.id)) {
                showLeft = 0;
            } else {
                showLeft = 1;
            }

            if (showLeft == 0) {
                chat1.setVisibility(View.INVISIBLE); chat1Title.setVisibility(View.GONE);
                chat2.setVisibility(View.VISIBLE);   chat2Title.setVisibility(View.VISIBLE);
                chat2.setText(cm.getValue());        chat2Title.setText(cm.getHourformatted());

                row.findViewById(R.id.chat1view).setVisibility(View.INVISIBLE);  row.findViewById(R.id.chat2view).setVisibility(View.VISIBLE);
                // Rows with active 0 get resend and delete buttons; both act on the locally stored
                // copy that has this row's id.
                if(cm.getActive() == 0){
                    ivResend.setVisibility(View.VISIBLE);
                    ivDelete.setVisibility(View.VISIBLE);
                } else {
                    ivResend.setVisibility(View.GONE);
                    ivDelete.setVisibility(View.GONE);
                }

                // The listeners are set even when the buttons are hidden; a GONE view receives no
                // taps.
                ivDelete.setOnClickListener(view -> {
                    deleteChatLocalDB(cm.getId());
                });

                ivResend.setOnClickListener( view -> {
                    // While disconnected, a resend tap does nothing, so the row stays in the local
                    // database.
                    if(  dataSingleton.getInstance().isAblyConnected ){
                        sendLocalChatToServer(cm);
                    }
                });
            } else {
                // Other people's rows: the text goes on the left, under the hour and the sender's
                // name.
                chat2.setVisibility(View.INVISIBLE); chat2Title.setVisibility(View.GONE);
                chat1.setVisibility(View.VISIBLE);   chat1Title.setVisibility(View.VISIBLE);

                chat1.setText(cm.getValue());
                if (userType.contains("patient")) { chat1Title.setText( Html.fromHtml(hourformatted + " <b><strong><font color='#474747'>"+ cm.getUserName() + "</font></strong></b>") );
                } else { chat1Title.setText( Html.fromHtml(hourformatted + " <b><strong><font color='#474747'>Dr. "+ cm.getUserName() + "</font></strong></b>") ); }

                row.findViewById(R.id.chat1view).setVisibility(View.VISIBLE);  row.findViewById(R.id.chat2view).setVisibility(View.INVISIBLE);
            }
            return row;
        }
    }
}
