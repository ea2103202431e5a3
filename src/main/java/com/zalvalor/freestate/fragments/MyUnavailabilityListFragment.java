/*
 * Shows the current HCP's unavailability records from the server in a pull-to-refresh
 * RecyclerView, and lets the user create, edit or delete them. Each onStart posts a task that
 * shows the refresh spinner and calls getRecordsFromServer. On a "success" reply, that method
 * fills dataList and handleData attaches a new adapter. Each row's delete icon opens
 * delRecordPrompt, which calls delRecord; delRecord sends a DELETE and fetches the list again on
 * success. The edit icon opens CreateUnavailabilityFragment with that row's record. The callbacks
 * and the inner adapter share dataList, swipeRefresh, listView and the inherited parent activity.
 */
package com.zalvalor.freestate.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.UnavailabilityData;
import com.zalvalor.freestate.models.UnavailabilityResponse;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MyUnavailabilityListFragment extends MenuFragment {

    private RecyclerView listView;
    private RecyclerView.LayoutManager mLayoutManager;
    private UnavailableListAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Starts as an empty list so setupViews can attach an adapter before any reply arrives. After
     * a fetch it is either cleared in place or replaced by the server's list object.
     */
    private List<UnavailabilityData> dataList = new ArrayList<>();

    public MyUnavailabilityListFragment() {

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // view and parent are inherited from MenuFragment. baseInit gets an empty title and the
        // section marker for this screen.
        view = inflater.inflate(R.layout.fragment_my_unavailability_list, container, false);
        baseInit("", CURRENT_SECTION.UNAVAILABLE_RECORD);
        listView = this.view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);

        // Must run after listView is found. It sets the layout manager and an adapter over the
        // still-empty dataList, so the list is ready before the first response.
        setupViews();

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2, R.color.refresh_progress_3);
        // A pull gesture only fetches again. Both the success and the failure callback turn the
        // spinner off.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getRecordsFromServer();
            }
        });
        view.findViewById(R.id.btnCreate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The create screen gets no record, unlike the edit icon in the adapter, which
                    // passes the row's record.
                    parent.replaceFragmentAddBackstack(new CreateUnavailabilityFragment());
                }catch (Exception exc){
                    exc.printStackTrace();
                }
            }
        });
        return view;
    }

    /**
     * Sends a GET with the HCP id in the query string and empty params. It reads dataSingleton's
     * currentHCP, so that must already be set.
     */
    private void getRecordsFromServer() {
        RequestParams params = new RequestParams();
        ARHTTPClient.get("hcp/unavailable?hcp_id=" + dataSingleton.getInstance().currentHCP.id, params,

                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject rsp) {
                        Log.e("===Records==","===================API_UNAVAILABLE_RECORD===================="+ rsp.toString());

                        // Starts as "" so a reply without a "result" key fails the success check
                        // below and leaves the shown list as it was.
                        String result = "";
                        try {
                            result = rsp.getString("result");
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }

                        // The spinner is stopped before the result is checked, so it stops for
                        // every reply, successful or not.
                        if (swipeRefresh != null) {
                            if (swipeRefresh.isRefreshing()) {
                                swipeRefresh.setRefreshing(false);
                            }
                        }
                        if (result.equalsIgnoreCase("success")) {
                            // Cleared first, so a success with a null or empty list shows zero
                            // rows instead of keeping old ones. For example, an empty server list
                            // leaves dataList cleared, and the adapter's getItemCount returns 0.
                            dataList.clear();
                            // The whole reply is parsed again with Gson into
                            // UnavailabilityResponse. The records come from
                            // getData().getHcpAvailability().
                            UnavailabilityResponse callResponse = new Gson().fromJson(String.valueOf(rsp), UnavailabilityResponse.class);
                            if (callResponse.getData().getHcpAvailability() != null &&
                                    callResponse.getData().getHcpAvailability().size() > 0) {
                                dataList = callResponse.getData().getHcpAvailability();
                            }
                            // Needed because dataList may now point to a different list object
                            // than the one the current adapter holds.
                            handleData();
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject Jsonrsp) {
                        // On failure the spinner is stopped and the error body is logged. The list
                        // keeps its previous rows.
                        if (swipeRefresh != null) {
                            if (swipeRefresh.isRefreshing()) {
                                swipeRefresh.setRefreshing(false);
                            }
                        }
                        Log.e("===Records==","===================Records===================="+ Jsonrsp + "");
                    }

                });
    }

    /**
     * Builds a new adapter instead of notifying the old one, because the old adapter keeps a
     * reference to whatever list was passed in when it was built.
     */
    private void handleData() {
        adapter = new MyUnavailabilityListFragment.UnavailableListAdapter(dataList, parent);
        listView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The posted task runs later on the main thread. Because this happens on every start, the
        // list is loaded again each time the fragment starts.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (swipeRefresh != null) {
                    if (!swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(true);
                    }
                }
                getRecordsFromServer();
            }
        });
    }
    private void setupViews(){
        listView.setHasFixedSize(true);
        // Vertical layout, not reversed, so the server's order is shown top to bottom.
        mLayoutManager = new LinearLayoutManager(parent, LinearLayoutManager.VERTICAL, false);
            listView.setLayoutManager(mLayoutManager);
            adapter = new MyUnavailabilityListFragment.UnavailableListAdapter(dataList, parent);
            listView.setAdapter(adapter);
    }
    /**
     * A non-static inner class, so row clicks can call the fragment's delRecordPrompt and use its
     * parent activity.
     */
    public class UnavailableListAdapter extends RecyclerView.Adapter<UnavailableListAdapter.ViewHolder>  {
        /**
         * The list reference given to the constructor. Rows and the item count are read from it
         * directly.
         */
        private List<UnavailabilityData> recyclerViewItems;
        private Context context;
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView tvStartDate, tvEndDate, tvSuggestedHCP;
            public TextView tvReason;
            public ImageView imgDelete;
            public ImageView imgEdit;
            public LinearLayout back;

            public ViewHolder(View v) {
                super(v);
                tvStartDate = (TextView) v.findViewById(R.id.tvStartDate);
                tvEndDate = (TextView) v.findViewById(R.id.tvEndDate);
                tvSuggestedHCP = (TextView) v.findViewById(R.id.tvSuggestedHCP);
                tvReason = (TextView) v.findViewById(R.id.tvReason);
                imgDelete = (ImageView) v.findViewById(R.id.imgDelete);
                imgEdit = (ImageView) v.findViewById(R.id.imgEdit);
                back = (LinearLayout) v.findViewById(R.id.back);
            }
        }
        public UnavailableListAdapter(List<UnavailabilityData> recyclerViewItems, Context context) {
            this.context = context;
            this.recyclerViewItems = recyclerViewItems;
        }

        @Override
        public UnavailableListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_unavailability_list, parent, false);

            UnavailableListAdapter.ViewHolder viewHolder = new UnavailableListAdapter.ViewHolder(v);
            // The holder is also stored as the row view's tag.
            v.setTag(viewHolder);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(UnavailableListAdapter.ViewHolder holder, int position) {
            final UnavailabilityData record = recyclerViewItems.get(position);
            // Rows alternate colours by position: 0 and 2 get #F0F0F0, while 1 and 3 get #ffffff.
            if (position % 2 != 0) {
                holder.back.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#ffffff"));
            } else {
                holder.back.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#F0F0F0"));
            }
            // The listeners are set again on every bind, so a recycled holder acts on the record
            // now at its position.
            holder.imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        MyUnavailabilityListFragment.this.delRecordPrompt(record);
                    }catch (Exception exc){
                        exc.printStackTrace();
                    }
                }
            });
            holder.imgEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        parent.replaceFragmentAddBackstack(new CreateUnavailabilityFragment(record));
                    }catch (Exception exc){
                        exc.printStackTrace();
                    }
                }
            });
            try {
                // The start and end dates arrive as strings of Unix seconds. They are multiplied
                // by 1000 for Date, so "1700000000" becomes 1700000000000 milliseconds.
                Long startDate = Long.parseLong(record.getStartDate());
                Long endDate = Long.parseLong(record.getEndDate());
                // Dates are formatted in the HCP's timezone, not the device's.
                // TimeZone.getTimeZone falls back to GMT for an unrecognised ID.
                TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentHCP.timezone);
                Date startDateFormat, endDateFormat;
                SimpleDateFormat sdfStartDate, sdfEndDate;
                startDateFormat = new Date(startDate * 1000);
                endDateFormat = new Date(endDate * 1000);
                sdfStartDate = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                sdfEndDate = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                sdfStartDate.setTimeZone(tz);
                sdfEndDate.setTimeZone(tz);
                String stDate = sdfStartDate.format(startDateFormat);
                String enDate = sdfEndDate.format(endDateFormat);

                // This GlobalMethods pattern produces the text that is actually shown on the row.
                SimpleDateFormat sdf1 = new SimpleDateFormat(GlobalMethods.DATE_FORMAT_MM_DD_YYYY_AA, Locale.US);
                sdf1.setTimeZone(tz);

                String startDateFinal = sdf1.format(startDateFormat);
                String endDateFinal = sdf1.format(endDateFormat);

                // All four texts are set inside the try. If any date fails to parse, the suggested
                // HCP name and the reason are skipped as well.
                holder.tvStartDate.setText(startDateFinal);
                holder.tvEndDate.setText(endDateFinal);
                holder.tvSuggestedHCP.setText(record.getAvailableHcpName());
                holder.tvReason.setText(record.getReason());

            }catch (Exception exc){
                exc.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            // Counts the list held by this adapter, not the fragment's current dataList.
            return recyclerViewItems.size();
        }
    }
    /**
     * Shows the activity's indicator, then sends a DELETE with the record id in the path. Both
     * callbacks hide the indicator again.
     */
    private void delRecord(UnavailabilityData unavailableRecord) {
        parent.showIndicator();
        RequestParams params = new RequestParams();
        Log.e("==params2==","===========params2========="+params.toString() + "");

        ARHTTPClient.delete("hcp/unavailable/" + unavailableRecord.getId(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                Log.e("==API_UNAVAILABLE==","===========API_UNAVAILABLE_DELETE========="+rsp.toString() + "");
                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }

                // Only a "success" result shows the confirmation and reloads the list. Any other
                // result just hides the indicator, with no message.
                if (result.equalsIgnoreCase("success")) {
                    parent.simpleDialog("deleted successfully");
                    getRecordsFromServer();
                }
                parent.hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
            }
        });
    }

    /**
     * Asks for confirmation in a custom dialog. "No" only dismisses it, while "Yes" dismisses it
     * and then calls delRecord with the captured record.
     */
    private void delRecordPrompt(UnavailabilityData data) {
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable while it is being built. It is made cancelable after show(), so the back
        // key can close it once it is visible.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog2);
        TextView txt_dia = (TextView) dialog.findViewById(R.id.txt_dia);
        txt_dia.setText("ARE YOU SURE YOU WANT TO DELETE?");
        Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                delRecord(data);
            }
        });
        // Copies the window's current attributes and widens the dialog to full screen width with
        // content height. The result is applied after show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);
    }
}
