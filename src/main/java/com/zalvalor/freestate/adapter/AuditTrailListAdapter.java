/*
 * Fills one row per AuditTrailData item from list_item_audit_trail, showing the formatted time,
 * the action and the description. The adapter keeps the list it is given, not a copy, so the
 * caller must notify the adapter after changing it.
 */
package com.zalvalor.freestate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.models.AuditTrailData;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Rows of the audit trail: the time in the current HCP's time zone, the action and its
 * description.
 */
public class AuditTrailListAdapter extends RecyclerView.Adapter<AuditTrailListAdapter.ViewHolder> {

    private Context context;
    private List<AuditTrailData> recyclerViewItems;

    public AuditTrailListAdapter(Context context, List<AuditTrailData> recyclerViewItems) {
        this.context = context;
        this.recyclerViewItems = recyclerViewItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_audit_trail, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // position comes from RecyclerView and is always below getItemCount, so get does not go
        // out of range.
        final AuditTrailData item = recyclerViewItems.get(position);

        holder.field2.setText(item.getAction());
        holder.field3.setText(item.getDescription());

        // Seconds are multiplied by 1000 to get the milliseconds Date expects, so 90 becomes
        // 90000. Locale.US keeps the formatted text the same whatever the device language is. A
        // time zone id that Java does not recognise falls back to GMT.
        try {
            // created_at is in seconds. A missing or non-numeric value leaves the time empty.
            long timestamp = Long.parseLong(item.getCreatedAt());
            SimpleDateFormat formatter = new SimpleDateFormat(GlobalMethods.DATE_FORMAT_MM_DD_YYYY_AA, Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone(dataSingleton.getInstance().currentHCP.timezone));
            holder.field1.setText(formatter.format(new Date(timestamp * 1000)));
        } catch (Exception ex) {
            ex.printStackTrace();
            holder.field1.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return recyclerViewItems.size();
    }

    /**
     * The three TextViews are found once per inflated row. Rebinding a recycled row reuses them
     * without searching the view tree again.
     */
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
