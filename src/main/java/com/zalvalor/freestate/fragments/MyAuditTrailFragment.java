/*
 * Lists the audit trail entries for the current HCP. Each onStart calls getAuditTrailLog, which
 * shows the indicator and requests patient/hcpaudit with the HCP id. The JSON is parsed with Gson
 * into AuditTrailResponse, and a non-empty list is handed to setDataToList, which installs a new
 * adapter. The indicator is hidden in each of the three response paths. Pulling to refresh only
 * stops the spinner; it does not fetch again.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.adapter.AuditTrailListAdapter;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.AuditTrailData;
import com.zalvalor.freestate.models.AuditTrailResponse;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyAuditTrailFragment extends MenuFragment {
    private RecyclerView listView;
    private RecyclerView.LayoutManager mLayoutManager;
    private AuditTrailListAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Starts empty, then is replaced by the parsed list; an empty or missing result leaves
     * whatever the list already shows.
     */
    private List<AuditTrailData> mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my_audit_trail, container, false);
        baseInit("", CURRENT_SECTION.AUDIT_TRAIL);
        setUp();
        return view;
    }

    private void setUp() {
        setUpUiViews();
    }

    private void setUpUiViews() {
        mList = new ArrayList<>();
        swipeRefresh = view.findViewById(R.id.swiperefresh);
        listView = view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);

        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        // The refresh gesture is acknowledged but fetches nothing; data reloads only when the
        // fragment starts again.
        swipeRefresh.setOnRefreshListener(() -> swipeRefresh.setRefreshing(false));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen reloads the log.
        getAuditTrailLog();

    }

    private void getAuditTrailLog() {
        parent.showIndicator();
        RequestParams params = new RequestParams();
        ARHTTPClient.get("patient/hcpaudit?hcp_id=" + dataSingleton.getInstance().currentHCP.id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("getAuditTrailLog", "=========getAuditTrailLog Response:============ " + response);
                // The broad catch covers parse errors and a null data object alike; the indicator
                // is still hidden after it.
                try {
                    AuditTrailResponse dataResponse = new Gson().fromJson(String.valueOf(response), AuditTrailResponse.class);
                    if (dataResponse.getData().getHcpAudit() != null && dataResponse.getData().getHcpAudit().size() > 0) {
                        mList = dataResponse.getData().getHcpAudit();
                        setDataToList();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                parent.hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                Log.e("getAuditTrailLog", "=======getAuditTrailLog errorResponse:=========" + throwable.getMessage());
            }

            // This overload handles error bodies that are not JSON, so the indicator is hidden for
            // those too.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                parent.hideIndicator();
            }

        });
    }

    private void setDataToList() {
        mLayoutManager = new LinearLayoutManager(parent, LinearLayoutManager.HORIZONTAL, false);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A new adapter is built on each successful load instead of updating the old one.
        adapter = new AuditTrailListAdapter(parent, mList);
        listView.setAdapter(adapter);
        listView.smoothScrollToPosition(mList.size());
    }

}
