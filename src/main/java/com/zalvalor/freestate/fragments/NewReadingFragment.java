/*
 * Shows one reading passed in as a JSON string under the "readings" argument: systolic, diastolic,
 * heart rate, tag, arm, body position, source, notes and time. initView finds the views, parses
 * the argument and fills the fields. calculateTime then turns the reading's seconds timestamp into
 * a date and time in the current HCP's timezone. The back arrow pops the host's back stack, but
 * that listener is only set when arguments are present.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.BluetoothInputData;
import com.zalvalor.freestate.singleton.dataSingleton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the details of a single reading passed in the "readings" argument.
 */
public class NewReadingFragment extends Fragment {
    private ImageView head_back;
    private TextView tvPageTitle;
    TextView tvSysValue,tvDiaValue,tvHearRate;
    TextView tvReadingName, tvTag, tvArm, tvPosition;
    TextView tvDate, tvTime;
    Button btnSave;
    MainActivity parent;
    EditText edNote;
    String source = null,measuredArmValue = null ,bodyPositionValue = null;
    BluetoothInputData inputData;
    private String TAG = NewReadingFragment.class.getName().toUpperCase();

    public NewReadingFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method for this fragment.
     *
     * @return A new instance of fragment NewReadingFragment.
     */
    public static NewReadingFragment newInstance() {
        // Returns a fragment with no arguments. The caller must set a bundle with "readings"
        // before it is shown, or the fields stay as the layout defines them and the back arrow
        // does nothing.
        return new NewReadingFragment();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_new_reading_view,  container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        // The host activity must be a MainActivity, or this cast throws.
        parent = (MainActivity) getActivity();

        head_back = (ImageView) view.findViewById(R.id.head_back);
        head_back.setVisibility(View.VISIBLE);
        edNote = (EditText) view.findViewById(R.id.edNote);
        tvSysValue = (TextView) view.findViewById(R.id.tvSysValue);
        tvDiaValue = (TextView) view.findViewById(R.id.tvDiaValue);
        tvHearRate = (TextView) view.findViewById(R.id.tvHeartRate);
        tvDate = (TextView) view.findViewById(R.id.tvDate);
        tvTime = (TextView) view.findViewById(R.id.tvTime);
        tvReadingName = (TextView) view.findViewById(R.id.tvReadingName);
        tvTag = (TextView) view.findViewById(R.id.tvTag);
        tvArm = (TextView) view.findViewById(R.id.tvArm);
        tvPosition = (TextView) view.findViewById(R.id.tvPosition);
        btnSave = (Button) view.findViewById(R.id.btnSave);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            try {
                // The readings string is parsed as a JSONObject. Numbers are read as strings,
                // converted to int and printed back, so "0120" is shown as "120".
                JSONObject mjsonObject = new JSONObject(bundle.getString("readings"));
                Log.d("NewReadings","sys value " +Integer.parseInt(mjsonObject.getString("systolic")));
                tvSysValue.setText(""+Integer.parseInt(mjsonObject.getString("systolic")));
                tvDiaValue.setText(""+Integer.parseInt(mjsonObject.getString("diastolic")));
                tvHearRate.setText(""+Integer.parseInt(mjsonObject.getString("heart_rate")));

               // An empty tags value is shown as "None". A missing key throws JSONException, which
               // skips every field after it, including notes and time.
               if(mjsonObject.getString("tags").equalsIgnoreCase("")){
                  tvTag.setText("None");
                   }
               else{
                  tvTag.setText(mjsonObject.getString("tags"));
                   }
                if(mjsonObject.getString("measured_arm").equalsIgnoreCase("")){
                    tvArm.setText("None");
                }
                else{
                    tvArm.setText(mjsonObject.getString("measured_arm"));
                }
                if(mjsonObject.getString("body_position").equalsIgnoreCase("")){
                    tvPosition.setText("None");
                }
                else{
                    tvPosition.setText(mjsonObject.getString("body_position"));
                }
                // Any source other than "app" (checked case-insensitively) is labelled Bluetooth.
                if(mjsonObject.getString("source").equalsIgnoreCase("app")){
                    tvReadingName.setText("Manual (App) ");
                }
                else{
                    tvReadingName.setText("Bluetooth (App) ");
                }
                edNote.setText(mjsonObject.getString("notes"));
                // date_time is read as a long count of seconds. calculateTime converts it to
                // milliseconds.
                calculateTime(mjsonObject.getLong("date_time"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            // Set inside the bundle check, so without arguments the back arrow has no action.
            head_back.setOnClickListener(v ->
                    parent.getSupportFragmentManager().popBackStack());
        }
    }

    /**
     * Multiplies the seconds by 1000 and formats "MMM d" and 24-hour "HH:mm" in the HCP's
     * timezone. For example, 90 seconds after midnight in that zone shows as "00:01". It needs
     * dataSingleton's currentHCP to be set.
     */
    private void calculateTime(Long date_time) {
        TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentHCP.timezone);
        Date dt;

        SimpleDateFormat sdfDate,sdfTime;
        dt = new Date(date_time*1000);
        sdfDate= new SimpleDateFormat("MMM d",Locale.US);
        sdfTime = new SimpleDateFormat("HH:mm",Locale.US);
        sdfDate.setTimeZone(tz);
        sdfTime.setTimeZone(tz);

        String d = sdfDate.format(dt);
        String t = sdfTime.format(dt);

        tvDate.setText(d);
        tvTime.setText(t);


    }


}
