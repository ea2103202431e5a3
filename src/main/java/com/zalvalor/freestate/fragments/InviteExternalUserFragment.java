/*
 * Lets the user invite someone outside the app by email or by mobile number, either through the
 * inline form or through a dialog opened by the Invite button. Both forms check their fields, then
 * hand the values to inviteUser, which posts them with the current HCP id to
 * "authentication/generatelink". When the response reports success, it shows a confirmation and
 * opens the returned invite URL with the sender's name appended. The shared isEmail flag and the
 * parent activity tie the pieces together: each Send handler sets the flag just before inviteUser
 * reads it. Nothing is sent unless the data singleton reports a live connection.
 */
package com.zalvalor.freestate.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for inviting someone outside the app by email or mobile number. The inline form and the
 * popup dialog share the isEmail flag; each sets it from its own radio group when Send is pressed,
 * so inviteUser sends what the form in use shows.
 */
public class InviteExternalUserFragment extends Fragment  {

    /**
     * view holds the inflated layout that onCreateView builds and returns to the framework.
     */
    View view,header;
    /**
     * Hosting activity, cast in onCreateView; back navigation, message dialogs and the progress
     * indicator all go through it, so a host that is not a MainActivity fails that cast.
     */
    MainActivity parent;
    /**
     * Starts as true; the radio listeners update it on each change, and each Send handler
     * overwrites it from its own email button right before inviteUser uses it to choose which
     * parameters to post.
     */
    boolean isEmail=true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_invite_external_user, container, false);
        // Set before any listener can fire, since every handler below dereferences parent.
        parent = (MainActivity) getActivity();

        view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Pops the back stack, returning to whatever fragment was shown before this one.
                parent.getSupportFragmentManager().popBackStack();
            }
        });

        view.findViewById(R.id.btnInvite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteUserPrompt();
            }
        });

        view.findViewById(R.id.btnJoin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        TextView txtTitle = view.findViewById(R.id.txtTitle);

        RadioGroup rdGrpEmailMobile = view.findViewById(R.id.rdGroupEmailMobile);
        final AppCompatRadioButton rdBtnEmail = view.findViewById(R.id.rdBtnEmail);
        AppCompatRadioButton rdBtnMobile = view.findViewById(R.id.rdBtnMobile);
        final EditText etName = view.findViewById(R.id.etName);
        final EditText etEmail = view.findViewById(R.id.etEmail);
        final EditText tvCountryCode = view.findViewById(R.id.tvCountryCode);
        final EditText etMobile = view.findViewById(R.id.etMobile);
        final LinearLayoutCompat lytMobile = view.findViewById(R.id.lytMobile);
        final LinearLayoutCompat lytEmail = view.findViewById(R.id.lytEmail);

        rdGrpEmailMobile.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Shows only the input block for the chosen channel; an id matching neither case
                // leaves both the visibility and the flag unchanged.
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.rdBtnEmail:
                        lytMobile.setVisibility(View.GONE);
                        lytEmail.setVisibility(View.VISIBLE);
                        isEmail = true;
                        break;
                    case R.id.rdBtnMobile:
                        lytMobile.setVisibility(View.VISIBLE);
                        lytEmail.setVisibility(View.GONE);
                        isEmail = false;
                        break;
                }
            }
        });


        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        view.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a live connection the form is left untouched and only the no-network
                // message is shown.
                if (dataSingleton.getInstance().isAblyConnected) {
                    // Rereads the choice from this form's own button, because the dialog's group
                    // may have changed the shared flag last; for example, switching the dialog to
                    // Mobile and cancelling leaves isEmail false, and this line sets it back to
                    // true if Email is checked here.
                    isEmail = rdBtnEmail.isChecked();

                    if (isEmail) {
                        // The empty checks use the untrimmed text, so a name of only spaces passes
                        // and is then sent trimmed, as an empty string.
                        if (TextUtils.isEmpty(etName.getText().toString())) {
                            parent.simpleDialog("Please enter name");
                        } else if (TextUtils.isEmpty(etEmail.getText().toString())) {
                            parent.simpleDialog("Please enter email");
                        } else {
                            // The mobile arguments are empty here, and inviteUser ignores them
                            // anyway because isEmail is true.
                            inviteUser(etName.getText().toString().trim(), etEmail.getText().toString().trim(), "", "");
                        }
                    }else {

                        if (TextUtils.isEmpty(tvCountryCode.getText().toString())) {
                            parent.simpleDialog("Please enter country code");
                        }else if(TextUtils.isEmpty(etMobile.getText().toString())){
                            parent.simpleDialog("Please enter mobile");
                        }else {
                            inviteUser("", "", tvCountryCode.getText().toString().trim(), etMobile.getText().toString().trim());
                        }
                    }

                    // Runs after every Send press made while connected; the country code field is
                    // not cleared.
                    etName.setText("");
                    etEmail.setText("");
                    etMobile.setText("");
                } else {
                    parent.simpleDialog(getString(R.string.no_network_detected));
                }
            }
        });

        return view;
    }

    /**
     * Builds a one-off dialog with the same fields as the inline form. Its radio group writes the
     * same isEmail flag, which Send sets again from the dialog's own choice.
     */
    private void inviteUserPrompt(){
        // Builds a fresh dialog on each Invite press, so its fields always start from the layout's
        // defaults.
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable while it is being set up; this is switched on again after it is shown.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialig_invite_external_user);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);

        RadioGroup rdGrpEmailMobile = dialog.findViewById(R.id.rdGroupEmailMobile);
        final AppCompatRadioButton rdBtnEmail = dialog.findViewById(R.id.rdBtnEmail);
        AppCompatRadioButton rdBtnMobile = dialog.findViewById(R.id.rdBtnMobile);
        final EditText etName = dialog.findViewById(R.id.etName);
        final EditText etEmail = dialog.findViewById(R.id.etEmail);
        final EditText tvCountryCode = dialog.findViewById(R.id.tvCountryCode);
        final EditText etMobile = dialog.findViewById(R.id.etMobile);
        final LinearLayoutCompat lytMobile = dialog.findViewById(R.id.lytMobile);
        final LinearLayoutCompat lytEmail = dialog.findViewById(R.id.lytEmail);

        rdGrpEmailMobile.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Same switching as the inline form, but it acts on the dialog's views while still
                // writing the shared isEmail flag.
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.rdBtnEmail:
                        lytMobile.setVisibility(View.GONE);
                        lytEmail.setVisibility(View.VISIBLE);
                        isEmail = true;
                        break;
                    case R.id.rdBtnMobile:
                        lytMobile.setVisibility(View.VISIBLE);
                        lytEmail.setVisibility(View.GONE);
                        isEmail = false;
                        break;
                }
            }
        });


        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing discards whatever was typed, since nothing here is stored outside the
                // dialog.
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes only once the request is sent, so a missing-field message
                // appears over it and the dialog's input stays.
                if (dataSingleton.getInstance().isAblyConnected) {
                    isEmail = rdBtnEmail.isChecked();

                    if (isEmail) {
                        if (TextUtils.isEmpty(etName.getText().toString())) {
                            parent.simpleDialog("Please enter name");
                        } else if (TextUtils.isEmpty(etEmail.getText().toString())) {
                            parent.simpleDialog("Please enter email");
                        } else {
                            // Dismissed before the request starts, so the dialog is gone by the
                            // time the response dialog appears.
                            dialog.dismiss();
                            inviteUser(etName.getText().toString().trim(), etEmail.getText().toString().trim(), "", "");
                        }
                    }else {

                        if (TextUtils.isEmpty(tvCountryCode.getText().toString())) {
                            parent.simpleDialog("Please enter country code");
                        }else if(TextUtils.isEmpty(etMobile.getText().toString())){
                            parent.simpleDialog("Please enter mobile");
                        }else {
                            dialog.dismiss();
                            inviteUser("", "", tvCountryCode.getText().toString().trim(), etMobile.getText().toString().trim());
                        }
                    }
                } else {
                    parent.simpleDialog(getString(R.string.no_network_detected));
                }
            }
        });

        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copying the window's current attributes keeps everything except the width and height set
        // next.
        lp.copyFrom(dialog.getWindow().getAttributes());
        // Full screen width and content height, applied after show so the window exists when they
        // take effect.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.show();
        // Once shown, the back key can dismiss the dialog.
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);

    }


    private void inviteUser(String name, String email, String countryCode, String mobile){

        RequestParams params = new RequestParams();

        // Every invite carries the id of the current HCP from the data singleton, whichever
        // channel is used.
        params.put("hcp_id", dataSingleton.getInstance().currentHCP.id);

        // Only one pair of fields is sent: in email mode, for example, the request carries
        // invite_option=email with the name and address, and the country code and mobile arguments
        // are dropped.
        if(isEmail) {
            params.put("invite_option", "email");
            params.put("invite_user_name", name);
            params.put("invite_user_email", email);
        }else {
            params.put("invite_option", "mobile");
            params.put("country_code", countryCode);
            params.put("receiver_mobile_no", mobile);
        }
        // The request runs asynchronously, so this method returns at once and the callbacks below
        // handle the outcome.
        ARHTTPClient.post("authentication/generatelink", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("==API_GENERATE_LINK==", "===========API_GENERATE_LINK=========" + response.toString());
                // If the fragment was detached while the request was pending, it stops here and
                // touches neither the activity nor its views.
                if (!isAdded()) return;

                try {

                    // The comparison ignores case; a missing "result" key throws JSONException,
                    // which the catch below handles.
                    if (response.getString("result").equalsIgnoreCase("success")) {

                        parent.simpleDialog("Invite sent successfully.");

                        String url = response.getJSONObject("data").getJSONObject("invite_user").getString("invite_url");
                        // Appends the HCP name as a query parameter, encoded with Uri.encode; for
                        // instance, a returned URL U and the name "Ann Lee" become
                        // U?username=Ann%20Lee. The "?" is added whatever U already holds.
                        String redirectUrl = url+ "?username=" + Uri.encode(dataSingleton.getInstance().currentHCP.name);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(redirectUrl));
                        // Hands the link to whichever app on the device handles view intents for
                        // that URI.
                        getActivity().startActivity(intent);
                    }

                    // Every outcome while the screen is shown hides the indicator: success, another
                    // result, a JSON error or a failure.
                    parent.hideIndicator();

                } catch (JSONException e) {
                    // The indicator is also hidden on malformed JSON, for example when data or
                    // invite_user is missing.
                    parent.hideIndicator();
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // Failure responses parsed as a JSON object only hide the indicator; no message is
                // shown to the user.
                parent.hideIndicator();
            }
        });
    }
}
