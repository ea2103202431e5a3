/*
 * Shows a list of recorded video sessions for one user, loaded from the server or reused from a
 * shared cache, with a search header that filters the loaded list. On start, a cached list is
 * shown at once; otherwise a pull-to-refresh spinner is shown and getVideos fetches the list. A
 * successful fetch stores one list in videos, videosOg and the singleton cache, then handleData
 * rebuilds the adapter. performSearch filters videosOg by tag notes and user names into videos.
 * The adapter puts a search header at position 0 and shifts every video down by one.
 */
package com.zalvalor.freestate.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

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

/**
 * Fragment holding the loaded list and the current search state; the adapter reads these fields
 * directly.
 */
public class VideoHistoryFragment extends Fragment {
    View header;
    View _view;
    /**
     * Starts empty; if the no-argument constructor is used, it stays empty and is sent as such in
     * the request path.
     */
    String _userid = "";
    String _name = "";
    MainActivity parent;
    String searchTerm = "";
    /**
     * List the adapter shows; it is either the same list as videosOg or a filtered copy made by
     * performSearch.
     */
    ArrayList<JSONObject> videos = new ArrayList<>();
    /**
     * Full unfiltered list that searches are run against, so clearing a search can bring every
     * video back without a new request.
     */
    ArrayList<JSONObject> videosOg = new ArrayList<>();
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Every image state (loading, empty URI, failure) shows the same transparent drawable, so a
     * failed thumbnail leaves a blank space instead of an error image.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true)
            .showImageOnLoading(R.drawable.transp)
            .showImageForEmptyUri(R.drawable.transp)
            .showImageOnFail(R.drawable.transp).build();
    RecyclerView listView;
    SwipeRefreshLayout swipeRefresh;
    private RecyclerView.LayoutManager mLayoutManager;
    RecyclerViewAdapter adapter;
    /**
     * Chooses the request branch in getVideos; a case-insensitive "HCP" sends the hcp form, and
     * anything else, empty included, sends the patient form.
     */
    String _userType = "";
    /**
     * No-argument constructor, which Android needs so it can rebuild the fragment itself; the
     * fields then keep their empty defaults.
     */
    public VideoHistoryFragment(){

    }

    public VideoHistoryFragment(String userId, String name){
        _userid = userId;
        _name = name;
    }

    public VideoHistoryFragment(String userType, String userId, String name){
        _userid = userId;
        _name = name;
        _userType = userType;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_video_history, container, false);
        // The cast needs the host activity to be a MainActivity; parent is later used for back
        // navigation, the keyboard, fragment changes and the request context.
        parent = (MainActivity) getActivity();

        // grab views from layout
        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });

        // Fixed size tells RecyclerView that content changes do not resize the list view itself.
        listView = (RecyclerView) _view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);

        // setup list layout manager and adapter
        setupViews();

        swipeRefresh = (SwipeRefreshLayout) _view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh drops any search term, so the header's field is not refilled
                // on the next bind.
                searchTerm = "";
                getVideos("");
            }
        });

        // Shows cached data right away. onStart runs the same check again and does the fetch when
        // the cache is empty.
        if (!dataSingleton.getInstance().videosCache.isEmpty()){
            videos = dataSingleton.getInstance().videosCache;
            videosOg = dataSingleton.getInstance().videosCache;
            handleData();
        }

        return _view;
    }

    /**
     * Builds the query path by hand and fetches the video sessions. Both calls in this class pass
     * an empty term, so no search parameter is added. For a term such as "knee pain", URLEncoder
     * would give "&search=knee+pain".
     */
    private void getVideos(String term){
        RequestParams params = new RequestParams();
        String search = "";
        try {
            // If encoding fails, search stays empty but a non-empty term still adds a bare
            // "&search=".
            search = URLEncoder.encode(term, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (!term.isEmpty()){
            search = "&search=" + search;
        }

        String path = "video-session/videos?";
        // The HCP form sends both the given user id and the id of the current HCP from the
        // singleton. The patient form sends only the given user id. Both ask for tags and signed
        // thumbnails, which the list and the search read later.
        if(!TextUtils.isEmpty(_userType) && _userType.equalsIgnoreCase("HCP")){
            path += "hcp="+_userid+"&hcp_id="+dataSingleton.getInstance().currentHCP.id+"&with_tags=true&with_signed_thumbnails=true"+ search;
        }
        else{
            path += "patient="+_userid+"&with_tags=true&with_signed_thumbnails=true"+ search;
        }
        ARHTTPClient.get(path, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());

                String result = "";
                try {
                    // If "result" is missing, result stays empty, the success branch is skipped,
                    // and the list keeps its old contents.
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TinyDB tinydb = new TinyDB(parent);
                // The spinner stops on every successful response, even one whose result is not
                // "success", so it never keeps spinning.
                if(swipeRefresh != null) {
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                }

                if (result.equalsIgnoreCase("success")){
                    try {
                        // A missing "data" or "video_session" key throws and ends up in the outer
                        // catch, which leaves the list unchanged.
                        JSONArray jsonArr = response.getJSONObject("data").getJSONArray("video_session");

                        if(jsonArr == null) {
                            jsonArr = new JSONArray();
                        }

                        ArrayList<JSONObject> arr = new ArrayList<>();


                        // add videos to list
                        for(int i=0;i<jsonArr.length();i++){
                            try {
                                arr.add(jsonArr.getJSONObject(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // The three references point to one list object, so the fragment, the
                        // search base and the shared cache stay identical until a search assigns a
                        // filtered list.
                        videos  = arr;
                        videosOg  = arr;
                        dataSingleton.getInstance().videosCache = arr;

                        handleData();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                // A failed request only stops the spinner; the list on screen is kept.
                if(swipeRefresh != null) {
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                }
            }
        });
    }

    /**
     * A new adapter is made instead of notifying the old one, so the header is rebound too and its
     * empty-state label and search text match the new list.
     */
    private void handleData(){
        adapter = new RecyclerViewAdapter(videos, parent);
        listView.setAdapter(adapter);
    }
    @Override
    public void onStart() {
        super.onStart();
        // Posting to the main looper runs the check after the current lifecycle step. A non-empty
        // cache is shown without a request; an empty one shows the spinner first, and getVideos
        // turns it off when the request finishes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!dataSingleton.getInstance().videosCache.isEmpty()){
                    videos = dataSingleton.getInstance().videosCache;
                    videosOg = dataSingleton.getInstance().videosCache;
                    handleData();
                }
                else{
                    if(swipeRefresh != null) {
                        if (!swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(true);
                        }
                    }
                    getVideos("");
                }
            }
        });
    }

    /**
     * Sets up the vertical list and an adapter bound to the current, possibly empty, list so the
     * header shows before any data arrives.
     */
    private void setupViews(){
        LayoutInflater inflater = parent.getLayoutInflater();
        header = inflater.inflate(R.layout.list_mydoctors_header, null);

        listView.setHasFixedSize(true);
        // Setup layout manager for items with orientation
        mLayoutManager = new LinearLayoutManager(parent, LinearLayoutManager.HORIZONTAL, false);
        // The default LinearLayoutManager lays out a vertical list.
        listView.setLayoutManager(new LinearLayoutManager(parent) {
            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
                return false;
            }

            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
                return false;
            }
        });

        adapter = new RecyclerViewAdapter(videos, parent);
        listView.setAdapter(adapter);
    }

    /**
     * Keeps a video when the lowercase term appears in the notes of any tag or in its comma-joined
     * user names. For example, "knee" matches notes of "Left Knee check".
     */
    private void performSearch(){
        parent.hideKeyboard();
        ArrayList<JSONObject> arr = new ArrayList<>();

        for (int i=0; i<videosOg.size();i++){
            JSONObject video = videosOg.get(i);
            try {
                JSONArray tags = video.getJSONArray("tags");
                ArrayList<String> names =new ArrayList<>();

                JSONArray usersArr = video.getJSONArray("users");
                for (int u=0; u<usersArr.length();u++) {
                    JSONObject user = usersArr.getJSONObject(u);
                    String nameOfUser = user.getJSONObject("record").getString("name");

                    names.add(nameOfUser);
                }

                String userNames = TextUtils.join(",", names);

                Boolean includes = false;

                for (int ti=0; ti<tags.length();ti++){
                    // Once a tag matches, the other tags are not read, though the loop still
                    // counts through them.
                    if (!includes) {
                        JSONObject tag = tags.getJSONObject(ti);
                        String tagStr = tag.getString("notes");
                        if (tagStr.toLowerCase().contains(searchTerm.toLowerCase())) {
                            includes = true;
                        }
                    }
                }

                if (userNames.toLowerCase().contains(searchTerm.toLowerCase())) {
                    includes = true;
                }

                if (includes){
                    arr.add(video);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // An empty term restores the full list; without this branch, a video that throws would be
        // dropped even when nothing is searched.
        if (searchTerm.isEmpty()) {
            videos = videosOg;
        }
        else{
            videos = arr;
        }

        handleData();
    }

    /**
     * Adapter with one header row at position 0 and one row per video after it, so item count is
     * size + 1 and video index is position − 1.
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

        class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumb;
            public TextView field1;
            public TextView field2;
            public LinearLayout back;

            public ViewHolder(View itemView) {
                super(itemView);
                thumb = itemView.findViewById(R.id.thumbnail);
                field1 = itemView.findViewById(R.id.field1);
                field2 = itemView.findViewById(R.id.field2);
                back =  itemView.findViewById(R.id.back);
            }
        }
        /**
         * The header holder extends the item holder, so it also looks up the item view ids; on the
         * header layout those fields are only used through ViewHolderHeader.
         */
        class ViewHolderHeader extends RecyclerViewAdapter.ViewHolder {
            public EditText searchfield;
            public TextView empty;
            public ViewHolderHeader(View itemView) {
                super(itemView);
                searchfield = itemView.findViewById(R.id.searchfield);
                empty = itemView.findViewById(R.id.empty);
            }
        }

        @Override
        public RecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerViewAdapter.ViewHolder viewHolder = null;
            if (viewType == TYPE_HEADER) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_videos_header, parent, false);
                viewHolder = new RecyclerViewAdapter.ViewHolderHeader(v);
            }
            else{
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_videos_item, parent, false);
                viewHolder = new RecyclerViewAdapter.ViewHolder(v);
            }
            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            if (isPositionHeader(position)){
                return TYPE_HEADER;
            }
            return TYPE_ITEM;
        }

        @Override
        public void onBindViewHolder(RecyclerViewAdapter.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof RecyclerViewAdapter.ViewHolderHeader) {

                final RecyclerViewAdapter.ViewHolderHeader tempHolder = (RecyclerViewAdapter.ViewHolderHeader) viewHolder;

                // The listener is set again on every bind. It reacts only to the keyboard's search
                // action and returns true to consume it; other actions return false and get
                // default handling.
                tempHolder.searchfield.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        boolean success = false;
                        if (i == EditorInfo.IME_ACTION_SEARCH) {
                            searchTerm = tempHolder.searchfield.getText().toString();
                            performSearch();
                            tempHolder.searchfield.clearFocus();
                            success = true;
                        }
                        return success;
                    }
                });

                tempHolder.searchfield.setHint("Search Videos for " + _name);

                // Refills the field after handleData rebuilds the adapter, so the typed term stays
                // visible over the filtered results.
                if (!searchTerm.isEmpty()){
                    tempHolder.searchfield.setText(searchTerm);
                }

                // The header is always present, so an empty list still shows one row, the header,
                // with the "empty" label made visible.
                if (recyclerViewItems.size()<1){
                    tempHolder.empty.setVisibility(View.VISIBLE);
                }
                else{
                    tempHolder.empty.setVisibility(View.GONE);
                }
            }
            else{
                final JSONObject video = recyclerViewItems.get(position-1);

                // add zebra stripes
                if (position % 2 != 0) {
                    ((LinearLayout) viewHolder.back.findViewById(R.id.back)).setBackgroundColor(Color.parseColor("#ffffff"));
                } else {
                    ((LinearLayout) viewHolder.back.findViewById(R.id.back)).setBackgroundColor(Color.parseColor("#F0F0F0"));
                }

                // add item click listener
                viewHolder.back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The detail fragment is given the video object and this fragment's user
                        // id and name.
                        parent.replaceFragmentAddBackstack(new VideoDetailsFragment(video, _userid, _name));
                    }
                });

                ArrayList<String> usersArr = new ArrayList<>();
                try {
                    // The timestamp is taken as seconds and multiplied by 1000 for Date's
                    // milliseconds, so 60 becomes 60000.
                    Long timecode = video.getLong("timestamp");

                    // Date and time are shown in the current HCP's time zone; TimeZone.getTimeZone
                    // falls back to GMT for an unknown id.
                    TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentHCP.timezone);

                    Date d = new Date(timecode*1000);
                    SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                    fmt.setTimeZone(tz);
                    String date = fmt.format(d);

                    SimpleDateFormat fmtTime = new SimpleDateFormat("h:mm a z", Locale.US);
                    fmtTime.setTimeZone(tz);
                    String time = fmtTime.format(d);


                    viewHolder.field1.setText(date + " " + time);

                    // The thumbnail is read before the users loop but shown only after it, so a
                    // users error leaves the image unloaded.
                    String thumb = video.getString("thumbnail");
                    JSONArray usersArrJSON = video.getJSONArray("users");
                    for (int u=0; u<usersArrJSON.length();u++) {
                        JSONObject user = usersArrJSON.getJSONObject(u);
                        String nameOfUser = user.getJSONObject("record").getString("name");

                        // Each name gets a bullet prefix and they are joined one per line.
                        usersArr.add("\u2022 "+nameOfUser);
                    }

                    viewHolder.field2.setText(TextUtils.join("\n", usersArr));

                    imageLoader.displayImage(thumb, viewHolder.thumb, options);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount() {
            return recyclerViewItems.size()+1;
        }

        private boolean isPositionHeader(int position) {
            return position == 0;
        }
    }
}
