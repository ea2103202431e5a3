/*
 * Runs the final confirmation step of appointment booking, reading the chosen date, provider, slot
 * and visit type from the shared dataSingleton and flags kept on the host AppointmentsActivity.
 * When its view is created it places a temporary reservation on the chosen slot, and onStop sends
 * a delete for that reservation by its stored id. Pressing continue either PUTs changes to an
 * existing appointment when the activity is editing, or fetches the reservation again and only
 * then POSTs a new appointment. In edit mode it also loads the provider's slots once and links to
 * the calendar and slot pickers, reserving the newly picked slot when the activity's checkSlot
 * flag is set on return.
 */
package com.zalvalor.freestate.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.AppointmentsActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmAppointmentFragment extends Fragment {

    /**
     * Root of the inflated layout; every view lookup goes through it, so the other methods only
     * work after onCreateView has run.
     */
    View _view;
    AppointmentsActivity parent;

    /**
     * Stays empty until a reservation POST succeeds. Both the DELETE in onStop and the GET before
     * booking append it to the reservation path.
     */
    String reservationId = "";

    /**
     * Copied from the singleton in onCreateView and sent as the appointment "type" when saving.
     */
    boolean isVirtual = false;

    /**
     * Reads the virtual flag straight from the singleton, not from the isVirtual field, so it is
     * correct even before that field is copied.
     */
    void setNavText() {
        TextView text = _view.findViewById(R.id.type);

        text.setText(dataSingleton.getInstance().appointmentsIsVirtual ? "Virtual" : "In-Person");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.fragment_confirm_appointment, container, false);

        // The cast ties this fragment to AppointmentsActivity; any other host throws
        // ClassCastException here.
        parent = (AppointmentsActivity) getActivity();

        setNavText();

        // Swaps the shared header into back-arrow mode; edit mode below hides the back arrow again
        // and shows a Cancel label instead.
        _view.findViewById(R.id.head_menu).setVisibility(View.GONE);
        _view.findViewById(R.id.account).setVisibility(View.GONE);
        _view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);

        // Back and "change" both pop one entry, returning to the previous booking step without
        // leaving the activity.
        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });


        _view.findViewById(R.id.cont).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAppointment();
            }
        });

        _view.findViewById(R.id.change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });


        // The Locale.US pattern gives an abbreviated English month, two-digit day and four-digit
        // year, whatever the device language.
        String selectedDate = new SimpleDateFormat("MMM dd yyyy", Locale.US).format(dataSingleton.getInstance().appointmentsSelectedDate);

        TextView date = _view.findViewById(R.id.date);

        date.setText(selectedDate);

        TextView drname = _view.findViewById(R.id.drname);

        drname.setText(dataSingleton.getInstance().appointmentsSelectedHcp.name);

        isVirtual = dataSingleton.getInstance().appointmentsIsVirtual;

        setNavText();

        if (parent.isEditingAppointment) {

            // An existing slot without a "topic" key leaves the field blank; the exception is only
            // printed.
            try {
                ((TextView)_view.findViewById(R.id.field1)).setText(dataSingleton.getInstance().appointmentsSelectedSlot.getString("topic"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // In edit mode the header shows "Cancel", which finishes the whole activity instead of
            // popping one step.
            _view.findViewById(R.id.nav_text).setVisibility(View.VISIBLE);
            _view.findViewById(R.id.change).setVisibility(View.GONE);
            _view.findViewById(R.id.head_back).setVisibility(View.GONE);

            _view.findViewById(R.id.editcontainer).setVisibility(View.VISIBLE);

            ((TextView) _view.findViewById(R.id.nav_text)).setText("Cancel");
            ((TextView) _view.findViewById(R.id.title)).setText("Editing your\nappointment with");

            _view.findViewById(R.id.nav_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parent.finish();
                }
            });


            // The activity's editingLoaded flag limits the slots request to one success per
            // activity, because this view is created again each time the user returns from a
            // picker.
            if (!parent.editingLoaded) {
                getAvailability();
            }

            _view.findViewById(R.id.change2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The calendar picker gets the virtual flag so it opens for the same visit
                    // type.
                    parent.replaceFragmentAddBackstack(new AppointmentCalendarFragment(dataSingleton.getInstance().appointmentsIsVirtual));
                }
            });


            _view.findViewById(R.id.change3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parent.replaceFragmentAddBackstack(new AppointmentSlotFragment());
                }
            });


            // The flag is cleared before reserving so that a later view creation does not reserve
            // again; in edit mode createReservation uses the edited slot.
            if (parent.checkSlot) {
                parent.checkSlot = false;
                createReservation();
            }

        }
        else {
            // A new booking reserves the slot on every view creation, including a return from the
            // back stack.
            createReservation();
        }


        // Runs after the reservation call is only queued, so it shows the current slot first; a
        // successful edit reservation calls it again with the new slot.
        setTime();

        return _view;
    }

    void setTime() {

        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy", Locale.US);

        try {
            // "start" is taken as seconds since the epoch and scaled to the milliseconds Date
            // expects, for example 1700000000 becomes 1700000000000.
            Long epoch = Long.valueOf(dataSingleton.getInstance().appointmentsSelectedSlot.getLong("start"));

            Date date = new Date(epoch * 1000);

            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma z", Locale.US);
            // The patient's zone, set next, replaces the device default, so "h:mma z" prints the
            // time in the patient's stored zone; an unknown zone ID makes TimeZone.getTimeZone
            // fall back to GMT.
            timeFormat.setTimeZone(TimeZone.getDefault());
            timeFormat.setTimeZone(TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone()));
            String timeString = timeFormat.format(date);

            TextView time = _view.findViewById(R.id.time);

            time.setText(timeString);


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches the open slots for the current patient and provider and stores the "slots" array in
     * the singleton for the slot picker step.
     */
    private void getAvailability() {

        RequestParams params = new RequestParams();

        if (parent.isEditingAppointment) {
            parent.showIndicator();
        }

        ARHTTPClient.get("availability/slots?patient=" + dataSingleton.getInstance().currentPatient.getId() + "&hcp=" + dataSingleton.getInstance().appointmentsSelectedHcp.id, params, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // Set on any successful HTTP response, even when "result" is not "success", so the
                // request is not repeated; a failure leaves it false and the next view creation
                // retries.
                parent.editingLoaded = true;

                Log.w("rsp", response.toString());

                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TinyDB tinyDB = new TinyDB(parent);


                if (parent.isEditingAppointment) {
                    parent.hideIndicator();
                }


                // Only a "success" result replaces the stored array; a parse error leaves the
                // previous slots in place.
                if(result.equalsIgnoreCase("success")){
                    try {
                        JSONObject slotsObj = response.getJSONObject("data");
                        JSONArray slots = slotsObj.getJSONArray("slots");

                        dataSingleton.getInstance().appointmentsSelectedSlots = slots;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {

                if (parent.isEditingAppointment) {
                    parent.hideIndicator();
                }

            }
        });
    }

    /**
     * Each stop of the fragment, whether from navigation, finishing or backgrounding, asks the
     * server to drop the hold; both outcomes of that request are ignored.
     */
    @Override
    public void onStop() {
        super.onStop();
        removeReservation();
    }

    void removeReservation() {

        ARHTTPClient.delete("appointment/reservation/"+reservationId,  null,  new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

            }

            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {

            }
        });
    }

    /**
     * Holds the chosen slot on the server for this patient and provider and keeps the returned
     * reservation id for later deletion and checking.
     */
    void createReservation() {

        RequestParams params = new RequestParams();


        // At first creation of a new booking the field holds whatever the layout starts with, so
        // the topic sent here is usually the layout's initial text.
        String typedText = ((EditText) _view.findViewById(R.id.field1)).getText().toString();


        parent.showIndicator();

        params.put("topic", typedText);

        try {

            // Editing reserves the newly picked slot (appointmentsSelectedSlotEdited), while a new
            // booking reserves the selected one; a missing "start" key means no timestamp is sent.
            if (parent.isEditingAppointment) {
                params.put("timestamp", dataSingleton.getInstance().appointmentsSelectedSlotEdited.getLong("start"));
            }
            else {
                int length = dataSingleton.getInstance().appointmentsSelectedSlot.getInt("length");

                params.put("timestamp", dataSingleton.getInstance().appointmentsSelectedSlot.getLong("start"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("patient_id", dataSingleton.getInstance().currentPatient.getId());
        params.put("hcp_id", dataSingleton.getInstance().appointmentsSelectedHcp.id);


        ARHTTPClient.post("appointment/reservation", params,  new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                TinyDB tinyDB = new TinyDB(parent);

                Log.w("rsp", response.toString());

                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                parent.hideIndicator();


                if(result.equalsIgnoreCase("success")){

                    try {
                        JSONObject data = response.getJSONObject("data");
                        JSONObject reservation = data.getJSONObject("reservation");

                        // Stored so that onStop can delete this hold and saveAppointment can check
                        // it still exists.
                        reservationId = reservation.getString("id");

                        // The old topic is copied onto the edited slot before that slot becomes
                        // the selected one, so the topic field text and the later save use the new
                        // start time with the old topic.
                        if (parent.isEditingAppointment) {
                            dataSingleton.getInstance().appointmentsSelectedSlotEdited.put("topic", dataSingleton.getInstance().appointmentsSelectedSlot.getString("topic"));
                            dataSingleton.getInstance().appointmentsSelectedSlot = dataSingleton.getInstance().appointmentsSelectedSlotEdited;
                            setTime();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }

            }

            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                parent.hideIndicator();

                // A new booking that cannot hold its slot goes back to slot choice; an edit stays
                // on screen with the current appointment.
                if (!parent.isEditingAppointment) {
                    parent.getSupportFragmentManager().popBackStack();
                }

                // The dialog text is built by Global from the server's error body.
                parent.simpleDialog(Global.getErrorString(errorResponse));
            }
        });
    }

    private void saveAppointment() {

        RequestParams params = new RequestParams();

        String typedText = ((EditText) _view.findViewById(R.id.field1)).getText().toString();

        // An empty topic stops the save before any request and before the progress indicator
        // appears.
        if (typedText.isEmpty()) {
            parent.simpleDialog("Please describe why you are requesting an appointment");
            return;
        }


        // These form fields are posted only on the new-booking path; editing sends the JSON body
        // built below, which has no "timezone" entry.
        try {
            params.put("date_time", dataSingleton.getInstance().appointmentsSelectedSlot.getLong("start"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("topic", typedText);
        params.put("timezone", dataSingleton.getInstance().currentPatient.getTimezone());
        params.put("type", isVirtual ? "Virtual" : "In-Person");
        params.put("patient_id", dataSingleton.getInstance().currentPatient.getId());
        params.put("hcp_id", dataSingleton.getInstance().appointmentsSelectedHcp.id);

        parent.showIndicator();


        // Editing updates the existing appointment by the activity's editingAppointmentId and does
        // not check the reservation first.
        if (parent.isEditingAppointment) {

            JSONObject body = new JSONObject();

            try {
                body.put("date_time", dataSingleton.getInstance().appointmentsSelectedSlot.getLong("start"));
                body.put("topic", typedText);

                body.put("type", isVirtual ? "Virtual" : "In-Person");

                body.put("patient_id", dataSingleton.getInstance().currentPatient.getId());
                body.put("hcp_id", dataSingleton.getInstance().appointmentsSelectedHcp.id);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            ARHTTPClient.put("appointment/"+parent.editingAppointmentId, body, new JsonHttpResponseHandler(){

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    TinyDB tinyDB = new TinyDB(parent);
                    Log.w("rsp", response.toString());

                    String result = "";
                    try {
                        result = response.getString("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    parent.hideIndicator();

                    // The dialog cannot be dismissed by back or an outside tap, so OK, which
                    // finishes the activity, is the only way out.
                    if(result.equalsIgnoreCase("success")){
                        AlertDialog.Builder builder= new AlertDialog.Builder(parent);
                        builder.setMessage("Appointment Updated")
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        parent.finish();
                                    }
                                });


                        AlertDialog alertDialog=builder.create();
                        alertDialog.show();

                        // The message view exists only after show(), which is why centering and
                        // button colors are applied after it.
                        TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
                        if (messageText != null) {
                            messageText.setGravity(Gravity.CENTER);
                        }

                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
                    }
                    else {
                        // A reply without a "success" result still counts as an HTTP success, so
                        // it gets a generic retry message instead of the server's error text.
                        parent.simpleDialog("Please try again later");
                    }
                }

                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    parent.hideIndicator();

                    parent.simpleDialog(Global.getErrorString(errorResponse));
                }
            });

        }
        else {

            // The appointment is posted only if the reservation can still be fetched, so a hold
            // that has expired or was deleted blocks the booking.
            ARHTTPClient.get("appointment/reservation/"+reservationId, null, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {


                    // Reuses the params built above, with date_time from the slot's "start" in
                    // seconds and the patient's timezone.
                    ARHTTPClient.post("appointment", params,  new JsonHttpResponseHandler(){

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            TinyDB tinyDB = new TinyDB(parent);
                            Log.w("rsp", response.toString());

                            String result = "";
                            try {
                                result = response.getString("result");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            parent.hideIndicator();

                            // On success the OK button finishes the activity, which also triggers
                            // onStop and its reservation delete.
                            if(result.equalsIgnoreCase("success")){
                                AlertDialog.Builder builder= new AlertDialog.Builder(parent);
                                builder.setMessage("Appointment Confirmed")
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                parent.finish();
                                            }
                                        });


                                AlertDialog alertDialog=builder.create();
                                alertDialog.show();

                                TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
                                if (messageText != null) {
                                    messageText.setGravity(Gravity.CENTER);
                                }

                                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
                            }
                            else {
                                parent.simpleDialog("Please try again later");
                            }
                        }

                        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                            parent.hideIndicator();

                            parent.simpleDialog(Global.getErrorString(errorResponse));
                        }
                    });

                }

                // If the reservation lookup fails, the error is shown and the user is sent back,
                // either to the activity's root or one step back.
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    parent.hideIndicator();

                    parent.simpleDialog(Global.getErrorString(errorResponse));

                    if (parent.isEditingAppointment) {
                        parent.popToRoot();
                    }
                    else {
                        parent.getSupportFragmentManager().popBackStack();
                    }
                }
            });
        }

    }

}
