/*
 * Shows a searchable list of medicines fetched from the server and lets the user add one as a
 * preferred medicine. Each time the activity starts it shows the refresh spinner and calls
 * getMedications with the current searchTerm. A successful response replaces the medications list,
 * and handleData then builds a new adapter over it. The adapter puts a header row with a search
 * field, a clear icon and an empty-state message at position 0, with one row per medicine after
 * it. Tapping a row opens a confirmation dialog, and confirming posts the medicine to the
 * preferred-medicines endpoint; closing the success dialog finishes the activity.
 */
package com.zalvalor.freestate.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMedicationActivity extends BaseActivity {

    /**
     * Replaced by a new instance on every handleData call, so it always wraps the list from the
     * latest fetch.
     */
    RecyclerViewAdapter adapter;
    RecyclerView listView;
    SwipeRefreshLayout swipeRefresh;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Shared by the header row, the search action and the fetch. An empty value means the request
     * carries no search parameter, and a non-empty value is written back into the header field
     * whenever the header is rebound.
     */
    String searchTerm = "";

    /**
     * Reassigned rather than changed in place after a successful fetch. The adapter keeps the list
     * reference it was built with, so a new adapter has to be created before the new list shows.
     */
    ArrayList<JSONObject> medications = new ArrayList<JSONObject>();
    View header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_medication);

        // Only the cancel control is offered on this screen.
        findViewById(R.id.action).setVisibility(View.GONE);

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        listView = findViewById(R.id.listView);
        listView.setHasFixedSize(true);

        // Sets the layout manager before handleData attaches an adapter to the list.
        setupViews();

        swipeRefresh = findViewById(R.id.swiperefresh);

        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Pulling to refresh drops the current search and reloads the unfiltered list.
                searchTerm = "";
                getMedications(searchTerm);
            }
        });

        // Binds the still-empty list so the header and its "Search for the medicine" prompt appear
        // before the first fetch returns.
        handleData();

    }

    /**
     * Asks for confirmation first. Only the yes button goes on to addMedicineConfirm, and the no
     * button simply dismisses the dialog.
     */
    private void addMedicine(final JSONObject medicine)
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog2);
        TextView txt_dia = dialog.findViewById(R.id.txt_dia);
        txt_dia.setText("ARE YOU SURE YOU WISH TO ADD THIS MEDICINE AS A PREFERRED MEDICINE?");
        Button btn_no = dialog.findViewById(R.id.btn_no);
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                addMedicineConfirm(medicine);
            }
        });

        // The width and height are applied to the window after show(), which makes the dialog span
        // the full screen width.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.setCancelable(true);
        window.setAttributes(lp);

    }

    /**
     * Sends the chosen medicine's id and name as a JSON body. If a key is missing, the
     * JSONException is caught and the body is sent with only the fields put before the failure;
     * for example, a medicine without "name" is posted with just medicine_id.
     */
    private void addMedicineConfirm(final JSONObject medicine) {


        JSONObject params = new JSONObject();
        try {
            String medicine_id = medicine.getString("id");
            String medicine_name = medicine.getString("name");

            params.put("medicine_id", medicine_id);
            params.put("name", medicine_name);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The indicator is hidden in onSuccess and in the JSON-body onFailure below.
        showIndicator();
        ARHTTPClient.post("prescription/preferred-medicines", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                Log.w("rsp", response.toString());
                String result = "";
                try
                {
                    // The success dialog is shown only for a "success" result; any other result
                    // shows the server's error. Closing the success dialog finishes the activity.
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                hideIndicator();

                // A missing "result" key leaves result as "", so that case also counts as a
                // failure and shows the server's error text.
                if (!result.equalsIgnoreCase("success"))
                {
                    simpleDialog(Global.getErrorString(response));
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(AddMedicationActivity.this);
                builder.setMessage("Medicine added successfully!")
                        .setCancelable(false)
                        .setPositiveButton("Close", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                finish();
                            }
                        });

                final AlertDialog alert = builder.create();

                alert.show();
                TextView messageText = (TextView)alert.findViewById(android.R.id.message);
                if (messageText != null) {
                    messageText.setGravity(Gravity.CENTER);
                }

                // Converts 3dp to pixels for extra line spacing. For example, at a display density
                // of 2.0 this gives 6px.
                float hight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());

                ((TextView)alert.findViewById(android.R.id.message)).setLineSpacing(hight, 1);

                Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                nbutton.setTextColor(getResources().getColor(R.color.black));
                Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setTextColor(getResources().getColor(R.color.black));

            }

            // On a failed JSON response the indicator is hidden and no message is shown.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                hideIndicator();
            }
        });
    }

    private void setupViews() {
        listView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        // Returning false from both overloads stops the list from scrolling by itself when a
        // child, such as the header's search field, gains focus.
        listView.setLayoutManager(new LinearLayoutManager(this)
        {
            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible)
            {
                return false;
            }

            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate)
            {
                return false;
            }

        });
        adapter = new RecyclerViewAdapter(medications, this);


        listView.setAdapter(adapter);

        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Posted to the main looper, so the spinner and the fetch run after onStart returns. This
        // runs on every start, so coming back to the screen refetches with the current searchTerm.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {

                if (swipeRefresh != null && swipeRefresh.isRefreshing() == false)
                {
                    swipeRefresh.setRefreshing(true);
                }
                getMedications(searchTerm);
                hideKeyboard();
            }
        });

    }

    /**
     * Builds the request URL by hand. force=true is always sent, and search is appended
     * URL-encoded only when it is non-empty. For example, "ibu profen" becomes
     * "&search=ibu+profen", because URLEncoder turns spaces into '+'.
     */
    private void getMedications(String search) {

        final RequestParams params = new RequestParams();

        String encodedSearch = "";

        try
        {
            // Every Java platform must support UTF-8, so this catch is not reached in practice.
            encodedSearch = URLEncoder.encode(search, "utf-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        String url = "prescription/medicines?force=true";
        if (search.isEmpty() == false)
        {
            url += "&search=" + encodedSearch;
        }


        ARHTTPClient.get(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                Log.w("rsp", response.toString());

                String result = "";
                try
                {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TinyDB tinyDB = new TinyDB(AddMedicationActivity.this);

                // The spinner stops on any parsed response, whatever the result value.
                if (swipeRefresh != null && swipeRefresh.isRefreshing() == true)
                {
                    swipeRefresh.setRefreshing(false);
                }

                // A result other than "success" leaves the current list on screen and does not
                // rebind it.
                if (result.equalsIgnoreCase("success"))
                {
                    try {
                        // A missing "data" or "medicines" key throws here, and the outer catch
                        // then keeps the previous list.
                        JSONObject data = response.getJSONObject("data");
                        JSONArray arr = data.getJSONArray("medicines");

                        if (arr == null)
                        {
                            arr = new JSONArray();
                        }

                        ArrayList<JSONObject> list = new ArrayList<JSONObject>();

                        for (int i = 0; i < arr.length(); i++)
                        {
                            JSONObject medicine = null;
                            // Entries that are not JSON objects are skipped one at a time, so the
                            // rest of the array still loads.
                            try {
                                medicine = arr.getJSONObject(i);
                                list.add(medicine);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        // The field is replaced before handleData so that the new adapter picks up
                        // this list.
                        medications = list;
                        handleData();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // This override handles a non-JSON error body and the next one handles a JSON error
            // body. Both stop the spinner and rebind the unchanged list so the header's message
            // stays current.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (swipeRefresh != null && swipeRefresh.isRefreshing() == true)
                {
                    swipeRefresh.setRefreshing(false);
                }
                handleData();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                if (swipeRefresh != null && swipeRefresh.isRefreshing() == true)
                {
                    swipeRefresh.setRefreshing(false);
                }
                handleData();
            }
        });
    }

    private void handleData() {

        // Builds a fresh adapter and attaches it, which rebinds every row, the header included.
        adapter = new RecyclerViewAdapter(medications, this);

        listView.setAdapter(adapter);

    }

    /**
     * Position 0 is always the header, and position p for p ≥ 1 shows list item p − 1.
     * getItemCount therefore reports size + 1, so three medicines produce four rows.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>
    {

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        private ArrayList<JSONObject> recyclerViewItems;
        private Context context;

        /**
         * Holds the views of a medicine row. The header holder extends it, so onCreateViewHolder
         * and onBindViewHolder can deal with a single holder type.
         */
        class ViewHolder extends RecyclerView.ViewHolder
        {

            public TextView field1;
            public TextView field2;
            public LinearLayout back;


            public ViewHolder(View v)
            {
                super(v);

                field1 = (TextView) v.findViewById(R.id.field1);
                field2 = (TextView) v.findViewById(R.id.field2);
                back = (LinearLayout) v.findViewById(R.id.back);
            }
        }

        /**
         * Holds the header row's search field, its clear icon and the empty-state message.
         */
        class ViewHolderHeader extends ViewHolder
        {
            public EditText searchfield;
            public ImageView clear;
            public TextView empty;

            public ViewHolderHeader(View itemView)
            {
                super(itemView);

                searchfield = (EditText) itemView.findViewById(R.id.searchfield);
                clear = (ImageView) itemView.findViewById(R.id.clear);
                empty = (TextView) itemView.findViewById(R.id.empty);
            }
        }

        // Provide a suitable constructor (depends on the kind of dataset)
        public RecyclerViewAdapter(ArrayList<JSONObject> ar, Context con)
        {
            this.context = con;
            recyclerViewItems = ar;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public RecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {


            if (viewType == TYPE_HEADER)
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_addmedicine_header, parent, false);
                return new RecyclerViewAdapter.ViewHolderHeader(v);

            }
            else
            {

                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_addmedicines_item, parent, false);
                return new RecyclerViewAdapter.ViewHolder(v);
            }

        }

        @Override
        public int getItemViewType(int position)
        {
            if (isPositionHeader(position))
            {
                return TYPE_HEADER;
            }

            return TYPE_ITEM;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder holder, int pos)
        {

            // Header binding takes this branch, which relies on onCreateViewHolder inflating a
            // ViewHolderHeader only for position 0.
            if (holder instanceof ViewHolderHeader)
            {
                final ViewHolderHeader tempHolder = (ViewHolderHeader) holder;

                tempHolder.searchfield.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the IME search action runs a search. Other editor actions are left to
                        // the default handling.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            // The search runs on the IME search action, not on each keystroke. It
                            // stores the text in searchTerm before fetching so a rebuilt header
                            // can show the text again.
                            searchTerm = tempHolder.searchfield.getText().toString();
                            performSearch();
                            tempHolder.searchfield.clearFocus();
                            return true;
                        }
                        return false;
                    }
                });


                tempHolder.searchfield.addTextChangedListener(new TextWatcher()
                {

                    @Override
                    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
                    {
                        // The clear icon is visible only while the field contains text.
                        if (tempHolder.searchfield.getText().length() > 0)
                        {

                            tempHolder.clear.setVisibility(View.VISIBLE);


                        }
                        else
                        {
                            tempHolder.clear.setVisibility(View.GONE);

                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
                    {
                    }

                    @Override
                    public void afterTextChanged(Editable arg0)
                    {
                    }
                });

                tempHolder.clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Clearing the field leaves searchTerm as it is and does not refetch, so
                        // the list stays filtered until a new search or a pull to refresh.
                        tempHolder.searchfield.setText("");
                        AddMedicationActivity.this.hideKeyboard();
                    }
                });


                // Puts the active search back into the new header after handleData has built a new
                // adapter.
                if (searchTerm.isEmpty() == false)
                {
                    tempHolder.searchfield.setText(searchTerm);
                }

                // With no items, an empty field shows the search prompt and a non-empty field
                // shows the no-match message. For example, the first bind before any fetch shows
                // the prompt.
                if (recyclerViewItems.size() < 1)
                {
                    tempHolder.empty.setVisibility(View.VISIBLE);

                    if (tempHolder.searchfield.getText().toString().isEmpty() == true)
                    {
                        tempHolder.empty.setText("Search for the medicine you wish to add.");
                    }
                    else
                    {
                        tempHolder.empty.setText("We did not find any medicine matching your search. Please try again.");
                    }
                }
                else
                {
                    tempHolder.empty.setVisibility(View.GONE);
                }

            }
            else
            {

                // Shifts by one past the header, so position 1 shows medicines.get(0).
                JSONObject medicine = recyclerViewItems.get(pos - 1);

                // Alternates row colours by adapter position. Position 1, the first medicine, is
                // white, position 2 is light grey, and so on.
                if (pos % 2 != 0)
                {
                    // View.findViewById also matches the view it is called on, so this call
                    // returns back itself.
                    holder.back.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#ffffff"));
                }
                else
                {
                    holder.back.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#F0F0F0"));
                }

                holder.back.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Captures this row's medicine object so the confirmation dialog posts the
                        // medicine that was tapped.
                        addMedicine(medicine);
                    }
                });


                String name = "";
                try {
                    // A medicine without a "name" key is shown as an empty row and can still be
                    // selected.
                    name = medicine.getString("name");
                } catch (JSONException e) {
                    name = "";
                }

                holder.field1.setText(name);
                // Only the name is shown, and the second text field is hidden on every row.
                holder.field2.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount()
        {
            return recyclerViewItems.size() + 1;
        }


        private boolean isPositionHeader(int position)
        {
            return position == 0;
        }
    }

    /**
     * Shows the spinner before the request starts. Every response path of getMedications, success
     * or failure, stops the spinner again.
     */
    private void performSearch()
    {
        hideKeyboard();
        swipeRefresh.setRefreshing(true);
        getMedications(searchTerm);
    }

}
