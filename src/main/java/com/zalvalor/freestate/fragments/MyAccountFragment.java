/*
 * Shows the current patient's profile from dataSingleton and offers edit, change-password and
 * logout actions. onCreateView fills the fields straight away from the cached patient. onStart and
 * pull-to-refresh both call getUserData, which fetches the patient with its HCPs, replaces
 * dataSingleton.currentPatient, saves the raw JSON in TinyDB under "patient" and calls setData
 * again. setData may in turn call getAvatar, which asks the server for the avatar file's URL,
 * stores it as profileImage and redraws the avatar view. The shared loading indicator is shown and
 * hidden only while dataSingleton.hcpsArray is null.
 */
package com.zalvalor.freestate.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.Patient;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAccountFragment extends MenuFragment {
    ListView listView;
    ArrayList<JSONObject> data = new ArrayList<JSONObject>();
    SwipeRefreshLayout swipeRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inherited view field is assigned before anything else, because setData,
        // downloadImage and the button lookups all read it.
        view = inflater.inflate(R.layout.fragment_my_account, container, false);
        baseInit("", CURRENT_SECTION.ACCOUNT);

        view.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutPrompt();
            }
        });
        view.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.replaceFragmentAddBackstack(new AccountEditFragment());
            }
        });
        view.findViewById(R.id.change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.replaceFragmentAddBackstack(new ChangePasswordFragment());
            }
        });
        view.findViewById(R.id.account).setVisibility(View.GONE);

        loadImage(((ImageView) view.findViewById(R.id.avatar)));

        setupViews();

        // Draws the cached patient first, so the screen has content before the network refresh in
        // onStart returns.
        setData();


        swipeRefresh = view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getUserData();
            }
        });
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Posting defers getUserData to a later turn of the main message loop, after onStart has
        // returned.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                getUserData();
            }
        });
    }

    void setData() {
        // setData also runs from network callbacks; without this guard, getResources would throw
        // once the fragment is no longer attached.
        if (!isAdded()) return;


        ((TextView) view.findViewById(R.id.gender)).setText(dataSingleton.getInstance().currentPatient.getSex());

        ((TextView) view.findViewById(R.id.dob)).setText(dataSingleton.getInstance().currentPatient.getDateOfBirth());

        ((TextView) view.findViewById(R.id.phone)).setText(dataSingleton.getInstance().currentPatient.getPhone());

        ((TextView) view.findViewById(R.id.address1)).setText(dataSingleton.getInstance().currentPatient.getAddressLine1());

        ((TextView) view.findViewById(R.id.address2)).setText(dataSingleton.getInstance().currentPatient.getAddressLine2());

        ((TextView) view.findViewById(R.id.city)).setText(dataSingleton.getInstance().currentPatient.getCity());


        // The state code becomes a readable name through two parallel arrays: if state_codes[i]
        // matches, ignoring case, state_names[i] is shown. With no match, the raw value stays. The
        // loop does not stop early, so the last match wins.
        String state = dataSingleton.getInstance().currentPatient.getState();

        String codes[] = getResources().getStringArray(R.array.state_codes);
        String values[] = getResources().getStringArray(R.array.state_names);
        int i = 0;
        for (String code : codes) {
            if (code.equalsIgnoreCase(state)) {
                state = values[i];
            }
            i++;
        }
        ((TextView) view.findViewById(R.id.zip)).setText(dataSingleton.getInstance().currentPatient.getZip());

        ((TextView) view.findViewById(R.id.country)).setText(dataSingleton.getInstance().currentPatient.getCountry());

        // The state is shown only for "united states" (any case); every other country shows "Not
        // Applicable".
        if (dataSingleton.getInstance().currentPatient.getCountry().equalsIgnoreCase("united states"))
            ((TextView) view.findViewById(R.id.state)).setText(state);
        else
            ((TextView) view.findViewById(R.id.state)).setText("Not Applicable");


        // Same lookup over the timezones JSON array of {id, label} entries. A malformed entry is
        // skipped because its JSONException is caught inside the loop, and the raw timezone is
        // kept if nothing matches.
        String timezone = dataSingleton.getInstance().currentPatient.getTimezone();
        int index = 0;
        while (index < dataSingleton.getInstance().timezones.length()) {
            try {
                JSONObject jo = dataSingleton.getInstance().timezones.getJSONObject(index);
                String tzId = jo.getString("id");
                String tzLabel = jo.getString("label");
                if (timezone.equalsIgnoreCase(tzId)) {
                    timezone = tzLabel;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            index++;
        }
        ((TextView) view.findViewById(R.id.timezone)).setText(timezone);

        String id = dataSingleton.getInstance().currentPatient.getAvatar();
        // The avatar request is skipped when the patient has no avatar id, or an empty one.
        if (id != null && (!id.isEmpty())) getAvatar(id);
    }


    private void getAvatar(String id) {
        RequestParams params = new RequestParams();

        // The reply is used only when its "result" is "success"; then data.url holds the image
        // address.
        ARHTTPClient.get("file/" + id + "/download", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TinyDB tinydb = new TinyDB(parent);

                // Hides the indicator under the same condition getUserData uses to show it.
                if (dataSingleton.getInstance().hcpsArray == null) {
                    parent.hideIndicator();

                }
                if (result.equalsIgnoreCase("success")) {

                    try {
                        JSONObject data = response.getJSONObject("data");

                        String imgUrl = data.getString("url");
                        downloadImage(imgUrl);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (dataSingleton.getInstance().hcpsArray == null) {
                    parent.hideIndicator();

                }
            }

        });
    }

    private void logoutPrompt() {
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog2);
        ((TextView) dialog.findViewById(R.id.txt_dia)).setText("ARE YOU SURE YOU WANT TO LOG OUT?");

        ((Button) dialog.findViewById(R.id.btn_no)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ((Button) dialog.findViewById(R.id.btn_yes)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out blanks the stored token, disconnects the Ably connection, clears the
                // back stack to the root and opens onboarding without a back-stack entry, so Back
                // cannot return to the account screen.
                dialog.dismiss();

                TinyDB tinydb = new TinyDB(parent);
                tinydb.putString("token", "");
                dataSingleton.getInstance().disconnectAbly();
                parent.popToRoot();
                parent.replaceFragmentNoBackstack(new OnboardingIntroFragment());

            }
        });
        // Copies the dialog window's current attributes and widens it to the full screen width;
        // the attributes are applied after show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;


        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);
    }


    private void setupViews() {


    }

    /**
     * Nothing is fetched here. The URL is stored in dataSingleton.profileImage, and the inherited
     * loadImage is then called on the avatar view.
     */
    private void downloadImage(final String url) {
        dataSingleton.getInstance().profileImage = url;
        loadImage(((ImageView) view.findViewById(R.id.avatar)));
    }

    View header, footer;

    private void getUserData() {
        RequestParams params = new RequestParams();

        // The indicator is shown only while hcpsArray is null, so refreshes after it is set stay
        // silent apart from the swipe spinner.
        if (dataSingleton.getInstance().hcpsArray == null) {
            parent.showIndicator();

        }
        ARHTTPClient.get("patient/" + dataSingleton.getInstance().currentPatient.getId() + "?with_hcps=true", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The swipe spinner is stopped whatever the result says, including a missing or
                // failed "result".
                if (null != swipeRefresh && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                TinyDB tinydb = new TinyDB(parent);

                if (dataSingleton.getInstance().hcpsArray == null) {
                    parent.hideIndicator();

                }
                if (result.equalsIgnoreCase("success")) {

                    try {
                        JSONObject data = response.getJSONObject("data");

                        Gson gson = new Gson();
                        // The patient JSON is parsed with Gson into the shared currentPatient and
                        // also saved as a raw string under "patient". setData then redraws every
                        // field from the new object.
                        Patient patient = gson.fromJson(data.getJSONObject("patient").toString(), Patient.class);
                        dataSingleton.getInstance().currentPatient = patient;
                        tinydb.putString("patient", data.getJSONObject("patient").toString());
                        setData();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (dataSingleton.getInstance().hcpsArray == null) {
                    parent.hideIndicator();

                }
                // On failure the cached patient stays on screen; only the indicator and spinner
                // are cleared.
                if (null != swipeRefresh && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }

        });
    }


}
