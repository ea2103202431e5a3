/*
 * Shows the current HCP's chat rooms in a list and opens a chat screen when a row is tapped.
 * onCreateView builds the list from whatever arrayData holds, and each onStart posts getData,
 * which fetches the rooms from the server for the current HCP's id. On success the fetched list
 * replaces the singleton's myChats and arrayData, and setData rebuilds the adapter over it. The
 * connecting flag keeps only one request in flight at a time. The inner Adapter turns each room
 * into a row showing the other participants, patient details, a last-update time in the HCP's
 * timezone and an arrow styled by unread state.
 */
package com.zalvalor.freestate.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.ChatActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyChatsFragment extends MenuFragment
{
    /**
     * Backing list for the adapter; after a successful fetch it is the same list object as the
     * singleton's myChats.
     */
    ArrayList <JSONObject>      arrayData   = new ArrayList <JSONObject>();
    ListView                    listView;
    Adapter                     adapter;
    /**
     * Set just before the request is sent and cleared in both the success and failure callbacks.
     */
    boolean                     connecting  = false ;
    
    
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_my_chats, container, false);
        baseInit("", MenuFragment.CURRENT_SECTION.CHAT);
        listView = (ListView) view.findViewById(R.id.listView);
        // setupViews installs the click listener once; setData then sets subtitle and header
        // visibility for the starting contents, which show the subtitle while the list is still
        // empty.
        setupViews();
        setData();
        
        return view;
    }
    
    
    
    
    public void onStart()
    {
        super.onStart();
        // Posting defers the fetch to a later main-thread turn instead of running it inside
        // onStart.
        new Handler(Looper.getMainLooper()).post (new Runnable() {
            @Override
            public void run()
            {
                getData();
            }
        });
    }
    
    
    
    private void getData()
    {
        RequestParams params = new RequestParams();
        
        // A start that arrives while a request is still outstanding returns here without sending a
        // second one.
        if (connecting)
            return;
        
        ArrayList <JSONObject> myChats = dataSingleton.getInstance().myChats;
        
        connecting = true;
        // Requires currentHCP in the singleton to be set, since its id forms the query string.
        ARHTTPClient.get("chat?hcp="+dataSingleton.getInstance().currentHCP.id, params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                Log.e("==rsp==", "============rsp==========="+response.toString());
                connecting = false;
                
                String result ="";
                // A response without "result" leaves the string empty, which fails the success
                // check below.
                try { result = response.getString("result"); }  catch (JSONException e) { e.printStackTrace();}
                TinyDB tinyDB = new TinyDB(parent);
                ArrayList <JSONObject> myChats = dataSingleton.getInstance().myChats;
                // Any result other than "success" leaves the list and the views unchanged.
                if (result.equalsIgnoreCase("success"))
                {
                    try
                    {
                        // A JSONException from here on is thrown before the singleton is
                        // reassigned, so a malformed payload leaves the previous chats in place.
                        JSONArray   data = response.getJSONObject("data").getJSONArray("chat_room");
                        ArrayList <JSONObject> chats = new ArrayList <JSONObject>();
                        for (int i = 0 ; i < data.length() ; i++)
                            chats.add(data.getJSONObject(i));
                        dataSingleton.getInstance().myChats = chats;
                        arrayData = dataSingleton.getInstance().myChats;
    
                        if (arrayData.size() > 0)
                            view.findViewById(R.id.subtitle).setVisibility(View.GONE);
                        else
                            view.findViewById(R.id.subtitle).setVisibility(View.VISIBLE);
                        
                        // Rebuilds the adapter so the list shows the new rows.
                        setData();
                    }
                    catch (JSONException e) { e.printStackTrace();  }
                }
            }
            
            
            
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                // The indicator is hidden here only when the singleton's hcpsArray is null.
                if (dataSingleton.getInstance().hcpsArray == null)
                    parent.hideIndicator();
                connecting = false;
            }
            
            
            
            // A body that is not a JSON object (an error page, plain text) ends the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }
    
    
    
    
    private void setData()
    {
        // An empty list shows the subtitle and hides header2; a non-empty list does the reverse.
        if (arrayData.size()>0) {
            view.findViewById(R.id.subtitle).setVisibility(View.GONE);
            view.findViewById(R.id.header2).setVisibility(View.VISIBLE);
        }
        else {
            view.findViewById(R.id.subtitle).setVisibility(View.VISIBLE);
            view.findViewById(R.id.header2).setVisibility(View.GONE);
        }
        // Replacing the adapter field also matters to the click listener, which reads that field
        // at click time and so always indexes the current list.
        adapter = new Adapter(parent, R.layout.list_doctors_item, arrayData);
        listView.setAdapter(adapter);
    }
    
    
    
    private void setupViews()
    {
        adapter = new Adapter(parent, R.layout.list_doctors_item, arrayData);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View itemView, int i, long id)
            {
                // Uses the adapter field as it is now, not the adapter that existed when the
                // listener was attached.
                JSONObject item = adapter.getItem(i);
                String roomname = "";
                // A room without "name" is opened with an empty room string.
                try { roomname = item.getString("name"); } catch (JSONException e) { e.printStackTrace();}
                
                // While the banner status is NoNetwork the chat screen is not opened, and a dialog
                // is shown instead.
                if (dataSingleton.getInstance().currentBannerStatus != dataSingleton.BannerStatus.NoNetwork)
                {
                    Intent intent = new Intent(parent, ChatActivity.class);
                    intent.putExtra("room", roomname);
                    startActivity(intent);
                }
                else parent.simpleDialog(getString(R.string.no_network_try_again));
            }
        });
    }
    
    
    
    
    
    
    
    
    
    /**
     * ArrayAdapter over room JSON objects that builds each row itself; the layout id it receives
     * is kept and passed to the superclass, but rows come from list_mychat_item.
     */
    public class Adapter extends ArrayAdapter <JSONObject>
    {
        Context                 context;
        int                     LayoutResourceId;
        ArrayList <JSONObject>  data       = null;
        ImageLoader             imageLoader = ImageLoader.getInstance();
        public Adapter(Context context, int layoutResourceId, ArrayList <JSONObject> data)
        {
            super(context, layoutResourceId, data);
            this.context = context;
            this.LayoutResourceId = layoutResourceId;
            this.data = data;
        }
    
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            
            JSONObject  item = this.data.get(position);
            LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
            // A new row view is inflated on every call.
            View row = inflater.inflate(R.layout.list_mychat_item, parent, false);
            
            // Rows alternate in color: odd positions, e.g. 3, get grey and even ones white.
            if (position %2 != 0) {
                row.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#F0F0F0"));
            }
            else {
                row.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#ffffff"));
            }
    
            TextView    field1 = (TextView) row.findViewById(R.id.field1);
            TextView    field1v2 = (TextView) row.findViewById(R.id.field1v2);
            TextView    field2 = (TextView) row.findViewById(R.id.field2);
            TextView    tvDob = (TextView) row.findViewById(R.id.tvDOB);
            TextView    tvPlan = (TextView) row.findViewById(R.id.tvPlan);

            ArrayList <String> users = new ArrayList <String>();
            
            try
            {
                // Every HCP user is listed except the one whose id equals the current HCP's id
                // (compared case-insensitively), and every non-HCP user is always listed.
                JSONArray array = item.getJSONArray("users");
                for (int i = 0 ; i < array.length() ; i++) {
                    JSONObject user = array.getJSONObject(i);
                    JSONObject record = user.getJSONObject("record");
                    String user_type = user.getString("user_type");
                    String id = record.getString("id");
                    
                    if (user_type.equalsIgnoreCase("hcp")) {
                        if (!id.equalsIgnoreCase(dataSingleton.getInstance().currentHCP.id))
                            users.add(record.getString("name"));
                    } else {
                        users.add(record.getString("name"));

                        // DOB and plan come from non-HCP users; if several have values, the last
                        // one in the array wins.
                        if (record.has("date_of_birth") && !TextUtils.isEmpty(record.getString("date_of_birth"))) {
                            // Converts the stored birth date from the format named by the first
                            // constant to the one named by the second.
                            String strDob = GlobalMethods.getTimeFormatFromDateFormat(record.getString("date_of_birth"),
                                    GlobalMethods.DATE_FORMAT_YYYY_MM_DD,
                                    GlobalMethods.DATE_FORMAT_MM_DD_YYYY);
                            tvDob.setText("DOB: " + strDob);
                            tvDob.setVisibility(View.VISIBLE);
                        }

                        if (user.has("subscription") && !TextUtils.isEmpty(user.getString("subscription"))) {
                            tvPlan.setText("Plan: " + user.getString("subscription"));
                            tvPlan.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // updated_at is in seconds since the epoch, which is why it is multiplied by 1000
                // for the Date below.
                Long    tsLong   = item.getLong("updated_at");
                double d = (System.currentTimeMillis() / 1000 - tsLong);
                if (d >= -600)
                {
                    if (d < 5*60)
                    {
                    }
                    else if (d == 5*60)
                    {
                    }
                    else
                    {
                    }
                }
                
                
                TimeZone systemTimezone = TimeZone.getDefault();
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy", Locale.US);
                // TimeZone.getTimeZone falls back to GMT when the HCP's timezone id is not
                // recognized.
                TimeZone tz   = TimeZone.getTimeZone(dataSingleton.getInstance().currentHCP.timezone);
                Date netDate = (new Date(tsLong*1000));
                sdf.setTimeZone(tz);
                String date = sdf.format(netDate);
                // The time part has no leading zero and no space before the marker, so 15:07
                // renders as "3:07PM", followed by the zone's short name.
                sdf = new SimpleDateFormat("h:mma z", Locale.US);
                sdf.setTimeZone(tz);
                date += " "+sdf.format(netDate);
                
                field2.setText(date);
            }
            catch (JSONException e1) {e1.printStackTrace(); field2.setText("Never");}
            
            // Names are joined by a bare comma, so users A and B give "A,B".
            String username = TextUtils.join(",", users);
            
            boolean has_unread = false;
            // A missing has_unread is treated as false.
            try { has_unread = item.getBoolean("has_unread"); } catch (JSONException e) { e.printStackTrace(); }
            if (has_unread)
            {
                // The arrow is added as HTML markup, so the combined string must go through
                // Html.fromHtml to render it.
                username += " <big><font color='#f4e226'>➞</font></big>";
                field1.setVisibility(View.GONE);
                field1v2.setVisibility(View.VISIBLE);
                ((TextView)row.findViewById(R.id.field1v2)).setText(Html.fromHtml(username));
            }
            else
            {
                // Rows without unread messages use field1 and a bold arrow; unread rows use
                // field1v2 and a non-bold arrow.
                username += " <b><big><font color='#f4e226'>➞</font></big></b>";
                field1.setVisibility(View.VISIBLE);
                field1v2.setVisibility(View.GONE);
                ((TextView)row.findViewById(R.id.field1)).setText(Html.fromHtml(username));
            }
            return row;
        }
    }
}
