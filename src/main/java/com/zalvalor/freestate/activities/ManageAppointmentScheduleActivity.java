/*
 * Lets the user pick quarter-hour availability slots for one day, in two separate modes (virtual
 * and in-person), and then posts the whole schedule back. The day is either a weekday, matched
 * against each entry's "day", or an explicit date, matched against "date_string". onCreate builds
 * 24 hour rows and calls setData, which finds the matching entries in dataSingleton's
 * currentHcpAvailability and puts their slot objects into virtualSlots and inPersonSlots. The
 * isVirtual flag chooses which of the two lists every check, toggle and cell colour works on, and
 * taps on cells, hour labels or Select All change "active" flags or add slots there. saveChanges
 * rebuilds week_days and dates from the edited lists plus the cached entries and posts them to
 * "availability".
 */
package com.zalvalor.freestate.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageAppointmentScheduleActivity extends BaseActivity {
    ListView listView;
    Adapter adapter;
    /**
     * Weekday keys used both as week_days keys in saveChanges and for comparison with dateStr.
     */
    String[] daysAbbrArray;
    ViewGroup header;
    /**
     * True while the virtual mode is shown; every slot lookup and mutation reads it to pick
     * virtualSlots or inPersonSlots.
     */
    boolean isVirtual = true;
    /**
     * Select-all state kept per mode; tapping a mode's toggle resets that mode's flag to false and
     * the label to "Select All".
     */
    boolean didSelectAllVirtual = false;
    boolean didSelectAllInPerson = false;
    /**
     * From the "datestr" extra. In weekday mode it is compared with entries' "day", in explicit
     * mode with "date_string".
     */
    String dateStr = "";
    boolean isExplicitDate = false;
    /**
     * Row models for the list, one {"hour": n} per hour 0 to 23; they never change after onCreate.
     */
    ArrayList<JSONObject> slots = new ArrayList<JSONObject>();
    /**
     * Slots of the day being edited, per mode. Each object needs a readable "start" (HHMM, e.g.
     * "0930") and "active" (1 means selected) or the lookups below skip it.
     */
    ArrayList<JSONObject> virtualSlots = new ArrayList<JSONObject>();
    ArrayList<JSONObject> inPersonSlots = new ArrayList<JSONObject>();
    /**
     * Entries chosen by setData for the edited day; an empty object means no entry matched.
     */
    JSONObject virtualAvailability = new JSONObject();
    JSONObject inPersonAvailability = new JSONObject();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_appointment_schedule);

        this.daysAbbrArray = new String[] {"sun","mon","tue","wed","thu","fri","sat"};
        this.listView = (ListView)this.findViewById(R.id.listView);
        Intent i = this.getIntent();
        String title  = i.getStringExtra("title");
        this.dateStr = i.getStringExtra("datestr");
        this.isExplicitDate = i.getBooleanExtra("explicit",false);
        // Added as a non-selectable header, so the ListView hands the adapter positions that
        // exclude it and position 0 is hour 0.
        this.header = (ViewGroup)this.getLayoutInflater().inflate(R.layout.list_modify_calendar_header, this.listView, false);
        this.listView.addHeaderView(header, null, false);
        TextView datetitle = (TextView)this.header.findViewById(R.id.datetitle);
        datetitle.setText(title);
        // Hour rows only; the four quarter slots of each row are derived from the hour in getView.
        for (int a = 0; a < 24; a++){
            JSONObject obj = new JSONObject();
            try {
                obj.put("hour",a);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.slots.add(obj);
        }
        // The adapter must exist before setData runs, because setData ends with
        // notifyDataSetChanged.
        this.adapter = new Adapter(this, R.layout.list_selecthcp_item, this.slots);
        this.listView.setAdapter(this.adapter);


        this.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        this.header.findViewById(R.id.selectall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAllPressed();
            }
        });
        this.findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChanges();
            }
        });
        // setToggles styles the header for the starting mode and installs the toggle listeners;
        // setData then loads the slots for that day.
        this.setToggles();
        this.setData();
    }
    private void saveChanges(){
        // The indicator is hidden in both HTTP callbacks below.
        this.showIndicator();
        JSONObject params = new JSONObject();
        try {
            params.put("hcp_id",dataSingleton.getInstance().currentHCP.id);
            params.put("timezone",dataSingleton.getInstance().currentHCP.timezone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // These local arrays shadow the fields of the same names; from here to the end of the
        // method, unqualified virtualSlots and inPersonSlots mean the outgoing {start, end}
        // arrays.
        JSONArray virtualSlots = new JSONArray();
        for (JSONObject slot : this.virtualSlots){
            try {
                String start = slot.getString("start");
                int active = slot.getInt("active");
                JSONObject sloto = new JSONObject();
                // Only selected slots are sent, so deselected ones are dropped from the request
                // instead of being sent with active 0.
                if (active == 1){
                    // The end is the next quarter hour as HHMM, in minutes of the day: start
                    // "0015" ends at "0030", "0045" at "0100" and "2345" at "0000". The start must
                    // parse as an integer, because only JSONException is caught here.
                    Integer startInt = Integer.parseInt(start);
                    int endint = (startInt / 100 * 60 + startInt % 100 + 15) % (24 * 60);
                    String endstr = String.format(Locale.US, "%02d%02d", endint / 60, endint % 60);
                    sloto.put("start",start);
                    sloto.put("end",endstr);
                    virtualSlots.put(sloto);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONArray inPersonSlots = new JSONArray();
        for (JSONObject slot : this.inPersonSlots){
            try {
                String start = slot.getString("start");
                int active = slot.getInt("active");
                JSONObject sloto = new JSONObject();
                if (active == 1){
                    // Same end rule as the virtual loop above.
                    Integer startInt = Integer.parseInt(start);
                    int endint = (startInt / 100 * 60 + startInt % 100 + 15) % (24 * 60);
                    String endstr = String.format(Locale.US, "%02d%02d", endint / 60, endint % 60);
                    sloto.put("start",start);
                    sloto.put("end",endstr);
                    inPersonSlots.put(sloto);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Every weekday is sent, not just the one being edited, so the request carries the full
        // weekly pattern.
        JSONObject week_days = new JSONObject();
        for (int a = 0; a < this.daysAbbrArray.length; a++){
            String dayId = this.daysAbbrArray[a].toLowerCase();
            JSONArray group = new JSONArray();
            JSONArray vslots = new JSONArray();
            JSONArray ipslots = new JSONArray();
            // The day being edited takes its slots from the edits; any other day is rebuilt from
            // the cached weekly entries below.
            if (dayId.equalsIgnoreCase(this.dateStr)){
                for (int b = 0; b < virtualSlots.length(); b++){
                    try {
                        JSONObject josn = (JSONObject) virtualSlots.get(b);
                        vslots.put(josn);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                for (int b = 0; b < inPersonSlots.length(); b++){
                    try {
                        JSONObject josn = (JSONObject) inPersonSlots.get(b);
                        ipslots.put(josn);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Only entries with is_date "0" for this weekday are used, and only their active
                // slots, with the "start" and "end" they already hold.
                JSONArray avail = dataSingleton.getInstance().currentHcpAvailability;
                for (int b = 0; b < avail.length(); b++){
                    try {
                        JSONObject o = avail.getJSONObject(b);
                        String day = o.getString("day");
                        String isDate = o.getString("is_date");
                        String type = o.getString("type");
                        if (day.toLowerCase().equalsIgnoreCase(dayId.toLowerCase()) && isDate.equalsIgnoreCase("0")){
                            JSONArray slots = o.getJSONArray("slots");
                            for (int c = 0; c < slots.length(); c++){
                                JSONObject sloto = new JSONObject();
                                JSONObject slot = slots.getJSONObject(c);
                                int active = slot.getInt("active");
                                if (active == 1){
                                    sloto.put("start",slot.getString("start"));
                                    sloto.put("end",slot.getString("end"));
                                    // Any type other than "virtual" is filed as in-person.
                                    if (type.equalsIgnoreCase("virtual")){
                                        vslots.put(sloto);
                                    } else {
                                        ipslots.put(sloto);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Each day maps to a two-element array, virtual group first and in-person group
            // second, e.g. "mon":
            // [{"type":"virtual","slots":[...]},{"type":"in-person","slots":[...]}], even when
            // both slot arrays are empty.
            JSONObject virts = new JSONObject();
            try {
                virts.put("type","virtual");
                virts.put("slots",vslots);
                group.put(virts);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject inperson = new JSONObject();
            try {
                inperson.put("type","in-person");
                inperson.put("slots",ipslots);
                group.put(inperson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                week_days.put(dayId,group);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Date-specific entries; each cached entry becomes its own object carrying its own type,
        // date and active slots.
        JSONArray dates = new JSONArray();

        JSONArray avail = dataSingleton.getInstance().currentHcpAvailability;
        for (int b = 0; b < avail.length(); b++){
            try {
                JSONObject o = avail.getJSONObject(b);
                String date_string = o.getString("date_string");
                String isDate = o.getString("is_date");
                String type = o.getString("type");
                JSONObject di = new JSONObject();
                JSONArray slots = new JSONArray();
                // The date being edited is skipped here so it is not sent twice; in explicit mode
                // it is appended from the edits below instead.
                if (isDate.equalsIgnoreCase("1") && !date_string.equalsIgnoreCase(this.dateStr)){
                    di.put("type",type);
                    di.put("date",date_string);
                    JSONArray jslots = o.getJSONArray("slots");
                    for (int c = 0; c < jslots.length(); c++){
                        JSONObject sloto = new JSONObject();
                        JSONObject slot = jslots.getJSONObject(c);
                        int active = slot.getInt("active");
                        if (active == 1){
                            sloto.put("start",slot.getString("start"));
                            sloto.put("end",slot.getString("end"));
                            slots.put(sloto);
                        }
                    }
                    di.put("slots",slots);
                    dates.put(di);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Both modes are appended for the edited date even when a list is empty, so that date
        // still appears in the request with no slots.
        if (isExplicitDate){
            JSONObject virts = new JSONObject();
            try {
                virts.put("type","virtual");
                virts.put("date",this.dateStr);
                virts.put("slots",virtualSlots);
                dates.put(virts);
            } catch (JSONException e) {
                e.printStackTrace();
            }



            JSONObject inperson = new JSONObject();
            try {
                inperson.put("type","in-person");
                inperson.put("date",this.dateStr);
                inperson.put("slots",inPersonSlots);
                dates.put(inperson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            params.put("week_days",week_days);
            params.put("dates",dates);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // On success the screen closes; on failure it stays open with the edits still in memory,
        // so Save can be pressed again.
        ARHTTPClient.post("availability", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                Log.w("rsp", rsp.toString());
                hideIndicator();
                finish();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideIndicator();
            }
        });

    }

    private void setData(){
        // Reset first so a match left from an earlier call cannot carry over when nothing matches
        // now.
        this.virtualAvailability = new JSONObject();
        this.inPersonAvailability = new JSONObject();

        JSONArray avail = dataSingleton.getInstance().currentHcpAvailability;
        for (int b = 0; b < avail.length(); b++){
            try {
                JSONObject o = avail.getJSONObject(b);
                String day = o.getString("day");
                String isDate = o.getString("is_date");
                String type = o.getString("type");
                // Explicit mode matches dated entries by date_string; weekday mode matches weekly
                // entries by day. In both, a later matching entry of the same type replaces an
                // earlier one.
                if (this.isExplicitDate){
                    if (isDate.equalsIgnoreCase("1")){
                        String currentDate = o.getString("date_string");
                        if (currentDate.equalsIgnoreCase(this.dateStr)){
                            if (type.equalsIgnoreCase("virtual")){
                                this.virtualAvailability = o;
                            } else {
                                this.inPersonAvailability = o;
                            }
                        }
                    }
                } else {
                    if (isDate.equalsIgnoreCase("0")){
                        String currentDate = o.getString("date_string");
                        if (day.toLowerCase().equalsIgnoreCase(this.dateStr)){
                            if (type.equalsIgnoreCase("virtual")){
                                this.virtualAvailability = o;
                            } else {
                                this.inPersonAvailability = o;
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The lists hold the slot objects read from the matched entries, and the cell toggles
        // below set "active" on those objects.
        this.virtualSlots.clear();
        this.inPersonSlots.clear();
        if (this.virtualAvailability != null){
            // An empty object means no entry matched, so that mode's list stays empty and every
            // cell shows unselected.
            if (this.virtualAvailability.length() > 0){
                try {
                    JSONArray slots = this.virtualAvailability.getJSONArray("slots");
                    for (int a = 0; a < slots.length(); a++){
                        JSONObject slot = slots.getJSONObject(a);
                        this.virtualSlots.add(slot);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (this.inPersonAvailability != null){
            if (this.inPersonAvailability.length() > 0){
                try {
                    JSONArray slots = this.inPersonAvailability.getJSONArray("slots");
                    for (int a = 0; a < slots.length(); a++){
                        JSONObject slot = slots.getJSONObject(a);
                        this.inPersonSlots.add(slot);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        this.adapter.notifyDataSetChanged();
    }
    private void selectAllPressed(){
        boolean val = false;
        // Which flag is flipped depends on the visible mode. Its new value decides whether all 96
        // quarter slots (24 hours × 4) of that mode are activated or that mode's list is cleared.
        if (this.isVirtual){
            val = !this.didSelectAllVirtual;
            this.didSelectAllVirtual = val;
        } else {
            val = !this.didSelectAllInPerson;
            this.didSelectAllInPerson = val;
        }
        // Example: hour 7 gives starts "0700", "0715", "0730" and "0745"; each is set active if
        // present or added as a new active slot.
        if (val){
            TextView selectall = (TextView)this.header.findViewById(R.id.selectall);
            selectall.setText("Deselect All");
            for (JSONObject obj : this.slots){
                int hour = 0;
                try {
                    hour = obj.getInt("hour");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Zero-pads one-digit hours, e.g. 7 gives "07" while 13 stays "13", so each start
                // is four digits.
                String hourid = hour + "";
                if (hour < 10){
                    hourid = "0" + hour;
                }
                String slot1 = hourid + "00";
                String slot2 = hourid + "15";
                String slot3 = hourid + "30";
                String slot4 = hourid + "45";
                this.forceActiveOrCreateSlot(slot1);
                this.forceActiveOrCreateSlot(slot2);
                this.forceActiveOrCreateSlot(slot3);
                this.forceActiveOrCreateSlot(slot4);
            }

        } else {
            TextView selectall = (TextView)this.header.findViewById(R.id.selectall);
            selectall.setText("Select All");
            // Deselecting empties the list of the mode shown; the other mode keeps its slots.
            if (this.isVirtual){
                this.virtualSlots.clear();
            } else {
                this.inPersonSlots.clear();
            }
        }
        // forceActiveOrCreateSlot does not refresh, so the list is redrawn once here after all
        // changes.
        this.adapter.notifyDataSetChanged();

    }
    public void selectAllPressedForHour(int hour){

    }
    public void selectedSlotForHour(int hour,int minute){

    }
    private void setToggles(){
        // toggle1 is the virtual mode and toggle2 the in-person mode, as the listeners below set
        // isVirtual.
        if (this.isVirtual){
            this.header.findViewById(R.id.toggle1).setBackgroundResource(R.drawable.round_blue2);
            this.header.findViewById(R.id.toggle2).setBackgroundResource(R.drawable.blueborder);
            ((TextView)this.header.findViewById(R.id.toggle1)).setTextColor(Color.parseColor("#ffffff"));
            ((TextView)this.header.findViewById(R.id.toggle2)).setTextColor(Color.parseColor("#00B4ED"));
        } else {
            this.header.findViewById(R.id.toggle1).setBackgroundResource(R.drawable.blueborder);
            ((TextView)this.header.findViewById(R.id.toggle1)).setTextColor(Color.parseColor("#00B4ED"));
            ((TextView)this.header.findViewById(R.id.toggle2)).setTextColor(Color.parseColor("#ffffff"));
            this.header.findViewById(R.id.toggle2).setBackgroundResource(R.drawable.round_blue2);
        }
        // Listeners are set again on each call; setOnClickListener replaces the previous one, so
        // repeated calls do not stack handlers.
        this.header.findViewById(R.id.toggle1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isVirtual = true;
                // Only the virtual select-all flag is reset; the label is reset too so it matches
                // the state the next Select All tap will flip from.
                didSelectAllVirtual = false;
                TextView selectall = (TextView)header.findViewById(R.id.selectall);
                selectall.setText("Select All");
                setToggles();
                // Every cell's colour depends on isVirtual, so all rows are redrawn after a mode
                // switch.
                adapter.notifyDataSetChanged();
            }
        });
        this.header.findViewById(R.id.toggle2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isVirtual = false;
                didSelectAllInPerson = false;
                TextView selectall = (TextView)header.findViewById(R.id.selectall);
                selectall.setText("Select All");
                setToggles();
                adapter.notifyDataSetChanged();
            }
        });
    }
    /**
     * One row per hour, showing the hour label and its four quarter-hour cells coloured from the
     * current mode's slot list.
     */
    public class Adapter extends ArrayAdapter<JSONObject> {
        Context context;
        int LayoutResourceId;
        ArrayList<JSONObject> data = null;
        ImageLoader imageLoader = ImageLoader.getInstance();
        /**
         * data is the activity's 24 hour rows; slot state is not held here but read from the
         * activity on each getView.
         */
        public Adapter(Context c, int LayoutResourceId, ArrayList<JSONObject> data) {
            super(c, LayoutResourceId, data);
            this.context = c;
            this.LayoutResourceId = LayoutResourceId;
            this.data = data;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final JSONObject slot = this.data.get(position);
            LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();
            View row = null;

            // A fresh row is inflated on every call and convertView is not used, so every text,
            // colour and listener below is set on each row.
            row = inflater.inflate(R.layout.list_modify_calendar_item, parent, false);
            int hour = 0;
            try {
                hour = slot.getInt("hour");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            TextView slot1obj = (TextView)row.findViewById(R.id.field1);
            TextView slot2obj = (TextView)row.findViewById(R.id.field2);
            TextView slot3obj = (TextView)row.findViewById(R.id.field3);
            TextView slot4obj = (TextView)row.findViewById(R.id.field4);
            TextView hourobj = (TextView)row.findViewById(R.id.field5);

            String hourid = hour + "";
            if (hour < 10){
                hourid = "0" + hour;
            }
            // Starts as HHMM strings, e.g. hour 9 gives "0900", "0915", "0930" and "0945"; the
            // same strings are matched against each slot's "start".
            final String slot1 = hourid + "00";
            final String slot2 = hourid + "15";
            final String slot3 = hourid + "30";
            final String slot4 = hourid + "45";
            slot1obj.setText(slot1);
            slot2obj.setText(slot2);
            slot3obj.setText(slot3);
            slot4obj.setText(slot4);


            // Colours are computed against the current mode only; the other mode's selections do
            // not show.
            slot1obj.setBackgroundColor(checkIfPressedAndGetBackgroundColor(slot1));
            slot2obj.setBackgroundColor(checkIfPressedAndGetBackgroundColor(slot2));
            slot3obj.setBackgroundColor(checkIfPressedAndGetBackgroundColor(slot3));
            slot4obj.setBackgroundColor(checkIfPressedAndGetBackgroundColor(slot4));

            slot1obj.setTextColor(checkIfPressedAndGetTextColor(slot1));
            slot2obj.setTextColor(checkIfPressedAndGetTextColor(slot2));
            slot3obj.setTextColor(checkIfPressedAndGetTextColor(slot3));
            slot4obj.setTextColor(checkIfPressedAndGetTextColor(slot4));

            // The hour label is highlighted only when all four quarters of the hour are active in
            // the current mode.
            if (checkIfAllSlotsSelected(slot1,slot2,slot3,slot4)){
                hourobj.setTextColor(Color.parseColor("#FFEA53"));
                hourobj.setBackgroundColor(Color.parseColor("#00B4ED"));
            } else {
                hourobj.setTextColor(Color.parseColor("#00B4ED"));
                hourobj.setBackgroundColor(Color.parseColor("#00000000"));
            }
            hourobj.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the hour clears all four quarters if they are all active; otherwise
                    // it activates all four, adding any that are missing.
                    if (checkIfAllSlotsSelected(slot1,slot2,slot3,slot4)){
                        forceInactiveOrCreateSlot(slot1);
                        forceInactiveOrCreateSlot(slot2);
                        forceInactiveOrCreateSlot(slot3);
                        forceInactiveOrCreateSlot(slot4);
                    } else {
                        forceActiveOrCreateSlot(slot1);
                        forceActiveOrCreateSlot(slot2);
                        forceActiveOrCreateSlot(slot3);
                        forceActiveOrCreateSlot(slot4);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
            // A single cell flips its own slot; toggleOrCreateSlot redraws the list.
            slot1obj.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleOrCreateSlot(slot1);
                }
            });
            slot2obj.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleOrCreateSlot(slot2);
                }
            });
            slot3obj.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleOrCreateSlot(slot3);
                }
            });
            slot4obj.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleOrCreateSlot(slot4);
                }
            });

            return row;


        }

    }

    /**
     * Returns true only when each of the four starts has an active slot in the current mode; one
     * missing or inactive quarter makes it false.
     */
    private boolean checkIfAllSlotsSelected(String slot1,String slot2,String slot3,String slot4){
        int count = 0;
        if (checkIfSelected(slot1)){
            count++;
        }
        if (checkIfSelected(slot2)){
            count++;
        }
        if (checkIfSelected(slot3)){
            count++;
        }
        if (checkIfSelected(slot4)){
            count++;
        }
        if (count == 4){
            return true;
        }
        return false;
    }
    /**
     * Transparent background when not selected, blue when selected.
     */
    private  int checkIfPressedAndGetBackgroundColor(String slot){
        int color = Color.parseColor("#00000000");
        if (this.checkIfSelected(slot)){
            color = Color.parseColor("#00B4ED");
        }
        return color;
    }
    /**
     * Scans the current mode's list and returns true at the first entry whose start matches,
     * ignoring case, and whose active is 1. An inactive duplicate does not hide an active one, and
     * entries whose start or active can't be read are skipped.
     */
    private boolean checkIfSelected(String slot){
        if (this.isVirtual){
            for (JSONObject slotobj : this.virtualSlots){
                try {
                    String start = slotobj.getString("start");
                    int active = slotobj.getInt("active");

                    if (slot.equalsIgnoreCase(start) && active == 1){
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            for (JSONObject slotobj : this.inPersonSlots){
                try {
                    String start = slotobj.getString("start");
                    int active = slotobj.getInt("active");

                    if (slot.equalsIgnoreCase(start) && active == 1){
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
    /**
     * Flips active on the first entry with a matching start, so any value other than 1 becomes 1
     * and 1 becomes 0. Returns false when no readable entry matches, so the caller adds a new
     * slot. Entries whose start or active can't be read are skipped and count as absent.
     */
    private boolean checkIfExistsAndToggle(String slot){
        if (this.isVirtual){
            for (JSONObject slotobj : this.virtualSlots){
                try {
                    String start = slotobj.getString("start");
                    int active = slotobj.getInt("active");
                    int newactive = 1;
                    if (active == 1){
                        newactive = 0;
                    }

                    if (slot.equalsIgnoreCase(start)){
                        slotobj.put("active",newactive);
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            for (JSONObject slotobj : this.inPersonSlots){
                try {
                    String start = slotobj.getString("start");
                    int active = slotobj.getInt("active");
                    int newactive = 1;
                    if (active == 1){
                        newactive = 0;
                    }

                    if (slot.equalsIgnoreCase(start)){
                        slotobj.put("active",newactive);
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
    /**
     * Same lookup as checkIfExistsAndToggle, but sets active to 1 whatever its value; returns
     * false when the start is absent.
     */
    private boolean checkIfExistsAndForceActive(String slot){
        if (this.isVirtual){
            for (JSONObject slotobj : this.virtualSlots){
                try {
                    String start = slotobj.getString("start");
                    int active = slotobj.getInt("active");
                    int newactive = 1;


                    if (slot.equalsIgnoreCase(start)){
                        slotobj.put("active",newactive);
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            for (JSONObject slotobj : this.inPersonSlots){
                try {
                    String start = slotobj.getString("start");
                    int active = slotobj.getInt("active");
                    int newactive = 1;


                    if (slot.equalsIgnoreCase(start)){
                        slotobj.put("active",newactive);
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
    /**
     * Sets active to 0 on the first matching entry; returns false and adds nothing when the start
     * is absent.
     */
    private boolean checkIfExistsAndForceInactive(String slot){
        if (this.isVirtual){
            for (JSONObject slotobj : this.virtualSlots){
                try {
                    String start = slotobj.getString("start");
                    int active = slotobj.getInt("active");


                    if (slot.equalsIgnoreCase(start)){
                        slotobj.put("active",0);
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            for (JSONObject slotobj : this.inPersonSlots){
                try {
                    String start = slotobj.getString("start");
                    int active = slotobj.getInt("active");


                    if (slot.equalsIgnoreCase(start)){
                        slotobj.put("active",0);
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
    /**
     * New slots start active with empty id fields and no "end"; saveChanges computes the end from
     * the start when it builds the request.
     */
    public JSONObject createTempSlot(String start){
        JSONObject sob = new JSONObject();
        try {
            sob.put("active",1);
            sob.put("hcp_availability_id","");
            sob.put("id","");
            sob.put("start",start);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sob;
    }
    /**
     * An existing slot is flipped; a missing one is added to the current mode's list as active, so
     * the first tap on an empty cell selects it.
     */
    public void toggleOrCreateSlot(String slot){
        if (!checkIfExistsAndToggle(slot)){
            JSONObject sob = createTempSlot(slot);
            if (this.isVirtual){
                virtualSlots.add(sob);
            } else {
                inPersonSlots.add(sob);
            }
        }
        this.adapter.notifyDataSetChanged();
    }
    /**
     * Does not redraw the list; selectAllPressed and the hour-label listener call
     * notifyDataSetChanged after their batch of changes.
     */
    public void forceActiveOrCreateSlot(String slot){
        if (!checkIfExistsAndForceActive(slot)){
            JSONObject sob = createTempSlot(slot);
            if (this.isVirtual){
                virtualSlots.add(sob);
            } else {
                inPersonSlots.add(sob);
            }
        }
    }
    /**
     * Only existing entries are set inactive; a missing slot stays absent, which checkIfSelected
     * already treats as unselected.
     */
    public void forceInactiveOrCreateSlot(String slot){
        checkIfExistsAndForceInactive(slot);
    }

    /**
     * Grey text when not selected, yellow when selected, matching the blue background set for
     * selected cells.
     */
    private  int checkIfPressedAndGetTextColor(String slot){
        int color = Color.parseColor("#616161");
        if (this.checkIfSelected(slot)){
            color = Color.parseColor("#FFEA53");
        }
        return color;
    }
}
