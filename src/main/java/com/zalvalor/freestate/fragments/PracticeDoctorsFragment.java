/*
 * Shows a list of healthcare providers fetched from a server, filtered by search text, state,
 * specialty, a my-practice/all toggle and an optional facility id. A header row at adapter
 * position 0 holds the filter controls; changing any filter updates the fragment's filter fields
 * and calls getHCPS again. getHCPS builds a query string from those fields, calls the "hcp"
 * endpoint, drops the signed-in provider from the result, swaps in a new myHCPSArray and has the
 * adapter copy it into its own list. Each provider row offers call, chat and video-history actions
 * built from that row's JSON object and the shared dataSingleton.
 */
package com.zalvalor.freestate.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.ChatActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PracticeDoctorsFragment extends Fragment {

    View view;
    /**
     * Cast from getActivity() in onCreateView, so this fragment can only be hosted by
     * MainActivity; the listeners and response handler use it for dialogs, navigation and the
     * keyboard.
     */
    MainActivity parent;
    RecyclerView listView;
    View header;
    RecyclerViewAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Empty until the user picks from the specialty dialog; the header shows it only when
     * non-empty, and choosing "All Specialties" sets it to the label "Specialty" while clearing
     * specialtyId.
     */
    String specialty = "";
    /**
     * Sent as the specialty filter only when non-empty, so an empty id means every specialty.
     */
    String specialtyId = "";
    String stateName = "";
    /**
     * Holds an entry of R.array.state_codes at the same index as stateName in R.array.state_names;
     * sent as the state filter only when non-empty.
     */
    String stateId = "";
    /**
     * True sends my_practice_only=1 and false sends 0; the header toggles switch it and restyle
     * themselves to match.
     */
    boolean myPractice = true;
    /**
     * Set only by performSearch; getHCPS URL-encodes it, and a header rebind puts a non-empty
     * value back into the search field.
     */
    String searchTerm = "";
    /**
     * Replaced with a new list on each successful fetch rather than changed in place; the adapter
     * starts out holding this same list object and later copies from the replacement.
     */
    public ArrayList<JSONObject> myHCPSArray = new ArrayList<JSONObject>();
    /**
     * Shared by every row, so one accepted call tap blocks call taps on all rows until the
     * four-second timer clears it.
     */
    boolean pressedCall = false;

    /**
     * When non-empty, getHCPS adds it as the healthcare_facility filter; empty means no facility
     * filter.
     */
    String practiceID = "";

    /**
     * The framework recreates fragments through a public no-argument constructor; practiceID is
     * then restored from the arguments in onCreate.
     */
    public PracticeDoctorsFragment(){


    }

    public PracticeDoctorsFragment(String practiceID){

        this.practiceID = practiceID;
        // Kept in the arguments too, so a fragment recreated by the system still filters by it.
        Bundle args = new Bundle();
        args.putString("practiceID", practiceID);
        setArguments(args);

    }


    public static PracticeDoctorsFragment newInstance() {
        return new PracticeDoctorsFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the facility id after recreation; a missing key yields "", which turns the
        // facility filter off.
        if(getArguments() != null){
            practiceID = getArguments().getString("practiceID", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_practice_doctors, container, false);
        // Must be set before setupViews, which builds the layout manager and adapter from it.
        parent = (MainActivity) getActivity();
        listView = (RecyclerView) view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        setupViews();


        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,R.color.refresh_progress_2,R.color.refresh_progress_3);

        // Pull-to-refresh refetches with the current filters; the spinner is already showing, so
        // getHCPS does not turn it on again.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getHCPS();

            }
        });

        View back = view.findViewById(R.id.head_back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                parent.getSupportFragmentManager().popBackStack();

            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();


        // The fetch is posted to the main looper, so it runs after onStart returns, and it runs
        // each time the fragment starts, so coming back to this screen reloads the list.
        Handler handlerMain = new Handler(Looper.getMainLooper());
        handlerMain.post(new Runnable(){
            public void run() {

                getHCPS();


            }
        });



    }

    /**
     * Row 0 is always the filter header and each later row is one provider, so every data index is
     * the adapter position minus one.
     */
    public class RecyclerViewAdapter
            extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

        /**
         * At first the same object as myHCPSArray; updateDataSet clears it and refills it from
         * whichever list myHCPSArray then points to.
         */
        private ArrayList<JSONObject> recyclerViewItems;
        private Context context;



        // Constructor in case you need such information from the caller.
        public RecyclerViewAdapter(ArrayList<JSONObject> recyclerViewItems,
                                   Context context) {
            this.context = context;
            this.recyclerViewItems = recyclerViewItems;

        }

        // Types Header and Item to deal with the two types of rows we'll have.
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;

        /**
         * The header holder extends this class, so these lookups also run on the header view; any
         * id missing from the header layout leaves its field null, and the header branch of
         * onBindViewHolder never reads these fields.
         */
        class ViewHolder extends RecyclerView.ViewHolder  {

            public LinearLayout back;
            public TextView field1;
            public TextView title;
            public TextView field2;

            public View chat;
            public View call;
            public View circle;

            public View callRecord;


            /**
             * Constructor of the ViewHolder (used for the rows).
             */
            public ViewHolder(View itemView) {
                super(itemView);

                field1 = (TextView) itemView.findViewById(R.id.field1);
                title = (TextView) itemView.findViewById(R.id.title);
                field2 = (TextView) itemView.findViewById(R.id.field2);
                back = (LinearLayout) itemView.findViewById(R.id.back);

                chat = itemView.findViewById(R.id.chat);

                call = itemView.findViewById(R.id.call);
                circle = itemView.findViewById(R.id.circle);

                callRecord = itemView.findViewById(R.id.callRecord);


            }
        }

        class ViewHolderHeader extends ViewHolder  {
            public TextView searchfield;
            public TextView toggle1;
            public TextView toggle2;
            public TextView specialtyField;
            public View specialty;
            public View state;
            public TextView stateField;
            public Button search;
            public View toggle;


            /**
             * Constructor to use in case you need to access headers.
             */
            public ViewHolderHeader(View itemView) {
                super(itemView);
                searchfield = (TextView) itemView.findViewById(R.id.searchfield);
                toggle1 = (TextView) itemView.findViewById(R.id.toggle1);
                toggle2 = (TextView) itemView.findViewById(R.id.toggle2);
                toggle = itemView.findViewById(R.id.toggle);
                specialtyField = (TextView) itemView.findViewById(R.id.specialtyfield);
                specialty = itemView.findViewById(R.id.specialty);
                state = itemView.findViewById(R.id.state);
                stateField = (TextView) itemView.findViewById(R.id.statefield);
                search = (Button) itemView.findViewById(R.id.search);

            }
        }

        @Override
        public int getItemViewType(int position) {
            if (isPositionHeader(position))
                return TYPE_HEADER;

            return TYPE_ITEM;
        }

        private boolean isPositionHeader(int position) {
            return position == 0;
        }


        @Override
        public int getItemCount() {

            // One extra row for the header, so an empty result still shows the filters: zero
            // providers gives a count of 1.
            return recyclerViewItems.size()+1;
        }

        /**
         * Called by RecyclerView to display the data at the specified position.
         * This method should update the contents of the ViewHolder#itemView to reflect the item
         * at the given position.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder,
                                     final int position) {
            // The header is rebound after every notifyDataSetChanged, so its listeners are
            // attached again and its labels are refilled from the fragment's filter fields.
            if (holder instanceof ViewHolderHeader) {

                final ViewHolderHeader tempHolder = (ViewHolderHeader) holder;

                // When currentHCP reports a facility account the practice toggle is hidden, but
                // myPractice keeps its value and getHCPS still sends it.
                if(dataSingleton.getInstance().currentHCP.isFacilityAccount()) {

                    tempHolder.toggle.setVisibility(View.GONE);
                }else{

                    tempHolder.toggle.setVisibility(View.VISIBLE);
                }


                tempHolder.searchfield.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The keyboard's search action runs the same search as the button; any
                        // other editor action returns false so the default handling still happens.
                        if(actionId== EditorInfo.IME_ACTION_SEARCH){

                            performSearch(tempHolder.searchfield.getText().toString());
                            return true;
                        }

                        return false;
                    }
                });

                tempHolder.search.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The button clears the field after searching, but the rebind that follows
                        // the results puts a non-empty searchTerm back into it.
                        performSearch(tempHolder.searchfield.getText().toString());
                        tempHolder.searchfield.setText("");

                    }
                });

                tempHolder.specialty.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setTitle("Choose a Specialty");

                        ArrayList<String> itemsArray = new ArrayList<String>();

                        // The extra first entry means dialog index i maps to specialties entry i -
                        // 1.
                        itemsArray.add("All Specialties");

                        for(int i = 0;i<dataSingleton.getInstance().specialties.length();i++){

                            try {
                                itemsArray.add(dataSingleton.getInstance().specialties.getJSONObject(i).getString("name"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        String[] items = itemsArray.toArray(new String[itemsArray.size()]);

                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {


                                // Worked example: tapping the third item gives i = 2, so name and
                                // id come from specialties entry 1; i = 0 clears the specialty
                                // filter.
                                if(i==0){
                                    specialty = "Specialty";
                                    specialtyId = "";
                                }else {
                                    try {
                                        specialty = dataSingleton.getInstance().specialties.getJSONObject(i - 1).getString("name");
                                        specialtyId = dataSingleton.getInstance().specialties.getJSONObject(i - 1).getString("id");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                tempHolder.specialtyField.setText(specialty);

                                // Each selection refetches at once; Cancel has no listener, so it
                                // changes nothing and does not refetch.
                                getHCPS();

                            }
                        });
                        builder.setNegativeButton("Cancel",
                                null);
                        AlertDialog dialog = builder.create();
                        dialog.show();

                        // Buttons can only be fetched and recoloured after show(), because the
                        // dialog creates them then.
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));



                    }
                });

                tempHolder.state.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setTitle("Choose a State");


                        // state_names and state_codes are read as parallel arrays: the name and
                        // the code at the same index belong together.
                        String[] items = getResources().getStringArray(R.array.state_names);

                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {


                                    tempHolder.stateField.setText(getResources().getStringArray(R.array.state_names)[i]);
                                    // The code, not the display name, is what getHCPS sends as the
                                    // state filter.
                                    stateId = getResources().getStringArray(R.array.state_codes)[i];
                                    stateName = getResources().getStringArray(R.array.state_names)[i];



                                getHCPS();

                            }
                        });
                        builder.setNegativeButton("Cancel",
                                null);
                        AlertDialog dialog = builder.create();
                        dialog.show();

                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));



                    }
                });

                // Puts the current filter values back into the freshly bound header so they
                // survive a list refresh.
                if(!stateName.isEmpty()){
                    tempHolder.stateField.setText(stateName);

                }

                if(!searchTerm.isEmpty()){
                    tempHolder.searchfield.setText(searchTerm);
                }

                if(!specialty.isEmpty()){
                    tempHolder.specialtyField.setText(specialty);
                }


                // Selecting "my practice" styles toggle1 as active and toggle2 as inactive, then
                // refetches with my_practice_only=1.
                tempHolder.toggle1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        myPractice = true;
                        tempHolder.toggle1.setBackgroundResource(R.drawable.round_blue2);
                        tempHolder.toggle2.setBackgroundResource(R.drawable.blueborder);

                        tempHolder.toggle1.setTextColor(Color.parseColor("#ffffff"));
                        tempHolder.toggle2.setTextColor(Color.parseColor("#00B4ED"));

                        getHCPS();

                    }
                });

                // The mirror of toggle1: styles toggle2 as active and refetches with
                // my_practice_only=0.
                tempHolder.toggle2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myPractice = false;

                        tempHolder.toggle1.setBackgroundResource(R.drawable.blueborder);
                        tempHolder.toggle1.setTextColor(Color.parseColor("#00B4ED"));

                        tempHolder.toggle2.setTextColor(Color.parseColor("#ffffff"));

                        tempHolder.toggle2.setBackgroundResource(R.drawable.round_blue2);

                        getHCPS();

                    }
                });

                // Only the false state is restyled on bind; the true state keeps whatever styling
                // the header layout gives the toggles.
                if(!myPractice){
                    tempHolder.toggle1.setBackgroundResource(R.drawable.blueborder);
                    tempHolder.toggle1.setTextColor(Color.parseColor("#00B4ED"));

                    tempHolder.toggle2.setTextColor(Color.parseColor("#ffffff"));

                    tempHolder.toggle2.setBackgroundResource(R.drawable.round_blue2);

                }


            } else {

                // Worked example: position 1 reads item 0, the first provider.
                final JSONObject hcp = recyclerViewItems.get(position-1);

                // Stripes rows by adapter position: position 1, the first provider, is white and
                // position 2 is grey.
                if(position%2!=0){


                    holder.back.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#ffffff"));



                }else{

                    holder.back.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#F0F0F0"));


                }

                String stateString = "";
                try {


                // Maps the provider's state code to its display name by index; a missing "state"
                // key or a code not in the list shows "No State".
                String[] names = getResources().getStringArray(R.array.state_names);
                String[] codes = getResources().getStringArray(R.array.state_codes);

                List<String> namesList = Arrays.asList(names);


                List<String> codesList = Arrays.asList(codes);

                String my_state = hcp.getString("state");

                if(codesList.contains(my_state)) {

                    int pos = codesList.indexOf(my_state); // find index
                    stateString = namesList.get(pos); // find value in other list


                    holder.field1.setText(stateString);
                }else{
                    holder.field1.setText("No State");
                }
                } catch (JSONException e) {

                    holder.field1.setText("No State");

                }

                try {
                    holder.title.setText(hcp.getString("name"));
                } catch (JSONException e) {
                    holder.title.setText("");
                }

                try {

                    // A missing "availability" key is ignored and leaves the circle's background
                    // as it was.
                    if(hcp.getString("availability").equalsIgnoreCase("available")){
                        holder.circle.setBackgroundResource(R.drawable.circleonline);
                    }else{
                        holder.circle.setBackgroundResource(R.drawable.circleoffline);
                    }
                } catch (JSONException e) {

                }


                holder.call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        try {
                            // An unavailable provider gets a dialog and no call; if the key is
                            // missing, the exception is logged and the call goes ahead.
                            if(!hcp.getString("availability").equalsIgnoreCase("available")){

                                parent.simpleDialog(hcp.getString("name") + " " + getString(R.string.unavailable_for_call));
                                return;

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // Ignores taps within 4000 ms of the last accepted tap, so one press
                        // cannot start several invites.
                        if(pressedCall)
                            return;

                        pressedCall = true;
                        // A Handler created without a Looper uses the current thread's looper,
                        // which for a click listener is the main thread.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                pressedCall = false;

                            }
                        },4000);

                        try {
                            String hcpId = hcp.getString("id");
                            String hcpName = hcp.getString("name");

                            // The invite carries a single participant, this row's provider, with
                            // type "hcp".
                            ArrayList<Map<String, Object>> participants = new ArrayList<>();
                            Map<String, Object> map = new HashMap<>();
                            map.put("id", hcpId);
                            map.put("name", hcpName);
                            map.put("type", "hcp");
                            participants.add(map);
                            // These singleton flags are set before publishInvite is called, so
                            // they are already in place when the invite is sent.
                            dataSingleton.getInstance().calledFromThisDevice = true;
                            dataSingleton.getInstance().madeOutgoingCall = false;
                            dataSingleton.getInstance().hideAddTag = true;
                            dataSingleton.getInstance().publishInvite(participants);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });

                holder.chat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            String hcp_id = hcp.getString("id");

                            Intent intent = new Intent(parent, ChatActivity.class);
                            // The room name joins both provider ids: current id 12 and row id 34
                            // give "room:h12h34".
                            intent.putExtra("room", "room:h" + dataSingleton.getInstance().currentHCP.id + "h" + hcp_id);
                            startActivity(intent);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });

                holder.callRecord.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            // The video cache is cleared before the history screen for this
                            // provider is pushed onto the back stack.
                            dataSingleton.getInstance().videosCache.clear();
                            parent.replaceFragmentAddBackstack(new VideoHistoryFragment("HCP",hcp.getString("id"),hcp.getString("name")));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });


                // Turns the provider's specialty ids into names and drops any empty name; for
                // example, two names give "Cardiology, Neurology", and a missing array leaves the
                // text empty.
                ArrayList<String> specialties = new ArrayList<>();

                try {
                    JSONArray array = hcp.getJSONArray("specialties");

                    for(int i = 0; i< array.length();i++){

                        String spec = array.getString(i);

                        String name = dataSingleton.getInstance().getSpecialtyName((spec));

                        if(!name.isEmpty())
                        specialties.add(name);

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String specString = TextUtils.join(", ", specialties);

                holder.field2.setText(specString);

            }
        }

        /**
         * Creates a new custom view holder to hold the view to display in
         * the RecyclerView
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {

            // The two view types use different layouts, and the header gets the subclass holder
            // that onBindViewHolder checks for with instanceof.
            if (viewType == TYPE_HEADER) {
                View itemView = LayoutInflater.from(
                        parent.getContext())
                        .inflate(R.layout.list_doctors_header,
                                parent, false);
                return new ViewHolderHeader(itemView);
            }
            View itemView = LayoutInflater.from(
                    parent.getContext()).inflate(
                    R.layout.list_doctor_item,
                    parent,
                    false);
            return new ViewHolder(itemView);
        }

        /**
         * Copies from myHCPSArray into the adapter's own list; because clear() comes first, this
         * only works while myHCPSArray is a different list object from recyclerViewItems, which
         * getHCPS ensures by assigning a new list first.
         */
        public void updateDataSet(){
            ArrayList<JSONObject> onlineItems = myHCPSArray;

            recyclerViewItems.clear();
            recyclerViewItems.addAll(onlineItems);

            notifyDataSetChanged();
        }

    }



    private void setupViews(){

        header = parent.getLayoutInflater().inflate(R.layout.list_mydoctors_header, null);

        listView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(parent,LinearLayout.HORIZONTAL,false);
        // A vertical list; the adapter gets the current myHCPSArray, so the list is empty until
        // the first fetch succeeds.
        listView.setLayoutManager(new LinearLayoutManager(parent));
        adapter = new RecyclerViewAdapter(myHCPSArray,parent);
        listView.setAdapter(adapter);


    }

    /**
     * Worked example: searchTerm "heart care", specialtyId "7", no state, myPractice true and no
     * practiceID give the filter "&search=heart+care&specialty=7&my_practice_only=1"; search is
     * always sent, even when empty.
     */
    private void getHCPS(){
        RequestParams params = new RequestParams();

       String search = "";



        try {
            // URLEncoder turns spaces into "+" and escapes reserved characters; if encoding fails,
            // search stays "".
            search = URLEncoder.encode(searchTerm, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String filter = "";


        filter+="&search="+search;


        if(!stateId.isEmpty()){

            filter+="&state="+stateId;

        }

        if(!specialtyId.isEmpty()){

            filter+="&specialty="+specialtyId;

        }


        if(myPractice){
            filter+="&my_practice_only=1";

        }else{
            filter+="&my_practice_only=0";
        }

        if(!TextUtils.isEmpty(practiceID)){

            filter+="&healthcare_facility="+practiceID;
        }

        // Shows the spinner for fetches that did not start from a pull, such as a filter change or
        // onStart.
        if(!swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(true);

        // The signed-in provider's id goes in the path's first parameter and each filter piece
        // starts with "&"; params stays empty because everything is already in the URL.
        ARHTTPClient.get("hcp?hcp="+dataSingleton.getInstance().currentHCP.id+filter, params, new JsonHttpResponseHandler() {

            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Log.w("rsp",response.toString());


                String resultString = "";

                try {
                    // A missing "result" leaves resultString as "", which fails the success check
                    // below and keeps the current list.
                    resultString = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TinyDB tinydb = new TinyDB(parent);

                // The spinner is stopped before the result is checked, so it also stops on a
                // non-success reply.
                if(swipeRefresh!=null&&swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);


                if(resultString.equalsIgnoreCase("success")){
                    JSONArray dataArray = null;
                    try {


                        // A missing "data" object or "hcp" array throws, and the list keeps its
                        // previous contents.
                        dataArray = response.getJSONObject("data").getJSONArray("hcp");

                        if(dataArray==null)
                            dataArray = new JSONArray();

                        ArrayList tempHCPArray = new ArrayList<>();

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject hcp = null;
                            // A bad entry is logged and skipped without dropping the rest of the
                            // page.
                            try {
                                hcp = dataArray.getJSONObject(i);


                                // skip the current HCP
                                if (!hcp.getString("id").equalsIgnoreCase(dataSingleton.getInstance().currentHCP.id)) {

                                    tempHCPArray.add(hcp);
                                }



                            } catch (JSONException e) {
                                e.printStackTrace();


                            }

                        }
                        // Assigns a new list rather than changing the old one, which updateDataSet
                        // needs because it clears the adapter's list before copying.
                        myHCPSArray = tempHCPArray;
                        handleHCPData();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }



            }

            // Failure only stops the spinner; the list keeps its previous contents and the user
            // sees no message.
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {

                if(swipeRefresh!=null&&swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);

            }

        });

    }

    private void handleHCPData(){


        adapter.updateDataSet();

    }

    /**
     * Stores the term for getHCPS and for the header to show again, hides the keyboard, then
     * refetches with all current filters.
     */
    private void performSearch(String searchTerm){

        parent.hideKeyboard();
        this.searchTerm=searchTerm;
        getHCPS();


    }
     private void downloadImage(final String url, final ImageView imageView) {

    }



}
