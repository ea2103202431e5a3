/*
 * Shows the current HCP's call history for a chosen date range in a swipe-to-refresh list.
 * onCreateView inflates the layout, runs baseInit from the MenuFragment base and then setUp, which
 * seeds the range to the last seven days and wires the two date pickers and the submit button.
 * onStart then requests the log with empty start and end dates. getCallLog posts to "hcp/calllog"
 * with the hcp_id from dataSingleton; a parsed response replaces mList and rebuilds the adapter
 * through setDataToList. startDate and endDate are shared by the pickers, the date labels, the
 * refresh handler and the submit handler.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.adapter.CallLogListAdapter;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.calllog.CallLogData;
import com.zalvalor.freestate.models.calllog.GetCallLog;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class CallLogFragment extends MenuFragment {

    private RecyclerView listView;
    private List<CallLogData> mList;
    private RecyclerView.LayoutManager mLayoutManager;

    private CallLogListAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    private TextView start, end;
    private TextView totalPayment;

    /**
     * Placeholders only: setUpUiViews replaces both before they are shown, and the picker
     * callbacks overwrite them afterwards.
     */
    Date startDate = new Date();
    Date endDate = new Date();


    /**
     * The two arguments are not stored; callers get the same instance the no-argument constructor
     * would give.
     */
    public static CallLogFragment newInstance(String value_one, String value_two) {
        return new CallLogFragment();
    }

    public CallLogFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_call_log, container, false);
        baseInit("", CURRENT_SECTION.CALLLOG);
        setUp();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the fragment is started, so coming back to this screen reloads with empty
        // dates rather than the range shown in the labels.
        getCallLog("", "");
    }

    private void setUp() {
        setUpHeaderMenu();
        setUpUiViews();
    }

    private void setUpUiViews() {
        // Start is seven days before now and end is now, both keeping the current time of day, so
        // the first labels show a one-week span.
        Calendar now = Calendar.getInstance();
        now.add(Calendar.DAY_OF_MONTH, -7);
        startDate = now.getTime();
        now = Calendar.getInstance();
        endDate = now.getTime();

        mList = new ArrayList<>();
        start = view.findViewById(R.id.start);
        end = view.findViewById(R.id.end);
        totalPayment = view.findViewById(R.id.totalPayment);

        swipeRefresh = view.findViewById(R.id.swiperefresh);
        listView = view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2, R.color.refresh_progress_3);

        // The swipe spinner is stopped at once because getCallLog shows the parent's own
        // indicator. The labels are rewritten from the stored dates, which also restores the end
        // label if the start picker had cleared it.
        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(false);
            getCallLog("", "");
            start.setText(GlobalMethods.getTimeFormatFromDate(startDate, GlobalMethods.DATE_FORMAT_MM_DD_YYYY));
            end.setText(GlobalMethods.getTimeFormatFromDate(endDate, GlobalMethods.DATE_FORMAT_MM_DD_YYYY));
        });

        setClickListenerView();
        start.setText(GlobalMethods.getTimeFormatFromDate(startDate, GlobalMethods.DATE_FORMAT_MM_DD_YYYY));
        end.setText(GlobalMethods.getTimeFormatFromDate(endDate, GlobalMethods.DATE_FORMAT_MM_DD_YYYY));
    }

    private void setClickListenerView() {
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the current startDate and cannot go past today.
                Calendar defaultCalendar = Calendar.getInstance();
                defaultCalendar.setTime(startDate);
                Calendar maxCalendar = Calendar.getInstance();
                // Clearing the end label makes the submit check fail until a new end date is
                // picked after changing the start.
                end.setText("");

                new SpinnerDatePickerDialogBuilder()
                        .context(parent)
                        .callback(new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                                // getInstance starts from now, and only year, month and day are
                                // replaced, so the stored Date keeps the current time of day.
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, monthOfYear);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                startDate = calendar.getTime();
                                start.setText(GlobalMethods.getTimeFormatFromDate(startDate, GlobalMethods.DATE_FORMAT_MM_DD_YYYY));
                            }
                        })
                        .dialogTheme(R.style.DatePickerSpinner)
                        .spinnerTheme(R.style.DatePickerSpinner)
                        .maxDate(maxCalendar.get(Calendar.YEAR), maxCalendar.get(Calendar.MONTH), maxCalendar.get(Calendar.DAY_OF_MONTH))
                        .defaultDate(defaultCalendar.get(Calendar.YEAR), defaultCalendar.get(Calendar.MONTH), defaultCalendar.get(Calendar.DAY_OF_MONTH))
                        .build()
                        .show();

            }
        });

        view.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only checks that both labels hold text. The request uses the YYYY_MM_DD format
                // while the labels use MM_DD_YYYY.
                if (!TextUtils.isEmpty(start.getText().toString()) && !TextUtils.isEmpty(end.getText().toString())) {
                    getCallLog(GlobalMethods.getTimeFormatFromDate(startDate, GlobalMethods.DATE_FORMAT_YYYY_MM_DD),
                            GlobalMethods.getTimeFormatFromDate(endDate, GlobalMethods.DATE_FORMAT_YYYY_MM_DD));
                } else {
                    parent.simpleDialog("Select valid dates");

                }
            }
        });

        end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The end picker cannot go before startDate and opens on today; no maximum is set.
                Calendar maxCalendar = Calendar.getInstance();
                Calendar minCalendar = Calendar.getInstance();
                minCalendar.setTime(startDate);
                new SpinnerDatePickerDialogBuilder()
                        .context(parent)
                        .callback(new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, monthOfYear);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                endDate = calendar.getTime();
                                end.setText(GlobalMethods.getTimeFormatFromDate(endDate, GlobalMethods.DATE_FORMAT_MM_DD_YYYY));
                            }
                        })
                        .dialogTheme(R.style.DatePickerSpinner)
                        .spinnerTheme(R.style.DatePickerSpinner)
                        .minDate(minCalendar.get(Calendar.YEAR), minCalendar.get(Calendar.MONTH), minCalendar.get(Calendar.DAY_OF_MONTH))
                        .defaultDate(maxCalendar.get(Calendar.YEAR), maxCalendar.get(Calendar.MONTH), maxCalendar.get(Calendar.DAY_OF_MONTH))
                        .build().show();
            }
        });
    }

    private void setUpHeaderMenu() {
    }

    private void setDataToList() {
        // A new vertical layout manager from getActivity is attached, and a fresh adapter is built
        // over the current mList on every successful response.
        mLayoutManager = new LinearLayoutManager(parent, LinearLayoutManager.HORIZONTAL, false);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new CallLogListAdapter(parent, mList);
        listView.setAdapter(adapter);
        listView.smoothScrollToPosition(mList.size());
    }

    /**
     * The endDate parameter shadows the field of the same name, so inside this method it is the
     * string passed in, not the stored Date.
     */
    private void getCallLog(String startdate, String endDate) {
        parent.showIndicator();

        RequestParams params = new RequestParams();
        params.put("hcp_id", dataSingleton.getInstance().currentHCP.id);
        params.put("start_date", startdate);
        params.put("end_date", endDate);

        ARHTTPClient.post("hcp/calllog", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("getCallLog", "=========getCallLog Response:============ " + response);
                try {
                    // If parsing fails or getData() is null, the exception is caught here, so
                    // hideIndicator below still runs and the list stays as it was.
                    GetCallLog callLog = new Gson().fromJson(String.valueOf(response), GetCallLog.class);
                    // A missing history leaves the previously shown list as it is; an empty one shows
                    // an empty list.
                    if (callLog.getData().getCallHistory() != null) {
                        mList = callLog.getData().getCallHistory();
                        setDataToList();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                parent.hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On failure the indicator is hidden and the error is only logged; no dialog is
                // shown and the list is unchanged.
                parent.hideIndicator();
                Log.e("getCallLog", "=======getCallLog errorResponse:=========" + throwable.getMessage());

            }
        });
    }

}
