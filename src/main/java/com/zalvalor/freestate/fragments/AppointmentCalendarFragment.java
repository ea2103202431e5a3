/*
 * Shows a one-year calendar on which the days that hold appointment slots of the chosen type for
 * the chosen HCP are coloured blue, and opens the slot list when such a day is tapped. Picking an
 * HCP calls getAvailability, which fetches the raw slots into the slots field. setupSlots then
 * reduces those slots on a background thread to day keys in the shared appointmentDates list, and
 * setSlotsData re-installs the decorator so that containsDate recolours each cell. The
 * dataSingleton carries the HCP, slots, type and chosen date to AppointmentSlotFragment and back,
 * so coming back to this screen can reuse them. Switching the type only re-filters the slots
 * already held.
 */
package com.zalvalor.freestate.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.AppointmentsActivity;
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentCalendarFragment extends Fragment {
    View rootView;
    AppointmentsActivity parent;
    CalendarPickerView calendar;
    /**
     * The HCP whose availability is shown, set from primaryHCP, from the restored selection or by
     * the HCP dialog; setHCPText and getAvailability read its fields, so they need it set.
     */
    HCPModel selected;
    /**
     * Raw slot objects from the last availability response; each one is read for its "type" and
     * "start" in seconds. The array starts empty, so setupSlots on a fresh fragment adds no days.
     */
    JSONArray slots = new JSONArray();
    /**
     * When true, only slots typed "virtual" (in any letter case) are kept; when false, every other
     * type is kept.
     */
    boolean isVirtual;
    SampleDecorator decorator;

    /**
     * The system uses this constructor when it recreates the fragment; onCreate then restores
     * isVirtual from the arguments.
     */
    public AppointmentCalendarFragment() {
    }

    /**
     * isVirtual sets the starting mode; the toggle dialog can change it later. It is kept in the
     * arguments too, so a fragment the system recreates starts in the same mode.
     */
    public AppointmentCalendarFragment(boolean isVirtual) {
        this.isVirtual = isVirtual;
        Bundle args = new Bundle();
        args.putBoolean("isVirtual", isVirtual);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent only when this no-argument constructor was called directly, and
        // then the mode stays in-person.
        if (getArguments() != null) {
            isVirtual = getArguments().getBoolean("isVirtual");
        }
    }

    void setNavText() {
        ((TextView) rootView.findViewById(R.id.nav_text)).setText(isVirtual ? "Virtual" : "In-Person");
    }

    void setHCPText() {
        ((TextView) rootView.findViewById(R.id.drname)).setText(selected.name);
    }

    /**
     * Passing a new decorator list lets the picker decorate its cells again, so their colours
     * follow the day keys that setupSlots just rebuilt.
     */
    void setSlotsData() {
        List<CalendarCellDecorator> decorators = new ArrayList<>();
        decorators.add(new SampleDecorator());
        calendar.setDecorators(decorators);
    }

    private void getAvailability() {
        RequestParams params = new RequestParams();

        // The indicator is hidden again by setupSlots' onPostExecute after a success, or directly
        // on a non-success result, a JSON error or a failed request below.
        parent.showIndicator();
        // The patient and HCP ids are placed in the query string itself, and params stays empty.
        ARHTTPClient.get("availability/slots?patient=" + dataSingleton.getInstance().currentPatient.getId() + "&hcp=" + selected.id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());
                // If the key is missing, result stays empty and the response is treated as
                // non-success.
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TinyDB tinyDB = new TinyDB(parent);
                if(result.equalsIgnoreCase("success")) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        // This replaces the previous HCP's slots before the day keys are rebuilt
                        // from them.
                        slots = data.getJSONArray("slots");

                        setupSlots();
                    } catch (JSONException e) {
                        parent.hideIndicator();
                        e.printStackTrace();
                    }
                } else {
                    parent.hideIndicator();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
            }
        });
    }

    private void setupSlots() {
        // Clearing the list first makes the keys reflect only the current slots and type. The
        // clear runs on the main thread before the background loop starts adding to the same list.
        dataSingleton.getInstance().appointmentDates.clear();

        // Collect the distinct days (in the patient's timezone) that have slots of the selected type
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // A JSON error on any item stops the loop at that item; the keys already added
                    // are kept and the indicator is still hidden afterwards.
                    for(int i = 0; i < slots.length(); i++) {
                        JSONObject item = slots.getJSONObject(i);
                        String type = item.getString("type");
                        if(isVirtual && type.equalsIgnoreCase("virtual")) {
                            Long tsLong = item.getLong("start");
                            // start is given in seconds, so it is scaled to milliseconds:
                            // 1709600000 becomes 1709600000000.
                            Date date = new Date(tsLong * 1000);
                            TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());
                            // The day key must use exactly the same pattern and locale as
                            // containsDate, or no calendar cell will ever match. A key looks like
                            // "Mar 05 2024": the slot's day in the patient's timezone.
                            SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy", Locale.US);
                            format.setTimeZone(tz);

                            String result = format.format(date);

                            // The contains check keeps each day key only once, however many slots
                            // fall on that day.
                            if(!dataSingleton.getInstance().appointmentDates.contains(result)) {
                                dataSingleton.getInstance().appointmentDates.add(result);
                            }
                        } else {
                            // This branch skips virtual slots, and in virtual mode it skips every
                            // non-virtual slot as well. Together with the branch above, in-person
                            // mode keeps all non-virtual types and virtual mode keeps only virtual
                            // ones.
                            if(isVirtual || type.equalsIgnoreCase("virtual")) continue;

                            Long tsLong = item.getLong("start");
                            Date date = new Date(tsLong * 1000);
                            TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());
                            SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy", Locale.US);
                            format.setTimeZone(tz);

                            String result = format.format(date);

                            if(!dataSingleton.getInstance().appointmentDates.contains(result)) {
                                dataSingleton.getInstance().appointmentDates.add(result);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // This runs on the main thread after the loop ends, so the indicator is hidden and
                // the cells are recoloured only once the keys are complete.
                parent.hideIndicator();

                setSlotsData();
            }
        }.execute();
    }

    void showHCPDialog() {
        final Dialog dialog = new Dialog(parent);
        dialog.setContentView(R.layout.custom_dialog);

        ListView lv = (ListView) dialog.findViewById(R.id.listView1);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {

                // List positions match hcpsArray indexes because the names below are added in the
                // array's order, so the tapped row picks the same model.
                selected = dataSingleton.getInstance().hcpsArray.get(position);

                setHCPText();
                // The fetch for the new HCP ends in setupSlots, which rebuilds the keys for the
                // current type.
                getAvailability();
                dialog.dismiss();
            }
        });

        ArrayList<String> data = new ArrayList<>();
        for(HCPModel model : dataSingleton.getInstance().hcpsArray) {
            data.add(model.name);
        }

        ArrayAdapter adapter = new ArrayAdapter(parent, android.R.layout.simple_list_item_1, data);
        lv.setAdapter(adapter);

        dialog.setCancelable(true);
        dialog.setTitle("Select HCP");

        dialog.show();
    }

    void showToggle() {
        final Dialog dialog = new Dialog(parent);
        dialog.setContentView(R.layout.custom_dialog);

        ListView lv = (ListView) dialog.findViewById(R.id.listView1);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {

                // Position 0 is "Virtual" and position 1 is "In-Person", matching the order of the
                // data array below.
                if(position == 0) {
                    isVirtual = true;
                } else {
                    isVirtual = false;
                }

                setNavText();
                dialog.dismiss();

                // Only the slots already fetched are re-filtered for the new type; no request is
                // made.
                setupSlots();
            }
        });

        String[] data = new String[] {"Virtual", "In-Person"};
        ArrayAdapter adapter = new ArrayAdapter(parent, android.R.layout.simple_list_item_1, data);
        lv.setAdapter(adapter);

        dialog.setCancelable(true);
        dialog.setTitle("Select appointment type");

        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_appointment_calendar, container, false);
        // The host must be an AppointmentsActivity, because its indicator, fragment manager and
        // replace method are used throughout.
        parent = (AppointmentsActivity) getActivity();

        // The picker's range runs from today up to one year ahead.
        final Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);

        rootView.findViewById(R.id.head_menu).setVisibility(View.GONE);
        rootView.findViewById(R.id.account).setVisibility(View.GONE);
        rootView.findViewById(R.id.nav_text).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.head_back).setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });

        rootView.findViewById(R.id.hcp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHCPDialog();
            }
        });

        setNavText();
        rootView.findViewById(R.id.nav_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToggle();
            }
        });

        calendar = (CalendarPickerView) rootView.findViewById(R.id.calendar_view);
        final Date today = new Date();
        calendar.init(today, nextYear.getTime()).withSelectedDate(today);
        final Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        // Today is highlighted separately from the selection made just above.
        final List<Date> dates = new ArrayList<>();
        dates.add(new Date());
        calendar.highlightDates(dates);

        List<CalendarCellDecorator> decorators = new ArrayList<>();
        decorators.add(new SampleDecorator());
        calendar.setDecorators(decorators);

        // The empty listener replaces the picker's own handling of taps on days outside the range,
        // so those taps do nothing.
        calendar.setOnInvalidDateSelectedListener(new CalendarPickerView.OnInvalidDateSelectedListener() {
            @Override
            public void onInvalidDateSelected(Date date) {
            }
        });

        calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                // Only days that have a key in appointmentDates lead on; taps on other days do
                // nothing. The HCP, slots, type and date are stored in the singleton for
                // AppointmentSlotFragment and for restoring this screen when it comes back.
                if(containsDate(date)) {
                    dataSingleton.getInstance().appointmentsSelectedDate = date;
                    dataSingleton.getInstance().appointmentsSelectedHcp = selected;
                    dataSingleton.getInstance().appointmentsSelectedSlots = slots;
                    dataSingleton.getInstance().appointmentsIsVirtual = isVirtual;

                    parent.replaceFragmentAddBackstack(new AppointmentSlotFragment());
                }
            }

            @Override
            public void onDateUnselected(Date date) {
            }
        });

        calendar.setCustomDayView(new SampleDayViewAdapter());

        // Saved slots restore the earlier selection. If day keys are still present they are
        // reused; otherwise the slots for the restored HCP are fetched again.
        if(dataSingleton.getInstance().appointmentsSelectedSlots != null) {
            slots = dataSingleton.getInstance().appointmentsSelectedSlots;
            selected = dataSingleton.getInstance().appointmentsSelectedHcp;
            isVirtual = dataSingleton.getInstance().appointmentsIsVirtual;

            TextView tv = (TextView) rootView.findViewById(R.id.drname);
            tv.setText(selected.name);

            setNavText();

            if(dataSingleton.getInstance().appointmentDates != null && dataSingleton.getInstance().appointmentDates.size() > 0) {
                setSlotsData();
            } else {
                getAvailability();
            }
        } else {
            // Without a saved selection, the primary HCP is shown and fetched, but only when
            // hcpsArray exists; otherwise no HCP is shown or fetched here.
            if(dataSingleton.getInstance().hcpsArray != null) {
                selected = dataSingleton.getInstance().primaryHCP;
                setHCPText();

                getAvailability();
            }
        }

        return rootView;
    }

    /**
     * Returns midnight in the device's timezone for the given day. month is zero-based, as
     * Calendar expects.
     */
    private Date getDateWithYearAndMonthForDay(int year, int month, int day) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.YEAR, year);
        time.set(Calendar.MONTH, month);
        time.set(Calendar.DAY_OF_MONTH, day);
        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTime();
    }

    /**
     * For n arguments this yields 25 times n dates in the current year: the loop index i is passed
     * as the month and j from 0 to 24 as the day.
     */
    private List<Date> getHighlightedDaysForMonth(int... monthInts) {
        final List<Date> highlightedDays = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        for (int i = 0; i < monthInts.length; i++) {
            for (int j = 0; j < 25; j++) {
                highlightedDays.add(getDateWithYearAndMonthForDay(c.get(Calendar.YEAR), i, j));
            }
        }
        return highlightedDays;
    }

    /**
     * A cell stands for the day it shows, as the device's calendar lays it out, so its date is
     * formatted in the device's timezone into the same key form as the slots' days (taken in the
     * patient's timezone).
     */
    boolean containsDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy", Locale.US);

        // The key is found by exact string equality, so the month name, the zero padding of the
        // day and the year must all follow the pattern used in setupSlots.
        String result = format.format(date);

        if (dataSingleton.getInstance().appointmentDates.contains(result)) {
            return true;
        }

        return false;
    }

    /**
     * Calendar fields are compared in the patient's timezone, so two instants count as the same
     * day when they fall on one date there, whatever the device's zone.
     */
    private boolean isSameDay(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());
        cal1.setTimeZone(tz);
        cal1.setTime(date1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeZone(tz);
        cal2.setTime(date2);

        boolean sameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        boolean sameMonth = cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
        boolean sameDay = cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);

        return (sameDay && sameMonth && sameYear);
    }

    public class SampleDayViewAdapter implements DayViewAdapter {
        /**
         * Each cell gets the custom day layout, and its TextView is registered as the one that the
         * picker and SampleDecorator colour.
         */
        @Override public void makeCellView(CalendarCellView parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.day_view_custom, null);

            parent.addView(view);
            parent.setDayOfMonthTextView((TextView) view.findViewById(R.id.day_view));
        }
    }

    public class SampleDecorator implements CalendarCellDecorator {
        @Override public void decorate(CalendarCellView cellView, Date date) {
            // Cells that are selectable or in the current month turn blue when their day has a key
            // and light gray otherwise. All other cells are painted white on white so they cannot
            // be seen.
            if (cellView.isSelectable() || cellView.isCurrentMonth()) {
                if(containsDate(date)) {
                    cellView.getDayOfMonthTextView().setTextColor(getResources().getColor(R.color.blue));
                } else {
                    cellView.getDayOfMonthTextView().setTextColor(getResources().getColor(R.color.lightgray));
                }
            } else {
                cellView.setBackgroundColor(Color.parseColor("#ffffff"));
                cellView.getDayOfMonthTextView().setTextColor(Color.parseColor("#ffffff"));
            }
        }
    }
}
