/*
 * Lists the time slots of the chosen day and provider, filtered to virtual or in-person, and lets
 * the user pick one to move on. onCreateView fills the header from dataSingleton and calls
 * setupSlots, which filters appointmentsSelectedSlots on a background task and binds the result in
 * onPostExecute. The type toggle and the no-slots dialog both change isVirtual and run setupSlots
 * again. Tapping a row only marks it as selectedIndex and redraws. The action button on that row
 * stores the slot in appointmentsSelectedSlotEdited and calls gotoConfirm, which either returns to
 * the root for an edit or pushes ConfirmAppointmentFragment.
 */
package com.zalvalor.freestate.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.AppointmentsActivity;
import com.zalvalor.freestate.singleton.dataSingleton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentSlotFragment extends Fragment {

    View _view;
    /**
     * Set in onCreateView; every listener and setupSlots use it, so none of them may run before
     * the view is created.
     */
    AppointmentsActivity parent;
    ArrayList<JSONObject> slots = new ArrayList<JSONObject>();
    /**
     * Each setupSlots pass fills a new list here and then assigns it to slots, so the list the
     * shown adapter holds is never changed behind it.
     */
    ArrayList<JSONObject> slotsCopy = new ArrayList<JSONObject>();
    /**
     * True means virtual slots are listed. It is read from the singleton in onCreateView, changed
     * by the toggle and the empty-day dialog, and written back in gotoConfirm.
     */
    boolean isVirtual = false;
    /**
     * Position in slots of the highlighted row, or -1 for none. setupSlots resets it because
     * positions in the old list mean nothing in the new one.
     */
    int selectedIndex = -1;

    /**
     * Writes the same label into both nav_text and type, so it must be called after every change
     * to isVirtual, as onCreateView, the toggle and the empty-day dialog do.
     */
    void setNavText() {
        ((TextView)_view.findViewById(R.id.nav_text)).setText(isVirtual?"Virtual":"In-Person");
        ((TextView)_view.findViewById(R.id.type)).setText(isVirtual?"Virtual":"In-Person");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _view = inflater.inflate(R.layout.fragment_appointment_slot, container, false);

        // The cast ties this fragment to AppointmentsActivity; any other host makes it throw
        // ClassCastException.
        parent = (AppointmentsActivity)getActivity();

        // On a first creation isVirtual still holds its default false here, so the labels read
        // In-Person until the value is reloaded from the singleton below.
        setNavText();
        // The header hides the menu and account items and shows a back arrow and the type title
        // instead.
        _view.findViewById(R.id.head_menu).setVisibility(View.GONE);
        _view.findViewById(R.id.account).setVisibility(View.GONE);
        _view.findViewById(R.id.nav_text).setVisibility(View.VISIBLE);
        _view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);
        _view.findViewById(R.id.type).setVisibility(View.VISIBLE);

        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });

        // The change-date link leaves the same way as the back arrow, popping to the screen
        // beneath on the back stack.
        _view.findViewById(R.id.change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });

        // The date is formatted in the device's default zone; Locale.US keeps the month
        // abbreviation in English whatever the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy", Locale.US);
        ((TextView)_view.findViewById(R.id.date)).setText(sdf.format(dataSingleton.getInstance().appointmentsSelectedDate));
        ((TextView)_view.findViewById(R.id.drname)).setText(dataSingleton.getInstance().appointmentsSelectedHcp.name);

        // Each onCreateView takes the type from the singleton again, so the screen starts from the
        // last value stored there, which gotoConfirm updates.
        isVirtual = dataSingleton.getInstance().appointmentsIsVirtual;
        setNavText();

        _view.findViewById(R.id.nav_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToggle();
            }
        });

        // Runs last because it needs both _view and parent to be set.
        setupSlots();
        return _view;
    }

    void showToggle()
    {
        final Dialog dialog = new Dialog(parent);

        dialog.setContentView(R.layout.custom_dialog);

        final ListView listView = (ListView) dialog.findViewById(R.id.listView1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView,
                                    int position, long id) {
                // Position 0 means Virtual only because array[0] holds "Virtual"; the order of the
                // array below and this test must stay in step.
                if(position == 0)
                    isVirtual = true;
                else
                    isVirtual = false;
                setNavText();
                dialog.dismiss();
                // The dialog is dismissed first, then the list is rebuilt for the new type, which
                // also clears the selection.
                setupSlots();
            }
        });

        String[] array = new String[2];
        array[0] = "Virtual";
        array[1] = "In-Person";

        listView.setAdapter(new ArrayAdapter<String>(parent,
                android.R.layout.simple_list_item_1, array));

        dialog.setCancelable(true);
        dialog.setTitle("Select appointment type");

        dialog.show();
    }

    /**
     * Compares the selected day (date1), read in the device's time zone as the calendar laid it
     * out and as the title shows it, with the slot's day (date2) in the patient's time zone. For
     * example, a slot at 23:30 in a UTC-5 zone is 04:30 the next day in UTC, but here it still
     * counts as the earlier day.
     */
    private boolean isSameDay(Date date1, Date date2) {

        // This will construct two Calendars set to the given dates
        Calendar calendar1 = Calendar.getInstance();
        // An unrecognised zone ID makes TimeZone.getTimeZone fall back to GMT, so the slot's day
        // would then be read in GMT.
        TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeZone(tz);
        calendar2.setTime(date2);

        // Compare year, month and day
        boolean sameYear = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
        boolean sameMonth = calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH);
        boolean sameDay = calendar1.get(Calendar.DATE) == calendar2.get(Calendar.DATE);

        // All three fields are needed because DATE is only the day of the month, so the 5th of one
        // month would otherwise match the 5th of any other.
        return sameDay && sameMonth && sameYear;
    }

    private void setupSlots() {

        slotsCopy = new ArrayList<JSONObject>();
        selectedIndex = -1;

        // The indicator stays up until onPostExecute hides it, and that happens on every path,
        // including the early return for null slots.
        parent.showIndicator();

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                // Returning here skips both the empty-day dialog and the assignment to slots, so
                // onPostExecute binds whatever slots already held, which is an empty list on a
                // first pass.
                if(dataSingleton.getInstance().appointmentsSelectedSlots == null)
                    return null;

                for(int i = 0; i < dataSingleton.getInstance().appointmentsSelectedSlots.length(); i++) {

                    JSONObject obj = null;
                    try {
                        obj = dataSingleton.getInstance().appointmentsSelectedSlots.getJSONObject(i);
                        // start is in seconds since the epoch. A slot missing start or type throws
                        // JSONException, which is only logged, so that slot is left out.
                        Long start = obj.getLong("start");
                        String type = obj.getString("type");

                        Date date = new Date(start * 1000L); // *1000 is to convert seconds to milliseconds

                        if(isSameDay(dataSingleton.getInstance().appointmentsSelectedDate, date)) {

                            // Any type other than "virtual", in any letter case, counts as
                            // in-person: "VIRTUAL" is listed as virtual and "clinic" as in-person.
                            if(isVirtual && type.equalsIgnoreCase("virtual"))
                                slotsCopy.add(obj);
                            else if(!isVirtual && !type.equalsIgnoreCase("virtual"))
                                slotsCopy.add(obj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if(slotsCopy.isEmpty())
                {
                    // dialogs have to be created on the UI thread
                    parent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The wording is chosen from isVirtual at the time the runnable runs
                            // on the UI thread.
                            String msg = "There are currently no available in-person slots for this day. Would you like to change date instead?";

                            if(isVirtual)
                                msg = "There are currently no available virtual slots for this day. Would you like to change date instead?";

                            AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                            // Because the dialog can't be cancelled, the user has to choose one of
                            // its two buttons.
                            builder.setMessage(msg)
                                    .setCancelable(false)
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {

                                            // Cancel does more than close the dialog: it switches
                                            // to the other type and loads its slots, and that can
                                            // show this dialog again if the other type is also
                                            // empty.
                                            isVirtual = !isVirtual;
                                            setNavText();
                                            setupSlots();

                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton("Change Date", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {

                                            dialog.dismiss();
                                            // Change Date pops back to the screen where the date
                                            // was picked.
                                            parent.getSupportFragmentManager().popBackStack();
                                        }
                                    });
                            final AlertDialog alert = builder.create();

                            // getButton only returns the buttons once show has built them, so the
                            // colours are set after show.
                            alert.show();
                            alert.getButton(AlertDialog.BUTTON_NEGATIVE)
                                    .setTextColor(getResources().getColor(R.color.black));
                            alert.getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setTextColor(getResources().getColor(R.color.black));
                        }
                    });
                }

                // From here slots and slotsCopy are one list, until the next pass starts a new one.
                slots = slotsCopy;

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                parent.hideIndicator();

                // A new adapter is built on each pass over the current slots list. The click
                // handler reads the same list through the slots field.
                final Adapter adapter = new Adapter(parent, R.layout.list_slot_item, slots);
                ListView listView = (ListView) _view.findViewById(R.id.listView);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View itemView,
                                            int position, long id) {

                        JSONObject slot = slots.get(position);

                        // Tapping the row that is already selected does nothing. Tapping another
                        // row moves the highlight, and the redraw makes getView show the action
                        // button on that row only.
                        if(selectedIndex != position) {
                            selectedIndex = position;
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }.execute();
    }

    void gotoConfirm()
    {
        // The type may have been switched on this screen; the confirmation reads it from here.
        dataSingleton.getInstance().appointmentsIsVirtual = isVirtual;
        // When editing, this sets checkSlot and pops to the root screen, leaving the picked slot
        // in appointmentsSelectedSlotEdited. Otherwise it copies that slot into
        // appointmentsSelectedSlot and pushes the confirmation screen.
        if(parent.isEditingAppointment)
        {
            parent.checkSlot = true;
            parent.popToRoot();
        }
        else
        {
            dataSingleton.getInstance().appointmentsSelectedSlot = dataSingleton.getInstance().appointmentsSelectedSlotEdited;
            parent.replaceFragmentAddBackstack(new ConfirmAppointmentFragment());
        }
    }

    // slots
    public class Adapter extends ArrayAdapter<JSONObject> {

        Context context;
        int LayoutResourceId;
        /**
         * This is the same list handed to super, and getView reads rows from it by position.
         */
        ArrayList<JSONObject> data = null;

        public Adapter(Context context, int LayoutResourceId,
                       ArrayList<JSONObject> data) {

            super(context, LayoutResourceId, data);

            this.context = context;
            this.LayoutResourceId = LayoutResourceId;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final JSONObject slot = data.get(position);

            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            // Each call inflates a new row, so no colour or visibility carries over from a
            // recycled view.
            View row = inflater.inflate(R.layout.list_slot_item, parent, false);
            TextView field = (TextView) row.findViewById(R.id.field);
            TextView action = (TextView) row.findViewById(R.id.action);
            try {
                Long start = slot.getLong("start");
                Date date = new Date(start * 1000L); // *1000 is to convert seconds to milliseconds
                // The time is shown in the patient's zone, so a slot at 14:05 there reads "2:05PM"
                // followed by the zone's short name.
                SimpleDateFormat sdf = new SimpleDateFormat("h:mma z", Locale.US);
                TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());
                sdf.setTimeZone(tz);
                field.setText(sdf.format(date));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only the row at selectedIndex gets the blue background and the visible action
            // button; every other row gets the gray background and a hidden button.
            if(selectedIndex == position) {
                action.setVisibility(View.VISIBLE);

                // Here parent is getView's ViewGroup parameter, which hides the fragment's parent
                // field; its getResources still resolves the app's colours.
                row.findViewById(R.id.back).setBackgroundColor(parent.getResources().getColor(R.color.blue));
                field.setTextColor(parent.getResources().getColor(R.color.white));

                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The slot is stored before calling gotoConfirm, because both of
                        // gotoConfirm's paths depend on appointmentsSelectedSlotEdited holding it.
                        dataSingleton.getInstance().appointmentsSelectedSlotEdited = slot;
                        gotoConfirm();
                    }
                });
            }
            else
            {
                action.setVisibility(View.GONE);

                row.findViewById(R.id.back).setBackgroundColor(parent.getResources().getColor(R.color.lightgray3));
                field.setTextColor(parent.getResources().getColor(R.color.blue));
            }

            return row;
        }
    }
}
