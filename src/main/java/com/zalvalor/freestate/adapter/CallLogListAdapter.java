/*
 * Fills one row per CallLogData item from list_item_call_log, showing the start time, the caller
 * and receiver, and the call length. The time and the duration are each parsed in their own try,
 * so a bad value in one leaves only that field empty. The adapter uses the caller's list directly,
 * not a copy.
 */
package com.zalvalor.freestate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.models.calllog.CallLogData;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Rows of the call log: the start time in the current HCP's time zone, who called whom, and the
 * length of the call.
 */
public class CallLogListAdapter extends RecyclerView.Adapter<CallLogListAdapter.ViewHolder> {

    private Context context;
    private List<CallLogData> recyclerViewItems;

    public CallLogListAdapter(Context context, List<CallLogData> recyclerViewItems) {
        this.context = context;
        this.recyclerViewItems = recyclerViewItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_call_log, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final CallLogData item = recyclerViewItems.get(position);

        // Java string joining turns a null name into the text "null", for example "null to Ann".
        holder.field2.setText(item.getCallerName() + " to " + item.getReceiverName());

        try {
            // start_time is in seconds. A missing or non-numeric value leaves the time empty.
            long timestamp = Long.parseLong(item.getStartTime());
            // A new formatter is made on each bind. The time is shown in the current HCP's time
            // zone, not the device's. An unknown zone id falls back to GMT, and a null currentHCP
            // is caught below and leaves the time empty.
            SimpleDateFormat formatter = new SimpleDateFormat(GlobalMethods.DATE_FORMAT_MM_DD_YYYY_AA, Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone(dataSingleton.getInstance().currentHCP.timezone));
            holder.field1.setText(formatter.format(new Date(timestamp * 1000)));
        } catch (Exception ex) {
            ex.printStackTrace();
            holder.field1.setText("");
        }

        try {
            // duration is in seconds, shown as minutes and seconds, e.g. 125 gives "2:05".
            long seconds = Long.parseLong(item.getDuration());
            holder.field3.setText(String.format(Locale.US, "Duration %d:%02d", seconds / 60, seconds % 60));
        } catch (Exception ex) {
            ex.printStackTrace();
            holder.field3.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return recyclerViewItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView field1, field2, field3;

        public ViewHolder(View v) {
            super(v);
            field1 = (TextView) v.findViewById(R.id.field1);
            field2 = (TextView) v.findViewById(R.id.field2);
            field3 = (TextView) v.findViewById(R.id.field3);
        }
    }
}
