/*
 * Password-reset form that checks the typed email locally and then asks the server to send a
 * reset. A confirmed send replaces this screen with ForgotPasswordConfirmFragment without a
 * back-stack entry. Every other outcome is reported in a dialog from the hosting MainActivity.
 */
package com.zalvalor.freestate.fragments;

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
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordFragment extends Fragment {

    View view;
    MainActivity parent;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        parent = (MainActivity) getActivity();

        ((TextView) view.findViewById(R.id.header_title)).setText(getString(R.string.forgot_password_header));

        view.findViewById(R.id.back).setVisibility(View.VISIBLE);

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header's back button pops one entry from the activity's back stack.
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });

        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                handleForgotPassword();

            }
        });

        return view;
    }

    /**
     * Validation runs in order: first the empty check, then the Global.isValidEmail format check.
     * Only after both pass is the keyboard hidden, the indicator shown and the email posted as
     * "username" to authentication/hcp/forgot-password.
     */
    private void handleForgotPassword() {

        String strUserName = ((EditText) view.findViewById(R.id.email)).getText().toString();

        if (strUserName.isEmpty()) {
            parent.simpleDialog("Email field is empty");
            return;
        }

        Global app = (Global) parent.getApplication();
        if (!Global.isValidEmail(strUserName)) {
            parent.simpleDialog("Email field is invalid");
            return;
        }

        parent.hideKeyboard();
        parent.showIndicator();

        RequestParams params = new RequestParams();
        params.put("username", strUserName);

        ARHTTPClient.post("authentication/hcp/forgot-password", params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        parent.hideIndicator();
                        TinyDB tinyDB = new TinyDB(parent);

                        Log.w("rsp", response.toString());

                        String result = "";

                        try {
                            result = response.getString("result");

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        // A "success" result still needs data.forgot_password to be true for the
                        // confirmation screen to appear. If it is false, the user is told no
                        // account matched.
                        if (result.equalsIgnoreCase("success")) {

                            try {
                                JSONObject jsonData = response.getJSONObject("data");
                                Boolean blnForgotPasswordSent = jsonData.getBoolean("forgot_password");
                                if (blnForgotPasswordSent) {
                                    parent.replaceFragmentNoBackstack(new ForgotPasswordConfirmFragment());

                                } else {
                                    parent.simpleDialog("No user found with this username");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        } else {
                            // Any non-success result, or a reply without "result", shows this
                            // message.
                            parent.simpleDialog("Username Password incorrect");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        parent.hideIndicator();
                        // Shows the message that Global.getErrorString derives from the JSON error
                        // body.
                        parent.simpleDialog(Global.getErrorString(response));
                    }

                    // An error body that is not JSON (an error page) has no messages to show.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                        parent.hideIndicator();
                        parent.simpleDialog(Global.getErrorString(null));
                    }

                });
    }
}
