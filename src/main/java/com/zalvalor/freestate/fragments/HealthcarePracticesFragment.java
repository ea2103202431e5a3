/*
 * Shows a searchable list of healthcare facilities fetched from the server, with a header row
 * holding a search field and a state filter. Both onStart and pull-to-refresh call getHCPS. It
 * builds the query from the searchTerm and stateId fields, keeps only entries that carry an id,
 * stores them in myHCPSArray and asks the inner adapter to copy them into its own list. The
 * adapter puts the header at position 0 and each facility one position later, and header actions
 * update searchTerm or stateId before calling getHCPS again. Tapping a row's doctors button opens
 * that facility's doctors screen on the back stack.
 */
package com.zalvalor.freestate.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthcarePracticesFragment extends MenuFragment
{
    RecyclerViewAdapter adapter;
    View header;
    RecyclerView listView;
    private RecyclerView.LayoutManager mLayoutManager;
    SwipeRefreshLayout swipeRefresh;
    String specialty = "";
    String specialtyId = "";
    /**
     * Display name and code of the chosen state, taken from the same index of the state_names and
     * state_codes arrays; an empty stateId means no state filter is sent.
     */
    String stateName = "";
    String stateId = "";
    boolean myPractice = true;
    /**
     * The last submitted search term. Every later reload reuses it, including pull-to-refresh and
     * state changes, until another search replaces it.
     */
    String searchTerm = "";



    /**
     * The latest filtered server result. The adapter is built with this same list, but getHCPS
     * swaps in a fresh list before updateDataSet runs, so clearing the adapter's list does not
     * empty the source being copied.
     */
    public ArrayList<JSONObject> myHCPSArray = new ArrayList<>();

    boolean pressedCall = false;


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_healthcare_practices, container, false);
        baseInit("",
                CURRENT_SECTION.PRACTICES);

        listView = (RecyclerView) view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        // Must run after listView is found, since it installs the layout manager and adapter on
        // it.
        setupViews();

        // getHCPS reads swipeRefresh without a null check, so no load may start before this
        // assignment; onStart, which triggers the first load, comes later in the fragment
        // lifecycle.
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getHCPS();
            }
        });
        return view;
    }

    private void setupViews(){
        header = parent.getLayoutInflater().inflate(R.layout.list_mydoctors_header, null);
        listView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(parent, LinearLayoutManager.HORIZONTAL, false);
        // Rows are laid out as a vertical list.
        listView.setLayoutManager(new LinearLayoutManager(parent));
        // At this point the adapter receives myHCPSArray itself as its backing list.
        adapter = new RecyclerViewAdapter(myHCPSArray, parent);
        listView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posting defers the load until after onStart returns. It runs on every start, so
        // returning to this screen reloads the list with the current search term and state.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                getHCPS();
            }
        });
    }

    /**
     * Loads the healthcare facilities matching the search term and selected state.
     */
    private void getHCPS(){

        final RequestParams params = new RequestParams();
        // Stays empty if encoding fails, in which case an empty search is sent.
        String encodedTerm = "";
        try {
            encodedTerm = URLEncoder.encode(searchTerm, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The search parameter is always sent, and is empty when no term is set; URLEncoder turns
        // a term such as St Mary into St+Mary. The state parameter is added only once a state has
        // been picked.
        String urlTail = "&search=" + encodedTerm;
        if(!stateId.isEmpty()){
            urlTail += "&state=" + stateId;
        }
        // Shows the spinner for loads not started by a pull gesture, such as those from onStart,
        // searches and state picks.
        if(!swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(true);
        }

        ARHTTPClient.get("healthcare-facility?" + urlTail, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                Log.e("===rsp==", "===========facility==========" + rsp.toString());
                // A missing result key leaves this empty, which fails the success check below and
                // keeps the current list on screen.
                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TinyDB tinydb = new TinyDB(parent);
                // The spinner is stopped before the result is checked, so it clears whether or not
                // the response reports success.
                if ((swipeRefresh != null) && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                if (result.equalsIgnoreCase("success")) {
                    JSONArray facilitiesArray = null;
                    try {
                        // A missing data object or facility array throws to the outer catch,
                        // leaving myHCPSArray and the displayed rows unchanged.
                        JSONObject dataObj = rsp.getJSONObject("data");
                        facilitiesArray = dataObj.getJSONArray("healthcare_facility");
                        if(facilitiesArray == null){
                            facilitiesArray = new JSONArray();
                        }
                        ArrayList<JSONObject> practicesArray = new ArrayList<JSONObject>();
                        for(int i = 0; i < facilitiesArray.length(); i++){
                            try {
                                JSONObject practiceObj = facilitiesArray.getJSONObject(i);
                                // entries without an id are skipped
                                practiceObj.getString("id");
                                practicesArray.add(practiceObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The new list must be assigned before handleHCPData runs, because
                        // updateDataSet clears the adapter's list and then copies from
                        // myHCPSArray.
                        myHCPSArray = practicesArray;
                        handleHCPData();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable,
                                  JSONObject errorResponse) {
                // A failed request only stops the spinner; rows loaded earlier stay on screen.
                if ((swipeRefresh != null) && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

            }
        });

    }

    /**
     * Loads the image at the given url into the image view.
     * @param url image url
     * @param imageView image view where we will set the image
     */
    private void downloadImage(String url, ImageView imageView){
        // Passes the view first, the order loadImageFromUrl takes.
        loadImageFromUrl(imageView, url);
    }

    private void handleHCPData(){
        adapter.updateDataSet();
    }

    private void performSearch(String term) {
        // Hides the keyboard, remembers the term for later reloads and fetches again with the
        // current state filter.
        parent.hideKeyboard();
        searchTerm = term;
        getHCPS();
    }

    /**
     * Its list holds only facilities; one extra leading position is reserved for the search
     * header.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

        private Context context;
        private ArrayList<JSONObject> recyclerViewItems;

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        public RecyclerViewAdapter(ArrayList<JSONObject> items, Context context) {
            this.context = context;
            this.recyclerViewItems = items;
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            View view;
            // The view type comes from getItemViewType, so i here is a type, not a position.
            if (i == TYPE_HEADER) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_practices_header, viewGroup, false);
                return new ViewHolderHeader(view);
            } else {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_practices_item, viewGroup, false);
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
        public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
            if (viewHolder instanceof ViewHolderHeader) {
                final ViewHolderHeader headerHolder = (ViewHolderHeader) viewHolder;
                // Listeners are reattached on every bind of the header, replacing those set by
                // earlier binds.
                headerHolder.searchfield.setOnEditorActionListener(new EditText.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The keyboard's search action submits without clearing the field, unlike
                        // the search button below.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            performSearch(headerHolder.searchfield.getText().toString());
                            return true;
                        }
                        return false;
                    }
                });
                headerHolder.search.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performSearch(headerHolder.searchfield.getText().toString());
                        // The field is cleared after the search starts. When the reload's
                        // notifyDataSetChanged rebinds the header, a non-empty searchTerm is
                        // written back into the field.
                        headerHolder.searchfield.setText("");
                    }
                });
                headerHolder.state.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                        b.setTitle("Choose a State");
                        // state_names and state_codes are read as parallel arrays, so the tapped
                        // index picks both the label shown and the code sent to the server.
                        b.setItems(getResources().getStringArray(R.array.state_names), new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int selectedIndex) {
                                headerHolder.stateField.setText(getResources().getStringArray(R.array.state_names)[selectedIndex]);
                                stateId = getResources().getStringArray(R.array.state_codes)[selectedIndex];
                                stateName = getResources().getStringArray(R.array.state_names)[selectedIndex];
                                getHCPS();
                            }
                        });
                        b.setNegativeButton("Cancel", null);
                        AlertDialog d =  b.create();
                        d.show();
                        d.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                        d.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
                    }
                });
                // Restores the header from the fragment's fields whenever it is rebound, for
                // example after each reload.
                if(!stateName.isEmpty()){
                    headerHolder.stateField.setText(stateName);
                }
                if(!searchTerm.isEmpty()){
                    headerHolder.searchfield.setText(searchTerm);
                }

            }
            else{
                // Position 0 is the header, so position i shows item i-1. With three facilities,
                // positions 1 to 3 map to indexes 0 to 2.
                final JSONObject obj = recyclerViewItems.get(i -1);
                // Alternates row shading: odd positions, starting with the first facility at
                // position 1, get white, and even ones get light gray.
                if (i % 2 != 0)
                    viewHolder.back.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#ffffff"));
                else
                    viewHolder.back.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#F0F0F0"));

                String city = "";
                String zip = "";

                try {
                    List<String> state_names = Arrays.asList(getResources().getStringArray(R.array.state_names));
                    List<String> state_codes = Arrays.asList(getResources().getStringArray(R.array.state_codes));
                    // state is read before city and zip. If state is missing, the catch shows only
                    // the single space between two empty strings.
                    String state = obj.getString("state");
                    if (obj.has("city")) {
                        city = obj.getString("city");
                    }
                    if (obj.has("zip")) {
                        zip = obj.getString("zip");
                    }
                    // A known code is shown as the name at the same index in state_names; an
                    // unknown code is left out of the line.
                    if(state_codes.contains(state)){
                        int index = state_codes.indexOf(state);
                        String st = state_names.get(index);
                        viewHolder.tvAddress2.setText(city + " " + st + " " + zip);
                    }
                    else{
                        viewHolder.tvAddress2.setText(city + " " + zip);
                    }
                } catch (JSONException e) {
                    viewHolder.tvAddress2.setText(city + " " + zip);
                }


                // Each field below falls back to empty text when its key is absent, so a recycled
                // row never keeps the previous facility's value.
                try {
                    viewHolder.tvAddress1.setText(obj.getString("address_line_1"));
                }catch (JSONException e) {
                    viewHolder.tvAddress1.setText("");
                }

                try {
                    viewHolder.tvName.setText(obj.getString("name"));
                }catch (JSONException e){
                    viewHolder.tvName.setText("");
                }

                try {
                    viewHolder.tvContact.setText(obj.getString("phone"));
                }catch (JSONException e){
                    viewHolder.tvContact.setText("");
                }

                try {
                    viewHolder.tvEmail.setText(obj.getString("email"));
                }catch (JSONException e){
                    viewHolder.tvEmail.setText("");
                }


                viewHolder.btnDoctors.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // getHCPS keeps only entries that have an id, so this lookup normally
                            // succeeds. The new fragment goes on the back stack, so Back returns
                            // to this list.
                            parent.replaceFragmentAddBackstack(new PracticeDoctorsFragment(obj.getString("id")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

        }


        @Override
        public int getItemCount() {
            // One more than the facility count, for the header. An empty result still shows the
            // header, so a new search can be made.
            return recyclerViewItems.size() + 1;

        }

        public void updateDataSet(){

            // Copies rather than swaps the list, since this adapter keeps its own reference;
            // clearing first drops the rows from the previous load.
            recyclerViewItems.clear();
            recyclerViewItems.addAll(myHCPSArray);
            this.notifyDataSetChanged();

        }


        private boolean isPositionHeader(int position) {
            return position == 0;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            public TextView tvName, tvAddress1, tvAddress2, tvEmail, tvContact;
            public TextView btnDoctors;
            public LinearLayout back;

            public ViewHolder(View itemView) {
                super(itemView);

                tvName = (TextView) itemView.findViewById(R.id.tvName);
                tvContact = (TextView) itemView.findViewById(R.id.tvContact);
                tvAddress1 = (TextView) itemView.findViewById(R.id.tvAddress1);
                tvAddress2 = (TextView) itemView.findViewById(R.id.tvAddress2);
                tvEmail = (TextView) itemView.findViewById(R.id.tvEmail);
                back = (LinearLayout) itemView.findViewById(R.id.back);
                btnDoctors = (TextView) itemView.findViewById(R.id.btnDoctors);

            }

        }
        /**
         * Extends ViewHolder so onCreateViewHolder can return either holder as one type. The base
         * constructor also looks up the item ids in the header layout, and the header branch never
         * uses them.
         */
        class ViewHolderHeader extends ViewHolder {
            public TextView searchfield;
            public View state;
            public TextView stateField;
            public Button search;
            public ViewHolderHeader(View itemView) {
                super(itemView);

                searchfield =  (TextView) itemView.findViewById(R.id.searchfield);
                state = itemView.findViewById(R.id.state);
                stateField = (TextView) itemView.findViewById(R.id.statefield);
                search = (Button) itemView.findViewById(R.id.search);
            }
        }



    }


}
