/*
 * Shows a patient's blood-pressure alerts as a list paged ten rows at a time. onStart queues a
 * fetch, and getThresholds replaces the full alerts list with the response. It then runs
 * setCurrentPaging and setDataFromPaging to copy the current page into alertsFiltered, which backs
 * the adapter. The adapter puts a header row at position 0 with the page label and arrow buttons.
 * The arrows call the navigate methods, which rerun the same two paging steps. The paging fields
 * are state shared between the fragment methods and the adapter's header binding.
 */
package com.zalvalor.freestate.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreshholdsFragment extends Fragment {

    RecyclerView listView;
    MainActivity parent;
    View view, header;

    /**
     * One-based page number. It is kept across reloads, and setCurrentPaging pulls it back when a
     * reload leaves fewer pages.
     */
    int currentPage = 1;
    int totalPages = 0;
    int totalItems = 0;
    /**
     * Page size. Both the page count and the slice bounds in the paging methods are derived from
     * it.
     */
    int MAXPERPAGE = 10;
    String pageTitle = "";
    /**
     * These flags are read when the header arrows are clicked. The paging methods set them true
     * when a neighbouring page exists.
     */
    boolean nextPageEnabled = false;
    boolean prevPageEnabled = false;

    /**
     * alerts holds every row from the last successful fetch. alertsFiltered holds only the current
     * page's rows. alertsFiltered must be changed in place and never reassigned, because the
     * adapter keeps a reference to this same list.
     */
    ArrayList<JSONObject> alerts = new ArrayList<>();
    ArrayList<JSONObject> alertsFiltered = new ArrayList<>();

    RecyclerViewAdapter adapter;
    String _userId, _userName;


    public ThreshholdsFragment() {
    }

    /**
     * Storing the values in the arguments Bundle lets them survive when the system re-creates the
     * fragment through the no-argument constructor. onCreate reads them back.
     */
    public ThreshholdsFragment(String userId, String userName) {
        this._userId = userId;
        this._userName = userName;
        Bundle args = new Bundle();
        args.putString("userId", userId);
        args.putString("userName", userName);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this._userId = getArguments().getString("userId");
            this._userName = getArguments().getString("userName");
        }
    }

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_threshholds, container, false);
        parent = (MainActivity)this.getActivity();

        listView = view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        setupViews();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Posting to the main looper runs the fetch in a later message instead of inside onStart
        // itself.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                getThresholds();
            }
        });

    }

    private void setupViews() {
        header = parent.getLayoutInflater().inflate(R.layout.list_mydoctors_header, null);

        listView.setHasFixedSize(true);


        mLayoutManager = new LinearLayoutManager(parent, LinearLayoutManager.HORIZONTAL, false);
        // Stop the list from scrolling itself to focused children
        listView.setLayoutManager(new LinearLayoutManager(parent) {
            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
                return false;
            }

            @Override
            public boolean requestChildRectangleOnScreen(@NonNull RecyclerView parent, @NonNull View child, @NonNull Rect rect, boolean immediate, boolean focusedChildVisible) {
                return false;
            }
        });

        // This first adapter wraps the initial alerts list. A successful load assigns a new list
        // to alerts, so handlePatientData then installs an adapter over alertsFiltered.
        adapter = new RecyclerViewAdapter(alerts, parent);
        listView.setAdapter(adapter);
    }

    private void getThresholds() {
        RequestParams params = new RequestParams();
        // The user id is appended straight into the query string, and the params object is sent
        // empty.
        ARHTTPClient.get("vitals/blood-pressure/alerts?patient=" + _userId, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Log.w("rsp", response.toString());
                String result = "";
                try {
                    // If "result" is missing, result stays "", the success branch is skipped, and
                    // the rows already shown remain.
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                TinyDB tinydb = new TinyDB(parent);
                if (result.equalsIgnoreCase("success")) {
                    try {
                        // A missing "data" object or alert array throws, which the outer catch
                        // absorbs, so the previous rows stay displayed.
                        JSONObject dataObj = response.getJSONObject("data");
                        JSONArray alertsArr = dataObj.getJSONArray("blood_pressure_alert");
                        if (alertsArr == null) { alertsArr = new JSONArray(); }

                        ArrayList<JSONObject> al = new ArrayList<>();
                        for (int i = 0; i < alertsArr.length(); i++) {
                            try {
                                // A malformed element is skipped on its own without dropping the
                                // rest of the array.
                                al.add(alertsArr.getJSONObject(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The order matters here. setCurrentPaging must compute the totals and
                        // clamp currentPage before setDataFromPaging slices by them. The adapter
                        // is swapped before alertsFiltered is filled, and the notify call then
                        // redraws it.
                        alerts = al;
                        handlePatientData();
                        setCurrentPaging();
                        setDataFromPaging();
                        adapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });

    }
    /**
     * A fresh adapter over alertsFiltered is created on every successful load, so later page
     * changes only need the list refilled and a notify call.
     */
    private void handlePatientData() {
        //update list
        adapter = new RecyclerViewAdapter(alertsFiltered, parent);
        listView.setAdapter(adapter);
    }

    /**
     * Rebuilds alertsFiltered as the slice of alerts for currentPage. It relies on totalItems and
     * totalPages from an earlier setCurrentPaging call. With no alerts it leaves alertsFiltered
     * empty and resets the label to one page.
     */
    private void setDataFromPaging() {
        alertsFiltered.clear();

        List<JSONObject> pageItems = new ArrayList<>();
        int fromIdx = 0;
        int toIdx = 0;

        if(totalItems > 0){

            pageTitle = "Page "+currentPage+" of "+totalPages;
            if(currentPage < totalPages){
                nextPageEnabled = true;
            }
            // The slice covers indexes fromIdx up to but not including toIdx. For example, with 23
            // alerts on page 3, fromIdx is 20 and toIdx is 30, and toIdx is then clamped to 23.
            fromIdx = (currentPage * MAXPERPAGE) - MAXPERPAGE;
            toIdx = (currentPage * MAXPERPAGE);
            // The clamp keeps subList inside the list on the last page. When the page is full the
            // end index equals totalItems anyway. For example, with 20 alerts on page 2, toIdx 20
            // is replaced by 20.
            if(toIdx > totalItems - 1){
                toIdx = totalItems;
            }

            // Copying the subList view gives a standalone list of that page's rows.
            pageItems = new ArrayList<>(alerts.subList(fromIdx, toIdx));
            if (currentPage > 1) {
                prevPageEnabled = true;
            }
        } else {
            prevPageEnabled = false;
            nextPageEnabled = false;
            pageTitle = "Page 1 of 1";
        }

        alertsFiltered.clear();
        for (int i = 0; i < pageItems.size(); i++) {
            alertsFiltered.add(pageItems.get(i));
        }
    }

    /**
     * Counts pages by rounding up. For example, 23 alerts gives 23 / 10 = 2 with remainder 3, so 3
     * pages. Exactly 20 alerts gives 2 pages with no extra page.
     */
    private void setCurrentPaging() {
        int remainder = 0;
        totalItems =  alerts.size();
        if(totalItems > 0) {
            totalPages = totalItems / MAXPERPAGE;
            remainder = totalItems % MAXPERPAGE;
            if(remainder >= 1){
                totalPages = totalPages + 1;
            }
            // A reload with fewer alerts can leave the current page past the last one.
            if(currentPage > totalPages){
                // For example, if the user was on page 3 and a reload returns 15 alerts,
                // totalPages becomes 2, so currentPage drops to 2.
                currentPage = totalPages;
            }
            pageTitle = "Page "+currentPage+" of "+totalPages;
            if(currentPage < totalPages){
                nextPageEnabled = true;
            }
            if (currentPage > 1) {
                prevPageEnabled = true;
            }
        } else {
            prevPageEnabled = false;
            nextPageEnabled = false;
            pageTitle = "Page 1 of 1";
        }
    }

    /**
     * The guard and the button flags both stop movement before page 1. Each move recomputes the
     * paging, refills alertsFiltered in place, and redraws through the current adapter.
     */
    private void navigateToPreviousPage() {
        if(currentPage > 1){
            currentPage = currentPage - 1;
            setCurrentPaging();
            setDataFromPaging();
            adapter.notifyDataSetChanged();
        }
    }
    private void navigateToNextPage() {
        if (currentPage < totalPages) {
            currentPage = currentPage + 1;
            setCurrentPaging();
            setDataFromPaging();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Row 0 is always the header, and rows 1 to n show recyclerViewItems 0 to n-1. Header binding
     * reads the fragment's pageTitle and paging flags directly.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

        private ArrayList<JSONObject> recyclerViewItems;
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;

        private Context context;


        public RecyclerViewAdapter(ArrayList<JSONObject> recyclerViewItems, Context context) {
            this.context = context;
            this.recyclerViewItems = recyclerViewItems;

        }

        @Override
        public RecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // The header layout's holder is a ViewHolder subclass, so both view types fit the
            // single holder type this adapter declares.
            if (viewType == TYPE_HEADER) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_alerts_header, parent, false);
                    return new ViewHolderHeader(view);
            } else {

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_alerts_item, parent, false);


                return new ViewHolder(view);
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (isPositionHeader(position)) {
                return TYPE_HEADER;
            }
                return TYPE_ITEM;

        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            // The empty label is shown only when the current page has no rows.
            if (holder instanceof ViewHolderHeader) {
                ViewHolderHeader headerViewHolder = (ViewHolderHeader) holder;
                if (recyclerViewItems.size() < 1){
                    headerViewHolder.empty.setVisibility(View.VISIBLE);
                } else {
                    headerViewHolder.empty.setVisibility(View.GONE);
                }

                headerViewHolder.currentPageLabel.setText(pageTitle);
                // The listeners are reattached on each bind. The flags are checked at click time,
                // so a click uses the paging state current at that moment.
                headerViewHolder.leftBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if(prevPageEnabled){navigateToPreviousPage();}
                    }
                });
                headerViewHolder.rightBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if(nextPageEnabled){navigateToNextPage();}
                    }
                });
            } else {
                // The header takes position 0, so item rows are shifted down by one.
                JSONObject thisJsonObj = recyclerViewItems.get(position - 1);

                // The rows alternate colours, with odd positions white and even ones light grey.
                // The first item, at position 1, is therefore white.
                if (position % 2 != 0) {
                    holder.back.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#ffffff"));
                } else {
                    holder.back.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#F0F0F0"));
                }

                try {
                    String field = thisJsonObj.getString("field");
                    // Any field value other than the three listed is shown as received.
                    switch (field) {
                        case "systolic":
                            field = "Systolic";
                            break;
                        case "diastolic":
                            field = "Diastolic";
                            break;
                        case "heart_rate":
                            field = "Heart Rate";
                            break;

                    }
                    holder.field1.setText(field);
                    holder.field1.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                } catch (JSONException e) {
                    holder.field1.setText("");
                }
                try {
                    String minVal = thisJsonObj.getString("min_value");
                    String maxVal = thisJsonObj.getString("max_value");
                    // For example, min_value 90 and max_value 140 are shown as "90 - 140".
                    holder.field2.setText(minVal + " - " + maxVal);
                } catch(JSONException e){
                    holder.field2.setText("");
                }
                try {
                    String val = thisJsonObj.getString("value");
                    holder.field3.setText(val);
                } catch(JSONException e){
                    holder.field3.setText("");
                }
                // Each cell has its own try, so a missing key blanks only that cell. For example,
                // an entry of 120, 80 and 72 is shown as "120/80, 72".
                try {
                    JSONObject entryObj = thisJsonObj.getJSONObject("entry");
                    int systolic = entryObj.getInt("systolic");
                    int diastolic = entryObj.getInt("diastolic");
                    int heartRate = entryObj.getInt("heart_rate");
                    holder.field4.setText(systolic + "/" + diastolic + ", " + heartRate);
                } catch(JSONException e){
                    holder.field4.setText("");
                }

                try {

                    // date_time is treated as seconds since the epoch and multiplied by 1000 for
                    // Date, which expects milliseconds.
                    Long dateTimeLong = thisJsonObj.getJSONObject("entry").getLong("date_time");

                    // The time is formatted in the zone stored on the singleton's currentHCP, not
                    // the device's zone.
                    TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentHCP.timezone);

                    java.util.Date dateVal = new java.util.Date(dateTimeLong*1000);
                    SimpleDateFormat serverDtFmt = new SimpleDateFormat("MM/dd/yyyy hh:mma", Locale.US);
                    serverDtFmt.setTimeZone(tz);
                    String source = thisJsonObj.getString("source");
                    String dateStr = serverDtFmt.format(dateVal);


                    // Known source codes are mapped to display labels. Any other code is shown as
                    // it came.
                    switch(source) {
                        case "app" : source = "Manual (App)"; break;
                        case "web" : source = "Manual (Web)"; break;
                        case "healthkit" : source = "HealthKit"; break;
                        case "googlefit" : source = "Google Fit"; break;
                        case "samsunghealth" : source = "Samsung Health"; break;
                    }
                    holder.title.setText(dateStr + " - " + source);
                } catch(JSONException e){
                    holder.title.setText("");
                }

            }
        }

        @Override
        public int getItemCount() {
            // The extra one is the header row, which is counted even when there are no alerts.
            return recyclerViewItems.size() + 1;
        }
        private boolean isPositionHeader(int position) {
            return position == 0;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public TextView field1, field2, field3, field4, title;
            public LinearLayout back;

            public ViewHolder(View itemView) {
                super(itemView);

                field1 = itemView.findViewById(R.id.field1);
                field2 = itemView.findViewById(R.id.field2);
                field3 = itemView.findViewById(R.id.field3);
                field4 = itemView.findViewById(R.id.field4);
                title = itemView.findViewById(R.id.title);
                back = itemView.findViewById(R.id.back);

            }
        }

        /**
         * This holder inherits the item field lookups from ViewHolder, but onBindViewHolder only
         * touches the header views for it.
         */
        class ViewHolderHeader extends RecyclerViewAdapter.ViewHolder {
            public EditText searchfield;
            public TextView empty;
            public Button search;
            public ImageView leftBtn;
            public ImageView rightBtn;
            public TextView currentPageLabel;

            public ViewHolderHeader(View itemView) {
                super(itemView);
                searchfield = itemView.findViewById(R.id.searchfield);
                empty = itemView.findViewById(R.id.empty);
                search = itemView.findViewById(R.id.search);

                leftBtn = itemView.findViewById(R.id.leftarrow);
                rightBtn = itemView.findViewById(R.id.rightarrow);
                currentPageLabel = itemView.findViewById(R.id.currentPage);
            }
        }
    }

    private RecyclerView.LayoutManager mLayoutManager;
}
