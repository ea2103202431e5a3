/*
 * Shows the twelve month abbreviations in a four-column grid and lets the user toggle each one on
 * or off. Each tap updates two lists together. The instance list selList holds the displayed names
 * and decides how a cell looks. The static monthList holds the matching 1-based month numbers as
 * strings, so other classes can read the current choice. Building the view clears both lists, so a
 * selection lasts only until this fragment's view is created again.
 */
package com.zalvalor.freestate.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MonthFilterFragmentFragment extends Fragment {
    private RecyclerView listView;
    private GridLayoutManager mLayoutManager;
    private RecyclerMonthAdapter adapter;
    private List<Object> mDateList;
    MainActivity parent;
    /**
     * Selected month names exactly as displayed, such as "Jan"; a cell counts as selected when its
     * text is in this list.
     */
    private List<String> selList;
    /**
     * Static, so the selection outlives this fragment instance and is shared by every instance;
     * entries are month numbers "1" to "12" in the order they were tapped.
     */
    public static List<String> monthList = new ArrayList<>();

    public static MonthFilterFragmentFragment newInstance() {
        return new MonthFilterFragmentFragment();
    }

    public MonthFilterFragmentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_month_filter_fragment, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        parent = (MainActivity) getActivity();
        mDateList = new ArrayList<>();
        selList = new ArrayList<String>();
        // Clearing here keeps monthList in step with the fresh, empty selList; otherwise old
        // numbers would stay with no highlighted cell.
        monthList.clear();
        addDateValue();
        listView = view.findViewById(R.id.listView);
        // Four columns for twelve items gives three rows of four.
        mLayoutManager = new GridLayoutManager(parent, 4, RecyclerView.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        listView.setHasFixedSize(true);
        handleAdapterData();
    }

    /**
     * Uses the current year and default locale; "MMM" gives the short month name, for example
     * "Jan" for i = 0 in an English locale.
     */
    private void addDateValue() {
        for (int i = 0; i < 12; i++) {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat month_date = new SimpleDateFormat("MMM");
            // Day 1 exists in every month, so a date like the 31st cannot roll into the next one.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.MONTH, i);
            String month_name = month_date.format(cal.getTime());
            mDateList.add(month_name);
        }
    }


    private void handleAdapterData() {
        adapter = new RecyclerMonthAdapter(mDateList, parent);
        listView.setAdapter(adapter);

    }

    public class RecyclerMonthAdapter extends RecyclerView.Adapter<RecyclerMonthAdapter.ViewHolder> {
        private List<Object> recyclerViewItems;
        private Context context;

        public RecyclerMonthAdapter(List<Object> recyclerViewItems, Context context) {
            this.context = context;
            this.recyclerViewItems = recyclerViewItems;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            public TextView tvName;
            public View lytTop;

            public ViewHolder(View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tvName);
                lytTop = itemView.findViewById(R.id.lytTop);

            }

        }

        @Override
        public RecyclerMonthAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_date_filter, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final Object obj = recyclerViewItems.get(position);

            // Selection is looked up by name on every bind, so a recycled or rebound cell shows
            // the right highlight.
            if (selList.contains(obj.toString())) {
                holder.lytTop.setBackgroundResource(R.drawable.bg_month_filter_select);
                holder.tvName.setTextColor(getResources().getColor(R.color.txt_month_filter));
            } else {
                holder.lytTop.setBackgroundResource(R.drawable.bg_month_filter_deselect);
                holder.tvName.setTextColor(getResources().getColor(R.color.black));

            }

            holder.tvName.setText(obj.toString());

            holder.tvName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The position captured at bind time maps a name to its number: position 0
                    // ("Jan") stores "1", position 11 stores "12".
                    if (selList.contains(obj.toString())) {
                        selList.remove(obj.toString());
                        // remove(Object) on a List<String> deletes the first equal string, not an
                        // index.
                        monthList.remove("" + (position + 1));
                        holder.lytTop.setBackgroundResource(R.drawable.bg_month_filter_deselect);
                        holder.tvName.setTextColor(getResources().getColor(R.color.black));

                    } else {

                        selList.add(obj.toString());
                        monthList.add("" + (position + 1));
                        holder.lytTop.setBackgroundResource(R.drawable.bg_month_filter_select);
                        holder.tvName.setTextColor(getResources().getColor(R.color.txt_month_filter));

                    }
                }
            });


        }

        /**
         * Returning the position gives every row its own view type, so RecyclerView never reuses
         * one month's holder for another position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return recyclerViewItems.size();
        }
    }
}
