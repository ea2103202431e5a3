/*
 * Hosts the appointment flow in one container, starting at an intro screen or, when a JSON "data"
 * extra is present, at a confirmation screen for editing that appointment. Edit mode loads the
 * appointment's date, hcp, type and the appointment itself into the shared dataSingleton before
 * the confirmation fragment is shown, so it can read them. The replace methods swap fragments and
 * record the current one in mFragment.
 */
package com.zalvalor.freestate.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.fragments.AppointmentsIntroFragment;
import com.zalvalor.freestate.fragments.ConfirmAppointmentFragment;
import com.zalvalor.freestate.models.HCPModel;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentsActivity extends BaseActivity {

    /**
     * Last fragment passed to either replace method.
     */
    public Fragment mFragment;

    public boolean isEditingAppointment = false;

    public boolean checkSlot = false;
    public boolean editingLoaded = false;

    JSONObject appointment = new JSONObject();

    public String editingAppointmentId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointments);

        String data = getIntent().getStringExtra("data");
        // Only a non-empty extra selects edit mode; an absent or empty one opens the intro
        // fragment.
        if (data != null && !data.isEmpty()) {
            try {
                this.appointment = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Set even when parsing failed, in which case the appointment stays an empty object.
            isEditingAppointment = true;
            dataSingleton.getInstance().appointmentsSelectedSlotEdited = null;

            Date startdate = new Date();
            String hcp = "";
            String type = "";
            try {
                Long timestamp = this.appointment.getLong("date_time");
                // date_time is in seconds and Date takes milliseconds, so 1700 becomes 1,700,000
                // ms.
                startdate = new Date(timestamp * 1000);
                hcp = this.appointment.getJSONObject("hcp").toString();
                type = this.appointment.getString("type");
                editingAppointmentId = this.appointment.getString("id");
                // Copies the time under "start" so the object stored as the selected slot carries
                // it under that key too.
                this.appointment.put("start", this.appointment.getLong("date_time"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If the hcp read failed, hcp is still an empty string and Gson returns null, so the
            // selected hcp becomes null.
            HCPModel hcpModel = new Gson().fromJson(hcp, HCPModel.class);
            dataSingleton.getInstance().appointmentsSelectedDate = startdate;
            dataSingleton.getInstance().appointmentsSelectedHcp = hcpModel;
            dataSingleton.getInstance().appointmentsSelectedSlots = null;
            dataSingleton.getInstance().appointmentsSelectedSlot = this.appointment;

            boolean virtual = type.equalsIgnoreCase("virtual");
            dataSingleton.getInstance().appointmentsIsVirtual = virtual;
            // No back stack entry, so pressing back does not return to an empty container.
            replaceFragmentNoBackstack(new ConfirmAppointmentFragment());
        } else {
            replaceFragmentNoBackstack(new AppointmentsIntroFragment());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses prog, when it was created, before the activity is gone.
        if (prog != null) {
            prog.dismiss();
        }
    }

    public void replaceFragmentNoBackstack(Fragment fragment) {
        mFragment = fragment;
        // Replace current Fragment with newFragment
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.container, fragment);
        // Apply changes
        trans.commit();
    }

    public void replaceFragmentAddBackstack(Fragment fragment) {
        mFragment = fragment;
        // Replace current Fragment with newFragment
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.container, fragment);
        // Lets back undo this replace and show the previous fragment.
        trans.addToBackStack(null);
        // Apply changes
        trans.commit();
    }

    public void popToRoot() {
        // A null name with the inclusive flag pops every entry, back to the fragment placed
        // without a back stack entry.
        getSupportFragmentManager().popBackStack (null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
