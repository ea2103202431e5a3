/*
 * Shows a patient's blood-pressure readings for a date range, either as a paged list or as a line
 * chart, inside one RecyclerView whose first row is a header holding the controls and the chart.
 * getMyVitals (for the default or current range) or getCustomizeFilterVitals (for a query from the
 * filter screen) hands the returned array to handleEntries. handleEntries refills dataReversed,
 * then setCurrentPaging and setDataFromPaging compute the page count and copy the current page
 * into data, the list the adapter reads. The adapter maps row p to data item p-1. A left swipe on
 * a row asks for confirmation before a DELETE request, which reloads the range on success. Paging
 * state, the date range and the list/graph mode are fields shared by the fragment and its inner
 * adapter.
 */
package com.zalvalor.freestate.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.AdjustThresholdsActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.EntryXComparator;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be MainActivity: onCreateView casts the activity to it, and every request callback
 * and dialog goes through its methods.
 */
public class VitalsFragment extends Fragment {
    
    View view;
    /**
     * Set in onCreateView, so setupViews and every request callback rely on the view having been
     * created first.
     */
    MainActivity parent;
    RecyclerView listView;
    RecyclerViewAdapter adapter;
    /**
     * The adapter is given this same list object, so it is only ever cleared and refilled, never
     * reassigned; after a fetch it holds just the current page.
     */
    ArrayList<JSONObject> data = new ArrayList<JSONObject>();
    /**
     * Every reading of the last successful fetch, in response order; both the chart and the page
     * slices are taken from it.
     */
    ArrayList<JSONObject> dataReversed = new ArrayList<JSONObject>();
    /**
     * A copy of the current page's slice of dataReversed, replaced on each page change.
     */
    ArrayList<JSONObject> dataReversedPaged = new ArrayList<JSONObject>();
    /**
     * The range shown in the header and sent by getMyVitals; onCreateView sets it to the last 30
     * days unless the filter callback already set it.
     */
    Date startDate = new Date();
    Date endDate = new Date();
    /**
     * True shows the paged list; false shows the chart, and getItemCount then returns 1, so only
     * the header row is laid out.
     */
    boolean listSelected = true;
    /**
     * currentPage counts from 1; totalPages and totalItems are recomputed by setCurrentPaging from
     * dataReversed; MAXPERPAGE is the number of rows per page.
     */
    int currentPage = 1, totalPages = 0, totalItems = 0, MAXPERPAGE = 10;
    String pageTitle = "";
    /**
     * Checked by the header arrows before they call the navigate methods, which also check
     * currentPage against 1 and totalPages themselves.
     */
    boolean nextPageEnabled = false, prevPageEnabled = false;
    String _userId, _userName;
    View header;
    /**
     * True from the filter callback until that request's response, success or failure, arrives;
     * onCreateView reads it to keep the filtered range and skip the default fetch.
     */
    private boolean isCustomizeFilter;
    
    /**
     * Passed to CustomizeFilterFragment. getCall sets the flag before starting the request, so a
     * view recreated while the request runs keeps the chosen range; the dates are used only for
     * the header and later reloads.
     */
    CustomizeFilterFragment.FilterDataInterface filter = new CustomizeFilterFragment.FilterDataInterface() {
        @Override
        public void getCall(String paramValue, Date startDatee, Date endDatee) {
            isCustomizeFilter = true;
            Log.e("===paramValue===", "======paramValue=======" + paramValue);
            startDate = startDatee;
            endDate = endDatee;
            getCustomizeFilterVitals(paramValue);
        }
    };
    
    /**
     * The framework uses this no-argument constructor when it recreates the fragment; the user
     * fields then come only from the arguments in onCreate.
     */
    public VitalsFragment() {
    }

    /**
     * userId is used in every request path and for the thresholds screen. userName is used only in
     * the header title. Both are kept in the arguments too, so a recreated fragment has them.
     */
    public VitalsFragment(String userId, String userName) {
        _userId = userId;
        _userName = userName;
        Bundle args = new Bundle();
        args.putString("userId", userId);
        args.putString("userName", userName);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments replace the fields set by the constructor and are their only source after
        // recreation; without arguments both fields stay null.
        if (getArguments() != null) {
            _userId = getArguments().getString("userId");
            _userName = getArguments().getString("userName");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_vitals, container, false);
        // If the host is any other activity, this cast throws ClassCastException.
        parent = (MainActivity) getActivity();
        
        listView = (RecyclerView) view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);

        // setupViews uses both listView and parent, so it must come after the two lines that set
        // them.
        setupViews();
        Calendar c = Calendar.getInstance();
        // c is now minus 30 days at the current time of day; it is applied only when no custom
        // filter is active.
        c.add(Calendar.DAY_OF_YEAR, -30);
        // A custom filter may already have set startDate and endDate, and its request may be
        // running. Skipping the 30-day default and the default fetch keeps that result from being
        // overwritten when the view is created again on return from the back stack.
        if (!isCustomizeFilter) {
            startDate = c.getTime();
            endDate = new Date();
        }
        view.findViewById(R.id.thresholds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AdjustThresholdsActivity.class);
                // The thresholds screen receives the patient id under the key "userid".
                intent.putExtra("userid", _userId);
                startActivity(intent);
            }
        });

        if (!isCustomizeFilter) {
            getMyVitals();
        }
        return view;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
            }
        });
    }
    
    /**
     * index is a position in data, the current page, as computed by onSwiped. Every way of closing
     * the dialog calls notifyDataSetChanged, because ItemTouchHelper leaves the swiped row moved
     * out of view until it is bound again. The reading is looked up with data.get(index) only when
     * Yes is tapped.
     */
    private void deleteReading(int index) {
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog2);
        
        ((TextView) dialog.findViewById(R.id.txt_dia)).setText("ARE YOU SURE YOU WANT TO REMOVE THIS READING?");
        ((Button) dialog.findViewById(R.id.btn_no)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                adapter.notifyDataSetChanged();
            }
        });
        
        ((Button) dialog.findViewById(R.id.btn_yes)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                adapter.notifyDataSetChanged();
                deleteReadingConfirm(data.get(index));
            }
        });
        
        // The window attributes are copied now but applied only after show, so the dialog fills
        // the screen width and wraps its content height.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        
        dialog.show();
        // From here the back key can cancel the dialog, and the cancel listener restores the
        // swiped row the same way No does.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog.dismiss();
                adapter.notifyDataSetChanged();
            }
        });
        dialog.getWindow().setAttributes(lp);
    }
    
    /**
     * Sends DELETE vitals/blood-pressure/<id> with a single-space reason, where id comes from the
     * reading's "id" key. On failure, the text from Global.getErrorString is shown in a dialog.
     */
    private void deleteReadingConfirm(JSONObject object) {
        RequestParams params = new RequestParams();
        
        params.put("reason", " ");
        
        String str_id = "";
        try {
            str_id = object.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // The indicator shown here is hidden again in both the success and failure callbacks.
        parent.showIndicator();
        ARHTTPClient.delete("vitals/blood-pressure/" + str_id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                TinyDB tiny = new TinyDB(parent);
                Log.w("rsp", rsp.toString());
                
                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
                parent.hideIndicator();
                // A response without "result" leaves result empty, so the list is reloaded only on
                // an explicit "success".
                if (result.equalsIgnoreCase("success")) {
                    getMyVitals();
                }
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog(((Global) parent.getApplication()).getErrorString(errorResponse));
            }
        });
    }
    
    /**
     * Posts one reading to vitals/blood-pressure tagged with source "googlefit". timestamp must be
     * a decimal number string, because Long.parseLong throws NumberFormatException before any
     * request is made. Both callbacks ignore the response.
     */
    private void submitEntry(int systolic, int diastolic, int pulse, String timestamp) {
        RequestParams params = new RequestParams();
        
        params.put("systolic", systolic);
        params.put("diastolic", diastolic);
        params.put("heart_rate", pulse);
        params.put("source", "googlefit");
        params.put("date_time", Long.parseLong(timestamp));
        
        ARHTTPClient.post("vitals/blood-pressure", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }
    
    /**
     * Builds one body {"entries": [...]} with an object per point, each tagged "googlefit", and
     * posts it to vitals/blood-pressure/batch. Success reloads the current range; failure changes
     * nothing. The JSONException catch does not cover Long.parseLong, so a non-numeric timestamp
     * throws out of this method.
     */
    private void submitEntry(ArrayList<BPPoint> points) {
        JSONArray array = new JSONArray();
        
        for (BPPoint point : points) {
            int bpSystolic = point.bpSystolic;
            int bpDiastolic = point.bpDiastolic;
            int bpRate = point.bpRate;
            
            JSONObject object = new JSONObject();
            try {
                object.put("systolic", bpSystolic);
                object.put("diastolic", bpDiastolic);
                object.put("heart_rate", bpRate);
                object.put("source", "googlefit");
                object.put("date_time", Long.parseLong(point.timestamp));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(object);
        }
        
        JSONObject params = new JSONObject();
        try {
            params.put("entries", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ARHTTPClient.post("vitals/blood-pressure/batch", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                getMyVitals();
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }
    
    /**
     * define the vitals list - header, recyclerview adapter, swipe function
     */
    private void setupViews() {
        // recycle item header
        header = parent.getLayoutInflater().inflate(R.layout.list_mydoctors_header, null);
        
        listView.setHasFixedSize(true);
        // set layoutmanage to recyclerview
        mLayoutManager = new LinearLayoutManager(parent, LinearLayoutManager.HORIZONTAL, false);
        
        // Rows are laid out vertically. The adapter holds the data list object itself, so
        // refilling data and calling notifyDataSetChanged is how the rows change.
        listView.setLayoutManager(new LinearLayoutManager(parent));
        
        adapter = new RecyclerViewAdapter(data, parent);
        
        listView.setAdapter(adapter);
        
        // The callback allows left swipes only, and rows cannot be moved. The header row cannot be
        // swiped.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Returning no directions for the header holder means only reading rows can be
                // swiped.
                if (viewHolder instanceof RecyclerViewAdapter.ViewHolderHeader) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }
            
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }
            
            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, int i) {
                // get actual position
                final int pos = viewHolder.getAdapterPosition();
                
                // Adapter position 0 is the header, so row p is data item p-1; for example,
                // position 3 deletes data.get(2).
                deleteReading(pos - 1);
            }
            
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Drawing happens only in the swipe state: the strip uncovered by the row is
                // painted red and "Remove" is drawn centred in it.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    Paint paint = new Paint();
                    
                    paint.setColor(Color.parseColor("#f64323"));
                    
                    // A positive dX fills from the left edge to dX; a negative one fills from
                    // right+dX to the right edge. For example, with right 1080 and dX -300 the
                    // rectangle spans 780 to 1080, and the text is centred at 10+1080-150 = 940,
                    // 10 px below the row's vertical middle.
                    if (dX > 0) {
                        c.drawRect((float) itemView.getLeft(), (float) itemView.getTop(), dX, (float) itemView.getBottom(), paint);
                    } else {
                        c.drawRect((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom(), paint);
                    }
                    
                    Paint textPaint = new Paint();
                    textPaint.setColor(Color.WHITE);
                    // The text size is 17 sp, converted to pixels for the current display density.
                    textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17, getResources().getDisplayMetrics()));
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    
                    c.drawText("Remove", 10 + itemView.getRight() + dX / 2, (itemView.getTop() + itemView.getBottom()) / 2 + 10,
                            textPaint);
                    
                    // The base call translates the row by dX; it is reached only inside the swipe
                    // branch.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(listView);
    }
    
    private RecyclerView.LayoutManager mLayoutManager;
    
    /**
     * There are two view types: position 0 is the header with the mode switch, paging and chart,
     * and each later position p shows recyclerViewItems at p-1. Mode, dates and paging are read
     * straight from the enclosing fragment's fields.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
        private ArrayList<JSONObject> recyclerViewItems;
        private Context context;
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        
        public RecyclerViewAdapter(ArrayList<JSONObject> recyclerViewItems, Context context) {
            this.context = context;
            this.recyclerViewItems = recyclerViewItems;
        }
        
        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
            // viewType comes from getItemViewType: 0 for the header, anything else for a reading
            // row.
            if (viewType == TYPE_HEADER) {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.myvitals_header_new, viewGroup, false);
                return new ViewHolderHeader(itemView);
            } else {
                View itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.myvitals_list_item_new, viewGroup, false);
                return new ViewHolder(itemView);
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
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
            // The header is rebound on every notifyDataSetChanged, so its listeners, labels and
            // chart data are all reapplied each time.
            if (viewHolder instanceof ViewHolderHeader) {
                
                final ViewHolderHeader holderHeader = (ViewHolderHeader) viewHolder;
                
                // The header dates are formatted as month/day/year in the device's default time
                // zone.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                String startstr = sdf.format(startDate);
                String endstr = sdf.format(endDate);
                
                holderHeader.title.setText(_userName + "'s Vitals");
                holderHeader.start.setText(startstr);
                holderHeader.end.setText(endstr);
                
                // Switching mode changes getItemCount between size+1 and 1, so
                // notifyDataSetChanged rebuilds the rows and rebinds this header, which then shows
                // either paging or the chart.
                holderHeader.list.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listSelected = true;
                        holderHeader.viewBloodPressure.setVisibility(View.VISIBLE);
                        holderHeader.viewGraph.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                });
                
                holderHeader.graph.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listSelected = false;
                        holderHeader.viewBloodPressure.setVisibility(View.GONE);
                        holderHeader.viewGraph.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    }
                });
                
                if (listSelected) {
                    holderHeader.paging.setVisibility(View.VISIBLE);
                    holderHeader.chart.setVisibility(View.GONE);
                    holderHeader.tvZoomOut.setVisibility(View.GONE);
                    holderHeader.tvZoomIn.setVisibility(View.GONE);
                    holderHeader.currentPageLabel.setText(pageTitle);
                    
                    // The page arrows are bound only in list mode; in graph mode the paging bar is
                    // hidden.
                    holderHeader.leftBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (prevPageEnabled) {
                                navigateToPreviousPage();
                            }
                        }
                    });
                    
                    holderHeader.rightBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (nextPageEnabled) {
                                navigateToNextPage();
                            }
                        }
                    });
                } else {
                    holderHeader.chart.setVisibility(View.VISIBLE);
                    holderHeader.tvZoomOut.setVisibility(View.VISIBLE);
                    holderHeader.tvZoomIn.setVisibility(View.VISIBLE);
                    holderHeader.paging.setVisibility(View.GONE);

                    // The chart uses dataReversed, every fetched reading, not just the current
                    // page.
                    ArrayList<Entry> bpDataVals = new ArrayList<>();
                    ArrayList<Entry> bpDataVals2 = new ArrayList<>();
                    ArrayList<Entry> bpRateVals = new ArrayList<>();
                    
                    for (JSONObject reading : dataReversed) {
                        long dateTime = 0;
                        try {
                            dateTime = reading.getLong("date_time");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        
                        // date_time is read as seconds and multiplied by 1000 to give milliseconds
                        // for the x value, e.g. 1,000 s becomes 1,000,000 ms; the axis formatter
                        // turns x back into a Date.
                        long timestamp = dateTime * 1000L;
                        
                        int diastolic = 0, systolic = 0, heart_rate = 0;
                        // The keys are read in the order diastolic, systolic, heart_rate, and a
                        // missing key stops the reads after it. For example, with no "systolic",
                        // both systolic and heart_rate plot as 0.
                        try {
                            diastolic = reading.getInt("diastolic");
                            systolic = reading.getInt("systolic");
                            heart_rate = reading.getInt("heart_rate");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        bpDataVals.add(new Entry(timestamp, systolic));
                        bpDataVals2.add(new Entry(timestamp, diastolic));
                        bpRateVals.add(new Entry(timestamp, heart_rate));
                    }

                    // MPAndroidChart expects each data set's entries in ascending x order, so each
                    // list is sorted rather than trusting the response order.
                    Collections.sort(bpDataVals, new EntryXComparator());
                    Collections.sort(bpDataVals2, new EntryXComparator());
                    Collections.sort(bpRateVals, new EntryXComparator());

                    LineDataSet bpSet1 = new LineDataSet(bpDataVals, "Systolic (mmHg)");
                    bpSet1.setAxisDependency(YAxis.AxisDependency.LEFT);
                    bpSet1.setColor(Color.parseColor("#89c235"));
                    bpSet1.setCircleColor(Color.parseColor("#89c235"));
                    bpSet1.setLineWidth(1f);
                    bpSet1.setCircleRadius(2f);
                    bpSet1.setFillAlpha(65);
                    bpSet1.setFillColor(Color.parseColor("#89c235"));
                    bpSet1.setHighLightColor(Color.GRAY);
                    bpSet1.setDrawCircleHole(false);
                    bpSet1.setDrawValues(false);

                    LineDataSet bpSet2 = new LineDataSet(bpDataVals2, "Diastolic (mmHg)");
                    bpSet2.setAxisDependency(YAxis.AxisDependency.LEFT);
                    bpSet2.setColor(Color.parseColor("#5bb5dd"));
                    bpSet2.setCircleColor(Color.parseColor("#5bb5dd"));
                    bpSet2.setLineWidth(1f);
                    bpSet2.setCircleRadius(2f);
                    bpSet2.setFillAlpha(65);
                    bpSet2.setFillColor(Color.parseColor("#5bb5dd"));
                    bpSet2.setDrawCircleHole(false);
                    bpSet2.setHighLightColor(Color.GRAY);
                    bpSet2.setDrawValues(false);

                    LineDataSet bpSet3 = new LineDataSet(bpRateVals, "Heart Rate (BPM)");
                    // All three series use the left axis, and the right axis is disabled below, so
                    // mmHg and BPM share one scale.
                    bpSet3.setAxisDependency(YAxis.AxisDependency.LEFT);
                    bpSet3.setColor(Color.parseColor("#fc1b28"));
                    bpSet3.setCircleColor(Color.parseColor("#fc1b28"));
                    bpSet3.setLineWidth(1f);
                    bpSet3.setCircleRadius(2f);
                    bpSet3.setFillAlpha(65);
                    bpSet3.setFillColor(ColorTemplate.colorWithAlpha(Color.parseColor("#fc1b28"), 200));
                    bpSet3.setDrawCircleHole(false);
                    bpSet3.setHighLightColor(Color.GRAY);
                    bpSet3.setDrawValues(false);

                    // This local data is the chart's data and hides the fragment's data list
                    // inside this block.
                    LineData data = new LineData(bpSet1, bpSet2, bpSet3);
                    
                    holderHeader.chart.getAxisRight().setEnabled(false);
                    // The three lists always have equal size, so checking one is enough; with no
                    // readings, setData and the axis setup are skipped in this bind.
                    if (bpDataVals.size() > 0) {
                        holderHeader.chart.setData(data);
                        XAxis xAxis = holderHeader.chart.getXAxis();
                        xAxis.setValueFormatter(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                // Axis labels use the HCP's time zone; TimeZone.getTimeZone
                                // returns GMT for an ID it does not recognise.
                                TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentHCP.timezone);
                                Date date = new Date((long) value);
                                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd", Locale.US);
                                sdf.setTimeZone(tz);
                                return sdf.format(date);
                            }
                        });

                        xAxis.setLabelRotationAngle(0);
                        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                        holderHeader.chart.setExtraBottomOffset(50f);

                        Description desc = new Description();
                        desc.setText("");
                        holderHeader.chart.setDescription(desc);
                        holderHeader.chart.getLegend().setPosition(Legend.LegendPosition.ABOVE_CHART_CENTER);
                    }
                }
                
                // Reload uses startDate and endDate, which after a custom filter hold the filter's
                // dates but not its query string.
                holderHeader.action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getMyVitals();
                    }
                });
                
                holderHeader.tvZoomOut.setOnClickListener(view -> holderHeader.chart.zoomOut());
                holderHeader.tvZoomIn.setOnClickListener(view -> holderHeader.chart.zoomIn());
                // The filter screen is pushed on the back stack, and its choice comes back through
                // filter.getCall.
                holderHeader.tvCustomize.setOnClickListener(view -> parent.replaceFragmentAddBackstack(new CustomizeFilterFragment(filter)));
                
            } else {
                // Row position p shows item p-1, skipping the header.
                final JSONObject reading = recyclerViewItems.get(position - 1);
                
                viewHolder.listitem.setVisibility(View.VISIBLE);
                // The row and its arrow both open the reading detail, looking the reading up again
                // at click time with the position captured at bind.
                viewHolder.listitem.setOnClickListener(view -> {
                    try {
                        callNewReading(recyclerViewItems.get(position - 1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
                viewHolder.rightarrow.setOnClickListener(view -> {
                    try {
                        callNewReading(recyclerViewItems.get(position - 1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
                
                if (position % 2 != 0) {
                    viewHolder.back.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#ffffff"));
                } else {
                    viewHolder.back.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#ffffff"));
                }
                
                try {
                    // If any key is missing, JSONException skips the rest of this block and leaves
                    // the views with the text from their previous bind.
                    viewHolder.field1.setText(reading.getString("systolic"));
                    viewHolder.field2.setText(reading.getString("diastolic"));
                    viewHolder.field3.setText(reading.getString("heart_rate"));
                    
                    Long tsLong = reading.getLong("date_time");
                    Long currentTime = System.currentTimeMillis();

                    // The time zone resolves as on the chart axis, with GMT used for an unknown
                    // ID.
                    TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentHCP.timezone);// get the hcp's local time
                    // date_time is in seconds, so it is multiplied by 1000 for Date.
                    Date date = new Date(tsLong * 1000L);
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM d", Locale.US);
                    SimpleDateFormat stf = new SimpleDateFormat("HH:mm", Locale.US);
                    sdf.setTimeZone(tz);
                    stf.setTimeZone(tz);
                    
                    String source = reading.getString("source");

                    String dateText = sdf.format(date);
                    String timeText = stf.format(date);
                    
                    // Known source codes become readable labels; any other code is shown exactly
                    // as received.
                    switch (source) {
                        case "web":
                            source = "Manual (Web)";
                            break;
                        case "app":
                            source = "Manual (App)";
                            break;
                        case "app_ble":
                            source = "Bluetooth (App)";
                            break;
                        case "healthkit":
                            source = "HealthKit";
                            break;
                        case "googlefit":
                            source = "Google Fit";
                            break;
                        case "samsunghealth":
                            source = "Samsung Health";
                            break;
                    }
                    
                    // The view named date shows the source label, while tvDate and tvTime show the
                    // reading's day and time.
                    viewHolder.date.setText(source);
                    viewHolder.tvDate.setText(dateText);
                    viewHolder.tvTime.setText(timeText);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        
        /**
         * NewReadingFragment receives the reading as a JSON string under "readings" and is added
         * to the back stack through MainActivity.
         */
        private void callNewReading(JSONObject object) throws JSONException {
            Bundle bundle = new Bundle();
            bundle.putString("readings", object.toString());
            parent.replaceFragmentAddBackstackWithBundle(new NewReadingFragment(), bundle);
        }
        
        @Override
        public int getItemCount() {
            // One extra row for the header in list mode; graph mode has only the header, which
            // holds the chart.
            if (listSelected) {
                return recyclerViewItems.size() + 1;
            }
            return 1;
        }
        
        /**
         * Keeps currentPage within 1..totalPages, then recomputes the label and flags and copies
         * the new slice into data before redrawing.
         */
        private void navigateToPreviousPage() {
            if (currentPage > 1) {
                currentPage--;
                
                setCurrentPaging();
                setDataFromPaging();
                
                adapter.notifyDataSetChanged();
            }
        }
        
        private void navigateToNextPage() {
            if (currentPage < totalPages) {
                currentPage++;
                
                setCurrentPaging();
                setDataFromPaging();
                
                adapter.notifyDataSetChanged();
            }
        }
        
        //check if position is header
        private boolean isPositionHeader(int position) {
            return position == 0;
        }
        
        /**
         * Views of one reading row; the header holder extends it, so these lookups also run on the
         * header layout.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout listitem, back;
            public TextView field1;
            public TextView field2;
            public TextView field3;
            public TextView date;
            public TextView tvDate;
            public TextView tvTime;
            public ImageView rightarrow;
            
            public ViewHolder(View itemView) {
                super(itemView);

                field1 = (TextView) itemView.findViewById(R.id.field1);
                field2 = (TextView) itemView.findViewById(R.id.field2);
                field3 = (TextView) itemView.findViewById(R.id.field3);
                date = (TextView) itemView.findViewById(R.id.date);
                back = (LinearLayout) itemView.findViewById(R.id.back);
                listitem = (LinearLayout) itemView.findViewById(R.id.listitem);
                tvDate = (TextView) itemView.findViewById(R.id.tvDate);
                tvTime = (TextView) itemView.findViewById(R.id.tvTime);
                rightarrow = (ImageView) itemView.findViewById(R.id.rightarrow);
            }
        }
        
        /**
         * In the header layout, R.id.rightarrow is the next-page arrow, found both here as
         * rightBtn and by the base constructor.
         */
        class ViewHolderHeader extends ViewHolder {
            public TextView start;
            public TextView title;
            public TextView end;
            public Button action;
            public TextView list;
            public TextView graph;
            public ImageView leftBtn;
            public ImageView rightBtn;
            public LinearLayout paging;
            public TextView currentPageLabel;
            public LineChart chart;
            public View viewBloodPressure;
            public View viewGraph;
            public TextView tvZoomOut;
            public TextView tvZoomIn;
            public TextView tvCustomize;
            
            public ViewHolderHeader(View v) {
                super(v);
                
                chart = (LineChart) v.findViewById(R.id.chart);
                start = (TextView) v.findViewById(R.id.start);
                title = (TextView) v.findViewById(R.id.title);
                end = (TextView) v.findViewById(R.id.end);
                action = (Button) v.findViewById(R.id.action);
                list = (TextView) v.findViewById(R.id.list);
                graph = (TextView) v.findViewById(R.id.graph);
                leftBtn = (ImageView) v.findViewById(R.id.leftarrow);
                rightBtn = (ImageView) v.findViewById(R.id.rightarrow);
                paging = (LinearLayout) v.findViewById(R.id.paging);
                currentPageLabel = (TextView) v.findViewById(R.id.currentPage);
                viewBloodPressure = v.findViewById(R.id.viewBloodPressure);
                viewGraph = v.findViewById(R.id.viewGraph);
                tvZoomOut = v.findViewById(R.id.tvZoomOut);
                tvZoomIn = v.findViewById(R.id.tvZoomIn);
                tvCustomize = v.findViewById(R.id.tvCustomize);
            }
        }
        
        /**
         * Formats an x value as a millisecond timestamp in the device's default time zone, with a
         * 12-hour hour field.
         */
        class DateAxisValueFormatter implements IAxisValueFormatter {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd:hh:mm:ss");
            private String[] mValues;
            
            public DateAxisValueFormatter(String[] values) {
                this.mValues = values;
            }
            
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                Date date = new Date((long) value);
                return sdf.format(date);
            }
        }

        /**
         * Shows the highlighted entry's y value as text; because y is a float, a systolic of 120
         * appears as 120.0.
         */
        public class CustomMarkerView extends MarkerView {
            private TextView tvContent;

            public CustomMarkerView(Context context, int layoutResource) {
                super(context, layoutResource);
                // find your layout components
                tvContent = (TextView) findViewById(R.id.tvContent);
            }
            
            // callbacks every time the MarkerView is redrawn, can be used to update the
            // content (user-interface)
            @Override
            public void refreshContent(Entry e, Highlight highlight) {
                tvContent.setText("" + e.getY());
                super.refreshContent(e, highlight);
            }
        }
    }
    
    /**
     * Needs setCurrentPaging to have run first for totalItems and totalPages. The slice is [s, e)
     * with s = (currentPage-1)*10 and e capped at totalItems; for example, 23 items on page 3
     * gives s = 20 and e = 30, capped to 23, so 3 rows; page 2 gives rows 10 to 19.
     */
    private void setDataFromPaging() {
        if (totalItems > 0) {
            pageTitle = "Page " + currentPage + " of " + totalPages;
            
            if (currentPage < totalPages) {
                nextPageEnabled = true;
            }
            
            int s = (currentPage * MAXPERPAGE) - MAXPERPAGE;
            int e = currentPage * MAXPERPAGE;
            
            // Every e of at least totalItems is caught here, so subList never reaches past the
            // list; when e equals totalItems it is set to the same value.
            if (e > totalItems - 1) {
                e = totalItems;
            }
            
            // The slice is copied because subList is only a view, and dataReversed is cleared by
            // the next fetch.
            dataReversedPaged = new ArrayList<>(dataReversed.subList(s, e));
            
            if (currentPage > 1) {
                prevPageEnabled = true;
            }
        } else {
            prevPageEnabled = false;
            nextPageEnabled = false;
            // With no readings the label still reads "Page 1 of 1", both page arrows do nothing,
            // and no row of an earlier result is left.
            pageTitle = "Page 1 of 1";
            dataReversedPaged.clear();
        }
        
        // data is refilled in place because the adapter holds this exact list object.
        data.clear();
        for (int i = 0; i < dataReversedPaged.size(); i++) {
            data.add(dataReversedPaged.get(i));
        }
    }
    
    private void setCurrentPaging() {
        // totalPages is totalItems divided by 10, rounded up: 23 gives 2 plus 1 for the remainder,
        // so 3; 20 gives exactly 2.
        totalItems = dataReversed.size();
        
        if (totalItems > 0) {
            totalPages = (totalItems / MAXPERPAGE);
            
            if (totalItems % MAXPERPAGE >= 1) {
                totalPages += 1;
            }
            
            pageTitle = "Page " + currentPage + " of " + totalPages;
            
            if (currentPage < totalPages) {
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
     * Requests the patient's readings from startDate to endDate, formatted as yyyy-MM-dd in the
     * device's default time zone, and passes the HCP's time zone as a parameter. The query is
     * joined by plain concatenation. On failure nothing changes and the previous rows stay.
     */
    private void getMyVitals() {
        RequestParams params = new RequestParams();
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String start = sdf.format(startDate);
        // The Calendar round trip keeps endDate's instant unchanged, so end is endDate's calendar
        // day.
        Calendar c = Calendar.getInstance();
        c.setTime(endDate);
        String end = sdf.format(c.getTime());
        
        ARHTTPClient.get("vitals/blood-pressure?patient=" + _userId + "&from=" + start + "&to=" + end + "&timezone=" + dataSingleton.getInstance().currentHCP.timezone, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                Log.e("===rsp===", "=======getMyVitals========" + rsp.toString());
                
                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
                TinyDB tiny = new TinyDB(parent);
                
                if (result.equalsIgnoreCase("success")) {
                    // A missing "data" or "blood_pressure" throws JSONException, so handleEntries
                    // is skipped and the list keeps its rows.
                    JSONArray entries = null;
                    try {
                        entries = rsp.getJSONObject("data").getJSONArray("blood_pressure");
                        if (entries == null) {
                            entries = new JSONArray();
                        }
                        
                        handleEntries(entries);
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
     * paramValue is appended after patient=<id>& exactly as given, so it must already be a
     * complete query fragment; no from, to or timezone is added here.
     */
    private void getCustomizeFilterVitals(String paramValue) {
        RequestParams params = new RequestParams();
        
        ARHTTPClient.get("vitals/blood-pressure?patient=" + _userId + "&" + paramValue, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                Log.e("====rsp====", "==========getCustomizeFilterVitals==========" + rsp.toString());
                
                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
                TinyDB tiny = new TinyDB(parent);
                
                if (result.equalsIgnoreCase("success")) {
                    JSONArray entries = null;
                    try {
                        entries = rsp.getJSONObject("data").getJSONArray("blood_pressure");
                        if (entries == null) {
                            entries = new JSONArray();
                        }
                        
                        handleEntries(entries);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Cleared after the response, so a later onCreateView applies the 30-day default
                // and fetches again.
                isCustomizeFilter = false;
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                isCustomizeFilter = false;
            }
        });
    }
    
    /**
     * Resets to page 1 and refills dataReversed. Each entry is also appended to data, but
     * setDataFromPaging then clears data and keeps only the first page, so 23 entries leave 10
     * rows. removeAllViews drops the current child views before the rebind.
     */
    private void handleEntries(JSONArray entries) {
        dataReversed.clear();
        listView.removeAllViews();
        currentPage = 1;
        for (int i = 0; i < entries.length(); i++) {
            try {
                data.add(entries.getJSONObject(i));
                dataReversed.add(entries.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        setCurrentPaging();
        setDataFromPaging();
        
        adapter.notifyDataSetChanged();
    }
    
    //data structure to synchronize data
    
    public class BPPoint {
        String timestamp = "";
        int bpSystolic = 0;
        int bpDiastolic = 0;
        int bpRate = 0;
    }
}
