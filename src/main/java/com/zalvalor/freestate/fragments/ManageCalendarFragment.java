/*
 * Shows a one-year calendar picker and a row of seven weekday circles for managing an HCP's
 * availability. On each start it fetches availability for the singleton's current HCP and splits
 * the entries. Recurring weekday entries go into selectedArray, and explicit dates go into the
 * singleton's appointmentDates list. The calendar decorator and the circles are then redrawn from
 * that shared state. onCreateView must run first, since it sets parent, calendar and view, which
 * the fetch and redraw use. Tapping a date from today on, or a weekday circle, opens
 * ManageAppointmentScheduleActivity with explicit, datestr and title extras.
 */
package com.zalvalor.freestate.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.ManageAppointmentScheduleActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.HCPModel;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.timessquare.CalendarCellDecorator;
import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarPickerView;
import com.squareup.timessquare.DayViewAdapter;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageCalendarFragment extends MenuFragment{

    CalendarPickerView calendar;
    AppointmentCalendarFragment.SampleDecorator adapter;
    /**
     * Set from the HCP chosen in showHCPDialog, by matching list position to hcpsArray order.
     */
    HCPModel selected;
    /**
     * True when "Virtual" (position 0) is picked in showToggle, false for "In-Person".
     */
    boolean isVirtual;
    MainActivity parent;
    /**
     * Raw availability entries from the last successful fetch; stays an empty array until one
     * succeeds.
     */
    JSONArray availability = new JSONArray();

    /**
     * One flag per weekday, indexed like daysAbbrArray (0 = Sunday … 6 = Saturday). The entries
     * are Boolean objects and start as null, so they must be filled before containsDayOfWeek
     * unboxes them.
     */
    Boolean[] selectedArray = new Boolean[7];
    /**
     * Must match both the server's "day" values and the lowercased output of dayOfWeek, because
     * lookups use exact indexOf.
     */
    String[] daysAbbrArray = new String[]{"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
    String[] daysAbbrLetter = new String[]{"S", "M", "T", "W", "T", "F", "S"};
    String[] daysArray = new String[]{"Sundays", "Mondays", "Tuesdays", "Wednesdays", "Thursdays", "Fridays", "Saturdays"};

    /**
     * Installs a new SampleDecorator, which reads selectedArray and appointmentDates when cells
     * are decorated. It is therefore called only after setupDaysOfWeek has refilled them.
     */
    void setSlotsData(){

        ArrayList<CalendarCellDecorator> decorators = new ArrayList<>();

        decorators.add(new SampleDecorator());

        calendar.setDecorators(decorators);
    }

    /**
     * Refetching on every start means returning from the schedule activity reloads availability
     * and recolors the calendar.
     */
    @Override
    public void onStart() {
        super.onStart();
        getAvailability();
    }


    /**
     * Shows the progress indicator. Every path hides it again: failure, a non-success result, a
     * JSON error, or onPostExecute in setupDaysOfWeek after parsing.
     */
    private void getAvailability(){

        RequestParams params = new RequestParams();
        parent.showIndicator();
        // The HCP id travels in the query string, so params stays empty.
        ARHTTPClient.get("availability?hcp="+ dataSingleton.getInstance().currentHCP.id, params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());
                // If "result" is missing, result stays empty and only the indicator is hidden.
                String result = "";
                try {
                    result = response.getString("result");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                new TinyDB(parent);

                // Comparison ignores case, so "Success" or "SUCCESS" also proceed to parsing.
                if(result.equalsIgnoreCase("success")){
                    try{
                        JSONObject data = response.getJSONObject("data");
                        availability = data.getJSONArray("availability");
                        // Publishes the array on the singleton as well as keeping it in the field
                        // that setupDaysOfWeek reads.
                        dataSingleton.getInstance().currentHcpAvailability = availability;
                        dataSingleton.getInstance().appointmentDates.clear();
                        setupDaysOfWeek();

                    }catch (JSONException e){ parent.hideIndicator(); e.printStackTrace(); }
                }
                else{
                    parent.hideIndicator();
                }


            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
            }
        });
    }

    /**
     * Rebuilds selectedArray and appointmentDates from availability on a background thread, then
     * redraws on the main thread. Both are reset first, so entries from a previously fetched HCP
     * do not linger.
     */
    private void setupDaysOfWeek(){
        dataSingleton.getInstance().appointmentDates.clear();
        new AsyncTask<Void, Void, Void>(){
            @Override protected Void doInBackground(Void... voids) {
                try {
                    // Clearing every flag means only weekdays present in this response end up
                    // marked.
                    Arrays.fill(selectedArray, false);
                    dataSingleton.getInstance().appointmentDates.clear();
                    for(int i=0; i<availability.length(); i++){
                        JSONObject ob = availability.getJSONObject(i);
                        String abbr = ob.getString("day");
                        // An entry with is_date "0" is recurring. For example,
                        // {"day":"tue","is_date":"0"} gives indexOf("tue") = 2, so
                        // selectedArray[2] = true. A "day" value not in daysAbbrArray, such as
                        // "Tue" with a capital, is ignored.
                        if(ob.getString("is_date").equalsIgnoreCase("0")){
                            if(Arrays.asList(daysAbbrArray).contains(abbr)){
                                int k = Arrays.asList(daysAbbrArray).indexOf(abbr);
                                selectedArray[k] = true;
                            }
                        }

                        else{
                            String ymd = ob.getString("date_string");
                            // Any other is_date value is a single date keyed by its date_string,
                            // and duplicate strings are stored once. A JSONException ends the loop
                            // but keeps the entries parsed before it.
                            if(!dataSingleton.getInstance().appointmentDates.contains(ymd)){
                                dataSingleton.getInstance().appointmentDates.add(ymd);
                            }
                        }
                    }
                }
                catch (JSONException e) { e.printStackTrace(); }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The indicator is hidden before the attach check, so it disappears even if the
                // fragment has left its activity.
                parent.hideIndicator();
                // setStatusOfDays and the decorator call getResources and read the view, which
                // need an attached fragment.
                if(!isAdded()) return;
                Log.w("selected array", selectedArray.toString());
                setSlotsData();

                setStatusOfDays();


            }
        }.execute();
    }

    /**
     * Lists HCP names in hcpsArray order, so the clicked position indexes straight back into
     * hcpsArray.
     */
    void showHCPDialog(){

        final Dialog dialog = new Dialog(parent);
        dialog.setContentView(R.layout.custom_dialog);
        ListView list = (ListView) dialog.findViewById(R.id.listView1);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // After storing the choice it refetches, but getAvailability queries by the
                // singleton's currentHCP id.
                selected = dataSingleton.getInstance().hcpsArray.get(position);
                getAvailability();
                dialog.dismiss();
            }
        });

        ArrayList<String> hcps = new ArrayList<>();
        for(HCPModel hcp : dataSingleton.getInstance().hcpsArray){
            hcps.add(hcp.name);
        }
        ArrayAdapter adapter = new ArrayAdapter(parent, android.R.layout.simple_list_item_1, hcps);
        list.setAdapter(adapter);

        dialog.setCancelable(true);
        dialog.setTitle("Select HCP");
        dialog.show();


    }


    /**
     * Offers two fixed choices; the picked position alone decides isVirtual.
     */
    void showToggle(){

        final Dialog dialog = new Dialog(parent);
        dialog.setContentView(R.layout.custom_dialog);
        ListView list = (ListView) dialog.findViewById(R.id.listView1);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Position 0 is "Virtual" in the array below, and any other position means
                // in-person.
                if(position == 0){
                    isVirtual = true;
                }
                else{
                    isVirtual = false;
                }
                dialog.dismiss();
            }
        });

        String[] hcps= new String[]{"Virtual", "In-Person"};

        ArrayAdapter adapter = new ArrayAdapter(parent, android.R.layout.simple_list_item_1, hcps);
        list.setAdapter(adapter);

        dialog.setCancelable(true);
        dialog.setTitle("Select appointment type");
        dialog.show();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // parent, view and calendar are assigned here and used later by onStart, setLayout and the
        // redraw code.
        view = inflater.inflate(R.layout.fragment_manage_calendar, container, false);
        parent = (MainActivity) this.getActivity();

        baseInit("", MenuFragment.CURRENT_SECTION.CALENDAR);
        // Fills the flags with false so the first decoration pass can unbox them without a
        // NullPointerException.
        Arrays.fill(selectedArray, false);

        // The picker spans from today to the same moment one year later, with today selected.
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        view.findViewById(R.id.head_menu).setVisibility(View.VISIBLE);

        calendar = (CalendarPickerView) view.findViewById(R.id.calendar_view);

        final Date today = new Date();
        calendar
                .init(today, nextYear.getTime())
                .withSelectedDate(today);

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        // Sizes the circles and wires their click listeners before any data arrives;
        // setStatusOfDays calls it again after colouring.
        setLayout();

        final List<Date> dates = new ArrayList<>();

        // Highlights only the current day.
        dates.add(new Date());

        calendar.highlightDates(dates);


        // At this point every weekday flag is false, so cells are colored only from whatever
        // appointmentDates the singleton already holds.
        final ArrayList<CalendarCellDecorator> decorators = new ArrayList<>();
        decorators.add(new SampleDecorator());
        calendar.setDecorators(decorators);

        final CalendarPickerView.OnDateSelectedListener listener = new CalendarPickerView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {

                // The cell stands for the day it shows, as the device's calendar lays it out, so it
                // is formatted in the device's zone, both for the title and for the yyyy-MM-dd
                // "datestr". This matches the key format that containsDate compares against
                // appointmentDates.
                if(!isBeforeToday(date)){
                    // isBeforeToday sets the hour, minute and second of the passed date to
                    // 00:00:01 in place, so the formats below see that adjusted time. The calendar
                    // day it falls on is unchanged.
                    SimpleDateFormat format = new SimpleDateFormat("EEEE, MMM dd, yyyy", Locale.US);
                    String daystr = format.format(date);

                    Intent intent = new Intent(parent, ManageAppointmentScheduleActivity.class);
                    // explicit true pairs with a yyyy-MM-dd datestr. The weekday circles send
                    // explicit false with a weekday abbreviation instead.
                    intent.putExtra("explicit", true);
                    SimpleDateFormat mdformat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    intent.putExtra("datestr", mdformat.format(date));
                    intent.putExtra("title", daystr);
                    startActivity(intent);
                }
            }

            @Override
            public void onDateUnselected(Date date) {

            }
        };

        // Replaces the picker's handling of out-of-range taps with a listener that does nothing.
        calendar.setOnInvalidDateSelectedListener(new CalendarPickerView.OnInvalidDateSelectedListener() {
            @Override
            public void onInvalidDateSelected(Date date) {

            }
        });

        calendar.setOnDateSelectedListener(listener);

        // Each cell gets its layout from SampleDayViewAdapter.
        calendar.setCustomDayView(new SampleDayViewAdapter());


        return view;
    }


    /**
     * Compares calendar days in the device zone by moving both values to start of day through the
     * deprecated Date setters, which change the passed date itself.
     */
    boolean isBeforeToday(Date date){

        // Setting the cell to 00:00:01 keeps today's cell from counting as past whatever today's
        // milliseconds are. For example, cell 00:00:01.000 against today 00:00:00.999 gives false.
        // Yesterday's 00:00:01 is before today's 00:00:00, so it gives true.
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(1);

        // Milliseconds are left as they were, which the one-second gap above absorbs.
        Date today = new Date();
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);

        return date.before(today);
    }

    /**
     * Colors circle d1…d7 from selectedArray[0…6], Sunday through Saturday. An available day gets
     * a blue circle with yellow text, and any other a gray circle with dark gray text.
     */
    private void setStatusOfDays() {

        TextView d1 = (TextView) view.findViewById(R.id.d1);
        TextView d2 = (TextView) view.findViewById(R.id.d2);
        TextView d3 = (TextView) view.findViewById(R.id.d3);
        TextView d4 = (TextView) view.findViewById(R.id.d4);
        TextView d5 = (TextView) view.findViewById(R.id.d5);
        TextView d6 = (TextView) view.findViewById(R.id.d6);
        TextView d7 = (TextView) view.findViewById(R.id.d7);

        for(int j = 0; j < selectedArray.length; j++){
            boolean val = selectedArray[j];
            switch (j){
                case 0:
                    d1.setBackgroundResource(val ? R.drawable.circle_blue : R.drawable.circle_gray);
                    d1.setTextColor(getResources().getColor(val ? R.color.yellow : R.color.darkgray));
                    break;
                case 1:
                    d2.setBackgroundResource(val ? R.drawable.circle_blue : R.drawable.circle_gray);
                    d2.setTextColor(getResources().getColor(val ? R.color.yellow : R.color.darkgray));
                    break;
                case 2:
                    d3.setBackgroundResource(val ? R.drawable.circle_blue : R.drawable.circle_gray);
                    d3.setTextColor(getResources().getColor(val ? R.color.yellow : R.color.darkgray));
                    break;
                case 3:
                    d4.setBackgroundResource(val ? R.drawable.circle_blue : R.drawable.circle_gray);
                    d4.setTextColor(getResources().getColor(val ? R.color.yellow : R.color.darkgray));
                    break;
                case 4:
                    d5.setBackgroundResource(val ? R.drawable.circle_blue : R.drawable.circle_gray);
                    d5.setTextColor(getResources().getColor(val ? R.color.yellow : R.color.darkgray));
                    break;
                case 5:
                    d6.setBackgroundResource(val ? R.drawable.circle_blue : R.drawable.circle_gray);
                    d6.setTextColor(getResources().getColor(val ? R.color.yellow : R.color.darkgray));
                    break;

                case 6:
                    d7.setBackgroundResource(val ? R.drawable.circle_blue : R.drawable.circle_gray);
                    d7.setTextColor(getResources().getColor(val ? R.color.yellow : R.color.darkgray));
                    break;

            }
        }
        // Reapplies sizes and click listeners after recoloring.
        setLayout();

    }

    /**
     * Makes each circle a square one eighth of the screen width and binds each to its weekday.
     */
    private void setLayout() {
        TextView d1 = (TextView) view.findViewById(R.id.d1);
        TextView d2 = (TextView) view.findViewById(R.id.d2);
        TextView d3 = (TextView) view.findViewById(R.id.d3);
        TextView d4 = (TextView) view.findViewById(R.id.d4);
        TextView d5 = (TextView) view.findViewById(R.id.d5);
        TextView d6 = (TextView) view.findViewById(R.id.d6);
        TextView d7 = (TextView) view.findViewById(R.id.d7);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Integer division: on a 1080-pixel-wide screen each circle becomes 135 × 135.
        int width = metrics.widthPixels/8;
        ViewGroup.LayoutParams params = d1.getLayoutParams();
        params.height = width;
        params.width = width;
        d1.setLayoutParams(params);
        // All seven circles share d1's single LayoutParams object, so they always have the same
        // size.
        d2.setLayoutParams(d1.getLayoutParams());
        d3.setLayoutParams(d1.getLayoutParams());
        d4.setLayoutParams(d1.getLayoutParams());
        d5.setLayoutParams(d1.getLayoutParams());
        d6.setLayoutParams(d1.getLayoutParams());
        d7.setLayoutParams(d1.getLayoutParams());

        // Each circle opens the schedule with explicit false, the matching daysAbbrArray entry as
        // datestr, and a plural day name as title. d1 is Sunday through d7, Saturday.
        d1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(parent, ManageAppointmentScheduleActivity.class);
                intent.putExtra("explicit", false);
                intent.putExtra("datestr", daysAbbrArray[0]);
                intent.putExtra("title", "Sundays");

                startActivity(intent);
            }
        });

        d2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(parent, ManageAppointmentScheduleActivity.class);
                intent.putExtra("explicit", false);
                intent.putExtra("title", "Mondays");
                intent.putExtra("datestr", daysAbbrArray[1]);

                startActivity(intent);
            }
        });
        d3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(parent, ManageAppointmentScheduleActivity.class);
                intent.putExtra("explicit", false);
                intent.putExtra("title", "Tuesdays");
                intent.putExtra("datestr", daysAbbrArray[2]);

                startActivity(intent);
            }
        });
        d4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(parent, ManageAppointmentScheduleActivity.class);
                intent.putExtra("explicit", false);
                intent.putExtra("title", "Wednesdays");
                intent.putExtra("datestr", daysAbbrArray[3]);
                startActivity(intent);
            }
        });
        d5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(parent, ManageAppointmentScheduleActivity.class);
                intent.putExtra("explicit", false);
                intent.putExtra("title", "Thursdays");
                intent.putExtra("datestr", daysAbbrArray[4]);
                startActivity(intent);
            }
        });
        d6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(parent, ManageAppointmentScheduleActivity.class);
                intent.putExtra("explicit", false);
                intent.putExtra("title", "Fridays");
                intent.putExtra("datestr", daysAbbrArray[5]);
                startActivity(intent);
            }
        });
        d7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(parent, ManageAppointmentScheduleActivity.class);
                intent.putExtra("explicit", false);
                intent.putExtra("title", "Saturdays");
                intent.putExtra("datestr", daysAbbrArray[6]);
                startActivity(intent);
            }
        });





    }

    /**
     * Returns local midnight for a zero-based Calendar month. Because Calendar is lenient by
     * default, a day of 0 or beyond the month's length rolls into the neighbouring month.
     */
    private Date getDateWithYearAndMonthForDay(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }


    private List<Date> getHighlightedDaysForMonth(int... month) {
        List<Date> dates = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        for (int m = 0; m < month.length; m++) {
            for (int g = 0; g < 25; g++)
                dates.add(getDateWithYearAndMonthForDay(cal.get(Calendar.YEAR), m, g));
        }
        return dates;
    }


    /**
     * Inflates day_view_custom into each cell and registers its day_view TextView as the cell's
     * day number. That is the TextView SampleDecorator recolors.
     */
    public class SampleDayViewAdapter implements DayViewAdapter {
        @Override
        public void makeCellView(CalendarCellView parent) {

            View dayView = LayoutInflater.from(parent.getContext()).inflate(R.layout.day_view_custom, null);
            parent.addView(dayView);
            // Without this registration the picker would not know which TextView shows the day
            // number.
            parent.setDayOfMonthTextView((TextView) dayView.findViewById(R.id.day_view));

        }
    }

    /**
     * Colors each cell's day number from the shared availability state.
     */
    public class SampleDecorator implements CalendarCellDecorator {
        @Override
        public void decorate(CalendarCellView cellView, Date date) {
            // A cell that is neither selectable nor in the displayed month is painted white on
            // white, which hides it.
            if (!cellView.isSelectable() && !cellView.isCurrentMonth()) {
                cellView.setBackgroundColor(Color.parseColor("#ffffff"));
                cellView.getDayOfMonthTextView().setTextColor(Color.parseColor("#ffffff"));
            } else {

                // An explicit date wins over the weekday rule. A date in appointmentDates is blue
                // even when its weekday flag is false.
                if(containsDate(date)){
                    cellView.getDayOfMonthTextView().setTextColor(getResources().getColor(R.color.blue));

                }
                else{
                    // Otherwise the recurring flag decides: black for an available weekday, light
                    // gray for the rest.
                    if(containsDayOfWeek(date)){
                        cellView.getDayOfMonthTextView().setTextColor(getResources().getColor(R.color.black));
                    }else{
                        cellView.getDayOfMonthTextView().setTextColor(getResources().getColor(R.color.lightgray));
                    }

                }
            }
        }

    }

    /**
     * The cell date is formatted in the device's time zone, in which the calendar lays out its
     * days, so that the cell's own day lines up with the date_string values stored by
     * setupDaysOfWeek.
     */
    boolean containsDate(Date date){
        // The match is an exact string comparison, so the stored date_string values must use the
        // same zero-padded yyyy-MM-dd form.
        SimpleDateFormat mdformat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String dt = mdformat.format(date);
        boolean ans = false;

        // Returns false whenever appointmentDates is empty, such as before the first successful
        // fetch.
        if(dataSingleton.getInstance().appointmentDates.contains(dt)){
            ans = true;
        }
        return ans;
    }

    /**
     * SimpleDateFormat uses the device's default time zone here, as containsDate does.
     */
    public String dayOfWeek(Date date) {
        // English abbreviations, matching daysAbbrArray
        SimpleDateFormat simpleDateformat = new SimpleDateFormat ("EEE", Locale.US);
        // For example, a Tuesday formats as "Tue" and is returned as "tue".
        return simpleDateformat.format(date).toLowerCase(Locale.US);

    }

    /**
     * Maps the cell's weekday to its index in daysAbbrArray and returns that weekday's flag.
     */
    boolean containsDayOfWeek(Date date){//0-sun, 1-mon, 2-tue, 3-wed, 4-thu, 5-fri, 6-sat
        String dayWeek = dayOfWeek(date);
        // With Locale.US the abbreviation is always one of the seven entries, so index is 0 to 6.
        // For example, a Wednesday gives "wed" and index 3.
        int index = Arrays.asList(daysAbbrArray).indexOf(dayWeek);

        boolean ans = false;

        // Unboxes the Boolean, which relies on the flags having been filled by onCreateView or
        // setupDaysOfWeek.
        if(selectedArray[index]){
            ans = true;
        }
        return ans;
    }

    /**
     * Decides whether two instants fall on the same calendar day in the current patient's time
     * zone, not the device's.
     */
    private boolean isSameDay(Date slot, Date selectedDate){

        Calendar cal1 = Calendar.getInstance();

        // TimeZone.getTimeZone falls back to GMT for an unrecognized id, so a bad timezone string
        // compares days in GMT.
        TimeZone timeZonePatient = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());
        cal1.setTimeZone(timeZonePatient);
        cal1.setTime(slot);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeZone(timeZonePatient);
        cal2.setTime(selectedDate);

        // For example, 23:30 UTC and 00:30 UTC the next day differ in UTC. In a UTC+2 zone they
        // become 01:30 and 02:30 on the same date, so the method returns true.
        boolean sameYear = (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR));
        boolean sameMonth = cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
        boolean sameDay = cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);

        return sameDay && sameMonth && sameYear;

    }

}
