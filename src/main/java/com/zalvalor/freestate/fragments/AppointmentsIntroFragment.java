/*
 * Entry screen of the appointment flow. Back closes the whole activity. Each of the two type
 * buttons clears the earlier booking choices in dataSingleton and then pushes
 * AppointmentCalendarFragment, passing false from the in-person button and true from the virtual
 * one.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.AppointmentsActivity;
import com.zalvalor.freestate.singleton.dataSingleton;

public class AppointmentsIntroFragment extends Fragment {

    View _view;
    AppointmentsActivity parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _view = inflater.inflate(R.layout.fragment_appointments_intro, container, false);

        parent = (AppointmentsActivity)getActivity();

        _view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish closes AppointmentsActivity itself instead of popping a fragment.
                parent.finish();
            }
        });

        _view.findViewById(R.id.inperson).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The date, provider and slots are nulled, and appointmentDates is emptied, so the
                // calendar and later screens start without choices left from an earlier pass.
                // AppointmentSlotFragment's setupSlots returns early when the slots are null.
                dataSingleton.getInstance().appointmentsSelectedDate = null;
                dataSingleton.getInstance().appointmentsSelectedHcp = null;
                dataSingleton.getInstance().appointmentsSelectedSlots = null;

                dataSingleton.getInstance().appointmentDates.clear();

                parent.replaceFragmentAddBackstack(new AppointmentCalendarFragment(false));
            }
        });

        _view.findViewById(R.id.virtual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This is the same reset as the in-person button; only the flag passed to the
                // calendar differs.
                dataSingleton.getInstance().appointmentsSelectedDate = null;
                dataSingleton.getInstance().appointmentsSelectedHcp = null;
                dataSingleton.getInstance().appointmentsSelectedSlots = null;

                dataSingleton.getInstance().appointmentDates.clear();

                parent.replaceFragmentAddBackstack(new AppointmentCalendarFragment(true));
            }
        });

        return _view;
    }
}
