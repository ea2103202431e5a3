/*
 * Presents a grid of 35 checkboxes, five for each weekday from Monday to Sunday, and mirrors their
 * checked state into the shared CustomizeFilterFragment.dayList as short codes such as "Mo1" or
 * "Su5". onCreateView inflates the layout, and initViews looks up each box and registers this
 * fragment as its change listener. onCheckedChanged maps the box's id to its code and adds the
 * code to dayList or removes it. Every onResume unchecks all the boxes and then empties dayList,
 * so a selection never survives a pause and resume.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DayFilterFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DayFilterFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Logcat tag built from the fully qualified class name in upper case, giving
     * COM.ZALVALOR.FREESTATE.FRAGMENTS.DAYFILTERFRAGMENT.
     */
    private String TAG = DayFilterFragment.class.getName().toUpperCase();

    /**
     * One field per checkbox: two letters give the weekday and the digit 1 to 5 separates that
     * day's five boxes. Each box needs an id in fragment_day_filter_view, a case in
     * onCheckedChanged and a line in refreshViews.
     */
    private CheckBox cbMo1, cbMo2, cbMo3, cbMo4, cbMo5;
    private CheckBox cbTu1, cbTu2, cbTu3, cbTu4, cbTu5;
    private CheckBox cbWe1, cbWe2, cbWe3, cbWe4, cbWe5;
    private CheckBox cbTh1, cbTh2, cbTh3, cbTh4, cbTh5;
    private CheckBox cbFr1, cbFr2, cbFr3, cbFr4, cbFr5;
    private CheckBox cbSa1, cbSa2, cbSa3, cbSa4, cbSa5;
    private CheckBox cbSu1, cbSu2, cbSu3, cbSu4, cbSu5;

    public DayFilterFragment() {
        // Required empty public constructor
    }

    public static DayFilterFragment newInstance() {
        return new DayFilterFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must fill the fields before the view is returned, because onResume later calls
        // refreshViews on every field and would hit a null otherwise.
        View view = inflater.inflate(R.layout.fragment_day_filter_view, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        // findViewById returns null when the layout lacks an id, and the listener call below would
        // then throw, so the layout must contain all 35 ids.
        cbMo1 = (CheckBox) view.findViewById(R.id.cbMo1);
        cbMo2 = (CheckBox) view.findViewById(R.id.cbMo2);
        cbMo3 = (CheckBox) view.findViewById(R.id.cbMo3);
        cbMo4 = (CheckBox) view.findViewById(R.id.cbMo4);
        cbMo5 = (CheckBox) view.findViewById(R.id.cbMo5);
        // Registering the fragment itself sends every box through the single switch in
        // onCheckedChanged. The listeners are set only after the lookups for the day succeed.
        cbMo1.setOnCheckedChangeListener(this);
        cbMo2.setOnCheckedChangeListener(this);
        cbMo3.setOnCheckedChangeListener(this);
        cbMo4.setOnCheckedChangeListener(this);
        cbMo5.setOnCheckedChangeListener(this);

        cbTu1 = (CheckBox) view.findViewById(R.id.cbTu1);
        cbTu2 = (CheckBox) view.findViewById(R.id.cbTu2);
        cbTu3 = (CheckBox) view.findViewById(R.id.cbTu3);
        cbTu4 = (CheckBox) view.findViewById(R.id.cbTu4);
        cbTu5 = (CheckBox) view.findViewById(R.id.cbTu5);
        cbTu1.setOnCheckedChangeListener(this);
        cbTu2.setOnCheckedChangeListener(this);
        cbTu3.setOnCheckedChangeListener(this);
        cbTu4.setOnCheckedChangeListener(this);
        cbTu5.setOnCheckedChangeListener(this);

        cbWe1 = (CheckBox) view.findViewById(R.id.cbWe1);
        cbWe2 = (CheckBox) view.findViewById(R.id.cbWe2);
        cbWe3 = (CheckBox) view.findViewById(R.id.cbWe3);
        cbWe4 = (CheckBox) view.findViewById(R.id.cbWe4);
        cbWe5 = (CheckBox) view.findViewById(R.id.cbWe5);
        cbWe1.setOnCheckedChangeListener(this);
        cbWe2.setOnCheckedChangeListener(this);
        cbWe3.setOnCheckedChangeListener(this);
        cbWe4.setOnCheckedChangeListener(this);
        cbWe5.setOnCheckedChangeListener(this);

        cbTh1 = (CheckBox) view.findViewById(R.id.cbTh1);
        cbTh2 = (CheckBox) view.findViewById(R.id.cbTh2);
        cbTh3 = (CheckBox) view.findViewById(R.id.cbTh3);
        cbTh4 = (CheckBox) view.findViewById(R.id.cbTh4);
        cbTh5 = (CheckBox) view.findViewById(R.id.cbTh5);
        cbTh1.setOnCheckedChangeListener(this);
        cbTh2.setOnCheckedChangeListener(this);
        cbTh3.setOnCheckedChangeListener(this);
        cbTh4.setOnCheckedChangeListener(this);
        cbTh5.setOnCheckedChangeListener(this);

        cbFr1 = (CheckBox) view.findViewById(R.id.cbFr1);
        cbFr2 = (CheckBox) view.findViewById(R.id.cbFr2);
        cbFr3 = (CheckBox) view.findViewById(R.id.cbFr3);
        cbFr4 = (CheckBox) view.findViewById(R.id.cbFr4);
        cbFr5 = (CheckBox) view.findViewById(R.id.cbFr5);
        cbFr1.setOnCheckedChangeListener(this);
        cbFr2.setOnCheckedChangeListener(this);
        cbFr3.setOnCheckedChangeListener(this);
        cbFr4.setOnCheckedChangeListener(this);
        cbFr5.setOnCheckedChangeListener(this);

        cbSa1 = (CheckBox) view.findViewById(R.id.cbSa1);
        cbSa2 = (CheckBox) view.findViewById(R.id.cbSa2);
        cbSa3 = (CheckBox) view.findViewById(R.id.cbSa3);
        cbSa4 = (CheckBox) view.findViewById(R.id.cbSa4);
        cbSa5 = (CheckBox) view.findViewById(R.id.cbSa5);
        cbSa1.setOnCheckedChangeListener(this);
        cbSa2.setOnCheckedChangeListener(this);
        cbSa3.setOnCheckedChangeListener(this);
        cbSa4.setOnCheckedChangeListener(this);
        cbSa5.setOnCheckedChangeListener(this);

        cbSu1 = (CheckBox) view.findViewById(R.id.cbSu1);
        cbSu2 = (CheckBox) view.findViewById(R.id.cbSu2);
        cbSu3 = (CheckBox) view.findViewById(R.id.cbSu3);
        cbSu4 = (CheckBox) view.findViewById(R.id.cbSu4);
        cbSu5 = (CheckBox) view.findViewById(R.id.cbSu5);
        cbSu1.setOnCheckedChangeListener(this);
        cbSu2.setOnCheckedChangeListener(this);
        cbSu3.setOnCheckedChangeListener(this);
        cbSu4.setOnCheckedChangeListener(this);
        // Sunday is bound last, but the binding order does not matter because each box reports its
        // own id to onCheckedChanged.
        cbSu5.setOnCheckedChangeListener(this);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Dispatches on the view id, and each case turns the id into its code. For example,
        // ticking cbTu3 calls addToDayArraylist("Tu3") and clearing it calls
        // removeFromDayArrayList("Tu3"). An id that matches no case falls through and changes
        // nothing.
        switch (buttonView.getId()) {
            // Cases are ordered alphabetically by weekday (Fr, Mo, Sa, Su, Th, Tu, We) rather than
            // by week order. The order has no effect on behavior.
            case R.id.cbFr1:
                if (isChecked) {
                    addToDayArraylist("Fr1");
                } else {
                    removeFromDayArrayList("Fr1");
                }
                break;
            case R.id.cbFr2:
                if (isChecked) {
                    addToDayArraylist("Fr2");
                } else {
                    removeFromDayArrayList("Fr2");
                }
                break;
            case R.id.cbFr3:
                if (isChecked) {
                    addToDayArraylist("Fr3");
                } else {
                    removeFromDayArrayList("Fr3");
                }
                break;
            case R.id.cbFr4:
                if (isChecked) {
                    addToDayArraylist("Fr4");
                } else {
                    removeFromDayArrayList("Fr4");
                }
                break;
            case R.id.cbFr5:
                if (isChecked) {
                    addToDayArraylist("Fr5");
                } else {
                    removeFromDayArrayList("Fr5");
                }
                break;
            // Monday's five cases follow the same pattern as the other days: the weekday pair plus
            // the box digit, so cbMo2 maps to "Mo2".
            case R.id.cbMo1:
                if (isChecked) {
                    addToDayArraylist("Mo1");

                } else {
                    removeFromDayArrayList("Mo1");
                }
                break;
            case R.id.cbMo2:
                if (isChecked) {
                    addToDayArraylist("Mo2");

                } else {
                    removeFromDayArrayList("Mo2");
                }
                break;
            case R.id.cbMo3:
                if (isChecked) {
                    addToDayArraylist("Mo3");
                } else {
                    removeFromDayArrayList("Mo3");
                }
                break;
            case R.id.cbMo4:
                if (isChecked) {
                    addToDayArraylist("Mo4");

                } else {
                    removeFromDayArrayList("Mo4");
                }
                break;
            case R.id.cbMo5:
                if (isChecked) {
                    addToDayArraylist("Mo5");

                } else {
                    removeFromDayArrayList("Mo5");
                }
                break;
            // The literal in the add branch must equal the one in the remove branch of the same
            // case, or a ticked code would stay in dayList after the box is cleared.
            case R.id.cbSa1:
                if (isChecked) {
                    addToDayArraylist("Sa1");
                } else {
                    removeFromDayArrayList("Sa1");
                }
                break;
            case R.id.cbSa2:
                if (isChecked) {
                    addToDayArraylist("Sa2");
                } else {
                    removeFromDayArrayList("Sa2");
                }
                break;
            case R.id.cbSa3:
                if (isChecked) {
                    addToDayArraylist("Sa3");
                } else {
                    removeFromDayArrayList("Sa3");
                }
                break;
            case R.id.cbSa4:
                if (isChecked) {
                    addToDayArraylist("Sa4");
                } else {
                    removeFromDayArrayList("Sa4");
                }
                break;
            case R.id.cbSa5:
                if (isChecked) {
                    addToDayArraylist("Sa5");
                } else {
                    removeFromDayArrayList("Sa5");
                }
                break;
            // The listener fires only when a box's state actually changes, so each tick adds its
            // code once and each untick removes one occurrence.
            case R.id.cbSu1:
                if (isChecked) {
                    addToDayArraylist("Su1");
                } else {
                    removeFromDayArrayList("Su1");
                }
                break;
            case R.id.cbSu2:
                if (isChecked) {
                    addToDayArraylist("Su2");
                } else {
                    removeFromDayArrayList("Su2");
                }
                break;
            case R.id.cbSu3:
                if (isChecked) {
                    addToDayArraylist("Su3");
                } else {
                    removeFromDayArrayList("Su3");
                }
                break;
            case R.id.cbSu4:
                if (isChecked) {
                    addToDayArraylist("Su4");
                } else {
                    removeFromDayArrayList("Su4");
                }
                break;
            case R.id.cbSu5:
                if (isChecked) {
                    addToDayArraylist("Su5");
                } else {
                    removeFromDayArrayList("Su5");
                }
                break;
            case R.id.cbTh1:
                if (isChecked) {
                    addToDayArraylist("Th1");
                } else {
                    removeFromDayArrayList("Th1");
                }
                break;
            case R.id.cbTh2:
                if (isChecked) {
                    addToDayArraylist("Th2");
                } else {
                    removeFromDayArrayList("Th2");
                }
                break;
            case R.id.cbTh3:
                if (isChecked) {
                    addToDayArraylist("Th3");
                } else {
                    removeFromDayArrayList("Th3");
                }
                break;
            case R.id.cbTh4:
                if (isChecked) {
                    addToDayArraylist("Th4");
                } else {
                    removeFromDayArrayList("Th4");
                }
                break;
            case R.id.cbTh5:
                if (isChecked) {
                    addToDayArraylist("Th5");
                } else {
                    removeFromDayArrayList("Th5");
                }
                break;
            case R.id.cbTu1:
                if (isChecked) {
                    addToDayArraylist("Tu1");
                } else {
                    removeFromDayArrayList("Tu1");
                }
                break;
            case R.id.cbTu2:
                if (isChecked) {
                    addToDayArraylist("Tu2");
                } else {
                    removeFromDayArrayList("Tu2");
                }
                break;
            case R.id.cbTu3:
                if (isChecked) {
                    addToDayArraylist("Tu3");
                } else {
                    removeFromDayArrayList("Tu3");
                }
                break;
            case R.id.cbTu4:
                if (isChecked) {
                    addToDayArraylist("Tu4");
                } else {
                    removeFromDayArrayList("Tu4");
                }
                break;
            case R.id.cbTu5:
                if (isChecked) {
                    addToDayArraylist("Tu5");
                } else {
                    removeFromDayArrayList("Tu5");
                }
                break;
            // Last group of cases. A new box would need its own case with a new code here, plus a
            // binding in initViews and a reset in refreshViews.
            case R.id.cbWe1:
                if (isChecked) {
                    addToDayArraylist("We1");
                } else {
                    removeFromDayArrayList("We1");
                }
                break;
            case R.id.cbWe2:
                if (isChecked) {
                    addToDayArraylist("We2");
                } else {
                    removeFromDayArrayList("We2");
                }
                break;
            case R.id.cbWe3:
                if (isChecked) {
                    addToDayArraylist("We3");
                } else {
                    removeFromDayArrayList("We3");
                }
                break;
            case R.id.cbWe4:
                if (isChecked) {
                    addToDayArraylist("We4");
                } else {
                    removeFromDayArrayList("We4");
                }
                break;
            case R.id.cbWe5:
                if (isChecked) {
                    addToDayArraylist("We5");
                } else {
                    removeFromDayArrayList("We5");
                }
                break;

        }
    }

    /**
     * Removes one occurrence of the code from dayList. When the list is already empty it does
     * nothing and logs nothing. It is called for user unticks and also for the unchecks that
     * refreshViews makes during onResume.
     */
    private void removeFromDayArrayList(String day) {
        if (CustomizeFilterFragment.dayList.size() > 0) {
            CustomizeFilterFragment.dayList.remove(day);
            Log.d(TAG, "--------dayList Element size" + CustomizeFilterFragment.dayList.size());
        }
    }

    /**
     * Appends the code without a contains check, so dayList stays free of duplicates only while
     * each code is added once per tick. Logs the new size afterwards.
     */
    private void addToDayArraylist(String day) {
        CustomizeFilterFragment.dayList.add(day);
        Log.d(TAG, "--------dayList Element size" + CustomizeFilterFragment.dayList.size());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the size before the reset at error level, next to the matching log after the clear.
        Log.e(TAG, "-------- onResume Before dayList Element size ------" + CustomizeFilterFragment.dayList.size());
        // refreshViews must come first. Unchecking a ticked box fires onCheckedChanged, which
        // removes that box's code, and the clear that follows then empties whatever remains in the
        // shared list, including codes that no box here added.
        refreshViews();
        CustomizeFilterFragment.dayList.clear();
        Log.e(TAG, "-------- onResume After dayList Element size ------" + CustomizeFilterFragment.dayList.size());

    }

    /**
     * Sets all 35 boxes to unchecked. CompoundButton notifies the listener only for boxes whose
     * state actually changes, so boxes that are already clear trigger no removal.
     */
    private void refreshViews() {
        cbMo1.setChecked(false);
        cbMo2.setChecked(false);
        cbMo3.setChecked(false);
        cbMo4.setChecked(false);
        cbMo5.setChecked(false);
        cbTu1.setChecked(false);
        cbTu2.setChecked(false);
        cbTu3.setChecked(false);
        cbTu4.setChecked(false);
        cbTu5.setChecked(false);
        cbWe1.setChecked(false);
        cbWe2.setChecked(false);
        cbWe3.setChecked(false);
        cbWe4.setChecked(false);
        cbWe5.setChecked(false);
        cbTh1.setChecked(false);
        cbTh2.setChecked(false);
        cbTh3.setChecked(false);
        cbTh4.setChecked(false);
        cbTh5.setChecked(false);
        cbFr1.setChecked(false);
        cbFr2.setChecked(false);
        cbFr3.setChecked(false);
        cbFr4.setChecked(false);
        cbFr5.setChecked(false);
        cbSa1.setChecked(false);
        cbSa2.setChecked(false);
        cbSa3.setChecked(false);
        cbSa4.setChecked(false);
        cbSa5.setChecked(false);
        cbSu1.setChecked(false);
        cbSu2.setChecked(false);
        cbSu3.setChecked(false);
        cbSu4.setChecked(false);
        // Sunday's boxes are reset last, which leaves every box clear before onResume empties
        // dayList.
        cbSu5.setChecked(false);
    }

}
