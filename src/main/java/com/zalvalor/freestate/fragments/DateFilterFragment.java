/*
 * Shows the days of the month, 1 to 31, as a tappable grid and records which ones the user picks.
 * onCreateView inflates the layout and calls initViews, which resets the selection, fills the day
 * list, picks the column count from screen density and attaches the inner adapter. The adapter
 * paints each cell from selList. On a tap it toggles that day's text in both selList and the
 * static dateList, which holds the chosen days for other code to read.
 */
package com.zalvalor.freestate.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class DateFilterFragment extends Fragment {

    MainActivity parent;
    private GridLayoutManager mLayoutManager;
    private RecyclerView listView;
    private RecyclerViewAdapter adapter;
    private List<Object> mDateList;
    private List<String> selList;
    /**
     * Static, so it is shared by every instance of this fragment. It holds day numbers as strings
     * such as "7" and is emptied each time initViews runs, so a recreated view starts with nothing
     * selected.
     */
    public static ArrayList<String> dateList = new ArrayList<>();

    public DateFilterFragment() {
    }

    public static DateFilterFragment newInstance() {
        return new DateFilterFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_date_filter_view, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        // The host activity must be a MainActivity or this cast throws a ClassCastException. The
        // activity is also the context for the layout manager and the adapter.
        parent = (MainActivity) getActivity();
        mDateList = new ArrayList<>();
        selList = new ArrayList<>();
        dateList.clear();

        // Must run before handleAdapterData so that the adapter receives the full 31-item list.
        addDateValue();

        listView = (RecyclerView) view.findViewById(R.id.listView);
        // Reads the system-wide display metrics, not the activity's. Above 480 dpi the grid has 6
        // columns, so 31 days fill 5 full rows plus 1 cell. Otherwise it has 5 columns, giving 6
        // full rows plus 1 cell.
        if (getScreenDensity() > 480) {
            mLayoutManager = new GridLayoutManager(parent, 6, LinearLayoutManager.VERTICAL, false);
        } else {
            mLayoutManager = new GridLayoutManager(parent, 5, LinearLayoutManager.VERTICAL, false);
        }
        listView.setLayoutManager(mLayoutManager);

        handleAdapterData();
    }


    private void addDateValue() {
        // Stores Integers 1 to 31. The adapter stores and compares them through toString(), so 1
        // becomes "1".
        for (int i = 1; i <= 31; i++) {
            mDateList.add(i);
        }
    }

    /*--------------- To Handle informations of adapter ----------------*/
    private void handleAdapterData() {
        adapter = new RecyclerViewAdapter(mDateList, parent);
        listView.setAdapter(adapter);
    }


    public int getScreenDensity() {
        return Resources.getSystem().getDisplayMetrics().densityDpi;
    }


    /*----------------- Custom Adapter Class ------------------*/
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
        private Context context;
        private List<Object> recyclerViewItems;


        class ViewHolder extends RecyclerView.ViewHolder{
            public TextView tvName;
            public View lytTop;

            public ViewHolder(View view) {
                super(view);
                tvName = (TextView) view.findViewById(R.id.tvName);
                lytTop = view.findViewById(R.id.lytTop);
            }
        }

        public RecyclerViewAdapter(List<Object> recyclerViewItems, Context context) {
            this.context = context;
            this.recyclerViewItems = recyclerViewItems;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_date_filter, parent, false);
            return new ViewHolder(view);
        }


        @Override
        public void onBindViewHolder(final RecyclerViewAdapter.ViewHolder holder, final int position) {
            final Object obj = recyclerViewItems.get(position);

            // Selection state lives in selList, not in the holder, so a rebound cell takes its
            // look from the list rather than from what the holder showed before.
            if(selList.contains(obj.toString())){
                holder.lytTop.setBackgroundResource(R.drawable.bg_month_filter_select);
                holder.tvName.setTextColor(getResources().getColor(R.color.txt_month_filter));
            }else{
                holder.lytTop.setBackgroundResource(R.drawable.bg_date_filter_deselect);
                holder.tvName.setTextColor(getResources().getColor(R.color.black));
            }

            holder.tvName.setText(obj.toString());

            // A new listener is attached on each bind and captures this item's obj and holder. The
            // contains check keeps a day from being added twice, and dateList is changed together
            // with selList so the two agree after every tap.
            holder.tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(selList.contains(obj.toString())){
                        selList.remove(obj.toString());
                        // Passing a String selects List.remove(Object), so this removes the
                        // matching entry rather than treating the value as an index.
                        dateList.remove(obj.toString());
                        holder.lytTop.setBackgroundResource(R.drawable.bg_date_filter_deselect);
                        holder.tvName.setTextColor(getResources().getColor(R.color.black));
                    } else{
                        selList.add(obj.toString());
                        dateList.add(obj.toString());
                        holder.lytTop.setBackgroundResource(R.drawable.bg_month_filter_select);
                        holder.tvName.setTextColor(getResources().getColor(R.color.txt_month_filter));
                    }

                }
            });
        }

        @Override
        public int getItemCount() {
            return recyclerViewItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives every item its own view type, so RecyclerView reuses a
            // holder only for the same position.
            return position;
        }
    }


}
