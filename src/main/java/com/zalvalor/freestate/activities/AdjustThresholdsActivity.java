/*
 * Shows and edits the systolic, diastolic and heart-rate limits for the patient whose id arrives
 * in the "userid" intent extra. onCreate starts a GET for the current limits and calls setData at
 * once, so the six fields start empty and the save button is wired even before the reply. When the
 * reply succeeds, its nested threshold object replaces the bloodPressureThreshold field and
 * setData runs again to fill the fields. Saving checks every range and ordering rule, gathers all
 * messages, and posts the six integers only when none fail. A successful post shows a dialog whose
 * OK button closes the screen.
 */
package com.zalvalor.freestate.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdjustThresholdsActivity extends BaseActivity {

    /**
     * Starts as an empty object, so the first setData call finds no keys and leaves the fields
     * blank until the GET reply replaces it.
     */
    JSONObject bloodPressureThreshold = new JSONObject();
    String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust_thresholds);
        TextView title = findViewById(R.id.title);
        title.setText("Adjust Thresholds");

        // Used both as the query value for the GET and as patient_id in the POST.
        userId = getIntent().getStringExtra("userid");

        // The request is asynchronous, so setData below runs before any reply and shows blank
        // fields.
        getThresholds();
        setData();

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    /**
     * Reads the stored limits for userId and, only when the reply's result field equals "success"
     * in any case, stores data.blood_pressure_threshold and refreshes the fields. A reply without
     * result leaves status empty, so nothing changes.
     */
    private void getThresholds() {
        String URL = "vitals/blood-pressure/threshold?patient=" +userId;

        RequestParams params = new RequestParams();
        ARHTTPClient.get(URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());
                String status = "";
                try {
                    status = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (status.equalsIgnoreCase("success")) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        bloodPressureThreshold = data.getJSONObject("blood_pressure_threshold");

                        // Runs again here so the fields show the values just fetched.
                        setData();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // called when request fails

            }
        });

    }

    /**
     * Copies the six limits from bloodPressureThreshold into the text views, then attaches the
     * save handler to the action button. The first failing getString skips the rest of the setText
     * calls, so on an empty object no field is touched. Each call replaces the button's listener,
     * so only the latest handler fires.
     */
    private void setData() {
        TextView systolicmin = (TextView) findViewById(R.id.systolicmin);
        TextView diastolicmin = (TextView) findViewById(R.id.diastolicmin);
        TextView hrmin = (TextView) findViewById(R.id.hrmin);
        TextView systolicmax = (TextView) findViewById(R.id.systolicmax);
        TextView diastolicmax = (TextView) findViewById(R.id.diastolicmax);
        TextView hrmax = (TextView) findViewById(R.id.hrmax);
        String minSystolic = "";
        String maxSystolic = "";
        String minDiastolic = "";
        String maxDiastolic = "";
        String minHr = "";
        String maxHr = "";
        // All six reads happen before any setText, so a missing key leaves every field unchanged
        // rather than half filled.
        try {
            minSystolic = bloodPressureThreshold.getString("min_systolic");
            minDiastolic = bloodPressureThreshold.getString("min_diastolic");
            minHr = bloodPressureThreshold.getString("min_heart_rate");
            maxSystolic = bloodPressureThreshold.getString("max_systolic");
            maxDiastolic = bloodPressureThreshold.getString("max_diastolic");
            maxHr = bloodPressureThreshold.getString("max_heart_rate");
            systolicmin.setText(minSystolic);
            systolicmax.setText(maxSystolic);
            diastolicmin.setText(minDiastolic);
            diastolicmax.setText(maxDiastolic);
            hrmin.setText(minHr);
            hrmax.setText(maxHr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String minSys = systolicmin.getText().toString();
                String minDia = diastolicmin.getText().toString();
                String minHeartRate = hrmin.getText().toString();

                String maxSys = systolicmax.getText().toString();
                String maxDia = diastolicmax.getText().toString();
                String maxHeartRate = hrmax.getText().toString();

                // Blank fields are reported together before any parsing, so parseInt below only
                // sees non-empty text.
                if (minSys.isEmpty() || minDia.isEmpty() || minHeartRate.isEmpty() || maxSys.isEmpty() || maxDia.isEmpty() || maxHeartRate.isEmpty()) {
                    simpleDialog("Please fill in all fields before continuing.");
                } else {
                    int minS = Integer.parseInt(minSys);
                    int maxS = Integer.parseInt(maxSys);
                    int minD = Integer.parseInt(minDia);
                    int maxD = Integer.parseInt(maxDia);
                    int minHr = Integer.parseInt(minHeartRate);
                    int maxHr = Integer.parseInt(maxHeartRate);
                    // Every check adds its message instead of returning early, so one dialog lists
                    // all problems at once.
                    List<String> errors = new ArrayList<>();
                    // Ranges are inclusive: 70 and 120 both pass. For example, min 80 and max 75
                    // passes this check, then fails the max range below (75 < 90) and the ordering
                    // check (80 >= 75), giving two messages.
                    if (minS < 70 || minS > 120) {
                        errors.add("Systolic Min needs to be between 70 to 120 mmHg.");
                    }
                    if (maxS < 90 || maxS > 220) {
                        errors.add("Systolic Max needs to be between 90 to 220 mmHg.");
                    }
                    // Equal values also fail, so the min must be strictly below the max.
                    if (minS >= maxS) {
                        errors.add("Systolic Min must be less than the Max Systolic field.");
                    } else if (maxS < minS) {
                        errors.add("Systolic Max must be less than the Min Systolic field.");
                    }

                    // Diastolic min accepts 30 to 70, max 50 to 120. For example, 65 and 60 pass
                    // both ranges but fail the ordering check.
                    if (minD < 30 || minD > 70) {
                        errors.add("Diastolic Min needs to be between 30 to 70 mmHg.");
                    }
                    if (maxD < 50 || maxD > 120) {
                        errors.add("Diastolic Max needs to be between 50 to 120 mmHg.");
                    }
                    if (minD >= maxD) {
                        errors.add("Diastolic Min must be less than the Max Diastolic field.");
                    } else if (maxD < minD) {
                        errors.add("Diastolic Max must be less than the Min Diastolic field.");
                    }

                    // Heart-rate min accepts 30 to 100 and max 100 to 220, so 100 fits both, yet
                    // the pair 100 and 100 still fails the ordering check.
                    if (minHr < 30 || minHr > 100) {
                        errors.add("Heart Rate Min needs to be between 30 to 100 BPM.");
                    }
                    if (maxHr < 100 || maxHr > 220) {
                        errors.add("Heart Rate Max needs to be between 100 to 220 BPM.");
                    }
                    if (minHr >= maxHr) {
                        errors.add("Heart Rate Min must be less than the Max Heart Rate field.");
                    } else if (maxHr < minHr) {
                        errors.add("Heart Rate Max must be less than the Min Heart Rate field.");
                    }

                    // The POST goes out only when every check above passes.
                    if (errors.isEmpty()) {
                        String paramURL = "vitals/blood-pressure/threshold";

                        RequestParams params = new RequestParams();
                        // Values are re-parsed from the strings rather than taken from the checked
                        // ints, which yields the same numbers.
                        params.put("patient_id", userId);
                        params.put("min_systolic", Integer.parseInt(minSys));
                        params.put("max_systolic", Integer.parseInt(maxSys));
                        params.put("min_diastolic", Integer.parseInt(minDia));
                        params.put("max_diastolic", Integer.parseInt(maxDia));
                        params.put("min_heart_rate", Integer.parseInt(minHeartRate));
                        params.put("max_heart_rate", Integer.parseInt(maxHeartRate));

                        // Hidden again in onSuccess and onFailure.
                        showIndicator();
                        ARHTTPClient.post(paramURL, params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                hideIndicator();
                                String status = "";
                                try {
                                    status = response.getString("result");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Any result other than "success", including a missing one, shows
                                // the server's error text and leaves the screen open.
                                if (!status.equalsIgnoreCase("success")) {
                                    simpleDialog(Global.getErrorString(response));
                                    return;
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(AdjustThresholdsActivity.this);
                                builder.setMessage("Thresholds Adjusted.")
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                finish();
                                            }
                                        });
                                final AlertDialog alert = builder.create();
                                alert.show();
                                // The message view is looked up only after show(), when the
                                // dialog's layout exists.
                                TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                                if (messageText != null)
                                    messageText.setGravity(Gravity.CENTER);
                                alert.getButton(DialogInterface.BUTTON_NEGATIVE)
                                        .setTextColor(getResources().getColor(R.color.black));
                                alert.getButton(DialogInterface.BUTTON_POSITIVE)
                                        .setTextColor(getResources().getColor(R.color.black));
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                // called when request fails
                                hideIndicator();
                                simpleDialog(Global.getErrorString(errorResponse));
                            }
                        });
                    } else {
                        // Each message goes on its own line of a single dialog.
                        simpleDialog(TextUtils.join("\n", errors));
                    }
                }


            }
        });
    }

}
