/*
 * Shows the server's list of preferred medicines one page at a time, with local search, paging
 * controls, an add button and swipe-to-remove. getMedicines fetches a page and stores the
 * response's data in dataSingleton; handleMedicinesData then copies its medicines into listDataOg
 * (the full page) and listData (what is shown). The adapter shares the listData object, so
 * clearing or refilling it and notifying the adapter changes the rows on screen. Row 0 is always a
 * header holding the search field, page label and buttons, so the medicine for adapter position p
 * is listData.get(p - 1). Removal always goes through a confirmation dialog, then a DELETE
 * request, then a reload of the current page.
 */
package com.zalvalor.freestate.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.AddMedicationActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferredMedicinesFragment extends MenuFragment {
    /**
     * The list's row 0 is the header, and each later row shows one medicine from listData.
     */
    RecyclerView listView;
    View header;
    SwipeRefreshLayout swipeRefresh;
    RecyclerViewAdapter adapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Set from the "page" value of each successful response. The paging buttons step from it, and
     * a pull to refresh resets it to 1.
     */
    int currentPage = 1;
    /**
     * Page count worked out in handleMedicinesData. It stays 0 until a response has been parsed,
     * so the next-page button does nothing before the first load.
     */
    int totalPages = 0;
    /**
     * The rows on screen, either the whole current page or a search result. The adapter holds this
     * same list object, so it must be changed in place and never reassigned.
     */
    ArrayList<JSONObject> listData = new ArrayList<JSONObject>();
    /**
     * Every medicine on the current page, kept so searchLocalMedicines can filter it and restore
     * it. It holds the same JSONObject references as listData.
     */
    ArrayList<JSONObject> listDataOg = new ArrayList<JSONObject>();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_preferred_medicines, container, false);

        baseInit("", MenuFragment.CURRENT_SECTION.PREFERRED_MEDICINES);

        listView = (RecyclerView) view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);

        // Cached data from an earlier visit is shown at once, before the network reload that
        // onStart starts. With no cached data an empty object is stored instead.
        if (dataSingleton.getInstance().preferredMedicines == null || dataSingleton.getInstance().preferredMedicines.length() == 0){
            dataSingleton.getInstance().preferredMedicines = new JSONObject();
        }else{
            handleMedicinesData();
        }
        // This comes after handleMedicinesData, so the adapter built here wraps a listData that
        // may already be filled.
        setupViews();

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh always goes back to the first page, not the page being viewed.
                currentPage = 1;
                getMedicines(currentPage);
            }
        });


        return view;
    }

    @Override
    public void onStart(){
        super.onStart();

        // The load is posted to the main looper so it runs after onStart returns. The spinner is
        // turned on here because an automatic load does not show it by itself.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                if(swipeRefresh != null && !swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(true);

                }

                currentPage = 1;
                getMedicines(currentPage);

            }
        });
    }

    /**
     * Asks the user to confirm removal of the medicine. Both swiping a row left and tapping a row
     * come here.
     */
    private void removeMedicine(JSONObject medicine){

        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog2);

        TextView text = (TextView) dialog.findViewById(R.id.txt_dia);
        text.setText("ARE YOU SURE YOU WANT TO REMOVE THIS MEDICINE?");


        Button dialogButton = (Button) dialog.findViewById(R.id.btn_no);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                // After a swipe, ItemTouchHelper leaves the row moved off screen. Rebinding every
                // row puts the declined row back in place.
                adapter.notifyDataSetChanged();

            }
        });

        Button dialogButton2 = (Button) dialog.findViewById(R.id.btn_yes);
        dialogButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                removeMedicineConfirm(medicine);
            }
        });

        dialog.show();
        // The dialog can be cancelled only once it is showing. A cancel, like "No", rebinds the
        // rows so a swiped row comes back.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                adapter.notifyDataSetChanged();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);

    }

    /**
     * Sends the DELETE for one medicine and then reloads the current page so the list matches the
     * server.
     */
    private void removeMedicineConfirm(JSONObject medicine){

        RequestParams params = new RequestParams();

        String medicine_id = "";


        try {
            // If "id" is missing, medicine_id stays empty and the request is still sent, to the
            // collection path with nothing after the slash.
            medicine_id = medicine.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        parent.showIndicator();

        ARHTTPClient.delete("prescription/preferred-medicines/"+medicine_id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                final TinyDB tinydb = new TinyDB(parent);
                Log.w( "rsp", response.toString());

                try {
                    String result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                parent.hideIndicator();

                // Reloads the same page rather than removing the row locally. The response's
                // "page" and "total" then update the page label.
                getMedicines(currentPage);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {


                parent.hideIndicator();
                // Only failures show a dialog. On success the reload replaces the list without any
                // message.
                parent.simpleDialog(Global.getErrorString(errorResponse));
            }
        });

    }

    private void setupViews(){

        header = parent.getLayoutInflater().inflate(R.layout.list_mydoctors_header, null);

        listView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(parent, LinearLayoutManager.HORIZONTAL, false);

        // Turning down every requestChildRectangleOnScreen stops the list from scrolling itself
        // when a child gains focus, for example when the search field in the header is focused.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(parent) {

            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child,
                                                         Rect rect, boolean immediate) {
                return false;
            }

            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate,
                                                         boolean focusedChildVisible) {
                return false;
            }
        };

        listView.setLayoutManager(layoutManager);

        adapter = new RecyclerViewAdapter(listData, parent);
        // Drag flags are 0 and only LEFT is a swipe direction, so rows can be swiped left but
        // never dragged.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // getAdapterPosition counts the header row, so a position of p means listData
                // index p - 1.
                int position = viewHolder.getAdapterPosition();

                Gson gson = new Gson();


                // skip header row
                JSONObject medicine = listData.get(position-1);

                // The swipe does not remove anything itself. Removal happens only after the dialog
                // is confirmed and the server reload finishes.
                removeMedicine(medicine);
                return;
            }


            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Returning 0 makes the header row unswipeable, so onSwiped never gets position 0
                // and index -1.
                if(viewHolder instanceof RecyclerViewAdapter.ViewHolderHeader) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {

                // The red background and the label are drawn only during a swipe.
                // super.onChildDraw, which moves the row by dX, is also called only here.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;

                    Paint backPaint = new Paint();
                    backPaint.setColor(Color.parseColor("#f64323"));

                    // With LEFT as the only swipe direction, dX is normally zero or negative, so
                    // the else branch draws the red strip from the row's right edge back by |dX|.
                    if (dX > 0) {
                        // Draw Rect with varying right side, equal to displacement dX
                        c.drawRect((float) itemView.getLeft(), (float) itemView.getTop(), dX,
                                (float) itemView.getBottom(), backPaint);
                    } else {
                        // Draw Rect with varying left side, equal to the item's right side
                        // plus negative displacement dX
                        c.drawRect((float) itemView.getRight() + dX, (float) itemView.getTop(),
                                (float) itemView.getRight(), (float) itemView.getBottom(), backPaint);
                    }

                    // The label's x is the row's right edge plus 10 plus dX/2. With right = 1080
                    // and dX = -400 it is 1080 + 10 - 200 = 890, which is 10px right of the centre
                    // of the strip from 680 to 1080. Its baseline sits 10px below the row's
                    // vertical middle, worked out in integer division.
                    Paint textPaint = new Paint();

                    textPaint.setColor(Color.WHITE);

                    textPaint.setTextSize(TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_SP, 17, getResources().getDisplayMetrics()
                    ));

                    textPaint.setTextAlign(Paint.Align.CENTER);


                    // Draw the text
                    c.drawText("Remove",
                            (float) itemView.getRight() + 10 + (dX / 2),
                            (itemView.getTop() + itemView.getBottom()) / 2 + 10,
                            textPaint);
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }

            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(listView);

        listView.setAdapter(adapter);
    }

    /**
     * Fetches one page. The page shown changes only on a success response, because currentPage is
     * taken from the response rather than from this argument.
     */
    private void getMedicines(final int page){

        RequestParams params = new RequestParams();

        ARHTTPClient.get("prescription/preferred-medicines?page="+page, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Log.w("rsp", response.toString());

                String status = "";
                try {
                    status = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final TinyDB tinydb = new TinyDB(parent);

                // The spinner is stopped before the result is checked, so it stops on every
                // response, including ones that are not "success".
                if(swipeRefresh != null && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                // Any result other than "success" (compared without case) leaves the cached data
                // and the list as they were.
                if(status.equalsIgnoreCase("success")){

                    try {
                        JSONObject data = response.getJSONObject("data");
                        // Replacing the cached object means a later onCreateView shows this page
                        // before its own reload finishes.
                        dataSingleton.getInstance().preferredMedicines = data;

                        handleMedicinesData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {

                if(swipeRefresh != null && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }


    private void downloadImage(final String src, ImageView img){
        loadImageFromUrl(img, src);
    }

    /**
     * Rebuilds both lists from the cached response and attaches a fresh adapter over the same
     * listData. Any search filter in force is dropped.
     */
    private void handleMedicinesData(){
        JSONArray thisList = null;
        try {
            // Keys are read in order. If one is missing, the JSONException skips the rest, so a
            // missing "page" keeps the old currentPage and totalPages while the new list is still
            // shown.
            thisList = dataSingleton.getInstance().preferredMedicines.getJSONArray("preferred_medicine");
            currentPage = dataSingleton.getInstance().preferredMedicines.getInt("page");
            int total = dataSingleton.getInstance().preferredMedicines.getInt("total");
            int per_page = dataSingleton.getInstance().preferredMedicines.getInt("per_page");
            // Rounds up, so total 25 with per_page 10 gives 3 pages and total 20 gives 2; an empty
            // list is still one page. A per_page of zero throws ArithmeticException, which the
            // JSONException catch does not handle.
            totalPages = Math.max(1, (total + per_page - 1) / per_page);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // A missing "preferred_medicine" array shows as an empty page, not as an error.
        if(thisList == null){
            thisList = new JSONArray();
        }

        listDataOg.clear();
        listData.clear();

        for(int i=0; i<thisList.length(); i++){
            JSONObject medicine = null;
            try {
                // A non-object entry is skipped, so both lists can end up shorter than the array.
                medicine = thisList.getJSONObject(i);
                listDataOg.add(medicine);
                listData.add(medicine);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        adapter = new RecyclerViewAdapter(listData, parent);
        listView.setAdapter(adapter);
    }

    /**
     * Asks for the page before the current one. On page 1 it does nothing.
     */
    private void navigateToPreviousPage(){
        if(currentPage > 1){
            getMedicines(currentPage-1);
        }
    }

    private void navigateToNextPage(){
        // With totalPages still 0 before any load, this test fails, so nothing is requested.
        if(currentPage < totalPages){
            getMedicines(currentPage+1);
        }
    }

    /**
     * The keyboard is hidden before filtering. Search works only on the medicines already loaded
     * for this page, never on the server.
     */
    private void performSearch(String query){
        parent.hideKeyboard();
        searchLocalMedicines(query);
    }

    /**
     * Keeps the medicines whose "name" contains the query, ignoring case. A query of "asp" keeps
     * "Aspirin" and drops "Ibuprofen". Entries without a name are never matched.
     */
    private void searchLocalMedicines(String query){

        listData.clear();

        for(JSONObject medicine : listDataOg){
            try {
                String name = medicine.getString("name");
                if(name.toLowerCase().contains(query.toLowerCase())){
                    listData.add(medicine);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // An empty query matches every named entry anyway. This also brings back entries without a
        // name, so the full page is shown again in its original order.
        if(query.isEmpty()){
            listData.clear();
            listData.addAll(listDataOg);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * The class is an inner, non-static class so the header's listeners can call the fragment's
     * search and paging methods and read currentPage and totalPages directly.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        private Context context;
        private ArrayList<JSONObject> recyclerViewItems;

        public RecyclerViewAdapter(ArrayList<JSONObject> recyclerViewItems, Context context) {
            super();
            this.context = context;
            this.recyclerViewItems = recyclerViewItems;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == TYPE_HEADER) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_medicines_header, parent, false);
                return new ViewHolderHeader(v);
            }
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_medicines_item, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public int getItemViewType(int position) {
            if (isPositionHeader(position))
                return TYPE_HEADER;

            return TYPE_ITEM;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            // The header is rebound on every notifyDataSetChanged. Its listeners are set again
            // each time, and its page label and empty message are refreshed.
            if (holder instanceof ViewHolderHeader) {

                final ViewHolderHeader tempHolder = (ViewHolderHeader)holder;

                tempHolder.searchfield.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            // The keyboard's search action keeps the typed text in the field. The
                            // search button below clears it after searching.
                            performSearch(tempHolder.searchfield.getText().toString());
                            tempHolder.searchfield.clearFocus();
                            return true;
                        }
                        return false;
                    }
                });

                // For example "Page 2 of 5". Before any response it reads "Page 1 of 0".
                tempHolder.currentPageLabel.setText("Page "+currentPage+" of "+totalPages);

                tempHolder.leftBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigateToPreviousPage();
                    }
                });

                tempHolder.rightBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigateToNextPage();
                    }
                });


                tempHolder.addBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), AddMedicationActivity.class);
                        startActivity(intent);
                    }
                });

                tempHolder.search.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performSearch(tempHolder.searchfield.getText().toString());
                        tempHolder.searchfield.setText("");
                        tempHolder.searchfield.clearFocus();
                    }
                });



                // The empty message depends on the shown list, so it also appears when a search
                // matches nothing on a page that has medicines.
                if(recyclerViewItems.size() < 1){
                    tempHolder.empty.setVisibility(View.VISIBLE);
                }else{
                    tempHolder.empty.setVisibility(View.GONE);
                }
            }else{

                // The header takes position 0, so the adapter position is one more than the list
                // index.
                final JSONObject medicine = recyclerViewItems.get(position-1);


                // Items start at position 1, so the first medicine is white, the second grey, and
                // so on.
                if ((position % 2) != 0){
                    holder.back.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#ffffff"));
                }else{
                    holder.back.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#F0F0F0"));
                }


                try {
                    holder.field1.setText(medicine.getString("name"));
                } catch (JSONException e) {
                    holder.field1.setText("");
                }

                // Tapping a row asks for removal in the same way as swiping it.
                holder.back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String record_id = "";
                        try {
                            record_id = medicine.getString("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        removeMedicine(medicine);
                    }
                });

                String createdAt = "";
                try {
                    // created_at is read as seconds and multiplied by 1000 to get milliseconds. A
                    // value of 1,700,000,000 becomes 1,700,000,000,000.
                    Long timestamp = medicine.getLong("created_at");
                    long current_ts = System.currentTimeMillis()/1000;

                    // The date is shown in the time zone of the current HCP. Java's
                    // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
                    TimeZone timezone = TimeZone.getTimeZone(dataSingleton.getInstance().currentHCP.timezone);

                    // Assuming Timestamp is in seconds
                    Date date = new Date(timestamp*1000);

                    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                    sdf.setTimeZone(timezone);

                    createdAt = sdf.format(date);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                holder.field2.setText(createdAt);
            }
        }

        @Override
        public int getItemCount() {
            // One more than the list size because of the header, so an empty list still shows the
            // header and its empty message.
            return recyclerViewItems.size()+1;
        }

        private boolean isPositionHeader(int position) {
            return position == 0;
        }

        /**
         * The class extends ViewHolder so onCreateViewHolder can return either kind under the
         * adapter's one holder type. The base constructor also looks up the item views in the
         * header layout.
         */
        class ViewHolderHeader extends ViewHolder {

            public EditText searchfield;
            public TextView empty;
            public Button addBtn;
            public Button search;
            public TextView currentPageLabel;
            public ImageView leftBtn;
            public ImageView rightBtn;

            public ViewHolderHeader(View itemView) {
                super(itemView);

                searchfield = (EditText) itemView.findViewById(R.id.searchfield);
                empty = (TextView) itemView.findViewById(R.id.empty);
                addBtn = (Button) itemView.findViewById(R.id.addnew);
                search = (Button) itemView.findViewById(R.id.search);
                currentPageLabel = (TextView) itemView.findViewById(R.id.currentPage);
                leftBtn = (ImageView) itemView.findViewById(R.id.leftarrow);
                rightBtn = (ImageView) itemView.findViewById(R.id.rightarrow);

            }

        }

        /**
         * The holder for a medicine row. field1 shows the name, field2 the date it was created,
         * and back is the tappable row whose background alternates.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            public TextView field1;
            public TextView field2;
            public LinearLayout back;


            public ViewHolder(View itemView)
            {
                super(itemView);

                field1 = (TextView) itemView.findViewById(R.id.field1);
                field2 = (TextView) itemView.findViewById(R.id.field2);
                back = (LinearLayout) itemView.findViewById(R.id.back);
            }
        }
    }
}
