/*
 * Fetches the current patient's subscription invoices and lists them by date, description and
 * amount. getBilling sends the request. On a success result it keeps each invoice whose total is
 * above zero or whose first line's plan id is facility, replaces invoices and calls setData, which
 * binds a new Adapter. The Adapter reads the same fields again for each row. parent is taken from
 * the parent fragment's activity, so this fragment has to sit inside another fragment hosted by
 * MainActivity.
 */
package com.zalvalor.freestate.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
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

public class BillingInfoFragment extends Fragment {

    View _view;
    MainActivity parent;
    Adapter adapter;
    ArrayList<JSONObject> invoices = new ArrayList<JSONObject>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_billing_info, container, false);

        parent = (MainActivity)getParentFragment().getActivity();

        getBilling();

        return _view;
    }

    private void getBilling() {

        RequestParams rp = new RequestParams();

        // The patient id goes into the query string of the path itself; rp stays empty.
        ARHTTPClient.get("subscription/invoices?patient=" + dataSingleton.getInstance().currentPatient.getId(), rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // Logs the whole response body at warning level under the tag "rsp".
                Log.w("rsp", response.toString());

                // result stays "" when the field is missing, so the check below fails and the list
                // is left unchanged. The match ignores case.
                String result = "";

                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                if (result.equalsIgnoreCase("success")) {

                    JSONObject data = null;

                    try {
                        data = response.getJSONObject("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONArray invoicesArr = null;
                    try {
                        invoicesArr = data.getJSONArray("invoices");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    ArrayList<JSONObject> invoicesCopy = new ArrayList<JSONObject>();

                    for (int i = 0; i < invoicesArr.length(); i++) {

                        JSONObject innerObjInvoice = null;
                        try {
                            innerObjInvoice = invoicesArr.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // linesArr starts empty. When lines or its data is missing,
                        // getJSONObject(0) below throws, innerObjLinesInvoice stays null and
                        // all_plan_id stays "".
                        JSONArray linesArr = new JSONArray();

                        try {
                            JSONObject linesInvoice = innerObjInvoice.getJSONObject("lines");
                            linesArr = linesInvoice.getJSONArray("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        JSONObject innerObjLinesInvoice = null;
                        try {
                            // Only the first line item decides the plan id used by the filter.
                            innerObjLinesInvoice = linesArr.getJSONObject(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String all_plan_id = "";
                        JSONObject planLinesInvoice;
                        if (innerObjLinesInvoice != null) {
                            try {
                                planLinesInvoice = innerObjLinesInvoice.getJSONObject("plan");
                                all_plan_id = planLinesInvoice.getString("id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // total is in cents. A missing total stays 0, so that invoice is kept only
                        // if its plan is facility.
                        Double invoiceTotal = 0d;
                        try {
                            invoiceTotal = innerObjInvoice.getDouble("total");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Double rootPrice = invoiceTotal / 100d;

                        // Worked cases: a total of 2599 gives 25.99 and is kept. A total of 0 on
                        // plan "Facility" is kept, since the match ignores case. A total of 0 on
                        // any other plan is dropped, and so is a negative total.
                        if (rootPrice > 0 || all_plan_id.equalsIgnoreCase("facility"))
                            invoicesCopy.add(innerObjInvoice);
                    }

                    // The list is replaced by the one filtered from this response, then bound
                    // again.
                    invoices = invoicesCopy;

                    setData();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                // On failure the only action is hiding the indicator, and only when hcpsArray is
                // null; the list is left as it was.
                if (dataSingleton.getInstance().hcpsArray == null)
                    parent.hideIndicator();
            }
        });
    }

    private void setData() {

        // list_appointments_item is only handed to super; getView inflates list_billing_item, so
        // rows use that layout.
        adapter = new Adapter(parent, R.layout.list_appointments_item, invoices);
        ListView listView = (ListView) _view.findViewById(R.id.listview);
        listView.setAdapter(adapter);
    }

    public class Adapter extends ArrayAdapter<JSONObject> {

        Context context;
        int LayoutResourceId;
        ArrayList<JSONObject> data = null;

        public Adapter(Context context, int LayoutResourceId,
                       ArrayList<JSONObject> data) {

            super(context, LayoutResourceId, data);

            this.context = context;
            this.LayoutResourceId = LayoutResourceId;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            JSONObject invoice = data.get(position);

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            View row = inflater.inflate(R.layout.list_billing_item, parent, false);

            // Rows alternate colours: positions 0 and 2 are white, positions 1 and 3 are light
            // gray.
            if (position % 2 != 0)
                row.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#F0F0F0"));
            else
                row.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#ffffff"));

            TextView field1 = (TextView) row.findViewById(R.id.field1);
            TextView field2 = (TextView) row.findViewById(R.id.field2);
            TextView field3 = (TextView) row.findViewById(R.id.field3);

            // These are the same lines and plan steps as the filter in getBilling, repeated
            // because the adapter holds only the raw invoice objects.
            String all_plan_id = "";
            JSONArray linesArr = new JSONArray();
            try {
                JSONObject linesInvoice = invoice.getJSONObject("lines");
                linesArr = linesInvoice.getJSONArray("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject innerObjLinesInvoice = null;
            try {
                innerObjLinesInvoice = linesArr.getJSONObject(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject planLinesInvoice;
            if (innerObjLinesInvoice != null) {
                try {
                    planLinesInvoice = innerObjLinesInvoice.getJSONObject("plan");
                    all_plan_id = planLinesInvoice.getString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Double invoiceTotal =0d;
            try {
                invoiceTotal = invoice.getDouble("total");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Double rootPrice = invoiceTotal / 100d;

            // A total of 2599 shows as "$25.99". String.format with no locale uses the device's
            // default locale for the decimal mark.
            field3.setText("$"+String.format( "%.2f", rootPrice));

            // The invoice date is in seconds since the epoch and is turned into milliseconds
            // below.
            Long ut = null;
            try {
                ut = invoice.getLong("date");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            TimeZone tz = TimeZone.getDefault();
            // The default zone is replaced by the patient's zone, so dates follow the patient's
            // calendar in the same way the slot times do.
            tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());

            Date date = new Date(ut * 1000L); // *1000 is to convert seconds to milliseconds
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy", Locale.US);
            sdf.setTimeZone(tz);
            field1.setText(sdf.format(date));

            // The description prefers the plan's statement_descriptor and falls back to the line's
            // description when that is empty or missing. With no line item it stays "".
            String invoiceDes = "";
            if (innerObjLinesInvoice != null) {

                try {
                    planLinesInvoice = innerObjLinesInvoice.getJSONObject("plan");
                    invoiceDes = planLinesInvoice.getString("statement_descriptor");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (invoiceDes.isEmpty()) {
                    try {
                        invoiceDes = innerObjLinesInvoice.getString("description");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            field2.setText(invoiceDes);

            return row;
        }
    }
}
