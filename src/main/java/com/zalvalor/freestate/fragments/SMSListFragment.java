/*
 * Builds the SMS screen: an input for the phone number, an input for the message, a Send button
 * and a ListView backed by the sent list. Send hides the keyboard and calls sendSMS, which checks
 * both fields, posts them, and on success adds the message to the top of the list. The list is
 * kept only in this fragment object and is not saved anywhere else.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The menu's SMS section: sends a text message to a phone number and lists the messages sent
 * from this screen since it opened.
 */
public class SMSListFragment extends MenuFragment {

    EditText phone;
    EditText message;
    /**
     * This list backs the adapter directly. New entries are added here, and then
     * notifyDataSetChanged redraws the ListView.
     */
    ArrayList<String> sent = new ArrayList<>();
    ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_sms_list, container, false);
        baseInit("", CURRENT_SECTION.SMS);

        phone = (EditText) view.findViewById(R.id.phone);
        message = (EditText) view.findViewById(R.id.message);

        ListView listView = (ListView) view.findViewById(R.id.listView);
        // parent is used as the context here, and also for the keyboard, the indicator and the
        // dialogs.
        adapter = new ArrayAdapter<>(parent, android.R.layout.simple_list_item_1, sent);
        listView.setAdapter(adapter);
        // The empty view is shown while sent has no entries.
        listView.setEmptyView(view.findViewById(R.id.empty));

        view.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.hideKeyboard();
                sendSMS();
            }
        });
        return view;
    }

    /**
     * Posts hcp_id, phone and message as a form to API_SEND_SMS.
     */
    private void sendSMS() {
        // Both fields are trimmed, so input made only of spaces counts as empty. The trimmed text
        // is what gets sent.
        final String phoneNumber = phone.getText().toString().trim();
        final String text = message.getText().toString().trim();
        if (phoneNumber.isEmpty() || text.isEmpty()) {
            parent.simpleDialog("Please enter a phone number and a message.");
            return;
        }

        RequestParams params = new RequestParams();
        params.put("hcp_id", dataSingleton.getInstance().currentHCP.id);
        params.put("phone", phoneNumber);
        params.put("message", text);

        // The indicator goes up before the post and is hidden at the start of both callbacks, so
        // it clears whether the request succeeds or fails.
        parent.showIndicator();
        ARHTTPClient.post(ARHTTPClient.API_SEND_SMS, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());
                parent.hideIndicator();
                // If the reply has no result field, result stays empty and the error dialog branch
                // runs. The check ignores case, so "SUCCESS" also counts as success.
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (result.equalsIgnoreCase("success")) {
                    // Each entry is inserted at index 0, so the newest appears first, as "phone:
                    // message". The phone number is kept for the next message and only the message
                    // field is cleared.
                    sent.add(0, phoneNumber + ": " + text);
                    adapter.notifyDataSetChanged();
                    message.setText("");
                } else {
                    parent.simpleDialog(Global.getErrorString(response));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                // A network or server failure does not change the list or the inputs, so the user
                // can tap Send again.
                parent.simpleDialog(Global.getErrorString(errorResponse));
            }
        });
    }
}
