/*
 * This fragment shows the videos shared with the current HCP as a pull-to-refresh list. Each time
 * it starts, it turns the refresh spinner on and fetches the shares; a pull does the same. A
 * successful response is parsed with Gson, `videos` is replaced, and a new adapter is set. Rows
 * show the share time in the current HCP's time zone and the sender's name, and tapping a row
 * opens VideoDetailsFragment for that share. `view` and `parent` are inherited from MenuFragment.
 */
package com.zalvalor.freestate.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.SharedVideoData;
import com.zalvalor.freestate.models.SharedVideoResponse;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedVideoListFragment extends MenuFragment {

    String _userid = "";
    String searchTerm = "";
    RecyclerView listView;
    View header;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Starts empty, so the adapter set in setupViews has a list before the first response. On
     * success it is reassigned to the list Gson built, not refilled.
     */
    List<SharedVideoData> videos = new ArrayList<>();
    ShareVideoListAdapter adapter;
    SwipeRefreshLayout swipeRefresh;

    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true)
            .showImageOnLoading(R.drawable.transp)
            .showImageForEmptyUri(R.drawable.transp)
            .showImageOnFail(R.drawable.transp).build();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_shared_video_list, container, false);
        baseInit("", MenuFragment.CURRENT_SECTION.SHARED_VIDEO);

        listView = (RecyclerView) view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        // Gives the RecyclerView a layout manager and an empty adapter so it can lay out before
        // any data arrives.
        setupViews();
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        // A pull clears searchTerm and refetches. The request callbacks turn the spinner off
        // again.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                searchTerm = "";
                getVideos();
            }
        });

        return view;
    }

    private void getVideos() {
        RequestParams lcParams = new RequestParams();
        // The shares are requested for the current HCP's id in the query string, and the
        // RequestParams stay empty.
        ARHTTPClient.get("video-session/videoshare?hcp_id=" + dataSingleton.getInstance().currentHCP.id, lcParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("===videoshare==", "===================videoshare====================" + response.toString());

                String lcResult = "";
                try {
                    lcResult = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TinyDB tinydb = new TinyDB(parent);

                // The spinner is stopped on any successful HTTP response, whatever its result
                // field says.
                if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                // Only a "success" clears the list, so one with no shares shows an empty list. Any
                // other result leaves the rows shown, as a failure does.
                if (lcResult.equalsIgnoreCase("success")) {
                    videos.clear();

                    // The whole JSON text is parsed again with Gson into the SharedVideoResponse
                    // model rather than read field by field.
                    SharedVideoResponse data = new Gson().fromJson(String.valueOf(response), SharedVideoResponse.class);
                    // When the share list is null or empty, `videos` stays as the cleared list, so
                    // handleData shows zero rows.
                    if (data.getData().getVideoShare() != null && data.getData().getVideoShare().size() > 0) {
                        // `videos` now points to a different list object than the one the current
                        // adapter holds. This is why handleData builds a new adapter instead of
                        // notifying the old one.
                        videos = data.getData().getVideoShare();
                    }

                    handleData();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                Log.e("===videos==", "===================videos====================" + errorResponse);
            }
        });
    }

    private void handleData() {
        adapter = new ShareVideoListAdapter(videos, parent);
        listView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Posting to the main looper runs the spinner update and the fetch as a later message,
        // after onStart returns. The list reloads each time the fragment starts, including on
        // return from the details screen.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The spinner is switched on only if it is not already spinning. The getVideos
                // callbacks switch it off.
                if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(true);
                }
                getVideos();
            }
        });
    }

    private void setupViews() {
        header = parent.getLayoutInflater().inflate(R.layout.list_mydoctors_header, null);
        listView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(parent, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        adapter = new ShareVideoListAdapter(videos, parent);
        listView.setAdapter(adapter);
    }

    /**
     * Binds SharedVideoData items to rows, and it reads the same list reference it was given.
     */
    public class ShareVideoListAdapter extends RecyclerView.Adapter<ShareVideoListAdapter.ViewHolder> {

        private Context context;
        private List<SharedVideoData> recyclerViewItems;

        public ShareVideoListAdapter(List<SharedVideoData> recyclerViewItems, Context context) {
            this.context = context;
            this.recyclerViewItems = recyclerViewItems;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_shared_video, viewGroup, false);
            ViewHolder holder = new ViewHolder(v);
            v.setTag(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final SharedVideoData video = recyclerViewItems.get(position);

            // Rows alternate background colours: even positions such as 0 and 2 get #F0F0F0, and
            // odd positions such as 1 and 3 get white.
            if (position % 2 != 0) {
                holder.back.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#ffffff"));
            } else {
                holder.back.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#F0F0F0"));
            }

            holder.back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The sender's id and name are what get passed to VideoDetailsFragment
                        // along with the share.
                        String receiver_hcp_id = video.getSenderHcpId();
                        String receiver_hcp_name = video.getSenderHcpName();
                        parent.replaceFragmentAddBackstack(new VideoDetailsFragment(video, receiver_hcp_id, receiver_hcp_name));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            try {
                // Timestamp is in seconds; shown in the current HCP's time zone
                long timestamp = Long.parseLong(video.getTimestamp());
                TimeZone timeZone = TimeZone.getTimeZone(dataSingleton.getInstance().currentHCP.timezone);
                Date Datetimestamp = new Date(timestamp * 1000);
                SimpleDateFormat formatter1 = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                formatter1.setTimeZone(timeZone);
                String StrDate = formatter1.format(Datetimestamp);

                // Gives a 12-hour time with AM/PM and the zone's short name, such as 3:05 PM
                // followed by the zone. It is joined to the date after a space.
                SimpleDateFormat formatter2 = new SimpleDateFormat("h:mm a z", Locale.US);
                formatter2.setTimeZone(timeZone);
                String StrTime = formatter2.format(Datetimestamp);

                holder.field1.setText(StrDate + " " + StrTime);
                holder.field2.setText("Shared by " + video.getSenderHcpName());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return recyclerViewItems.size();
        }

        /**
         * Looks up the row's child views once, when the holder is created, so binding does not
         * search the view tree again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout back;
            public TextView field1, field2, field3;
            public ImageView thumb;

            public ViewHolder(View v) {
                super(v);
                thumb = (ImageView) v.findViewById(R.id.thumbnail);
                field1 = (TextView) v.findViewById(R.id.field1);
                field2 = (TextView) v.findViewById(R.id.field2);
                field3 = (TextView) v.findViewById(R.id.field3);
                back = (LinearLayout) v.findViewById(R.id.back);
            }
        }
    }
}
