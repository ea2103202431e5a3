/*
 * Shows a form for creating or editing an unavailability entry for a chosen HCP and sends it to
 * the server. onCreateView binds the views and starts loading the HCP list through getHcps. In
 * edit mode it also fills the fields through setData. The selection dialog shows the shared hcps
 * list through Adapter, and picking a row sets hcpId. Each date picker opens a date spinner, then
 * a time dialog, and stores the result in startDate or endDate. Submit checks the four fields in
 * order, then shareHCPStatus sends a PUT (edit) or a POST (create); a "success" result closes the
 * screen by popping the back stack.
 */
package com.zalvalor.freestate.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.UnavailabilityData;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateUnavailabilityFragment extends Fragment {
    View view;
    MainActivity parent;

    /**
     * The same list instance is handed to every Adapter, and getHcps clears and refills it in
     * place, so a dialog that is already open sees new search results after notifyDataSetChanged.
     */
    ArrayList<JSONObject> hcps = new ArrayList<>();
    /**
     * Stays null until the selection dialog is first opened, which is why getHcps checks it before
     * notifying; each opening of the dialog replaces it with a new Adapter over the same hcps
     * list.
     */
    Adapter adapter;
    /**
     * hcpId comes from setData in edit mode or from a tapped list row, and both submit paths send
     * it as available_hcp_id; hcpName is only set by a row tap.
     */
    String hcpId, hcpName;
    int startTime = 0, endTime = 0;
    /**
     * Both default to the moment the fragment is built, and both pickers open on startDate's day.
     * postData sends these objects directly, while updateData re-parses the text fields instead.
     */
    Date startDate = new Date(), endDate = new Date();
    AppCompatTextView tvHCP, tvStartDate, tvEndDate;
    AppCompatEditText tvMessage;
    /**
     * Only the data constructor sets this, and shareHCPStatus uses it to choose between PUT and
     * POST.
     */
    boolean isEdit;
    UnavailabilityData unavailabilityData;

    public CreateUnavailabilityFragment() {
    }

    /**
     * Edit mode: setData later reads this object, and updateData uses its id in the PUT path, so
     * it must not be null when isEdit is true.
     */
    public CreateUnavailabilityFragment(UnavailabilityData data) {
        this.unavailabilityData = data;
        isEdit = true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_create_unavailability, container, false);
        // The cast requires a MainActivity host; the indicator, simpleDialog and back-stack calls
        // below all go through it.
        parent = ((MainActivity) getActivity());
        tvHCP = (AppCompatTextView) view.findViewById(R.id.tvHCP);
        tvMessage = (AppCompatEditText) view.findViewById(R.id.tvMessage);
        tvStartDate = (AppCompatTextView) view.findViewById(R.id.tvStartDate);
        tvEndDate = (AppCompatTextView) view.findViewById(R.id.tvEndDate);
        view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });
        view.findViewById(R.id.tvHCP).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHCPDialog();
            }
        });
        view.findViewById(R.id.tvStartDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDatePicker();
            }
        });
        view.findViewById(R.id.tvEndDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDatePicker();
            }
        });
        // The checks run in order: start date, end date, HCP, note. Only the first empty one gets
        // a message. The HCP check looks at the label text, not hcpId. In create mode the date
        // labels are only filled by the pickers, so the default startDate and endDate values can
        // never be sent unless a date was picked.
        view.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TextUtils.isEmpty(tvStartDate.getText().toString())){
                    parent.simpleDialog("Select start date");
                    return;
                }
                if(TextUtils.isEmpty(tvEndDate.getText().toString())){
                    parent.simpleDialog("Select end date");
                    return;
                }
                if(TextUtils.isEmpty(tvHCP.getText().toString())){
                    parent.simpleDialog("Please select HCP");
                    return;
                }
                if(TextUtils.isEmpty(tvMessage.getText().toString())){
                    parent.simpleDialog("Please enter note");
                    return;
                }
                shareHCPStatus();
            }
        });
        // The list is fetched up front with an empty search, so it is usually filled before the
        // user opens the dialog; while adapter is still null only the hcps list is updated.
        getHcps("");
        // This runs after the listeners are attached, and it overwrites the defaults with the
        // stored values.
        if (isEdit) {
            setData();
        }
        return view;
    }


    private void setData() {
        hcpId = unavailabilityData.getAvailableHcpId();
        tvHCP.setText(unavailabilityData.getAvailableHcpName());
        tvMessage.setText(unavailabilityData.getReason());

        TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentHCP.timezone);

        // The stored start and end values are whole seconds in decimal text, so they are scaled to
        // milliseconds: "60" becomes 60000 ms. Text that is not a number makes Long.parseLong
        // throw a NumberFormatException.
        startDate = new Date(Long.parseLong(unavailabilityData.getStartDate()) * 1000L);
        endDate = new Date(Long.parseLong(unavailabilityData.getEndDate()) * 1000L);

        // Stored times are shown in the current HCP's timezone; java.util.TimeZone falls back to
        // GMT for an ID it does not recognise. The picker callbacks format in the device's default
        // zone instead.
        SimpleDateFormat formatter = new SimpleDateFormat(GlobalMethods.DATE_FORMAT_MM_DD_YYYY_AA, Locale.US);
        formatter.setTimeZone(tz);
        tvStartDate.setText(formatter.format(startDate));
        tvEndDate.setText(formatter.format(endDate));

    }

    private void showHCPDialog() {
        final Dialog dialog = new Dialog(getActivity());
        // Window features must be requested before setContentView, or Android throws, so these
        // calls come first.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialog.setContentView(R.layout.activity_select_hcp);
        final View lytTop = dialog.findViewById(R.id.lytTop);
        final ListView listView = (ListView) dialog.findViewById(R.id.listView);
        ViewGroup headerView = (ViewGroup) getLayoutInflater().inflate(R.layout.list_dialog_share_video_select_hcp, listView, false);
        // Adding the search header as non-selectable puts it at list position 0, which shifts
        // every hcps entry down by one row.
        listView.addHeaderView(headerView, null, false);
        final EditText searchfield = (EditText) headerView.findViewById(R.id.searchfield);
        Button searchBtn = (Button) headerView.findViewById(R.id.btnSearch);
        ImageView closeBtn = (ImageView) headerView.findViewById(R.id.close);

        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent_1);
        lytTop.setBackgroundResource(R.color.transparent_2);
        // The adapter is created from the activity, and Adapter.getView relies on that when it
        // casts its context to Activity.
        adapter = new Adapter(getActivity(), R.layout.list_selecthcp_item, hcps);
        listView.setAdapter(adapter);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text made only of spaces passes the isEmpty test but trims to "", so it sends
                // the same empty search as a blank field.
                if (TextUtils.isEmpty(searchfield.getText().toString())) {
                    getHcps("");
                } else {
                    getHcps(searchfield.getText().toString().trim());

                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The minus one undoes the header offset: tapping the row at position 3 reads hcps
                // entry 2.
                JSONObject data = adapter.getItem(position - 1);
                try {
                    // If "name" is missing, hcpId has already changed but the label keeps its old
                    // text and the dialog stays open.
                    hcpId = data.getString("id");
                    hcpName = data.getString("name");
                    tvHCP.setText(data.getString("name"));
                    dialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        dialog.show();

    }

    private void getHcps(String text) {
        RequestParams params = new RequestParams();
        parent.showIndicator();
        // The search text is added to the path as given, together with the fixed my_practice_only
        // and searchable flags. The indicator is hidden on both success and failure.
        ARHTTPClient.get("hcp?search=" + text + "&my_practice_only=1&searchable=1", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());
                parent.hideIndicator();
                // If "result" is missing the value stays "", so the check below fails and the
                // current list is kept.
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (result.equalsIgnoreCase("success")) {
                    try {
                        JSONArray hcpArray = response.getJSONObject("data").getJSONArray("hcp");
                        // The list is cleared before the loop. A bad entry part way through leaves
                        // only the entries parsed before it, and the adapter is still notified.
                        hcps.clear();
                        for (int i = 0; i < hcpArray.length(); i++) {
                            hcps.add(hcpArray.getJSONObject(i));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
            }
        });
    }

    private void shareHCPStatus() {
        if (isEdit) {
            updateData();
        } else {
            postData();
        }
    }

    /**
     * Only reached when isEdit is true, so unavailabilityData is set. The body is a JSONObject,
     * and a failing put skips the request entirely.
     */
    private void updateData() {
        try {
            parent.showIndicator();
            JSONObject params = new JSONObject();
            params.put("hcp_id", dataSingleton.getInstance().currentHCP.id);
            params.put("available_hcp_id", hcpId);
            params.put("reason", tvMessage.getText().toString().trim());
            // The times go out as the fields show them: stored ones in the HCP's zone (setData),
            // picked ones as picked, which is how postData sends them.
            params.put("start_date", GlobalMethods.getTimeFormatFromDateFormat(tvStartDate.getText().toString(), GlobalMethods.DATE_FORMAT_MM_DD_YYYY_AA, GlobalMethods.DATE_FORMAT_YYYY_MM_DD_HH_AA));
            params.put("end_date", GlobalMethods.getTimeFormatFromDateFormat(tvEndDate.getText().toString(), GlobalMethods.DATE_FORMAT_MM_DD_YYYY_AA, GlobalMethods.DATE_FORMAT_YYYY_MM_DD_HH_AA));
            Log.e("==params2==", "===========params2=========" + params.toString());

            // The PUT targets the stored entry's id. On a non-success result no message is shown
            // and the screen stays open, but the indicator is still hidden.
            ARHTTPClient.put("hcp/unavailable/" + unavailabilityData.getId(), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e("==API_UNAVAILABLE==", "===========API_UNAVAILABLE=========" + response.toString());
                    String result = "";
                    try {
                        result = response.getString("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // On success the message appears first, then the back stack is popped, then
                    // the indicator is hidden.
                    if (result.equalsIgnoreCase("success")) {
                        parent.simpleDialog("status updated successfully");
                        parent.getSupportFragmentManager().popBackStack();
                    }
                    parent.hideIndicator();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    parent.hideIndicator();
                }
            });

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike updateData, this sends form parameters, and the dates come from the Date fields set
     * by the pickers rather than from the label text.
     */
    private void postData() {
        parent.showIndicator();
        RequestParams params = new RequestParams();
        params.put("hcp_id", dataSingleton.getInstance().currentHCP.id);
        params.put("available_hcp_id", hcpId);
        params.put("reason", tvMessage.getText().toString().trim());
        params.put("start_date", GlobalMethods.getTimeFormatFromDate(startDate, GlobalMethods.DATE_FORMAT_YYYY_MM_DD_HH_AA));
        params.put("end_date", GlobalMethods.getTimeFormatFromDate(endDate, GlobalMethods.DATE_FORMAT_YYYY_MM_DD_HH_AA));
        Log.e("==params2==", "===========params2=========" + params.toString());
        ARHTTPClient.post("hcp/unavailable", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("==API_UNAVAILABLE==", "===========API_UNAVAILABLE=========" + response.toString());
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The handling here is the same as in updateData: only a "success" result shows
                // the message and leaves the screen.
                if (result.equalsIgnoreCase("success")) {
                    parent.simpleDialog("status updated successfully");
                    parent.getSupportFragmentManager().popBackStack();
                }
                parent.hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
            }
        });
    }

    private void startDatePicker() {
        // The picker opens on startDate's day, and minC1, taken at the current time, keeps earlier
        // days from being chosen.
        Calendar c1 = Calendar.getInstance();
        c1.setTime(startDate);
        Calendar minC1 = Calendar.getInstance();

        new SpinnerDatePickerDialogBuilder()
                .context(parent)
                .callback(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                        // c starts at the current time, and only the year, month and day are
                        // replaced. So the time dialog opens at the current hour and minute, and
                        // seconds and milliseconds stay those of the moment of the tap.
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, selectedYear);
                        c.set(Calendar.MONTH, selectedMonth);
                        c.set(Calendar.DAY_OF_MONTH, selectedDay);

                        int hour = c.get(Calendar.HOUR_OF_DAY);
                        int minute = c.get(Calendar.MINUTE);

                        // The final argument true makes the time dialog use a 24-hour view.
                        TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                                c.set(Calendar.HOUR_OF_DAY, selectedHour);
                                c.set(Calendar.MINUTE, selectedMinute);

                                // The date is stored before formatting, so the field and the label
                                // always show the same time, in the device's zone.
                                startDate = c.getTime();
                                SimpleDateFormat formatter = new SimpleDateFormat(GlobalMethods.DATE_FORMAT_MM_DD_YYYY_AA, Locale.US);
                                tvStartDate.setText(formatter.format(startDate));
                            }
                        }, hour, minute, true);//Yes 24 hour time
                        mTimePicker.setTitle("Select Time");
                        mTimePicker.show();
                    }


                })
                .minDate(minC1.get(Calendar.YEAR), minC1.get(Calendar.MONTH), minC1.get(Calendar.DAY_OF_MONTH))
                .defaultDate(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH))
                .spinnerTheme(R.style.DatePickerSpinner)
                .dialogTheme(R.style.DatePickerSpinner)
                .build()
                .show();
    }


    private void endDatePicker() {
        // The end picker also opens on startDate's day, while its lower limit is today rather than
        // the start date.
        Calendar c1 = Calendar.getInstance();
        c1.setTime(startDate);
        Calendar minC1 = Calendar.getInstance();

        new SpinnerDatePickerDialogBuilder()
                .context(parent)
                .callback(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                        // This c1 is local to the callback and hides the outer one, which only
                        // supplies the default date.
                        Calendar c1 = Calendar.getInstance();
                        c1.set(Calendar.YEAR, selectedYear);
                        c1.set(Calendar.MONTH, selectedMonth);
                        c1.set(Calendar.DAY_OF_MONTH, selectedDay);

                        // Same as the start picker: the time dialog opens at the current hour and
                        // minute, and the seconds and milliseconds of the tap are kept.
                        int hour = c1.get(Calendar.HOUR_OF_DAY);
                        int minute = c1.get(Calendar.MINUTE);

                        TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                                c1.set(Calendar.HOUR_OF_DAY, selectedHour);
                                c1.set(Calendar.MINUTE, selectedMinute);
                                SimpleDateFormat formatter = new SimpleDateFormat(GlobalMethods.DATE_FORMAT_MM_DD_YYYY_AA, Locale.US);
                                endDate = c1.getTime();
                                tvEndDate.setText(formatter.format(endDate));
                            }
                        }, hour, minute, true);//Yes 24 hour time
                        mTimePicker.setTitle("Select Time");
                        mTimePicker.show();
                    }
                })
                .minDate(minC1.get(Calendar.YEAR), minC1.get(Calendar.MONTH), minC1.get(Calendar.DAY_OF_MONTH))
                .defaultDate(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH))
                .spinnerTheme(R.style.DatePickerSpinner)
                .dialogTheme(R.style.DatePickerSpinner)
                .build()
                .show();
    }

    /**
     * Each row shows an entry's name and a coloured status circle. data is the same list as hcps,
     * passed in at construction.
     */
    public class Adapter extends ArrayAdapter<JSONObject> {
        Context context;
        int layoutResourceId;
        ArrayList<JSONObject> data = null;
        ImageLoader imageLoader;

        public Adapter(Context context, int layoutResourceId, ArrayList<JSONObject> data) {
            super(context, layoutResourceId, data);
            imageLoader = ImageLoader.getInstance();
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row from list_selecthcp_item, the same layout passed in at
            // construction.
            JSONObject hcp = data.get(position);
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.list_selecthcp_item, parent, false);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            View circle = convertView.findViewById(R.id.circle);
            try {
                String name = hcp.getString("name");
                // "available" in any letter case gets the online circle, and any other value gets
                // the offline one. If "name" or "availability" is missing, the exception skips
                // both steps, and the row keeps its layout defaults.
                String availability = hcp.getString("availability");
                if (availability.equalsIgnoreCase("available")) {
                    circle.setBackgroundResource(R.drawable.circleonline);
                } else {
                    circle.setBackgroundResource(R.drawable.circleoffline);

                }
                title.setText(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }
}
