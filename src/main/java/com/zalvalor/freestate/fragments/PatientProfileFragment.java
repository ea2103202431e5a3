/*
 * Shows one patient's profile to the signed-in provider and lets them add notes and files, chat or
 * call. onCreateView inflates the layout, wires the buttons and then starts five independent GET
 * requests: patient, scheduled appointments, uploads, insurance policies and notes. Their success
 * handlers each fill a separate section of the shared _view, and each acts only when the JSON
 * "result" equals "success", ignoring case. Writes go through saveNote, and through uploadImage
 * followed by saveAttachment; on success each re-fetches its list so the section is redrawn from
 * server data. The patient id in _userid feeds every endpoint and the chat room name.
 * dataSingleton supplies the current provider's id and timezone, and it receives the loaded
 * patient and care team.
 */
package com.zalvalor.freestate.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.ChatActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.PdfActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.Attachment;
import com.zalvalor.freestate.models.Patient;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickCancel;

import io.ably.lib.types.AblyException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientProfileFragment extends Fragment {

    /**
     * Root view inflated in onCreateView. Every set* method and handlePatientData look up their
     * widgets here, so none of them can run before onCreateView.
     */
    View _view;
    /**
     * Hosting activity, cast in onCreateView, so a host that is not a MainActivity fails there
     * with ClassCastException. It serves as the Context for TinyDB, intents and file storage, and
     * it handles fragment navigation and dialogs.
     */
    MainActivity parent;
    /**
     * Patient id put into every request path and the chat room name. It stays empty until the
     * two-argument constructor or onCreate sets it.
     */
    String _userid = "";
    ArrayList<Attachment> attachments = new ArrayList<Attachment>();
    /**
     * When true, the chat button also announces the chat on the waiting-room channel before
     * opening the chat screen.
     */
    boolean isFromWaitingRoom = false;
    /**
     * Debounce flag for the start-call button. A tap sets it and a Handler clears it 4000 ms
     * later.
     */
    boolean pressedCall = false;

    /**
     * Public no-argument constructor the framework uses to recreate the fragment; onCreate then
     * reads _userid back from the arguments. Index 0 of attachments is always the avatar entry
     * added here. uploadImage and saveAttachment read and write only that slot.
     */
    public PatientProfileFragment() {
        Attachment a = new Attachment();
        a.setFileTitle("Upload a photo of your Avatar");
        a.setFileSubtitle("");
        a.setType(Attachment.Type.AVATAR);
        attachments.add(a);
    }

    /**
     * Calls this() first so the avatar entry exists at index 0. The values go into both the fields
     * and the arguments Bundle, so an instance the framework recreates with the no-arg constructor
     * gets them back in onCreate.
     */
    public PatientProfileFragment(String userid, boolean calledFromWaitingRoom) {
        this();
        isFromWaitingRoom = calledFromWaitingRoom;
        _userid = userid;
        Bundle args = new Bundle();
        args.putString("userid", userid);
        args.putBoolean("calledFromWaitingRoom", calledFromWaitingRoom);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the no-arg constructor was used directly, and then the fields
        // keep their defaults of "" and false.
        if (getArguments() != null) {
            _userid = getArguments().getString("userid");
            isFromWaitingRoom = getArguments().getBoolean("calledFromWaitingRoom");
        }
    }

    /**
     * Builds nested maps {type: "waiting-room", body: {type: "start_chat", user: {id: current
     * provider}, patient: {id}}} and publishes them as event "start_chat" on the singleton's
     * channelPublish after encodeHash. An AblyException is only logged, so the caller goes on to
     * open the chat anyway.
     */
    private void publishStartChat(String patientId) {
        Map<String,String> user = new HashMap<>();
        user.put("id",dataSingleton.getInstance().currentHCP.id);

        Map<String,String> patient = new HashMap<>();
        patient.put("id",patientId);

        Map<String,Object> body = new HashMap<>();
        body.put("type","start_chat");
        body.put("user",user);
        body.put("patient",patient);

        Map<String,Object> data = new HashMap<>();
        data.put("type","waiting-room");
        data.put("body",body);
        try {
            dataSingleton.getInstance().channelPublish.publish("start_chat", dataSingleton.getInstance().encodeHash(data));
        } catch (AblyException e) {
            e.printStackTrace();
            Log.e("==start_chat===","===start_chat From HCP===="+e.getMessage());
        }
    }

    /**
     * Requests the patient together with the care team (with_hcps=true) and passes the "data"
     * object to handlePatientData. Unlike the other fetches, this handler does not check
     * isVisible() first.
     */
    private void getPatient() {
        RequestParams params = new RequestParams();
        ARHTTPClient.get("patient/" + _userid + "?with_hcps=true", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, final JSONObject rsp) {
                Log.w("rsp", rsp.toString());
                // result starts as "" so that a missing "result" key counts as not-success instead
                // of leaving a null for equalsIgnoreCase.
                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TinyDB tinydb = new TinyDB(parent);

                if (result.equalsIgnoreCase("success")) {
                    JSONObject data = null;
                    try {
                        data = rsp.getJSONObject("data");
                        handlePatientData(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            // Failures are ignored, and this section keeps whatever it already shows.
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable e, JSONObject errorResponse) {

            }
        });
    }

    /**
     * Fetches only appointments with status=scheduled for this patient, each with its provider
     * (with_hcp=true). The isVisible() check drops a response that arrives after the fragment is
     * hidden or detached, before any views are touched.
     */
    private void getAppointments() {
        RequestParams params = new RequestParams();
        ARHTTPClient.get("appointment?patient=" + _userid + "&with_hcp=true&status=scheduled", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, final JSONObject rsp) {
                Log.w("appointment", rsp.toString());

                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (result.equalsIgnoreCase("success")) {
                    JSONObject data = null;
                    try {
                        data = rsp.getJSONObject("data");
                        if (isVisible())
                            setAppointmentsData(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable e, JSONObject errorResponse) {

            }
        });
    }

    /**
     * Clears filescontainer and adds one clickable row per entry of data.upload, showing the file
     * name and "Uploaded at" with the month name, two-digit day and four-digit year in the
     * provider's timezone. A JSONException on any entry stops the loop, and rows already added
     * stay.
     */
    private void setUploads(JSONObject data) {


        if (isVisible()) {

            LinearLayout container = _view.findViewById(R.id.filescontainer);
            if(container != null) {
                if (container.getChildCount() > 0)
                    container.removeAllViews();
            }

            JSONArray upload = null;
            try {
                upload = data.getJSONArray("upload");

                for (int i = 0; i < upload.length(); i++) {
                    JSONObject d = upload.getJSONObject(i);

                    // created_at holds seconds since the epoch; multiplying by 1000L in long
                    // arithmetic gives the milliseconds Date expects.
                    Long createdatutc = d.getLong("created_at");
                    // TimeZone.getTimeZone falls back to GMT when the ID is not recognised, so an
                    // unknown provider timezone renders in GMT instead of failing.
                    TimeZone saveTimeZone = TimeZone.getTimeZone(dataSingleton.getInstance().currentHCP.timezone);
                    Date saveaptdatetime = new Date(createdatutc * 1000L);
                    SimpleDateFormat sdfLocaleDate = new SimpleDateFormat("MMMM dd yyyy", Locale.US);
                    sdfLocaleDate.setTimeZone(saveTimeZone);

                    String apt_date = sdfLocaleDate.format(saveaptdatetime);

                    // Held in an effectively final local so that the click listener can read the
                    // file id when the row is tapped.
                    JSONObject file = d.getJSONObject("file");


                    String name = file.getString("name");


                    View filesLayout = getLayoutInflater().inflate(R.layout.list_patient_profile_attachment, null);
                    TextView field2 = filesLayout.findViewById(R.id.field2);
                    TextView field1 = filesLayout.findViewById(R.id.filename);
                    field2.setText("Uploaded at " + apt_date);
                    field1.setText(name);

                    container.addView(filesLayout);

                    // Tapping a row opens PdfActivity with the upload's file id in the "file"
                    // extra.
                    filesLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(parent, PdfActivity.class);
                            try {
                                intent.putExtra("file", file.getString("id"));
                                startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Redraws notescontainer from data.note. It has no visibility check of its own and relies on
     * getNotes to check isVisible() before calling it. For a note written at 2:05 pm, field1 reads
     * "<weekday>, <month> dd, yyyy - 2:05PM <zone> with <provider name>" and field2 reads "• "
     * followed by the note text.
     */
    private void setNotesData(JSONObject data) {


        LinearLayout container = _view.findViewById(R.id.notescontainer);
        if(container != null) {
            if (container.getChildCount() > 0)
                container.removeAllViews();
        }

        JSONArray note = null;
        try {
            note = data.getJSONArray("note");

            for (int i = 0; i < note.length(); i++) {
                JSONObject d = note.getJSONObject(i);

                // The timestamp is in seconds, like the uploads, and is shown in the provider's
                // timezone, not the device's.
                Long createdatutc = d.getLong("created_at");
                TimeZone saveTimeZone = TimeZone.getTimeZone(dataSingleton.getInstance().currentHCP.timezone);
                Date saveaptdatetime = new Date(createdatutc * 1000L);
                SimpleDateFormat sdfLocaleDate = new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US);
                sdfLocaleDate.setTimeZone(saveTimeZone);
                SimpleDateFormat sdfLocaleTime = new SimpleDateFormat("h:mma z", Locale.US);
                sdfLocaleTime.setTimeZone(saveTimeZone);
                String apt_date = sdfLocaleDate.format(saveaptdatetime);
                String apt_time = sdfLocaleTime.format(saveaptdatetime);

                String note_text = d.getString("note");


                // Throws if an entry has no nested "hcp" object, and that ends the loop for all
                // remaining notes.
                String hcpName = d.getJSONObject("hcp").getString("name");


                View notesLayout = getLayoutInflater().inflate(R.layout.list_patient_profile_item, null);
                TextView field1 = (TextView) notesLayout.findViewById(R.id.field1);
                TextView field2 = (TextView) notesLayout.findViewById(R.id.field2);
                field1.setText(apt_date + " - " + apt_time + " with " + hcpName);
                field2.setText("• " + note_text);
                container.addView(notesLayout);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same layout and formatting as the notes, but the time comes from the appointment's date_time
     * and the bullet line shows its topic. Rows appear in the order the server returns them.
     */
    private void setAppointmentsData(JSONObject data) {


        LinearLayout container = _view.findViewById(R.id.appointmentscontainer);
        if(container != null) {
            if (container.getChildCount() > 0)
                container.removeAllViews();
        }

        JSONArray appointment = null;
        try {
            appointment = data.getJSONArray("appointment");

            for (int i = 0; i < appointment.length(); i++) {
                JSONObject d = appointment.getJSONObject(i);

                Long createdatutc = d.getLong("date_time");
                TimeZone saveTimeZone = TimeZone.getTimeZone(dataSingleton.getInstance().currentHCP.timezone);
                Date saveaptdatetime = new Date(createdatutc * 1000L);
                SimpleDateFormat sdfLocaleDate = new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US);
                sdfLocaleDate.setTimeZone(saveTimeZone);
                SimpleDateFormat sdfLocaleTime = new SimpleDateFormat("h:mma z", Locale.US);
                sdfLocaleTime.setTimeZone(saveTimeZone);
                String apt_date = sdfLocaleDate.format(saveaptdatetime);
                String apt_time = sdfLocaleTime.format(saveaptdatetime);

                String topic = d.getString("topic");


                String hcpName = d.getJSONObject("hcp").getString("name");


                View appointmentsLayout = getLayoutInflater().inflate(R.layout.list_patient_profile_item, null);
                TextView field1 = (TextView) appointmentsLayout.findViewById(R.id.field1);
                TextView field2 = (TextView) appointmentsLayout.findViewById(R.id.field2);
                field1.setText(apt_date + " - " + apt_time + " with " + hcpName);
                field2.setText("• " + topic);
                container.addView(appointmentsLayout);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches this patient's notes. saveNote calls it again after a successful save so the new
     * note appears.
     */
    private void getNotes() {
        RequestParams params = new RequestParams();
        ARHTTPClient.get("patient/" + _userid + "/notes", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, final JSONObject rsp) {
                Log.w("notes", rsp.toString());

                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (result.equalsIgnoreCase("success")) {
                    JSONObject data = null;
                    try {
                        data = rsp.getJSONObject("data");
                        if (isVisible())
                            setNotesData(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable e, JSONObject errorResponse) {

            }
        });
    }

    /**
     * Fetches this patient's uploads. saveAttachment calls it again after a new file is linked.
     */
    private void getAttachments() {
        RequestParams params = new RequestParams();
        ARHTTPClient.get("patient/" + _userid + "/uploads", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, final JSONObject rsp) {
                Log.w("uploads", rsp.toString());

                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (result.equalsIgnoreCase("success")) {
                    JSONObject data = null;
                    try {
                        data = rsp.getJSONObject("data");
                        if (isVisible())
                            setUploads(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable e, JSONObject errorResponse) {

            }
        });
    }

    /**
     * Fetches the insurance policies whose patient query matches this id.
     */
    private void getInsuranceInfo() {
        RequestParams params = new RequestParams();
        ARHTTPClient.get("policy?patient=" + _userid, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, final JSONObject rsp) {
                Log.w("policy", rsp.toString());

                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (result.equalsIgnoreCase("success")) {
                    JSONObject data = null;
                    try {
                        data = rsp.getJSONObject("data");
                        if (isVisible())
                            setInsuranceInfo(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable e, JSONObject errorResponse) {

            }
        });
    }

    /**
     * Turns each policy into a "• holder, number, provider" line and joins the lines with
     * newlines. Two policies therefore produce two lines in hipolicy.
     */
    private void setInsuranceInfo(JSONObject data) {

        ArrayList<String> general = new ArrayList<String>();
        JSONArray policy = null;
        try {
            policy = data.getJSONArray("policy");

            for (int i = 0; i < policy.length(); i++) {
                JSONObject d = policy.getJSONObject(i);

                String holdername = d.getString("holder_name");
                String number = d.getString("number");
                String provider = d.getString("provider");


                general.add("• "+holdername + ", " + number + ", " + provider);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // general is empty when the array has no entries, or when a JSONException occurs before
        // the first line is added. A failure on a later entry keeps the lines built so far.
        if (general.isEmpty()) {

            TextView insurance = (TextView) _view.findViewById(R.id.hipolicy);
            insurance.setText("No insurance info");
        } else {

            String insuranceStr = TextUtils.join("\n", general);
            TextView insurance = (TextView) _view.findViewById(R.id.hipolicy);
            insurance.setText(insuranceStr);
        }
    }

    /**
     * Parses data.patient into a Patient with Gson, stores it in the singleton and in TinyDB under
     * "patient", hands the raw hcps array to the singleton, and then fills the name, phone,
     * address and care-team views and wires their buttons. A JSONException skips the rest of that
     * block, but the prescription status below is still set.
     */
    private void handlePatientData(JSONObject data) {


        Log.w("patient", data.toString());
        try {
            JSONObject patientData = data.getJSONObject("patient");

            Patient patientObj = new Gson().fromJson(patientData.toString(), Patient.class);
            // The opened patient is the one the booking, doctor and account screens act on.
            dataSingleton.getInstance().currentPatient = patientObj;
            // Stored as the raw JSON string, not the Gson object, under the key "patient".
            new TinyDB(parent).putString("patient", patientData.toString());
            dataSingleton.getInstance().hcps = patientData.getJSONArray("hcps");
            dataSingleton.getInstance().setupHCPs();

            _view.findViewById(R.id.bloodpressure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the vitals screen for this patient and adds it to the back stack, so
                    // Back returns here.
                    parent.replaceFragmentAddBackstack(new PatientVitalsFragment(patientObj.getId(),patientObj.getName()));
                }
            });

            TextView namefield = (TextView) _view.findViewById(R.id.name);
            namefield.setText(patientObj.getName());
            TextView numberfield = (TextView) _view.findViewById(R.id.phonenumber);
            numberfield.setText(patientObj.getPhone());
            _view.findViewById(R.id.phonenumber).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Strips parentheses, hyphens and spaces, turning "(555) 123-4567" into
                    // "5551234567". ACTION_DIAL only opens the dialer with the number filled in
                    // and does not place the call.
                    String phonenum = patientObj.getPhone().replace("(", "").replace(")", "").replace("-", "").replace(" ","");
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + phonenum));
                    startActivity(intent);
                }
            });

            _view.findViewById(R.id.callhistory).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empties the shared videosCache before the call-history screen opens for this
                    // patient.
                    dataSingleton.getInstance().videosCache.clear();
                    parent.replaceFragmentAddBackstack(new VideoHistoryFragment(patientObj.getId(),patientObj.getName()));
                }
            });

            _view.findViewById(R.id.startcall).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Ignore repeated taps for a few seconds
                    if(pressedCall)
                        return;

                    pressedCall = true;
                    // The no-argument Handler posts to the looper of the thread that created it,
                    // which here is the main thread that delivered the click, so the flag is reset
                    // on the same thread that reads it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pressedCall = false;
                        }
                    }, 4000);

                    // The invite holds a single entry describing this patient. The singleton's
                    // call flags are set before publishInvite sends it.
                    ArrayList<Map<String, Object>> invitearray = new ArrayList<>();
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", patientObj.getId());
                    map.put("name", patientObj.getName());
                    map.put("type", "patient");
                    invitearray.add(map);

                    dataSingleton.getInstance().calledFromThisDevice = true;
                    dataSingleton.getInstance().madeOutgoingCall = false;
                    dataSingleton.getInstance().hideAddTag = false;
                    dataSingleton.getInstance().publishInvite(invitearray);
                }
            });

            String address = patientObj.getAddressLine1();

            if(!patientObj.getAddressLine2().isEmpty())
                address = address+"\n"+patientObj.getAddressLine2();

            address = address+"\n"+patientObj.getCity();
            address = address+"\n"+patientObj.getZip();

            TextView addressfield = (TextView) _view.findViewById(R.id.address);
            addressfield.setText(address);

            // Splits the care team by is_primary. A primary provider goes to pcp and the rest are
            // joined with ", ", so [A primary, B, C] shows "A" and "B, C". If several are marked
            // primary the last one wins, and if none is, pcp is blank.
            JSONArray hcparray = patientData.getJSONArray("hcps");
            String primaryhcp = "";
            ArrayList<String> hcps = new ArrayList<String>();
            for (int i = 0; i < hcparray.length(); i++) {
                JSONObject hcp = hcparray.getJSONObject(i);
                boolean isPrimary = hcp.getBoolean("is_primary");
                String name = hcp.getString("name");
                if (isPrimary == true) {
                    primaryhcp = name;
                } else {
                    hcps.add(name);
                }

            }
            String otherhcps = TextUtils.join(", ", hcps);
            TextView pcpfield = (TextView) _view.findViewById(R.id.pcp);
            pcpfield.setText(primaryhcp);
            TextView otherpcpfield = (TextView) _view.findViewById(R.id.otherpcp);
            otherpcpfield.setText(otherhcps);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Shows "Enabled" only when eazyscript_id is present and not empty. A missing key throws
        // and leaves "Disabled".
        String eazyscript = "Disabled";
        try {
            if (!data.getJSONObject("patient").getString("eazyscript_id").isEmpty())
                eazyscript = "Enabled";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView prescription = (TextView) _view.findViewById(R.id.prescription);
        prescription.setText(eazyscript);

    }

    /**
     * The fetches start only after _view and parent are assigned, because every response handler
     * writes into _view and several use parent. Their responses arrive asynchronously after this
     * method has returned the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_patient_profile, container, false);
        parent = (MainActivity) getActivity();
        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops the activity's fragment back stack and returns to whichever screen
                // added this one.
                parent.getSupportFragmentManager().popBackStack();
            }
        });

        getPatient();
        getAppointments();
        getAttachments();
        getInsuranceInfo();
        getNotes();

        _view.findViewById(R.id.startchat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start_chat is announced only when the profile was opened from the waiting room;
                // the chat screen opens in both cases.
                if(isFromWaitingRoom) {
                    publishStartChat(_userid);
                }

                Intent intent = new Intent(parent, ChatActivity.class);
                // The room name combines provider and patient ids. Provider 12 with patient 34
                // gives "room:h12p34".
                intent.putExtra("room", "room:h" + dataSingleton.getInstance().currentHCP.id + "p" + _userid);
                startActivity(intent);
            }
        });

        _view.findViewById(R.id.addfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the image picker with flip enabled and a max size of 500. Cancelling does
                // nothing.
                PickSetup setup = new PickSetup();
                setup.setFlip(true);
                setup.setMaxSize(500);

                PickImageDialog.build(setup)
                    .setOnPickCancel(new IPickCancel() {
                        @Override
                        public void onCancelClick() {
                        }
                    }).show(parent);
            }
        });

        _view.findViewById(R.id.addnote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText noteField = (EditText) _view.findViewById(R.id.notefield);
                String noteText = noteField.getText().toString();
                // An empty note shows a dialog and sends nothing. Otherwise the field is cleared
                // before saveNote runs, so the text is gone even if the save then fails.
                if(noteText.isEmpty() == true) {
                    parent.simpleDialog("Please enter a note");
                } else {
                    noteField.setText("");
                    saveNote(noteText);
                }
            }
        });

        return _view;
    }

    /**
     * Writes the bitmap into the app's files directory as "profile" plus the current HHmmss time
     * plus ".jpg", posts it to "file" as image/jpeg with is_temp false, and on success stores the
     * returned file id in attachment slot 0. saveAttachment then links that id to the patient.
     */
    public void uploadImage(Bitmap image){

        RequestParams params = new RequestParams();

        File f = null;
        File storageDir = parent.getFilesDir();

        SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
        String stampdate = sdf.format(new Date());

        f = new File(storageDir, "profile"+stampdate+".jpg");
        OutputStream outStream = null;
        try {
            outStream = new FileOutputStream(f);
            // JPEG quality 60 of 100 trades image detail for a smaller upload. A write failure is
            // only logged.
            image.compress(Bitmap.CompressFormat.JPEG, 60, outStream);
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Error writing bitmap", e);
        }

        try{
            params.put("file", f, "image/jpeg");
            params.put("is_temp", false);
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        }

        // Slot 0 is flagged as uploading before the post, and only the success path clears the
        // flag.
        attachments.get(0).setUploading(true);
        ARHTTPClient.post("file", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject rsp) {
                attachments.get(0).setUploading(false);
                attachments.get(0).setHasAttachment(true);
                JSONObject data = null;
                try {
                    data = rsp.getJSONObject("data");
                    JSONObject file = data.getJSONObject("file");
                    attachments.get(0).setFilePath(file.getString("id"));
                    attachments.get(0).setFileName("avatar_1.jpeg");
                } catch (JSONException e) {
                    // If the response lacks data.file.id, the path and name are reset to "", and
                    // saveAttachment still runs, then with an empty file_id.
                    e.printStackTrace();
                    attachments.get(0).setFilePath("");
                    attachments.get(0).setFileName("");
                }

                saveAttachment();
                Log.w("rsp", rsp.toString());
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable e, JSONObject errorResponse) {
            }
        });

    }

    /**
     * Posts the id in slot 0 with category "general" to this patient's uploads. On success it
     * re-fetches the uploads so the new file appears in the list.
     */
    private void saveAttachment() {
        RequestParams params = new RequestParams();
        params.put("category", "general");
        params.put("file_id", attachments.get(0).getFilePath());
        ARHTTPClient.post("patient/" + _userid + "/uploads", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, final JSONObject rsp) {
                Log.w("rsp", rsp.toString());

                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (result.equalsIgnoreCase("success")) {
                    getAttachments();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable e, JSONObject errorResponse) {

            }
        });
    }

    /**
     * Posts the current provider's id and the note text to this patient's notes. On success it
     * calls getNotes to redraw the list, and a failure is silent.
     */
    private void saveNote(String noteText) {
        RequestParams params = new RequestParams();
        params.put("hcp_id", dataSingleton.getInstance().currentHCP.id);
        params.put("note", noteText);
        ARHTTPClient.post("patient/" + _userid + "/notes", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, final JSONObject rsp) {
                Log.w("rsp", rsp.toString());

                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (result.equalsIgnoreCase("success")) {
                    getNotes();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable e, JSONObject errorResponse) {

            }
        });
    }
}
