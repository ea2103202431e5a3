/*
 * Shows the members of one chat room and lets the current HCP leave the room or, as owner, remove
 * another HCP. On each resume getChatUsers fetches the room from the server and replaces the
 * shared dataSingleton chatUsers list. updateUI runs after each fetch and also every second from a
 * Handler loop. It rebuilds filteredUsers from chatUsers, sets the header title, sets the footer
 * buttons and decides ownership. Removing an HCP sends a DELETE request and then fetches the room
 * again. Leaving sends a DELETE for the current HCP, returns RESULT_OK and finishes.
 */
package com.zalvalor.freestate.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatPeopleActivity extends BaseActivity {

    /**
     * Backed by filteredUsers, so it only needs notifyDataSetChanged after updateUI rebuilds that
     * list in place.
     */
    Adapter adapter;
    /**
     * Room id with the "room:" prefix stripped; used in every server path and passed on to
     * SelectHcpActivity.
     */
    String room = "";

    /**
     * Rows shown in the list, cleared and refilled in place so the adapter keeps the same list
     * reference.
     */
    ArrayList<JSONObject> filteredUsers = new ArrayList<>();
    ListView listView;
    ViewGroup headerView;
    ViewGroup footerView;
    /**
     * Set by updateUI when the current HCP's own entry has owner "1". It hides the leave button
     * and is the only thing that enables removal by item click.
     */
    boolean isOwner=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_people);

        listView = findViewById(R.id.listView);
        LayoutInflater inflater = this.getLayoutInflater();
        // Passing listView as parent with attach false gives the header proper list layout params
        // without adding it twice.
        headerView = (ViewGroup)inflater.inflate(R.layout.list_chatpeople_header, this.listView, false);
        footerView = (ViewGroup)inflater.inflate(R.layout.list_chatpeople_footer, this.listView, false);
        // The header takes list position 0, which is why the item click handler reads
        // filteredUsers at position - 1; isSelectable false keeps header and footer clicks from
        // reaching that handler.
        listView.addHeaderView(headerView, null, false);
        listView.addFooterView(footerView, null, false);

        adapter = new Adapter(this, R.layout.list_chatpeople_item, this.filteredUsers);
        listView.setAdapter(adapter);

        room = getIntent().getStringExtra("room");
        // Example: an extra of "room:42" leaves room as "42".
        room = room.replaceAll("room:", "");

        findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatPeopleActivity.this.finish();
            }
        });

        // Self-rescheduling loop. Each tick only re-renders from the singleton, with no network
        // call, so changes that reach chatUsers or chatHCPSOnline show within about
        // UPDATE_INTERVAL ms. It starts here and is removed only in onDestroy, so it keeps running
        // while the activity is paused.
        mRepeatHandler = new Handler();
        mRepeatRunnable = new Runnable() {
            public void run() {
                updateUI();
                mRepeatHandler.postDelayed(mRepeatRunnable, UPDATE_INTERVAL);
            }
        };
        mRepeatHandler.postDelayed(mRepeatRunnable, UPDATE_INTERVAL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetching on every resume means that returning from SelectHcpActivity shows a newly
        // added HCP.
        getChatUsers();
    }

    /**
     * Counts every user in the room, including the current HCP and non-HCP entries, unlike
     * filteredUsers.
     */
    int countPeopleInChat() {
        return dataSingleton.getInstance().chatUsers.size();
    }

    /**
     * GET chat/<room>. Only a "result" of "success" replaces the list. A missing result leaves the
     * empty string, so nothing changes, and on failure the previous list stays on screen.
     */
    private void getChatUsers() {
        RequestParams params = new RequestParams();
        showIndicatorNew();
        ARHTTPClient.get("chat/" + room.replaceAll("room:",""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());

                hideIndicatorNew();
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (result.equalsIgnoreCase("success")) {

                    JSONArray chatUsers = null;
                    try {
                        chatUsers = response.getJSONObject("data").getJSONObject("chat_room").getJSONArray("users");
                        // Clearing comes after the users array is found, so a missing
                        // data.chat_room.users path keeps the old list. A bad element partway
                        // through leaves the entries added before it.
                        dataSingleton.getInstance().chatUsers.clear();
                        for (int i = 0; i < chatUsers.length(); i++) {
                            dataSingleton.getInstance().chatUsers.add(chatUsers.getJSONObject(i));
                        }
                        updateUI();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideIndicatorNew();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRepeatHandler.removeCallbacks(mRepeatRunnable);
    }

    private Runnable mRepeatRunnable;
    private Handler mRepeatHandler;

    static final int UPDATE_INTERVAL = 1000;

    /**
     * Sorts every chatUsers entry into one of three cases. An "hcp" entry other than the current
     * HCP is listed. The current HCP's own entry only decides isOwner. Any other entry supplies
     * the title name. Example: a non-HCP entry named A, an HCP B and the current HCP with owner
     * "1" give filteredUsers [B], the title "Chatting with\nA", isOwner true and a hidden leave
     * row.
     */
    public void updateUI() {

        filteredUsers.clear();
        // Reset on each pass so an ownership change on the server is reflected on the next render.
        isOwner=false;
        String firstDocName = "";
        String hcpName = "";
        for (JSONObject user : dataSingleton.getInstance().chatUsers) {
                try {
                    if (user.getString("user_type").equalsIgnoreCase("hcp")) {
                        String docName = user.getJSONObject("record").getString("name");
                        String docId = user.getJSONObject("record").getString("id");
                        String docOwner = user.getString("owner");

                        // Record ids are compared ignoring case against the logged-in HCP's id.
                        if (!docId.equalsIgnoreCase(dataSingleton.getInstance().currentHCP.id)) {
                            // Added only after name, id and owner all parsed, so an entry that
                            // fails parsing is never listed.
                            filteredUsers.add(user);
                            if (hcpName.isEmpty()) {
                                hcpName = user.getJSONObject("record").getString("name");
                            }
                        }
                        else {
                            // Owner is read as a string, and only "1" marks ownership.
                            if( docOwner.equalsIgnoreCase("1") ) {
                                isOwner=true;
                            }
                        }
                    } else {
                        // Each non-HCP entry overwrites this, so the last one in the array
                        // supplies the title.
                        firstDocName = user.getJSONObject("record").getString("name");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }

        // With no non-HCP entry, the title falls back to the first other HCP, for example
        // "Chatting with\nB".
        if (firstDocName.isEmpty() && !hcpName.isEmpty()) {
            firstDocName = hcpName;
        }

        TextView titleText = headerView.findViewById(R.id.title);
        titleText.setText("Chatting with\n" + firstDocName);

        // Bound again on every pass, each time replacing the previous listener with an identical
        // one.
        footerView.findViewById(R.id.adddoctor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatPeopleActivity.this, SelectHcpActivity.class);
                intent.putExtra("room", room);
                startActivity(intent);
            }
        });

        // Owners get no leave option, and non-owners get the leave row wired to the confirmation
        // dialog.
        if( isOwner ) {
            footerView.findViewById(R.id.leaveview).setVisibility(View.GONE);
        }
        else {
            footerView.findViewById(R.id.leaveview).setVisibility(View.VISIBLE);
            footerView.findViewById(R.id.leave).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmRemove();
                }
            });
        }

        adapter.notifyDataSetChanged();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if( !isOwner ) //We are not owner, so can't do anything
                    return;

                // Removal is offered only when the room holds more than two users in total. Three
                // users (the owner, one other HCP and one non-HCP) allow it, while two do not.
                if( countPeopleInChat()<=2 )
                    return;

                // Subtracts the header row. Example: tapping the first HCP row gives position 1
                // and index 0.
                JSONObject singleItem = filteredUsers.get(position - 1);
                final Dialog dialog = new Dialog(ChatPeopleActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The dialog is not cancelable while being built and becomes cancelable right
                // after show.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.custom_dialog2);

                TextView dia = (TextView) dialog.findViewById(R.id.txt_dia);
                dia.setText("ARE YOU SURE YOU WISH TO REMOVE THIS HCP FROM THE CHAT?");

                Button dialog_no_btn = (Button) dialog.findViewById(R.id.btn_no);
                dialog_no_btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                Button dialog_yes_btn = (Button) dialog.findViewById(R.id.btn_yes);
                dialog_yes_btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();

                        confirmRemoveHcp(singleItem);
                    }
                });
                // Copies the window's attributes and widens them to full width. They are applied
                // after show so the size takes effect on the displayed window.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.show();
                dialog.setCancelable(true);
                dialog.getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * DELETE chat/<room>/users/hcp/<id> with the JSON body {"type":"hcp","id":id}. If the record
     * id cannot be read, id is the empty string and the path ends in "/users/hcp/".
     */
    private void confirmRemoveHcp(JSONObject user) {
        JSONObject json = new JSONObject();
        String id;
        try {
            id = user.getJSONObject("record").getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
            id = "";
        }

        try {
            json.put("type", "hcp");
            json.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showIndicatorNew();

        ARHTTPClient.deleteWithJson("chat/" + room.replaceAll("room:","") + "/users/hcp/" + id, json, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                hideIndicatorNew();

                // Refetches instead of editing the list locally, so the screen shows the server's
                // membership.
                getChatUsers();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideIndicatorNew();
            }
        });

    }

    /**
     * Same dialog layout and sizing as the item-click removal, but its yes button removes the
     * current HCP.
     */
    private void confirmRemove() {
        final Dialog dialog = new Dialog(ChatPeopleActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog2);

        TextView dia = (TextView) dialog.findViewById(R.id.txt_dia);
        dia.setText("ARE YOU SURE YOU WISH TO REMOVE YOURSELF FROM THE CHAT?");

        Button dialog_no_btn = (Button) dialog.findViewById(R.id.btn_no);
        dialog_no_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button dialog_yes_btn = (Button) dialog.findViewById(R.id.btn_yes);
        dialog_yes_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                confirmRemoveSelf();
            }
        });
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);
    }

    private void confirmRemoveSelf() {
        JSONObject json = new JSONObject();

        try {
            json.put("type", "hcp");
            // The current HCP's own id goes in both the body and the path.
            json.put("id", dataSingleton.getInstance().currentHCP.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showIndicatorNew();
        String url = "chat/" + room.replaceAll("room:", "")+"/users/hcp/" + dataSingleton.getInstance().currentHCP.id;
        ARHTTPClient.deleteWithJson(url, json, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                hideIndicatorNew();
                // Returns the launching intent unchanged, so the caller gets its own "room" extra
                // back with RESULT_OK.
                setResult(RESULT_OK, getIntent());
                finish();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideIndicatorNew();
            }
        });
    }

    /**
     * Renders each filteredUsers entry as its record name plus an online or offline circle.
     */
    public class Adapter extends ArrayAdapter<JSONObject> {

        Context context;
        int LayoutResourceId;
        ArrayList<JSONObject> data = null;
        ImageLoader imageLoader = ImageLoader.getInstance();

        public Adapter(Context context, int LayoutResourceId, ArrayList<JSONObject> list) {
            super(context, LayoutResourceId, list);
            this.context = context;
            this.LayoutResourceId = LayoutResourceId;
            this.data = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final JSONObject singleItem = data.get(position);
            // Inflates a fresh row on every call instead of reusing convertView, so no state from
            // an earlier row carries over.
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.list_chatpeople_item, parent, false);

            TextView titleText = (TextView)convertView.findViewById(R.id.title);
            View circle = convertView.findViewById(R.id.circle);

            try {
                String name = singleItem.getJSONObject("record").getString("name");
                String id = singleItem.getJSONObject("record").getString("id");
                // A row is online when its record id is in the shared chatHCPSOnline collection.
                // The one-second updateUI loop refreshes these circles.
                if( dataSingleton.getInstance().chatHCPSOnline.contains(id) ) {
                    circle.setBackgroundResource(R.drawable.circleonline);
                }
                else {
                    circle.setBackgroundResource(R.drawable.circleoffline);
                }
                titleText.setText(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }
}
