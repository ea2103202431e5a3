/*
 * Login screen for an HCP account. onCreateView stores the host activity in dataSingleton, wires
 * the forgot-password, signup and login controls, and clears the cached profile image. If TinyDB's
 * "code_validated" flag is not true, it replaces itself with EnterCodeFragment. handleLogin checks
 * the form and posts the credentials. On success it saves the token and the HCP JSON, then calls
 * getUserData. getUserData fetches the HCP with patients, saves it again, loads constants and
 * switches to AppFragment. The indicator shown in handleLogin stays visible across both requests
 * until one of them finishes.
 */
package com.zalvalor.freestate.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.SignupActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.HCP;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class OnboardingIntroFragment extends Fragment {

    MainActivity parent;
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_onboarding_intro, container, false);
        this.parent = (MainActivity) getActivity();

        // The host activity is stored as the singleton's main reference.
        dataSingleton.getInstance().main = this.parent;

        ((TextView) view.findViewById(R.id.header_title)).setText(getString(R.string.log_in_to_your_freestate_account));

        ((TextView) view.findViewById(R.id.forgot)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.replaceFragmentAddBackstack(new ForgotPasswordFragment());
            }
        });
        TinyDB tinyDB = new TinyDB(this.parent);
        view.findViewById(R.id.signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(parent,SignupActivity.class);
                startActivity(intent);

            }
        });
        view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLogin();
            }
        });


        // Clears any avatar and image left from a previous session.
        dataSingleton.getInstance().profileAvatar = null;
        dataSingleton.getInstance().profileImage = "";

        boolean code_validated = tinyDB.getBoolean("code_validated");

        // Unless the flag is true, this screen is replaced without a back stack entry, so back
        // does not return to the login form.
        if (!code_validated) parent.replaceFragmentNoBackstack(new EnterCodeFragment());

        return this.view;
    }

    /**
     * In this file it runs only after a successful login, which has already set currentHCP from
     * the login reply. Its id is used to request the HCP with patients included.
     */
    private void getUserData() {

        RequestParams params = new RequestParams();

        ARHTTPClient.get("hcp/" + dataSingleton.getInstance().currentHCP.id + "?with_patients=true", params, new JsonHttpResponseHandler() {

            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {

                // The response carries the profile and the patients' records, so its body is not
                // logged.
                Log.w("rsp", "user data received");

                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TinyDB tinyDB = new TinyDB(parent);
                // The indicator is hidden before the result is checked, so this request ends it
                // whatever the result. A non-success reply leaves the user on the login screen
                // with no message.
                parent.hideIndicator();
                if (result.equalsIgnoreCase("success")) {

                    try {
                        JSONObject dataObject = rsp.getJSONObject("data");
                        HCP hcp = new Gson().fromJson(dataObject.getJSONObject("hcp").toString(), HCP.class);
                        dataSingleton.getInstance().currentHCP = hcp;
                        // Overwrites the HCP JSON saved at login with this fuller copy.
                        tinyDB.putString(dataSingleton.HCPKEY, dataObject.getJSONObject("hcp").toString());


                        // The order matters here: constants are loaded, then the main AppFragment
                        // replaces this screen without a back stack entry, then push sync and the
                        // realtime connection start.
                        parent.getConstants();

                        parent.replaceFragmentNoBackstack(new AppFragment());
                        parent.oneSignalSync();
                        dataSingleton.getInstance().connectAbly();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
            }

        });

    }

    /**
     * The checks run in this order: empty password, password shorter than 8, then empty email. So
     * email "" with password "abc" gets the length message, while email "" with password
     * "abcdefgh" gets "Please fill out the form". The password part of the last check can never
     * fire here.
     */
    private void handleLogin() {

        String email = ((EditText) view.findViewById(R.id.email)).getText().toString();
        String password = ((EditText) view.findViewById(R.id.password)).getText().toString();
        if (password.isEmpty()){
            this.parent.simpleDialog("Password is empty");
            return;
        }
        if (password.length()<8){
            this.parent.simpleDialog("Password should be at least 8 characters long");
            return;
        }

        if (email.isEmpty() || password.isEmpty()) {
            this.parent.simpleDialog("Please fill out the form");
            return;
        }

        this.parent.hideKeyboard();
        this.parent.showIndicator();

        // The entered credentials are kept in the singleton before the request is sent.
        dataSingleton.getInstance().email = email;
        dataSingleton.getInstance().password = password;

        RequestParams params = new RequestParams();

        params.put("username", email);
        params.put("password", password);

        // POSTs the credentials as form params "username" and "password".
        ARHTTPClient.post("authentication/hcp/login", params, new JsonHttpResponseHandler() {

            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {

                TinyDB tinyDB = new TinyDB(parent);

                // The response carries the session token, so its body is not logged
                Log.w("rsp", "login response received");
                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // On success the indicator is left showing; getUserData hides it when its own
                // request returns.
                if (result.equalsIgnoreCase("success")) {
                    String userToken = "";
                    try {
                        userToken = rsp.getJSONObject("data").getString("token");
                        HCP hcp = new Gson().fromJson(rsp.getJSONObject("data").getJSONObject("hcp").toString(), HCP.class);
                        dataSingleton.getInstance().currentHCP = hcp;
                        // The session token and the raw HCP JSON are saved in TinyDB under "token"
                        // and HCPKEY.
                        tinyDB.putString("token", userToken);
                        tinyDB.putString(dataSingleton.HCPKEY, rsp.getJSONObject("data").getJSONObject("hcp").toString());
                        getUserData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // A reply without "success" is reported as wrong credentials, whatever the
                    // server said.
                    parent.hideIndicator();
                    parent.simpleDialog("Username Password incorrect");
                }
            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                // A transport or HTTP failure shows the text that Global.getErrorString builds
                // from the error body.
                parent.simpleDialog(Global.getErrorString(errorResponse));
            }

        });
    }

}
