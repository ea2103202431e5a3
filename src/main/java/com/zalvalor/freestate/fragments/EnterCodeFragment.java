/*
 * Unlock screen that checks a code the user types against the server before onboarding can start.
 * Tapping Continue or pressing the keyboard's Done key sends the code. On success, the app moves
 * to the onboarding intro without a back-stack entry and records in TinyDB that the code has been
 * validated.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterCodeFragment extends Fragment {

    View view;
    MainActivity parent;

    EditText field;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_enter_code, container, false);
        parent = (MainActivity) getActivity();

        ((TextView) view.findViewById(R.id.header_title)).setText(R.string.enter_code);

        field = view.findViewById(R.id.field1);
        // Turns letters into upper case as they are typed, so "ab12" is entered and sent as
        // "AB12".
        field.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

        view.findViewById(R.id.continuebtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                submitPressed();

            }
        });

        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits. Returning false lets the keyboard still handle the
                // action itself.
                if (actionId == EditorInfo.IME_ACTION_DONE ) {
                    submitPressed();
                }
                return false;
            }
        });

        return view;
    }

    /**
     * Rejects an empty field with a dialog and sends no request. Otherwise it posts the code as
     * form parameter "code" to authentication/hcp/unlock-app.
     */
    private void submitPressed() {
        String strCode = field.getText().toString();

        if (strCode.isEmpty()) {
            parent.simpleDialog("Please enter an unlock code to continue.");
            return;
        }

        RequestParams params = new RequestParams();
        params.put("code", strCode);

        ARHTTPClient.post("authentication/hcp/unlock-app", params,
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

                        // The fragment is replaced before the code_validated flag is written; both
                        // happen in the same callback. Because no back-stack entry is added, back
                        // does not return to this screen.
                        if (result.equalsIgnoreCase("success")) {

                            parent.replaceFragmentNoBackstack(new OnboardingIntroFragment());
                            tinyDB.putBoolean("code_validated", true);

                        } else {

                            parent.simpleDialog("You have entered an incorrect unlock code. Please try again.");

                        }
                    }

                    // Failures with a JSON body show the same wrong-code message rather than a
                    // server message.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        parent.hideIndicator();
                        parent.simpleDialog("You have entered an incorrect unlock code. Please try again.");
                    }

                });
    }
}
