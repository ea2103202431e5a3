/*
 * Shows a scrollable list of patients fetched from the server, with a search header on top and,
 * for one practice, tabs that switch between the current HCP's patients and all patients. Every
 * fetch goes through getPatients: onStart, pull-to-refresh, tab changes and header searches all
 * call it, and each changes only the query text or the tab field it reads. A successful response
 * replaces the shared singleton patientsArray with a new list, and handlePatientData then builds a
 * new adapter over that list. The adapter puts a header row at position 0 and one row per patient
 * below it. Each patient row shows the patient's name and the date of the first matching entry in
 * the singleton appointments array.
 */
package com.zalvalor.freestate.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPatients extends MenuFragment {
    /**
     * Read by getPatients: 0 limits the request to the current HCP's patients, and any other value
     * drops the hcp filter.
     */
    public int tab = 0;
    SwipeRefreshLayout swipeRefresh;
    RecyclerView listView;
    /**
     * Replaced by a new instance each time handlePatientData runs, so no code should hold on to an
     * older adapter.
     */
    RecyclerViewAdapter adapter;
    View header;
    private RecyclerView.LayoutManager mLayoutManager;
    TabLayout  tabLayout;
    LinearLayout layoutTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my_patients, container, false);

        baseInit("", CURRENT_SECTION.PATIENTS);

        tabLayout = view.findViewById(R.id.sliding_tabs);
        layoutTab = view.findViewById(R.id.tabBar);
        listView = view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        // The order the tabs are added in sets their positions, and onTabSelected maps position 0
        // to tab 0 and position 1 to tab 1.
        tabLayout.addTab(tabLayout.newTab().setText("My Patients"));
        tabLayout.addTab(tabLayout.newTab().setText("All Patients"));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Reads the selected position rather than the tab argument. Both branches refetch
                // with an empty query, so switching tabs drops any search that was shown.
                if (tabLayout.getSelectedTabPosition() == 0) {
                    MyPatients.this.tab = 0;
                    getPatients("");
                }
                else if (tabLayout.getSelectedTabPosition() == 1) {
                    MyPatients.this.tab = 1;
                    getPatients("");
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        Log.e("practice name ", "" + dataSingleton.getInstance().currentHCP.practice_name);


        // The adapter's getItemCount calls size() on this list, so it must not be null before
        // setupViews builds the adapter.
        if (dataSingleton.getInstance().patientsArray == null || dataSingleton.getInstance().patientsArray.isEmpty()) {
            dataSingleton.getInstance().patientsArray = new ArrayList<>();
        }

        setupViews();

        // Patients from an earlier fetch are shown right away, before the refresh posted in
        // onStart replaces them.
        if (dataSingleton.getInstance().patientsArray != null && !dataSingleton.getInstance().patientsArray.isEmpty()) {
            handlePatientData();
        }

        // The tabs appear only for a practice name containing this text. Without them the user
        // can't switch to the All Patients tab.
        if (dataSingleton.getInstance().currentHCP.practice_name.contains("FreeState Healthcare")) {
            layoutTab.setVisibility(View.VISIBLE);
        }
        else {
            layoutTab.setVisibility(View.GONE);
        }

        swipeRefresh = view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);

        // A pull-to-refresh always reloads without a search term, under whichever tab is active.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                getPatients("");
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Posted to the main looper so that it runs after the current lifecycle work. It turns the
        // spinner on before the request, and every getPatients callback turns it off again.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (swipeRefresh != null && !swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(true);

                getPatients("");
            }
        });
    }

    private void setupViews()
    {
        header = parent.getLayoutInflater().inflate(R.layout.list_mydoctors_header, null);

        listView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(parent, RecyclerView.HORIZONTAL, false);
        // Suppress automatic scrolling to focused children (e.g. the search field)
        listView.setLayoutManager(new LinearLayoutManager(parent){
            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
                return false;
            }

            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
                return false;
            }
        });

        // The adapter holds a reference to the singleton list itself. When getPatients swaps in a
        // new list, the adapter has to be rebuilt.
        adapter = new RecyclerViewAdapter(dataSingleton.getInstance().patientsArray, parent);
        listView.setAdapter(adapter);
    }

    /**
     * Builds the request path from the tab and the query. For example, the query "a b" is encoded
     * as "a+b" and appended as "&search=a+b", while an empty query appends nothing. Both base
     * paths already contain '?', so the search term is joined with '&'.
     */
    private void getPatients(String query) {
        RequestParams params = new RequestParams();

        String search
                = "";
        try {
            search = URLEncoder.encode(query, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (query.isEmpty() == false) {
            search = "&search="+search;
        }


        String path = "patient?hcp=" + dataSingleton.getInstance().currentHCP.id + "&with_hcps=true";

        // For any tab other than 0, the hcp id is left out, so the server is asked for all
        // patients.
        if (tab != 0) {
            path = "patient?with_hcps=true";
        }



        // The indicator is shown before the request. Each of the three callbacks below hides it
        // again.
        parent.showIndicator();
        ARHTTPClient.get(path+search, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                parent.hideIndicator();
                Log.w("rsp", response.toString());

                // If the "result" key is missing, result stays empty and the success branch is
                // skipped. The current list and adapter are then left as they were.
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TinyDB tinyDB = new TinyDB(parent);

                // The spinner stops whatever the result is, including when the response is not a
                // success.
                if (swipeRefresh != null && swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);

                if (result.equalsIgnoreCase("success")) {
                    JSONArray patientsList = null;

                    try {
                        JSONObject myJSONObject = response.getJSONObject("data");

                        // getJSONArray throws when "data" or "patient" is missing or is not the
                        // expected type. Control then jumps to the outer catch, and the old list
                        // stays on screen.
                        patientsList = myJSONObject.getJSONArray("patient");


                        if (patientsList == null) {
                            patientsList = new JSONArray();
                        }

                        ArrayList<JSONObject> arList = new ArrayList<JSONObject>();
                        JSONObject patient;
                        // Any element that is not a JSON object is skipped on its own, so the
                        // other patients still load.
                        for (int i=0; i < patientsList.length(); i++) {
                            try {
                                patient = patientsList.getJSONObject(i);
                                arList.add(patient);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // A new list object replaces the shared one, which is why
                        // handlePatientData must build a new adapter instead of notifying the old
                        // one.
                        dataSingleton.getInstance().patientsArray = arList;
                        handlePatientData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                // This overload is for non-JSON error bodies. It stops the spinner and the
                // indicator in the same way as the JSON overload below.
                super.onFailure(statusCode, headers, response, throwable);
                if (swipeRefresh != null && swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);

                Log.w("error", response);
                parent.hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (swipeRefresh != null && swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);

                parent.hideIndicator();
            }
        });
    }

    private void downloadImage(String url, ImageView field1) {
        // Takes the view and the URL in the opposite order from loadImageFromUrl.
        loadImageFromUrl(field1, url);
    }

    /**
     * Binds a new adapter to whatever list the singleton holds right now, which is normally the
     * one the latest fetch stored.
     */
    private void handlePatientData() {
        adapter = new RecyclerViewAdapter(dataSingleton.getInstance().patientsArray, parent);
        listView.setAdapter(adapter);
    }

    /**
     * Row 0 is always the header, and row p shows patient p-1. For example, three patients give
     * four rows, and an empty list gives one header row that shows the empty message.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {


        private Context context;
        private ArrayList<JSONObject> recyclerViewItems;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_HEADER = 0;

        public RecyclerViewAdapter(ArrayList<JSONObject> items, Context context) {
            this.context = context;
            recyclerViewItems = items;
        }


        class ViewHolder extends RecyclerView.ViewHolder {
            public TextView field1;
            public TextView field2;
            public LinearLayout back;

            public ViewHolder(View v) {
                super(v);

                field1 = v.findViewById(R.id.field1);
                field2 = v.findViewById(R.id.field2);
                back = v.findViewById(R.id.back);
            }
        }

        /**
         * Extends ViewHolder so that onCreateViewHolder can return both kinds as a single type.
         * The base constructor's field1, field2 and back lookups are not used when a header is
         * bound.
         */
        class ViewHolderHeader extends ViewHolder {
            public EditText searchfield;
            public TextView empty;
            public Button search;
            public TextView title;
            public View viewLine;

            public ViewHolderHeader(View v) {
                super(v);
                searchfield = (EditText)v.findViewById(R.id.searchfield);
                empty = v.findViewById(R.id.empty);
                search = v.findViewById(R.id.search);
                title = v.findViewById(R.id.title);
                viewLine = v.findViewById(R.id.viewLine);
            }
        }


        // Create new views (invoked by the layout manager)
        @Override
        public RecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v;
            // The view type comes from getItemViewType, so only position 0 inflates the header
            // layout.
            if (viewType == TYPE_HEADER) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_patients_header, parent, false);
                return new ViewHolderHeader(v);
            }
             else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_patients_item, parent, false);
                return new ViewHolder(v);
            }


        }

        private boolean isPositionHeader(int position) {
            return position == 0;
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return recyclerViewItems.size() + 1;
        }


        @Override
        public int getItemViewType(int position) {
            if (isPositionHeader(position))
                return TYPE_HEADER;

            return TYPE_ITEM;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The header's listeners and visibility are set again each time it is bound, so the
            // latest adapter's list decides the empty message.
            if (holder instanceof ViewHolderHeader) {

                ViewHolderHeader tempHolder = (ViewHolderHeader) holder;

                // The title and divider are hidden for the same practice check that shows the tab
                // bar in onCreateView.
                if (dataSingleton.getInstance().currentHCP.practice_name.contains("FreeState Healthcare")) {
                    tempHolder.title.setVisibility(View.GONE);
                    tempHolder.viewLine.setVisibility(View.GONE);
                }
                else {
                    tempHolder.title.setVisibility(View.VISIBLE);
                    tempHolder.viewLine.setVisibility(View.VISIBLE);
                }

                tempHolder.searchfield.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the keyboard's search action runs a search. Returning true consumes
                        // it, and other actions fall through to the default handling.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                            // The text is read before the field is cleared, so the query is passed
                            // to the search intact.
                            performSearch(tempHolder.searchfield.getText().toString());

                            tempHolder.searchfield.setText("");
                            tempHolder.searchfield.clearFocus();
                            return true;
                        }
                        return false;
                    }

                });

                tempHolder.search.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performSearch(tempHolder.searchfield.getText().toString());
                        tempHolder.searchfield.setText("");
                        tempHolder.searchfield.clearFocus();
                    }
                });


                // The message shows only when there are no patients, that is, when the header is
                // the only row.
                if (recyclerViewItems.size() < 1) {
                    tempHolder.empty.setVisibility(View.VISIBLE);
                }
                else {
                    tempHolder.empty.setVisibility(View.GONE);
                }
            }
            else {
                // The offset of one accounts for the header at position 0.
                final JSONObject patient = recyclerViewItems.get(position - 1);

                // The first patient, at odd position 1, gets white, and the second gets grey,
                // alternating from there. findViewById on back returns back itself because the ids
                // match.
                if (position % 2 != 0) {
                    holder.back.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#ffffff"));
                } else {
                    holder.back.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#F0F0F0"));
                }

                // A patient with no "name" gets a blank name line instead of keeping text from a
                // recycled row.
                try {
                    holder.field1.setText(patient.getString("name"));
                } catch (JSONException e) {
                    holder.field1.setText("");
                }

                holder.back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If "id" is missing, the profile is still opened, with an empty id.
                        String pid = "";

                        try {
                            pid = patient.getString("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        parent.replaceFragmentAddBackstack(new PatientProfileFragment(pid, false));
                    }
                });

                String key = "";
                String dateStr = "";

                // Set by the first appointment in array order whose patient id matches. The
                // appointment's time is not compared with the current time.
                boolean upcomingAppointment = false;

                // Show the date of the first appointment found for this patient
                if (dataSingleton.getInstance().appointments != null && dataSingleton.getInstance().appointments.length() > 0) {
                    try {
                        key = patient.getString("id");

                        for (int i = 0; i < dataSingleton.getInstance().appointments.length(); i++) {
                            Long timeStamp = 0l;
                            Long now = System.currentTimeMillis() / 1000L;

                            JSONObject ap = dataSingleton.getInstance().appointments.getJSONObject(i);
                            // A missing "patient" object or "id" throws at this point and ends the
                            // whole scan through the catch below.
                            String patientId = ap.getJSONObject("patient").getString("id");
                            if (patientId.equalsIgnoreCase(key)) {
                                // It's a match try to calculate the time
                                timeStamp = ap.getLong("date_time");

                                // TimeZone.getTimeZone falls back to GMT when the HCP's timezone
                                // id is not recognised, so the date is still formatted.
                                TimeZone timezone = TimeZone.getTimeZone(dataSingleton.getInstance().currentHCP.timezone);
                                Date startDate = new Date(timeStamp * 1000);

                                // The pattern gives a two-digit month, day and year separated by
                                // slashes, always with US digits.
                                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy", Locale.US); // Set your date format
                                sdf.setTimeZone(timezone); // Set time zone

                                dateStr = sdf.format(startDate);

                                upcomingAppointment = true;
                                break;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (!upcomingAppointment) {
                    // The newline splits the text over two lines in the row.
                    holder.field2.setText("No scheduled\nappointment");
                } else {
                    holder.field2.setText(dateStr);
                }
            }
        }
    }
    
    /**
     * Hides the keyboard and starts the spinner, then fetches the search results under the active
     * tab.
     */
    private void performSearch(String query) {
        parent.hideKeyboard();
        if (swipeRefresh != null && !swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(true);
        getPatients(query);
    }
}
