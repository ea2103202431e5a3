/*
 * Lets the signed-in patient set a new password. onCreateView inflates the screen, hides the
 * header items except the back button, which pops the back stack, and sends the save button to
 * continuePressed. continuePressed checks both fields in a fixed order (non-empty, at least 8
 * characters, the pattern rule, then equal) and shows only the first failing message through
 * parent.simpleDialog. It then PUTs password and confirm_password to "patient/" plus the current
 * patient id through ARHTTPClient. The response handler hides the indicator, then shows a
 * confirmation that returns to the root screen or an error message.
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
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment {
    MainActivity parent;
    View _view;
    EditText password, password2;

    public ChangePasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_change_password, container, false);
        parent = (MainActivity) getActivity();
        _view.findViewById(R.id.head_menu).setVisibility(View.GONE);
        _view.findViewById(R.id.account).setVisibility(View.GONE);
        _view.findViewById(R.id.nav_text).setVisibility(View.GONE);
        _view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);
        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });

        password = _view.findViewById(R.id.password);
        password2 = _view.findViewById(R.id.password2);

        _view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                continuePressed();
            }
        });

        return _view;
    }

    /**
     * Uses matches(), so the whole string must fit the pattern; any RuntimeException, such as one
     * from an invalid pattern, gives false.
     */
    private static boolean IsMatch(String s, String pattern) {
        try {
            Pattern patt = Pattern.compile(pattern);
            Matcher matcher = patt.matcher(s);
            return matcher.matches();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void continuePressed() {
        String password_entered = password.getText().toString();
        String password_entered2 = password2.getText().toString();
        if (password_entered.isEmpty() || password_entered2.isEmpty()) {
            parent.simpleDialog("Please enter a new password and confirm.");
            return;
        }
        if (password_entered.length() < 8) {
            parent.simpleDialog("Password should be at least 8 characters long");
            return;
        }
        // The lookaheads need at least one uppercase letter, one lowercase letter and one digit
        // anywhere, and .{8,} needs at least 8 characters of any kind. "Abcdefg1" passes;
        // "abcdefg1" fails for lacking an uppercase letter.
        if (!IsMatch(password_entered, "^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9]).{8,}$")) {
            parent.simpleDialog("The password field must be a minimum of 8 characters containing letters and numbers.");
            return;
        }
        if (!password_entered.equals(password_entered2)) {
            parent.simpleDialog("Please confirm your password matches");
            return;
        }


        parent.showIndicator();
        JSONObject json = new JSONObject();
        try {
            json.put("password", password_entered);
            json.put("confirm_password", password_entered2);

        } catch (JSONException e) {
            // The catch only prints the trace, so the request below is still sent with whatever
            // was put.
            e.printStackTrace();
        }

        ARHTTPClient.put("patient/" + dataSingleton.getInstance().currentPatient.getId(), json, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                new TinyDB(parent);
                Log.w("rsp", response.toString());
                // Stays empty if the response has no "result" key, which leads to the "Please try
                // again later" branch.
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                parent.hideIndicator();
                // The user may have left this screen while the request was pending.
                if (!isAdded()) return;
                if(result.equalsIgnoreCase("success")) {
                    // alert message
                    AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                    builder.setMessage("Password has been updated.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    parent.popToRoot();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();

                    TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                    if (messageText != null) messageText.setGravity(Gravity.CENTER);
                    // The button colours are set after show(), because the dialog's buttons only
                    // exist once it has been shown.
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
                } else {
                    parent.simpleDialog("Please try again later");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                // The message text comes from Global.getErrorString applied to the server's error
                // body.
                parent.simpleDialog(Global.getErrorString(errorResponse));
            }
        });

    }
}
