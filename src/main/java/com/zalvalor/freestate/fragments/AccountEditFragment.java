/*
 * Lets the user edit the current patient's profile (phone, address, country and state, gender,
 * timezone and avatar) and save it to the server. onCreateView fills the fields from
 * dataSingleton's currentPatient and turns the stored state code and timezone id into display
 * labels. It also wires picker dialogs that update selectedCountry, selectedStateCode and
 * selectedTimezone. uploadImage posts an image and stores the returned file id in the single
 * avatar attachment, which continuePressed then sends with the other fields in a PUT to
 * "patient/<id>". Both methods use parent and _view, so onCreateView must have run first.
 */
package com.zalvalor.freestate.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.Attachment;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountEditFragment extends Fragment {

    EditText address1, address2, city, zip, country, state, timezone, gender;
    /**
     * The patient's stored state value, kept unchanged; the country picker writes it back into the
     * state field when United States is chosen again.
     */
    String selectedState = "";
    /**
     * State code sent as "state" for United States addresses; it starts as the stored value and is
     * replaced when the user picks from the state dialog.
     */
    String selectedStateCode = "";
    String selectedCountry = "";
    /**
     * Timezone id, not label, sent on save; it starts as the patient's stored id.
     */
    String selectedTimezone = "";
    /**
     * Set only by a pick in the timezone dialog; on save it raises dataSingleton's
     * showTimeZoneAlert.
     */
    boolean editedTimezone = false;
    /**
     * Parallel to timezonesIdArray: the label at index i belongs to the id at index i, so a dialog
     * index can be looked up in either list.
     */
    ArrayList<String> timezonesArray = new ArrayList<String>();
    ArrayList<String> timezonesIdArray = new ArrayList<String>();

    View _view;
    MainActivity parent;
    EditText phoneField;
    /**
     * Holds exactly one avatar entry, created in the constructor; every access uses index 0.
     */
    ArrayList<Attachment> attachments = new ArrayList<Attachment>();

    /**
     * Creates the avatar attachment up front so that attachments.get(0) exists before uploadImage
     * or continuePressed runs.
     */
    public AccountEditFragment() {
        Attachment attachment = new Attachment();
        attachment.setFileTitle("Upload a photo of your Avatar");
        attachment.setFileSubtitle("");
        attachment.setType(Attachment.Type.AVATAR);

        attachments.add(attachment);
    }

    /**
     * Sends the image at path as a multipart "file" part typed image/jpeg, with is_temp false. If
     * the file cannot be opened, the exception is printed and the request is still sent without
     * the file part.
     */
    public void uploadImage(String path) {
        parent.showIndicator();

        RequestParams params = new RequestParams();
        File myFile = new File(path);
        try {
            params.put("file", new File(path), "image/jpeg");
            params.put("is_temp", false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Marks the attachment as uploading and shows "Uploading" in the label before the request
        // completes.
        attachments.get(0).setUploading(true);
        TextView file_name = (TextView) _view.findViewById(R.id.avatarfile);
        file_name.setText("Uploading");

        ARHTTPClient.post("file", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                parent.hideIndicator();

                // On success the attachment counts as present even if the id below cannot be read.
                attachments.get(0).setUploading(false);
                attachments.get(0).setHasAttachment(true);

                try {
                    // The server's data.file.id becomes the file path; continuePressed later sends
                    // it as the "avatar" value.
                    attachments.get(0).setFilePath(response.getJSONObject("data").getJSONObject("file").getString("id"));
                    attachments.get(0).setFileName("avatar_1.jpeg");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An empty path makes continuePressed leave "avatar" out of the request.
                    attachments.get(0).setFilePath("");
                    attachments.get(0).setFileName("");
                }
                Log.w("rsp", response.toString());
                TextView file_name = (TextView) _view.findViewById(R.id.avatarfile);
                file_name.setText(attachments.get(0).getFileName());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                // On failure the label goes back to whatever file name the attachment already had,
                // and the server's error text is shown in a dialog.
                attachments.get(0).setUploading(false);
                ((TextView) _view.findViewById(R.id.avatarfile)).setText(attachments.get(0).getFileName());
                parent.simpleDialog(Global.getErrorString(errorResponse));
            }

        });
    }

    /**
     * Counts whole years between two dates: the year difference, minus one when first's day of
     * year is later than last's. Example: 2000-06-15 (day 167) to 2020-03-01 (day 61) gives 20 - 1
     * = 19.
     */
    public static int getDiffYears(Date first, Date last) {
        Calendar firstCal = getCalendar(first);
        Calendar lastCal = getCalendar(last);
        int diff = lastCal.get(Calendar.YEAR) - firstCal.get(Calendar.YEAR);
        if (firstCal.get(Calendar.DAY_OF_YEAR) > lastCal.get(Calendar.DAY_OF_YEAR)) {
            diff--;
        }
        return diff;
    }

    /**
     * Uses a US-locale calendar in the default time zone, so YEAR and DAY_OF_YEAR follow that
     * zone.
     */
    public static Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _view = inflater.inflate(R.layout.fragment_account_edit, container, false);

        // The cast assumes the host activity is a MainActivity and throws ClassCastException
        // otherwise.
        this.parent = (MainActivity) this.getActivity();

        // Replaces the shared header's menu, account and title with a back button that pops this
        // fragment off the back stack.
        _view.findViewById(R.id.head_menu).setVisibility(View.GONE);
        _view.findViewById(R.id.account).setVisibility(View.GONE);
        _view.findViewById(R.id.nav_text).setVisibility(View.GONE);

        _view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);
        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });

        // Tapping the avatar opens the image picker dialog, with the flip option on, over the
        // parent activity.
        _view.findViewById(R.id.avatarview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PickSetup setup = new PickSetup();
                setup.setFlip(true);

                PickImageDialog.build(setup)
                        .show(parent);

            }
        });

        gender = (EditText) _view.findViewById(R.id.gender);
        timezone = (EditText) _view.findViewById(R.id.timezone);
        state = (EditText) _view.findViewById(R.id.state);
        country = (EditText) _view.findViewById(R.id.country);


        parent = (MainActivity) getActivity();

        phoneField = (EditText) _view.findViewById(R.id.phone);
        // Formats the phone number while the user types: 7 digits "5551234" become "(555) 123-4",
        // and 4 digits "5551" become "(555) 1". Fewer than 3 digits, or a deletion, leaves the
        // text as typed.
        phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {

            private boolean backspacingFlag = false;
            // setText below fires afterTextChanged again, and this flag makes that nested call
            // skip formatting so it does not loop.
            private boolean editedFlag = false;
            // Number of characters after the cursor, used to put the cursor back at the same
            // distance from the end after reformatting.
            private int cursorComplement;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                cursorComplement = s.length() - phoneField.getSelectionStart();
                // more characters are removed than added: the user is deleting
                if (count > after) {
                    backspacingFlag = true;
                } else {
                    backspacingFlag = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // All non-digits are stripped first, so the formatting is rebuilt from the digits
                // alone each time.
                String digits = s.toString().replaceAll("[^\\d]", "");

                if (editedFlag) {
                    editedFlag = false;
                } else {

                    // The 6-digit case is checked first, because any input matching it would also
                    // match the 3-digit branch.
                    if (digits.length() >= 6 && !backspacingFlag) {
                        editedFlag = true;
                        String ans = "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
                        phoneField.setText(ans);

                        // Example: typing at the end gives a complement of 0, so the cursor lands
                        // at the end of the formatted text.
                        phoneField.setSelection(phoneField.getText().length() - cursorComplement);

                    } else if (digits.length() >= 3 && !backspacingFlag) {
                        editedFlag = true;
                        String ans = "(" + digits.substring(0, 3) + ") " + digits.substring(3);

                        phoneField.setText(ans);
                        phoneField.setSelection(phoneField.getText().length() - cursorComplement);
                    }

                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // The country dialog stores the chosen name in selectedCountry. Choosing United States
        // restores selectedState into the state field; any other country shows "Not Applicable".
        country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Choose a Country");

                builder.setItems(getResources().getStringArray(R.array.countries), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        country.setText(getResources().getStringArray(R.array.countries)[which]);

                        selectedCountry = getResources().getStringArray(R.array.countries)[which];

                        if (selectedCountry.equalsIgnoreCase("united states")) {
                            state.setText(selectedState);
                        } else  {
                            state.setText("Not Applicable");
                        }
                    }
                });

                builder.setNegativeButton("Cancel", null);

                final AlertDialog alert = builder.create();
                alert.show();

                // The buttons are looked up after show(), since AlertDialog.getButton returns the
                // created buttons only once the dialog is shown.
                Button b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                b.setTextColor(getResources().getColor(R.color.black));

                b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setTextColor(getResources().getColor(R.color.black));
            }
        });

        // The gender pick only sets the field text; continuePressed reads that text back as "sex".
        gender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Choose a Gender");

                builder.setItems(getResources().getStringArray(R.array.gender), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gender.setText(getResources().getStringArray(R.array.gender)[which]);
                    }
                });

                builder.setNegativeButton("Cancel", null);

                final AlertDialog alert = builder.create();
                alert.show();

                Button b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                b.setTextColor(getResources().getColor(R.color.black));

                b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setTextColor(getResources().getColor(R.color.black));
            }
        });

        // The initial selections come from currentPatient, and the stored state seeds both the raw
        // value and the code.
        selectedCountry = dataSingleton.getInstance().currentPatient.getCountry();

        selectedState = dataSingleton.getInstance().currentPatient.getState();
        selectedStateCode = dataSingleton.getInstance().currentPatient.getState();

        // map the stored state code to its display name
        String fullState = selectedState;
        // state_codes and state_names are parallel arrays. A stored value matching a code
        // (case-insensitive) is shown as the name at the same index, and an unmatched value is
        // shown unchanged.
        String[] abbs = getResources().getStringArray(R.array.state_codes);
        String[] names = getResources().getStringArray(R.array.state_names);
        int i = 0;
        for (String s : abbs) {
            if (s.equalsIgnoreCase(fullState)) {
                fullState = names[i];
            }
            i++;
        }


        // Outside the United States the list comes from state_na, and any pick shows "Not
        // Applicable" without changing selectedStateCode. Inside it, the picked index is read from
        // both state_names and state_codes, so the two arrays must keep the same order and length.
        state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Choose a State");

                String[] arr;

                arr = getResources().getStringArray(R.array.state_names);

                if (!selectedCountry.equalsIgnoreCase("united states")) {
                    arr = getResources().getStringArray(R.array.state_na);
                }
                builder.setItems(arr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!selectedCountry.equalsIgnoreCase("united states")) {
                            state.setText("Not Applicable");
                        } else {
                            state.setText(getResources().getStringArray(R.array.state_names)[which]);

                            selectedStateCode = getResources().getStringArray(R.array.state_codes)[which];
                        }
                    }
                });

                builder.setNegativeButton("Cancel", null);

                final AlertDialog alert = builder.create();
                alert.show();

                Button b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                b.setTextColor(getResources().getColor(R.color.black));

                b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setTextColor(getResources().getColor(R.color.black));
            }
        });

        // The lists are cleared so that a second onCreateView, for example after returning from
        // the back stack, does not add duplicate entries.
        timezonesArray.clear();
        timezonesIdArray.clear();
        selectedTimezone = dataSingleton.getInstance().currentPatient.getTimezone();
        // Starts as the stored id and is replaced by the matching entry's label for display; if no
        // entry matches, the id itself is shown.
        String fulltz = selectedTimezone;

        for (int  ii = 0; ii < dataSingleton.getInstance().timezones.length(); ++ii) {
            try {
                JSONObject timezoneEntry = dataSingleton.getInstance().timezones.getJSONObject(ii);

                // Both strings are read before either list is added to, so an entry missing id or
                // label is skipped entirely and the two lists stay aligned.
                String id = timezoneEntry.getString("id");
                String label = timezoneEntry.getString("label");

                if (fulltz.equalsIgnoreCase(id)) {
                    fulltz = label;
                }

                timezonesArray.add(label);
                timezonesIdArray.add(id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        _view.findViewById(R.id.cont).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                continuePressed();
            }
        });

        timezone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Choose a Timezone");

                // A snapshot of the labels; the picked index "which" is also used to look up the
                // id in timezonesIdArray.
                final String[] timeArr = timezonesArray.toArray(new String[timezonesArray.size()]);
                builder.setItems(timeArr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        editedTimezone = true;
                        timezone.setText(timeArr[which]);

                        selectedTimezone = timezonesIdArray.get(which);
                    }
                });

                builder.setNegativeButton("Cancel", null);

                final AlertDialog alert = builder.create();
                alert.show();

                Button b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                b.setTextColor(getResources().getColor(R.color.black));

                b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setTextColor(getResources().getColor(R.color.black));
            }
        });

        ((TextView) _view.findViewById(R.id.gender)).setText(dataSingleton.getInstance().currentPatient.getSex());
        ((TextView) _view.findViewById(R.id.phone)).setText(dataSingleton.getInstance().currentPatient.getPhone());
        ((TextView) _view.findViewById(R.id.address1)).setText(dataSingleton.getInstance().currentPatient.getAddressLine1());
        ((TextView) _view.findViewById(R.id.address2)).setText(dataSingleton.getInstance().currentPatient.getAddressLine2());
        ((TextView) _view.findViewById(R.id.city)).setText(dataSingleton.getInstance().currentPatient.getCity());
        ((TextView) _view.findViewById(R.id.state)).setText(fullState);
        ((TextView) _view.findViewById(R.id.zip)).setText(dataSingleton.getInstance().currentPatient.getZip());
        ((TextView) _view.findViewById(R.id.country)).setText(dataSingleton.getInstance().currentPatient.getCountry());


        ((TextView) _view.findViewById(R.id.timezone)).setText(fulltz);

        return _view;
    }

    /**
     * Reads the field texts through parent.getString, checks the phone, then PUTs the profile.
     * Nothing is sent if the phone check fails.
     */
    private void continuePressed() {
        String phone = parent.getString(_view, R.id.phone);
        String sex = parent.getString(_view, R.id.gender);
        String address_line_1 = parent.getString(_view, R.id.address1);
        String address_line_2 = parent.getString(_view, R.id.address2);
        String city = parent.getString(_view, R.id.city);
        String zip = parent.getString(_view, R.id.zip);
        String country = parent.getString(_view, R.id.country);
        String avatar = "";


        // Only parentheses, spaces and hyphens are removed for the length check. The formatted
        // text in phone is what gets sent.
        String phoneUnformatted = phone.replace("(", "").replace(")", "").replace(" ", "").replace("-", "");

        // An empty phone is allowed and 1 to 9 characters are rejected. Example: "(555) 123-4"
        // strips to "5551234", 7 characters, so the dialog is shown.
        if (phoneUnformatted.length() > 0 && phoneUnformatted.length() < 10) {
            parent.simpleDialog("The Phone number field must be 10 digits.");
            return;
        }


        parent.showIndicator();

        JSONObject params = new JSONObject();


        // This is the id stored by uploadImage; a null or empty value leaves "avatar" out of the
        // request.
        String file = attachments.get(0).getFilePath();
        try {

            if (file != null) {
                avatar = file;
            }

            params.put("phone", phone);
            params.put("address_line_1", address_line_1);
            params.put("address_line_2", address_line_2);
            params.put("city", city);

            if (!avatar.isEmpty()) {
                params.put("avatar", avatar);
            }

            // The country field text decides the state value: "na" outside the United States,
            // otherwise the code chosen in the picker or loaded from the patient.
            if (!country.equalsIgnoreCase("united states")) {
                params.put("state", "na");
            } else  {
                params.put("state", selectedStateCode);
            }

            params.put("zip", zip);
            params.put("country", country);
            params.put("sex", sex);
            params.put("timezone", selectedTimezone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The flag is set before the request goes out, so it is raised whether or not the save
        // succeeds.
        if (editedTimezone) {
            dataSingleton.getInstance().showTimeZoneAlert = true;
        }

        // The JSON body goes to "patient/" followed by the current patient's id.
        ARHTTPClient.put("patient/" + dataSingleton.getInstance().currentPatient.getId(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                TinyDB tinydb = new TinyDB(parent);

                Log.w("rsp", response.toString());
                String result = "";
                try {
                    // A response without "result" leaves it empty, which falls through to the
                    // retry dialog.
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                parent.hideIndicator();

                // Only a "success" result (case-insensitive) closes the editor by popping to the
                // root fragment.
                if (result.equalsIgnoreCase("success")) {
                    parent.popToRoot();
                } else {
                    parent.simpleDialog("Please try again later");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Network or server errors hide the indicator and show the error text taken from
                // the response.
                parent.hideIndicator();

                parent.simpleDialog(Global.getErrorString(errorResponse));
            }
        });
    }

}
