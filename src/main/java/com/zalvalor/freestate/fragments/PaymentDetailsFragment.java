/*
 * Shows and edits a patient's subscription billing: a card/bank toggle, the stored payment source,
 * the plan status with cancel and re-enable actions, and its renewal or expiry date. onCreateView
 * draws the defaults and calls getSubscription. That stores the subscription and its default
 * source in dataSingleton, then calls handleCurrentSubscription, which fetches the plan and fills
 * the status area, and handleDefaultSource, which fills the card or bank panel through
 * updateViews. The continue button sets a didSelect flag and opens CardActivity or PlaidActivity.
 * On return, onStart reads the token from the singleton, sends it with a PUT, and fetches again to
 * redraw.
 */
package com.zalvalor.freestate.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.CardActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.PlaidActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.HCPModel;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDetailsFragment extends Fragment {

    /**
     * Root view from onCreateView; every view lookup in the async callbacks goes through it.
     */
    View _view;
    MainActivity parent;


    @Override
    public void onStart() {
        super.onStart();

        // onStart runs on first display as well as on return from the card or bank screen. The
        // flags set by the continue button limit sending to the return trip, and they are cleared
        // first so that a later onStart does not send again.
        if (didSelectCCPayment)
        {
            didSelectCCPayment = false;
            // The continue button nulls CCToken before launching the card screen, so a non-null
            // token here can only have been set since then.
            if (dataSingleton.getInstance().CCToken != null)
            {
                processCCPayment();
            }
        }
        else if (didSelectACHPayment)
        {
            didSelectACHPayment = false;
            if (!dataSingleton.getInstance().plaidId.isEmpty())
            {
                processAchPayment();
            }
        }
    }

    /**
     * Builds a JSON body with the card token id and use_plaid false, then passes
     * "subscription/<id>" to ARHTTPClient.put. If the JSON step throws, subID stays "" and the
     * path is just "subscription/". The indicator is hidden on both success and failure.
     */
    private void processCCPayment() {
        JSONObject params = new JSONObject();
        String subID = "";
        try {
            params.put("stripeToken", dataSingleton.getInstance().CCToken.getId());
            params.put("use_plaid", false);
            subID = dataSingleton.getInstance().currentSubcription.getString("id");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        ARHTTPClient.put("subscription/"+subID, params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp)
            {
                TinyDB tinydb = new TinyDB(parent);
                Log.w("rsp",rsp.toString());
                parent.hideIndicator();
                String rs = "";
                // A missing result key leaves rs empty, so no refresh follows.
                try {rs = rsp.getString("result");} catch (JSONException e) {
                    e.printStackTrace();
                }
                // Compared with equalsIgnoreCase, so "SUCCESS" also triggers the refetch that
                // redraws the screen.
                if (rs.equalsIgnoreCase("success")) {
                    try {
                        JSONObject subscription = rsp.getJSONObject("data");


                        getSubscription();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error)
            {
                parent.hideIndicator();
                parent.simpleDialog("Please try again later");
            }});
    }

    /**
     * Same flow as the card path, but the body carries the bank account id and token and sets
     * use_plaid to true.
     */
    private void processAchPayment() {
        JSONObject params = new JSONObject();
        String subID = "";
        try {
            params.put("plaidAccountId", dataSingleton.getInstance().plaidId);
            params.put("plaidToken", dataSingleton.getInstance().plaidToken);
            params.put("plaidToken", dataSingleton.getInstance().plaidToken);
            params.put("use_plaid", true);
            subID = dataSingleton.getInstance().currentSubcription.getString("id");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        ARHTTPClient.put("subscription/"+subID, params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp)
            {
                TinyDB tinydb = new TinyDB(parent);
                Log.w("rsp",rsp.toString());
                String rs = "";
                try {rs = rsp.getString("result");} catch (JSONException e) {
                    e.printStackTrace();
                }
                if (rs.equalsIgnoreCase("success")) {
                    try {
                        JSONObject subscription = rsp.getJSONObject("data");


                        getSubscription();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            // One overload handles a plain-text error body and the other a JSON error body; both
            // show the same retry dialog.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                parent.simpleDialog("Please try again later");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error)
            {
                parent.simpleDialog("Please try again later");
            }});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.fragment_payment_details, container, false);

        // The fragment must be hosted inside another fragment; its activity is reached through the
        // parent fragment and must be a MainActivity.
        parent = (MainActivity)getParentFragment().getActivity();

        cc = (Button) _view.findViewById(R.id.cc);
        bank = (Button) _view.findViewById(R.id.bank);

        cc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ccIsActiveView = true;
                updateViews();
            }
        });

        bank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ccIsActiveView = false;
                updateViews();
            }
        });

        // First draw uses the defaults (card tab, nothing on file), so "ADD DETAILS" shows until
        // the fetch returns.
        updateViews();
        // The fetch is asynchronous. The two handle calls below draw immediately from whatever the
        // singleton already holds, and they run again when the response arrives.
        getSubscription();

        _view.findViewById(R.id.cont).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The button is labelled "EDIT DETAILS" or "ADD DETAILS" by updateViews. The
                // selected tab decides which external screen opens and which flag onStart will act
                // on.
                if (ccIsActiveView)
                {
                    didSelectCCPayment = true;
                    didSelectACHPayment = false;
                    dataSingleton.getInstance().CCToken = null;
                    Intent intent = new Intent(getActivity(), CardActivity.class);
                    startActivity(intent);
                }
                else
                {
                    didSelectCCPayment = false;
                    didSelectACHPayment = true;
                    dataSingleton.getInstance().CCToken = null;
                    Intent intent = new Intent(getActivity(), PlaidActivity.class);
                    startActivity(intent);
                }
            }
        });

        handleCurrentSubscription();
        handleDefaultSource();

        return _view;
    }

    private void getBilling() {
    }

    /**
     * Sends "subscription?patient=<id>&with_customer=true" with ARHTTPClient.get. From the result
     * it takes the first element of data.subscription and that element's customer.default_source.
     * For example, an empty array makes getJSONObject(0) throw, leaving both singleton fields
     * null. handleCurrentSubscription then does nothing, and handleDefaultSource shows the card
     * tab with "ADD DETAILS".
     */
    private void getSubscription() {
        RequestParams params = new RequestParams();
        ARHTTPClient.get("subscription?patient="+ dataSingleton.getInstance().currentPatient.getId() + "&with_customer=true", params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                Log.w("rsp",response.toString());
                String rs = "";
                try {rs = response.getString("result");} catch (JSONException e) {
                    e.printStackTrace();
                }
                if (rs.equalsIgnoreCase("success")) {
                    // The source is reset before parsing so that a stale one never survives a
                    // failed parse.
                    dataSingleton.getInstance().currentSubscriptionSource = null;
                    try {
                        JSONArray subscription = response.getJSONObject("data").getJSONArray("subscription");
                        dataSingleton.getInstance().currentSubcription = subscription.getJSONObject(0);

                        dataSingleton.getInstance().currentSubscriptionSource = dataSingleton.getInstance().currentSubcription.getJSONObject("customer").getJSONObject("default_source");
                    } catch (JSONException e) {
                        // A subscription that was already assigned is also discarded here when it
                        // lacks customer.default_source.
                        dataSingleton.getInstance().currentSubcription = null;
                        e.printStackTrace();
                    }

                    handleCurrentSubscription();
                    handleDefaultSource();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response)
            {
                // Failure only reads hcpsArray into a local; the screen is left unchanged.
                ArrayList<HCPModel> hcps = dataSingleton.getInstance().hcpsArray;
            }});
    }

    /**
     * Starts from card tab and nothing on file, then picks a branch from the source's "object"
     * field. If it contains "bank_account", the bank tab is selected and the bank name and last4
     * are filled; anything else is treated as a card. If a field is missing partway through, the
     * flags already set remain and updateViews still runs.
     */
    private void handleDefaultSource() {
        hasBankOnFile = false;
        ccIsActiveView = true;
        hasCCOnFile = false;
        if (dataSingleton.getInstance().currentSubscriptionSource != null)
        {
            try {
                // contains rather than equals, so any object type naming bank_account takes the
                // bank branch.
                if (dataSingleton.getInstance().currentSubscriptionSource.getString("object").contains("bank_account"))
                {
                    hasBankOnFile = true;
                    hasCCOnFile = false;
                    ccIsActiveView = false;
                    ((TextView) _view.findViewById(R.id.bankname)).setText(dataSingleton.getInstance().currentSubscriptionSource.getString("bank_name"));
                    ((TextView) _view.findViewById(R.id.account)).setText("Account ending with " + dataSingleton.getInstance().currentSubscriptionSource.getString("last4"));

                }
                else
                {
                    hasBankOnFile = false;
                    hasCCOnFile = true;
                    ccIsActiveView = true;
                    ((TextView) _view.findViewById(R.id.ccnum)).setText("**** **** **** " + dataSingleton.getInstance().currentSubscriptionSource.getString("last4"));
                    ((TextView) _view.findViewById(R.id.ccdate)).setText(dataSingleton.getInstance().currentSubscriptionSource.getInt("exp_month")+"/"+dataSingleton.getInstance().currentSubscriptionSource.getInt("exp_year"));
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // Runs whether or not a source existed, so the panels and button label always match the
        // flags.
        updateViews();
    }

    /**
     * Nothing happens without a subscription. Otherwise the singleton's setSubStatus is called
     * before the plan fetch, so that currentStatus is set for handleCurrentSubscriptionPlan.
     */
    private void handleCurrentSubscription() {
        if (dataSingleton.getInstance().currentSubcription != null)
        {
            dataSingleton.getInstance().setSubStatus();
            try {
                getSubscriptionWithId(dataSingleton.getInstance().currentSubcription.getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Sends "subscription/<id>?with_plan=1"; data.subscription.plan is stored, or null if the path
     * is missing, and the status area is then drawn.
     */
    private void getSubscriptionWithId(String id) {
        RequestParams params = new RequestParams();
        ARHTTPClient.get("subscription/"+id + "?with_plan=1", params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                Log.w("rsp",response.toString());
                String rs = "";
                try {rs = response.getString("result");} catch (JSONException e) {
                    e.printStackTrace();
                }
                if (rs.equalsIgnoreCase("success")) {
                    try {
                        JSONObject plan = response.getJSONObject("data").getJSONObject("subscription").getJSONObject("plan");
                        dataSingleton.getInstance().currentSubcriptionPlan = plan;
                    } catch (JSONException e) {
                        dataSingleton.getInstance().currentSubcriptionPlan = null;
                        e.printStackTrace();
                    }
                    handleCurrentSubscriptionPlan();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response)
            {
                ArrayList<HCPModel> hcps = dataSingleton.getInstance().hcpsArray;
                // The indicator is hidden on failure only when hcpsArray is null.
                if (hcps == null)
                {
                    parent.hideIndicator();
                }
            }});
    }

    /**
     * Begins with the "Subscribe" label and a hidden price, then overrides them by currentStatus.
     * Active shows the uppercased stripe_plan, the price and CANCEL. Canceling shows RE-ENABLE.
     * Canceled shows RENEW but keeps the default click handler. The expiry line is written last
     * for every status.
     */
    private void handleCurrentSubscriptionPlan() {
        Log.w("plan", dataSingleton.getInstance().currentSubcriptionPlan.toString());

        ((TextView) _view.findViewById(R.id.price)).setVisibility(View.GONE);
        ((TextView) _view.findViewById(R.id.action)).setText("Subscribe");
        ((TextView) _view.findViewById(R.id.action)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The default action only sets a singleton flag; no request is sent from here.
                dataSingleton.getInstance().subscribingFromMyAccount = true;

            }
        });

        String dateStr = "", preStr = "";
        if (dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.active)
        {
            String amount = "";
            try {
                ((TextView) _view.findViewById(R.id.status)).setText(dataSingleton.getInstance().currentSubcription.getString("stripe_plan").toUpperCase());
                amount = dataSingleton.getInstance().currentSubcriptionPlan.getString("amount");
                // The amount is read as cents and truncated by the int cast, e.g. "1999" gives
                // 19.99 and then "$19".
                double ot = Double.parseDouble(amount) / 100;
                amount = "$" + (int)ot;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ((TextView) _view.findViewById(R.id.price)).setVisibility(View.VISIBLE);
            ((TextView) _view.findViewById(R.id.price)).setText(amount);

            ((TextView) _view.findViewById(R.id.action)).setText("CANCEL");
            ((TextView) _view.findViewById(R.id.action)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    cancelSubDialog();

                }
            });
            preStr = "Renews";
        }
        else if (dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.canceling)
        {
            preStr = "Expires";
            ((TextView) _view.findViewById(R.id.status)).setText("Expires");

            ((TextView) _view.findViewById(R.id.action)).setText("RE-ENABLE");
            ((TextView) _view.findViewById(R.id.action)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    renableSub();

                }
            });
        }
        else if (dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.canceled)
        {
            preStr = "Canceled";
            ((TextView) _view.findViewById(R.id.status)).setText("Canceled");
            ((TextView) _view.findViewById(R.id.action)).setText("RENEW");

        }

        try {

            // expires_at is a string of seconds since the epoch; it is multiplied by 1000 because
            // Date takes milliseconds.
            long secs = Long.parseLong(dataSingleton.getInstance().currentSubcription.getString("expires_at"));

            TimeZone timeZone = TimeZone.getDefault();
            // TimeZone.getTimeZone falls back to GMT for an unrecognised id.
            timeZone = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());
            Date date = new java.util.Date(secs*1000L);

            // "dd" pads the day to two digits, e.g. "05". The second pattern adds the full month
            // name, the year, 12-hour time with an AM/PM marker and the zone.
            SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd", Locale.US);
            sdf.setTimeZone(timeZone);
            String day = sdf.format(date);

            sdf = new SimpleDateFormat("MMMM yyyy hh:mma z", Locale.US);
            sdf.setTimeZone(timeZone);
            String formattedDate = sdf.format(date);

            dateStr = "on the "+day + " of " + formattedDate;

            // When no status branch matched, preStr is empty and the text begins with a space.
            dateStr = preStr + " " + dateStr;

            ((TextView) _view.findViewById(R.id.status2)).setText(dateStr);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends to "subscription/<id>/re-enable" through ARHTTPClient.post with the indicator shown.
     * On success it hides the indicator and refetches, whatever the result value is.
     */
    private void renableSub() {

        RequestParams params = new RequestParams();

        String subID = "";
        try {
            subID = dataSingleton.getInstance().currentSubcription.getString("id");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        parent.showIndicator();
        ARHTTPClient.post("subscription/"+subID + "/re-enable", params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                Log.w("rsp",response.toString());
                String rs = "";
                try {rs = response.getString("result");} catch (JSONException e) {
                    e.printStackTrace();
                }
                parent.hideIndicator();
                getSubscription();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response)
            {
                ArrayList<HCPModel> hcps = dataSingleton.getInstance().hcpsArray;
                if (hcps == null)
                {
                    parent.hideIndicator();
                }
            }});
    }

    /**
     * A title-less confirmation dialog; only the yes button leads to cancelSub.
     */
    private void cancelSubDialog() {
        // custom dialog
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog2);
        // set the custom dialog components - text and buttons
        TextView text = (TextView) dialog.findViewById(R.id.txt_dia);
        text.setText("ARE YOU SURE YOU WANT TO CANCEL YOUR SUBSCRIPTION?");
        Button dialogButton = (Button) dialog.findViewById(R.id.btn_no);
        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button dialogButton2 = (Button) dialog.findViewById(R.id.btn_yes);
        // if button is clicked, close the custom dialog and cancel the subscription
        dialogButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                cancelSub();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Attributes are copied from the dialog's own window so that only the width and height
        // change. They are applied after show, and after show the dialog also becomes dismissable
        // by back press.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Passes "subscription/<id>" to ARHTTPClient.delete. The refetch on success redraws the
     * status, e.g. switching the action from CANCEL to RE-ENABLE or RENEW, depending on the status
     * the singleton then reports.
     */
    private void cancelSub() {

        RequestParams params = new RequestParams();

        String subID = "";
        try {
            subID = dataSingleton.getInstance().currentSubcription.getString("id");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        parent.showIndicator();
        ARHTTPClient.delete("subscription/"+subID, params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                Log.w("rsp",response.toString());
                String rs = "";
                try {rs = response.getString("result");} catch (JSONException e) {
                    e.printStackTrace();
                }
                parent.hideIndicator();
                getSubscription();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response)
            {
                ArrayList<HCPModel> hcps = dataSingleton.getInstance().hcpsArray;
                if (hcps == null)
                {
                    parent.hideIndicator();
                }
            }});
    }

    /**
     * True selects the card panel. handleDefaultSource resets it on every draw to match the stored
     * source type.
     */
    boolean ccIsActiveView = true;

    /**
     * Set only by handleDefaultSource from the default source; at most one of the two is true.
     */
    boolean hasCCOnFile = false;
    boolean hasBankOnFile = false;

    /**
     * The inactive tab button is dimmed to 0.6 alpha. The selected method's panel is shown only
     * when that method is on file. The label reads "EDIT DETAILS" unless the selected method has
     * nothing on file, in which case it reads "ADD DETAILS".
     */
    void updateViews()
    {
        TextView button = (TextView) _view.findViewById(R.id.cont);
        button.setText("EDIT DETAILS");

        if (ccIsActiveView)
        {
            bank.setAlpha(0.6f);
            cc.setAlpha(1.0f);

            _view.findViewById(R.id.bankview).setVisibility(View.GONE);
            if (hasCCOnFile)
            {
                _view.findViewById(R.id.ccview).setVisibility(View.VISIBLE);

            }
            else
            {
                _view.findViewById(R.id.ccview).setVisibility(View.GONE);
                button.setText("ADD DETAILS");
            }


        }
        else
        {
            bank.setAlpha(1f);
            cc.setAlpha(0.6f);

            _view.findViewById(R.id.ccview).setVisibility(View.GONE);
            if (hasBankOnFile)
            {
                _view.findViewById(R.id.bankview).setVisibility(View.VISIBLE);

            }
            else
            {
                _view.findViewById(R.id.bankview).setVisibility(View.GONE);
                button.setText("ADD DETAILS");
            }
        }
    }

    Button cc, bank;

    /**
     * These flags live only in this fragment instance while the external screen is open; they are
     * not saved to a bundle.
     */
    boolean didSelectCCPayment = false, didSelectACHPayment = false;
}
