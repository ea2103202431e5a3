/*
 * Shows a clinician's appointments as a list under a summary header, lets a scheduled appointment
 * be cancelled by a left swipe or the header button, and keeps the profile and timezone in step
 * with the server. onCreateView builds the list and its swipe handling and loads the profile;
 * onStart shows the appointments cached in dataSingleton, and getAppointments then replaces them
 * from the server. The fragment's data list is the same list object the adapter reads, so
 * setAppointmentsData refills it in place and notifies the adapter. Adapter position 0 is the
 * header and position p is data index p-1. dataSingleton is shared state: currentHCP supplies the
 * id for each request and the timezone used to format dates.
 */
package com.zalvalor.freestate.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.AppointmentsActivity;
import com.zalvalor.freestate.activities.ChatActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.HCP;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppFragment extends MenuFragment {
    /**
     * Header view whose title handleHCPData fills in. setupViews assigns it first, and
     * onCreateViewHolder reassigns it each time the adapter creates a header holder.
     */
    View header;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_app, container, false);
        baseInit("", CURRENT_SECTION.APPOINTMENTS);

        listView = (RecyclerView) view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        // Runs before any fetch can finish, so the adapter exists by the time setAppointmentsData
        // calls notifyDataSetChanged on it.
        setupViews();

        // Must be assigned before getUserData runs below, since getUserData calls setRefreshing on
        // it whenever hcpsArray is null.
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads only the appointment list; getAppointments stops the spinner on
                // success and on failure.
                getAppointments();
            }
        });

        getUserData();

        // The connection state lives in the singleton, so recreating the fragment does not open a
        // second connection once isAblyConnected is set.
        if(!dataSingleton.getInstance().isAblyConnected) {
            dataSingleton.getInstance().connectAbly();
        }

        RequestParams params = new RequestParams();
        // The profile fetched here is only logged, and a failure is ignored; getUserData above is
        // what stores the profile.
        ARHTTPClient.get("hcp/" + dataSingleton.getInstance().currentHCP.id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("hcpinfo", response.toString());
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
        return view;
    }

    /**
     * Stores the URL in the singleton, then asks loadImage to show it in the account ImageView of
     * this fragment's view.
     */
    void downloadImage(String imageUrl) {
        dataSingleton.getInstance().profileImage = imageUrl;
        loadImage((ImageView) view.findViewById(R.id.account));
    }

    /**
     * Shared with the adapter as its recyclerViewItems, so it must be changed in place, never
     * replaced by a new list.
     */
    ArrayList<JSONObject> data = new ArrayList();
    RecyclerViewAdapter adapter;

    /**
     * The body is empty and super is not called, so this fragment writes nothing into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    RecyclerView listView;
    SwipeRefreshLayout swipeRefresh;

    private RecyclerView.LayoutManager mLayoutManager;


    /**
     * Sets up the vertical appointment list, its adapter over data, and the swipe-to-cancel
     * behaviour.
     */
    private void setupViews() {

        header = parent.getLayoutInflater().inflate(R.layout.list_appointments_header, null);
        listView.setAdapter(adapter);

        listView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(parent, LinearLayoutManager.HORIZONTAL, false);
        // The list uses a vertical LinearLayoutManager.
        listView.setLayoutManager(new LinearLayoutManager(parent));

        // Passing data itself, not a copy, is what lets later clear and add calls on data show up
        // in the list.
        adapter = new RecyclerViewAdapter(data, parent);
        listView.setAdapter(adapter);

        // Drag directions are 0 and the only swipe direction is LEFT, so rows can be swiped left
        // but never dragged.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1) {
                // Reordering is not supported, so every move is refused.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

                // The header sits at position 0, so adapter position p maps to data index p-1; for
                // example, position 3 is data.get(2).
                int pos = viewHolder.getAdapterPosition();

                Gson gson = new Gson();
                // The swipe only opens the confirmation dialog. Nothing is sent or removed until
                // the user taps yes.
                cancelAppointment(data.get(pos-1));

                // data is unchanged at this point, so rebinding every row brings the swiped row
                // back into place while the dialog is open.
                adapter.notifyDataSetChanged();
            }

            // Draws the red cancel background and label while an item is being swiped
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                // Both the custom drawing and the call to super happen only while swiping. In any
                // other action state nothing is drawn here.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                    // Get RecyclerView item from the ViewHolder
                    View itemView = viewHolder.itemView;
                    Paint p = new Paint();

                    // Draw the red cancel background

                    p.setColor(Color.parseColor("#f64323"));

                    // Positive dX means a rightward swipe, which getSwipeDirs never allows, so the
                    // else branch is the one used.
                    if (dX > 0) {
                        // Draw Rect with varied Left side, varying according to the dX
                        c.drawRect(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom(), p);
                    } else {
                        // Draw Rect with varied Right side, varying according to the dX
                        c.drawRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), p);
                    }

                    Paint textPaint = new Paint();


                    textPaint.setColor(Color.WHITE);
                    // Converts 17sp to pixels for the screen density, so the label has the same
                    // apparent size on every display.
                    float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17, getResources().getDisplayMetrics());
                    textPaint.setTextSize(size);
                    textPaint.setTextAlign(Paint.Align.CENTER);

                    // Centres the label in the revealed strip. With right 1080 and dX -400, the
                    // strip spans 680 to 1080 and the label's x is 1080 + 10 - 200 = 890. The +10
                    // on y nudges the baseline below the row's vertical middle.
                    c.drawText("Cancel", itemView.getRight() + 10 + (dX / 2), ((itemView.getTop() + itemView.getBottom()) / 2) + 10, textPaint);

                    // Super moves the row by dX. Without this call the red strip would be drawn
                    // but the row would not slide.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                if (viewHolder instanceof RecyclerViewAdapter.ViewHolderHeader) { // Disable swipe for header view holder
                    return 0;
                }

                // The header returned above, so pos is at least 1 here and pos-1 is a valid data
                // index.
                int pos = viewHolder.getAdapterPosition();
                Gson gson = new Gson();
                JSONObject appointment = data.get(pos-1);
                String status = null;
                try {
                    status = appointment.getString("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only rows whose status reads "scheduled", in any case, can be swiped. A missing
                // status leaves status null and turns swiping off.
                if (status != null && status.equalsIgnoreCase("scheduled")) {
                    // Super returns the LEFT direction given to the constructor.
                    return super.getSwipeDirs(recyclerView, viewHolder);
                } else {
                    return 0;
                }
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(listView);
    }

    /**
     * Loads the clinician's first subscription with its customer into the singleton, then lets
     * handleCurrentSubscription decide whether to open the payment page.
     */
    private void getSubscription() {

        RequestParams params = new RequestParams();
        ARHTTPClient.get("subscription?hcp=" + dataSingleton.getInstance().currentHCP.id + "&with_customer=true", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (result.equalsIgnoreCase("success")) {

                    // Cleared first, so a response that fails to parse cannot leave an older
                    // payment source in place.
                    dataSingleton.getInstance().currentSubscriptionSource = null;
                    JSONArray arr = null;
                    try {
                        arr = response.getJSONObject("data").getJSONArray("subscription");
                        // Only the first entry of the subscription array is used.
                        dataSingleton.getInstance().currentSubcription = arr.getJSONObject(0);
                        // If customer or default_source is missing, the catch below also clears
                        // currentSubcription, so the account is treated as having no subscription.
                        dataSingleton.getInstance().currentSubscriptionSource = dataSingleton.getInstance().currentSubcription.getJSONObject("customer").getJSONObject("default_source");
                    } catch (JSONException e) {
                        dataSingleton.getInstance().currentSubcription = null;

                        e.printStackTrace();
                    }

                    // Reached only when result is "success"; a failed request or any other result
                    // leaves the singleton untouched.
                    handleCurrentSubscription();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    /**
     * Sets the subscription status in the singleton and opens the payment page when the account
     * has no usable subscription.
     */
    private void handleCurrentSubscription() {
        // Determine the current subscription status
        if (dataSingleton.getInstance().currentSubcription == null) {
            dataSingleton.getInstance().currentStatus = dataSingleton.SubStatus.noSubscription;
        } else {
            // With a stored subscription, the singleton's setSubStatus derives currentStatus from
            // it.
            dataSingleton.getInstance().setSubStatus();
        }

        // noSubscription, canceled and error each open PaymentInfoFragment; any other status
        // leaves the current screen.
        if (dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.noSubscription ||
                (dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.canceled) ||
                dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.error) {
            // Show payment page
            showFragmentNow(new PaymentInfoFragment());
        }
    }

    /**
     * Shows the loading dialog full width. No handle to the dialog is kept, so only the user can
     * dismiss it.
     */
    private void loadingAnimation() {

        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.loadingdialog);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The dialog is non-cancelable until shown and cancelable after. The full-width layout
        // params are applied to its window after show.
        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);


    }


    /**
     * Asks for confirmation before cancelling obj. Only the yes button goes on to
     * cancelAppointmentConfirm; no and outside taps just close the dialog.
     */
    private void cancelAppointment(final JSONObject obj) {

        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog2);
        TextView txt_dia = (TextView) dialog.findViewById(R.id.txt_dia);
        txt_dia.setText("ARE YOU SURE YOU WANT TO CANCEL THIS APPOINTMENT?");

        Button no = (Button) dialog.findViewById(R.id.btn_no);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button yes = (Button) dialog.findViewById(R.id.btn_yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The dialog is closed before the request starts, so the progress indicator is not
                // hidden behind it.
                cancelAppointmentConfirm(obj);
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Sends a PUT that sets the appointment's status to "cancelled", then reloads the list on
     * success.
     */
    private void cancelAppointmentConfirm(JSONObject obj) {
        String appointment_id = "";
        JSONObject params = new JSONObject();
        try {
            params.put("status", "cancelled");
            // If id cannot be read, appointment_id stays "" and the request path is just
            // "appointment/".
            appointment_id = obj.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The indicator is hidden on both success and failure below.
        parent.showIndicator();
        ARHTTPClient.put("appointment/" + appointment_id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                TinyDB util = new TinyDB(parent);
                Log.w("rsp", response.toString());
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                parent.hideIndicator();
                // The list is not edited locally; the cancelled status appears only after
                // getAppointments reloads from the server.
                if (result.equalsIgnoreCase("success")) {
                    getAppointments();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                Global application = (Global) parent.getApplication();
                // The message shown comes from Global.getErrorString applied to the error body.
                parent.simpleDialog(Global.getErrorString(errorResponse));
            }
        });
    }

    /**
     * Shows cached appointments at once, requests fresh ones, and honours a one-time request to
     * jump to the waiting room.
     */
    @Override
    public void onStart() {
        super.onStart();

        Handler handler = new Handler(Looper.getMainLooper());

        // Posting to the main looper runs the body as a later message, after onStart has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                getAppointments();
                // Cached appointments from the singleton fill the list right away; the fetch
                // started just above replaces them when it returns.
                if (dataSingleton.getInstance().appointments != null && dataSingleton.getInstance().appointments.length() > 0) {
                    setAppointmentsData();
                }
                parent.updateBanner();
                // The flag is cleared before switching, so the waiting room opens only once per
                // request, and the switch leaves no back stack entry.
                if (dataSingleton.getInstance().gotoWaitingRoom) {
                    dataSingleton.getInstance().gotoWaitingRoom = false;
                    parent.replaceFragmentNoBackstack(new WaitingRoomTableFragment());
                }
            }
        });
    }

    /**
     * Fetches the clinician's appointments with patient details, caches them in the singleton and
     * redraws the list.
     */
    private void getAppointments() {

        RequestParams params = new RequestParams();
        ARHTTPClient.get("appointment?hcp=" + dataSingleton.getInstance().currentHCP.id + "&with_patient=true", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Stops the pull-to-refresh spinner whether or not the result is "success".
                if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }


                TinyDB util = new TinyDB(parent);
                if (result.equalsIgnoreCase("success")) {
                    JSONArray arr = null;
                    try {
                        arr = response.getJSONObject("data").getJSONArray("appointment");
                        // Stored in the singleton and saved before the list is rebuilt, so onStart
                        // can show this copy next time.
                        dataSingleton.getInstance().appointments = arr;
                        dataSingleton.getInstance().saveAppointments();
                        setAppointmentsData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Rebuilds data from the singleton's appointment array. That array must be non-null, and the
     * adapter must exist.
     */
    private void setAppointmentsData() {

        // Cleared and refilled in place because the adapter holds this same list. An entry that is
        // not a JSON object is skipped.
        data.clear();
        for (int i = 0; i < dataSingleton.getInstance().appointments.length(); i++) {
            try {
                JSONObject obj = dataSingleton.getInstance().appointments.getJSONObject(i);
                data.add(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The adapter then reports data.size() + 1 rows, counting the header.
        adapter.notifyDataSetChanged();
    }


    /**
     * Saves timezone as the clinician's account timezone, then reloads the profile so currentHCP
     * carries the new value.
     */
    private void saveAccountTimezone(String timezone) {
        parent.showIndicator();
        JSONObject params = new JSONObject();
        try {
            params.put("timezone", timezone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ARHTTPClient.put("hcp/" + dataSingleton.getInstance().currentHCP.id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                TinyDB util = new TinyDB(parent);
                Log.w("rsp", response.toString());

                parent.hideIndicator();
                // By now showTimeZoneAlert is already false, so the reload does not prompt again.
                getUserData();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                parent.hideIndicator();
            }
        });
    }

    /**
     * Offers to set the account timezone to the device's timezone ID; only yes calls
     * saveAccountTimezone.
     */
    private void timeZoneAlert(final String timezone) {

        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog4);
        TextView txt_dia = (TextView) dialog.findViewById(R.id.txt_dia);
        txt_dia.setText("Would you like to update your\nFreeState account timezone to\nmatch your device?".toUpperCase());

        Button no = (Button) dialog.findViewById(R.id.btn_no);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button yes = (Button) dialog.findViewById(R.id.btn_yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                saveAccountTimezone(timezone);
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Loads the clinician's profile, stores it as currentHCP and in TinyDB, and then may prompt
     * about the timezone and refresh the header and list.
     */
    private void getUserData() {

        RequestParams params = new RequestParams();
        // The spinner is shown, and later hidden on either outcome, only while hcpsArray is null.
        if (dataSingleton.getInstance().hcpsArray == null) {
            swipeRefresh.setRefreshing(true);
        }
        ARHTTPClient.get("hcp/" + dataSingleton.getInstance().currentHCP.id + "?with_patients=true", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The response carries the profile and the patients' records, so its body is not
                // logged.
                Log.w("rsp", "user data received");
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TinyDB util = new TinyDB(parent);
                if (dataSingleton.getInstance().hcpsArray == null) {
                    swipeRefresh.setRefreshing(false);
                }

                if (result.equalsIgnoreCase("success")) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        Gson gson = new Gson();
                        // Gson maps the "hcp" object onto HCP, and the result replaces currentHCP
                        // for every later request and for date formatting.
                        HCP hcp = gson.fromJson(data.getJSONObject("hcp").toString(), HCP.class);
                        dataSingleton.getInstance().currentHCP = hcp;
                        // The raw JSON is also kept under the "hcp" key in TinyDB.
                        util.putString("hcp", data.getJSONObject("hcp").toString());



                        // Check if timezone matches
                        String timezone = TimeZone.getDefault().getID();
                        // The flag is cleared before the dialog opens, so it prompts at most once
                        // until something sets the flag again.
                        if (dataSingleton.getInstance().showTimeZoneAlert) {
                            // Case-insensitive containment: a device ID "America/Chicago" matches
                            // an account value "america/chicago". Any other value triggers the
                            // prompt.
                            if (!hcp.timezone.toLowerCase().contains(timezone.toLowerCase())) {
                                dataSingleton.getInstance().showTimeZoneAlert = false;
                                timeZoneAlert(timezone);
                            }
                        }


                        // Rebinds the header and rows so they reflect the new profile, including
                        // the timezone used to format row dates.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        // The header title is only refreshed once hcpsArray has been loaded.
                        if (dataSingleton.getInstance().hcpsArray != null) {
                            handleHCPData();
                        }
                        updateSwitch();


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (dataSingleton.getInstance().hcpsArray == null) {
                    swipeRefresh.setRefreshing(false);
                }

            }
        });
    }

    /**
     * Sets the header title to name the primary physician when primaryHCP is set, and to a
     * no-physician message otherwise.
     */
    private void handleHCPData() {

        if (dataSingleton.getInstance().primaryHCP != null) {
            TextView title = ((TextView) header.findViewById(R.id.title));
            title.setText("Your Primary Care Physician is " + dataSingleton.getInstance().primaryHCP.name);
        } else {
            TextView title = ((TextView) header.findViewById(R.id.title));
            title.setText("Your do not have a Primary Care Physician");
        }
    }


    /**
     * Upper-cases only the first character; for example, "video" becomes "Video". Null and "" are
     * returned as they are.
     */
    public String capitalizeFirstLetter(String text) {
        if (text == null || text.length() == 0) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * Logs and parses the step, which throws NumberFormatException for non-numeric text, and
     * returns false for every step that parses.
     */
    private boolean handleOnboardingStep(String stepString) {
        Log.w("step is:", stepString);
        int step = Integer.parseInt(stepString);

        return false;
    }

    /**
     * Opens AppointmentsActivity with the appointment's JSON text in the "data" extra.
     */
    private void editAppointment(JSONObject obj) {

        Intent intent = new Intent(parent, AppointmentsActivity.class);
        intent.putExtra("data", obj.toString());
        startActivity(intent);
    }

    // Custom adapter
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

        /**
         * The header uses type 0 and is placed only at position 0; every other position uses type
         * 1.
         */
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_HEADER = 0;

        private Context context;
        /**
         * The same list object as the fragment's data field.
         */
        private ArrayList<JSONObject> recyclerViewItems;

        public RecyclerViewAdapter(ArrayList<JSONObject> recyclerViewItems, Context context) {
            this.context = context;
            this.recyclerViewItems = recyclerViewItems;
        }

        /**
         * Holds the name, date and background views of one appointment row.
         */
        class ViewHolder extends RecyclerView.ViewHolder {


            public TextView hcp;
            public TextView datetime;
            public LinearLayout back;

            public ViewHolder(View itemView) {
                super(itemView);

                hcp = (TextView) itemView.findViewById(R.id.hcp);
                datetime = (TextView) itemView.findViewById(R.id.datetime);
                back = (LinearLayout) itemView.findViewById(R.id.back);
            }
        }

        /**
         * Extends the row holder, so getSwipeDirs can tell the header apart with a single
         * instanceof check.
         */
        class ViewHolderHeader extends ViewHolder {

            public TextView subtitle;
            public Button action;

            public ViewHolderHeader(View itemView) {
                super(itemView);

                subtitle = (TextView) itemView.findViewById(R.id.subtitle);
                action = (Button) itemView.findViewById(R.id.action);
            }
        }

        /**
         * Inflates the header layout for type 0 and the row layout for every other type.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
// Create a new view.

            View v;

            if (viewType == TYPE_HEADER) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_appointments_header, parent, false);
                // handleHCPData writes the title into the header the list shows.
                header = v;
                return new RecyclerViewAdapter.ViewHolderHeader(v);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_appointments_item, parent, false);
                return new RecyclerViewAdapter.ViewHolder(v);
            }
        }

        /**
         * Position 0 is the header; every other position is an appointment row.
         */
        @Override
        public int getItemViewType(int position) {
            if (isPositionHeader(position))
                return TYPE_HEADER;

            return TYPE_ITEM;
        }


        /**
         * Fills either the summary header, from the first scheduled appointment in data, or row
         * position-1.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            if (holder instanceof ViewHolderHeader) {

                ViewHolderHeader holderHeader = (ViewHolderHeader)holder;


                // scheduledIdx counts the appointments before the first scheduled one. An entry
                // whose status cannot be read counts as not scheduled.
                int scheduledIdx = 0;
                // Used below to tell whether the loop ran to the end without finding a scheduled
                // appointment.
                int appointmentCount = data.size();
                JSONObject lastObj = null;
                // Find the first scheduled appointment
                for (JSONObject obj : data) {

                    // When the loop breaks, lastObj is the first scheduled appointment.
                    lastObj = obj;
                    try {
                        String status = obj.getString("status");
                        if (status.equalsIgnoreCase("scheduled")) {
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    scheduledIdx++;
                }

                // If no appointment is scheduled, or data is empty, the loop runs to the end and
                // scheduledIdx equals the list size.
                if (scheduledIdx == appointmentCount) {
                    holderHeader.subtitle.setText("You have no upcoming appointments at this time.");
                    holderHeader.action.setVisibility(View.GONE);
                    return;
                }

                // Reached only after the loop broke on a scheduled entry, so this is the first
                // scheduled appointment in list order.
                JSONObject firstScheduled = lastObj;

                // Without a readable date_time it stays 0, so diff is the current epoch time and
                // the header reads as a past appointment.
                Long date_time = Long.valueOf(0);
                try {
                    date_time = firstScheduled.getLong("date_time");
                } catch (JSONException e) {

                }

                // Seconds from the appointment to now: negative while it is still ahead, positive
                // once it has passed.
                long diff = (System.currentTimeMillis()/1000 - date_time);
                boolean isNow = false;
                // The appointment counts as now from 600 seconds before its start until 300
                // seconds after it.
                if (diff >= -600 && diff <= 300) {
                    isNow = true;
                }
                // diff / 86400 is long division, which truncates toward zero before ceil runs. For
                // 2 days and 3 hours ahead, diff is -183600 and delta is -2.
                int delta = (int)Math.ceil(diff / 86400);

                // Made positive, so the same text works for appointments ahead and past.
                if (delta < 0) {
                    delta *= -1;
                }
                String timeString = "<b><font color='#000000'>" + delta + " days</font></b>";
                if (delta == 1) {
                    timeString = "<b><font color='#000000'>" + delta + " day</font></b>";
                } if (delta == 0) {
                    int hours = Math.abs((int)Math.ceil(diff / 3600));
                    if (hours == 1) {
                        timeString = "<b><font color='#000000'>" + hours + " hour</font></b>";
                    } else {
                        timeString = "<b><font color='#000000'>" + hours + " hours</font></b>";
                    }
                }
                String nameStr = "";
                try {
                    nameStr = "<b><font color='#57B4DF'>" + firstScheduled.getJSONObject("patient").getString("name") + "</font></b>";
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Three cases: now offers to start the chat, more than 300 seconds past says how
                // long ago, and otherwise the appointment is ahead and can be cancelled.
                if (isNow) {
                    holderHeader.subtitle.setText(Html.fromHtml("Your next appointment is now with " + nameStr + " <b><big><font color='#f4e226'>\u279e</font></big></b>"));
                    holderHeader.action.setText("START APPOINTMENT");

                    holderHeader.subtitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The patient profile opens from here only when the clinician is not a
                            // facility account.
                            if (!dataSingleton.getInstance().currentHCP.isFacilityAccount()) {

                                String patientId = "";
                                try {

                                    patientId = firstScheduled.getJSONObject("patient").getString("id");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                parent.replaceFragmentAddBackstack(new PatientProfileFragment(patientId, false));
                            }
                        }
                    });

                    holderHeader.action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), ChatActivity.class);
                            try {
                                String patient_id = firstScheduled.getJSONObject("patient").getString("id");
                                // The room name joins the two ids; for HCP 12 and patient 34 it is
                                // "room:h12p34".
                                intent.putExtra("room", "room:h" + dataSingleton.getInstance().currentHCP.id + "p" + patient_id);
                                startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } else if (diff > 300) {

                    holderHeader.subtitle.setText(Html.fromHtml("Your last appointment was " + timeString + " ago with " + nameStr + " <b><big><font color='#f4e226'>\u279e</font></big></b>"));
                    holderHeader.action.setText("START APPOINTMENT");

                    holderHeader.action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), ChatActivity.class);
                            try {
                                String patient_id = firstScheduled.getJSONObject("patient").getString("id");
                                intent.putExtra("room", "room:h" + dataSingleton.getInstance().currentHCP.id + "p" + patient_id);
                                startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    holderHeader.subtitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (!dataSingleton.getInstance().currentHCP.isFacilityAccount()) {

                                String patientId = "";
                                try {

                                    patientId = firstScheduled.getJSONObject("patient").getString("id");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                parent.replaceFragmentAddBackstack(new PatientProfileFragment(patientId, false));
                            }
                        }
                    });

                } else {

                    // An appointment more than 600 seconds ahead: the header shows the time left
                    // and the button cancels.
                    holderHeader.subtitle.setText(Html.fromHtml("Your next appointment is in " + timeString + " with " + nameStr + " <b><big><font color='#f4e226'>\u279e</font></big></b>"));
                    holderHeader.subtitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (!dataSingleton.getInstance().currentHCP.isFacilityAccount()) {

                                String patientId = "";
                                try {

                                    patientId = firstScheduled.getJSONObject("patient").getString("id");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                parent.replaceFragmentAddBackstack(new PatientProfileFragment(patientId, false));
                            }
                        }
                    });
                    // The button goes through the same confirmation dialog as a swipe.
                    holderHeader.action.setText("CANCEL APPOINTMENT");

                    holderHeader.action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            cancelAppointment(firstScheduled);
                        }
                    });
                }
                // Holders are reused, so the button is shown again after an earlier bind may have
                // hidden it for an empty list.
                holderHeader.action.setVisibility(View.VISIBLE);

                return;
            }

            // Shifted by one because the header takes position 0.
            final JSONObject obj = recyclerViewItems.get(position - 1);

            // Alternates the background: position 1, the first appointment, is white, position 2
            // is grey, and so on.
            if (position % 2 != 0) {
                holder.back.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#ffffff"));
            } else {
                holder.back.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#F0F0F0"));
            }

            try {

                // date_time holds seconds since the epoch; it is multiplied by 1000 below for
                // Date.
                Long date_time = obj.getLong("date_time");
                long diff = (System.currentTimeMillis() / 1000 - date_time);
                boolean now = false;
                if (diff >= -600) {
                    if (diff < 300) {
                        now = true;
                    } else if (diff == 300) {
                        now = true;
                    }
                }

                TimeZone tzStart = TimeZone.getDefault();
                // Dates are shown in the clinician's account timezone, not the device's. An
                // unknown ID gives GMT.
                TimeZone hcpzone = TimeZone.getTimeZone(dataSingleton.getInstance().currentHCP.timezone);

                Date datenew = new Date(date_time * 1000);
                // Locale.US keeps day and month names in English whatever the device language.
                SimpleDateFormat datestamp = new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US);
                datestamp.setTimeZone(hcpzone);
                String dateText = datestamp.format(datenew);

                // Gives a time such as "9:30AM" followed by the zone's short name.
                SimpleDateFormat timestamp = new SimpleDateFormat("h:mma z", Locale.US);
                timestamp.setTimeZone(hcpzone);
                String timeText = timestamp.format(datenew);

                String type = obj.getString("type");
                String status = obj.getString("status");
                String color = "";

                // "scheduled" and "cancelled" are matched in any case and shown capitalized in
                // their own colour. Any other status is shown as the server wrote it.
                if (status.equalsIgnoreCase("scheduled")) {
                    color = "#57B4DF";
                    status = "Scheduled";
                } else if (status.equalsIgnoreCase("cancelled")) {
                    color = "#f64323";
                    status = "Cancelled";
                } else {
                    color = "#57B4DF";

                }
                // Builds a line like "Scheduled - Monday, March 04, 2024 // 9:30AM ... // Video",
                // with only the status coloured.
                holder.datetime.setText(Html.fromHtml("<font color='" + color + "'>" + status + "</font>" + " - " + dateText + " // " + timeText + " // " + capitalizeFirstLetter(type)));


                String nameStr = "";
                try {
                    nameStr = "<font color='#57B4DF'>" + obj.getJSONObject("patient").getString("name") + "</font>";
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Tapping the name opens the patient profile, but only for accounts that are not
                // facility accounts.
                holder.hcp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (!dataSingleton.getInstance().currentHCP.isFacilityAccount()) {

                            String patientId = "";
                            try {

                                patientId = obj.getJSONObject("patient").getString("id");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            parent.replaceFragmentAddBackstack(new PatientProfileFragment(patientId, false));
                        }
                    }
                });

                // If the patient name could not be read, nameStr is "" and only the arrow is
                // shown.
                holder.hcp.setText(Html.fromHtml(nameStr + " <b><big><font color='#f4e226'>\u279e</font></big></b>"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // One extra row for the header, so an empty list still shows the header with its
            // no-appointments message.
            return recyclerViewItems.size() + 1;
        }

        /**
         * The header is only ever at position 0.
         */
        private boolean isPositionHeader(int position) {
            return position == 0;
        }
    }
}
