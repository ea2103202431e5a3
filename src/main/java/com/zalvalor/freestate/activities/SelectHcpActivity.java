/*
 * Shows a searchable list of HCP records from the "hcp" endpoint and, on a tap, either publishes
 * an invite for that record through dataSingleton when a "channeluid" extra is present, or posts
 * it to the "chat/<room>/users" endpoint otherwise. onCreate reads the extras, wires the header
 * and adapter, runs the first fetch and starts a handler loop that calls updateUI every second
 * until onDestroy removes it. getHcps refills the hcps list that the adapter wraps, so the screen
 * shows the rows from the last successful response. The header's two toggles and the search box
 * pass the current myPractice value and search text into getHcps.
 */
package com.zalvalor.freestate.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectHcpActivity extends BaseActivity {

    Adapter adapter;
    EditText searchField;
    ListView listView;
    ViewGroup header;
    /**
     * The adapter keeps a reference to this same list, and getHcps changes its contents in place
     * before calling notifyDataSetChanged, so reassigning the field would leave the adapter
     * showing the old list.
     */
    ArrayList<JSONObject> hcps = new ArrayList<JSONObject>();

    /**
     * Sent as my_practice_only. toggle1 sets it to 1, the value the first fetch uses, and toggle2
     * sets it to 0.
     */
    int myPractice = 1;

    /**
     * Holds the "room" extra with every "room:" substring removed, so "room:42" becomes "42". It
     * is the middle part of the chat/<roomId>/users path.
     */
    String roomId = "";
    /**
     * When non-empty, a tap sends a session invite instead of calling the room endpoint.
     */
    String channelUid = "";

    /**
     * Milliseconds between runs of updateUI.
     */
    static final int UPDATE_INTERVAL = 1000;
    private Handler mRepeatHandler;
    private Runnable mRepeatRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_hcp);

        listView = (ListView) findViewById(R.id.listView);

        Intent intent = getIntent();
        roomId = intent.getStringExtra("room");

        channelUid = intent.getStringExtra("channeluid");

        // A missing extra is set to "" so the later concatenation cannot build the path
        // "chat/null/users".
        if (roomId != null && ! roomId.isEmpty()) {
            roomId = roomId.replaceAll("room:", "");
        }else{
            roomId = "";
        }

        header = (ViewGroup) getLayoutInflater().inflate(R.layout.list_selecthcp_header, listView, false);
        // Added before setAdapter, which older platform versions require for header views. The
        // false argument makes the header row unselectable.
        listView.addHeaderView(header, null, false);

        adapter = new Adapter(this,R.layout.list_selecthcp_item, hcps);
        listView.setAdapter(adapter);

        // Facility accounts get the toggle container hidden. Other accounts see it.
        if (dataSingleton.getInstance().currentHCP.isFacilityAccount()) {
            header.findViewById(R.id.toggle).setVisibility(View.GONE);
        }else{
            header.findViewById(R.id.toggle).setVisibility(View.VISIBLE);
        }

        searchField = (EditText) header.findViewById(R.id.searchfield);

        getSupportActionBar().hide();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Invite mode builds a one-member list of id/name/type maps, hands it to the
                // session, then closes. A record missing "id" or "name" throws before the publish,
                // so nothing is sent and the screen stays open.
                if (channelUid != null && ! channelUid.isEmpty()) {

                    // list positions are shifted by one because of the header view
                    JSONObject hcp = adapter.getItem(position-1);
                    try {
                        String uid = hcp.getString("id");
                        String username = hcp.getString("name");
                        ArrayList<Map<String,Object>> invited = new ArrayList<Map<String,Object>>();
                        Map<String, Object> member = new HashMap<String, Object>();
                        member.put("id", uid);
                        member.put("name", username);
                        member.put("type", "hcp");
                        invited.add(member);
                        dataSingleton.getInstance().publishInviteWithSession(invited, channelUid);

                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {

                    // Room mode posts {"type":"hcp","id":uid} to the room's users endpoint.
                    JSONObject item = new JSONObject();
                    String uid = "";
                    JSONObject hcp = adapter.getItem(position-1);
                    try {
                        uid = hcp.getString("id");
                        item.put("type", "hcp");
                        item.put("id", uid);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A tap on the signed-in HCP's own row does nothing. The ids are compared
                    // case-insensitively.
                    if (uid.equalsIgnoreCase(dataSingleton.getInstance().currentHCP.id)) {
                        return;
                    }

                    showIndicator();
                    ARHTTPClient.post("chat/" + roomId + "/users", item, new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            hideIndicator();
                            // Only a success closes the screen. Both failure callbacks just hide
                            // the indicator, so the user can pick again.
                            finish();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                            hideIndicator();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
                            hideIndicator();
                        }
                    });
                }
            }
        });

        mRepeatHandler = new Handler();
        // The runnable posts itself again after each run, which keeps updateUI running once a
        // second until onDestroy removes the pending callback.
        mRepeatRunnable = new Runnable() {
            @Override
            public void run() {
                updateUI();
                mRepeatHandler.postDelayed(mRepeatRunnable, UPDATE_INTERVAL);
            }
        };

        // Startup order: listeners are wired first, then the first fetch runs with an empty search
        // and myPractice 1, and only then does the loop start.
        updateUI();
        getHcps("", myPractice);
        mRepeatHandler.postDelayed(mRepeatRunnable, UPDATE_INTERVAL);
    }

    /**
     * Replaces the shared hcps list only when the response says "success". A failure or another
     * result leaves the previous list on screen. The search text is URL-encoded into the query
     * string.
     */
    private void getHcps(final String search, int myPractice) {

        RequestParams data = new RequestParams();

        // show indicator
        showIndicator();
        // The filters travel in the path's query string. With search "" and myPractice 1 it reads
        // "hcp?search=&my_practice_only=1&searchable=1".
        ARHTTPClient.get("hcp?search="+ Uri.encode(search)+"&my_practice_only="+myPractice+"&searchable=1", data, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Log.w("rsp", response.toString());
                // close indicator
                hideIndicator();

                // If "result" is missing, this stays "", and the check below treats it like any
                // other non-success.
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (result.equalsIgnoreCase("success")) {
                    try {
                        JSONArray hcpArray = response.getJSONObject("data").getJSONArray("hcp");

                        // The list is cleared only after data.hcp was found, so a success without
                        // that array keeps the old rows. A bad element partway through stops the
                        // loop and keeps the rows added before it.
                        hcps.clear();
                        for (int i = 0; i < hcpArray.length(); i++) {
                            hcps.add(hcpArray.getJSONObject(i));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    adapter.notifyDataSetChanged();

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                // close indicator
                hideIndicator();
            }

            // An error body that is not JSON (an error page, plain text) comes here instead.
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
                // close indicator
                hideIndicator();
            }
        });
    }

    /**
     * Renders each record as its name plus an online or offline circle.
     */
    public class Adapter extends ArrayAdapter<JSONObject> {

        int LayoutResourceId;
        Context context;
        ImageLoader imageLoader= ImageLoader.getInstance();
        ArrayList<JSONObject> data = null;

        public Adapter(Context _context, int resource, ArrayList<JSONObject> _data) {
            super(_context, resource, _data);
            context = _context;
            LayoutResourceId = resource;
            data = _data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The position is relative to the adapter, with the header not counted, so it indexes
            // the data directly.
            JSONObject hcp = data.get(position);
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            // A new row is inflated on every call. convertView is not reused.
            View view = inflater.inflate(R.layout.list_selecthcp_item, parent, false);

            TextView title = (TextView) view.findViewById(R.id.title);
            View circle = view.findViewById(R.id.circle);

            try {
                String text = hcp.getString("name");

                // Only an "available" value (in any case) gets the online circle. Any other value
                // gets the offline one. A missing "name" or "availability" throws before setText,
                // so the row keeps its layout defaults.
                if (hcp.getString("availability").equalsIgnoreCase("available")) {
                    circle.setBackgroundResource(R.drawable.circleonline);
                }else{
                    circle.setBackgroundResource(R.drawable.circleoffline);
                }

                title.setText(text);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;

        }



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the pending runnable. Without this, the loop would keep reposting itself after
        // the activity is destroyed.
        mRepeatHandler.removeCallbacks(mRepeatRunnable);
    }

    /**
     * Runs once at startup and on every loop tick. setOnClickListener and
     * setOnEditorActionListener replace the previous listener rather than adding another, so
     * running this repeatedly does not stack handlers.
     */
    public void updateUI () {

        // filters
        header.findViewById(R.id.toggle1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle1 selects myPractice 1 and highlights itself. The fetch reuses whatever
                // text is in the search box.
                myPractice = 1;
                header.findViewById(R.id.toggle1).setBackgroundResource(R.drawable.round_blue2);
                header.findViewById(R.id.toggle2).setBackgroundResource(R.drawable.blueborder);
                ((TextView) header.findViewById(R.id.toggle1)).setTextColor(Color.parseColor("#000000"));
                ((TextView) header.findViewById(R.id.toggle2)).setTextColor(Color.parseColor("#00B4ED"));

                getHcps(searchField.getText().toString(), myPractice);
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a query. Returning true consumes that
                // action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        header.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        header.findViewById(R.id.toggle2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle2 selects myPractice 0, highlights itself and fetches again with the
                // current search text.
                myPractice = 0;
                header.findViewById(R.id.toggle1).setBackgroundResource(R.drawable.blueborder);
                ((TextView) header.findViewById(R.id.toggle1)).setTextColor(Color.parseColor("#00B4ED"));
                ((TextView) header.findViewById(R.id.toggle2)).setTextColor(Color.parseColor("#000000"));

                header.findViewById(R.id.toggle2).setBackgroundResource(R.drawable.round_blue2);

                getHcps(searchField.getText().toString(), myPractice);
            }
        });

        adapter.notifyDataSetChanged();
    }

    private void performSearch() {
        String query = searchField.getText().toString();

        hideKeyboard();

        // An empty box only closes the keyboard. Otherwise the box is cleared before the fetch, so
        // later toggle taps search with "" and drop this query.
        if (! query.isEmpty()) {
            searchField.setText("");
            getHcps(query, myPractice);
        }
    }

}
