// Stand-in for the spinnerdatepicker library's DatePickerDialog: shows Android's
// android.app.DatePickerDialog and reports the picked date to the app's listener; see README.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;

import java.util.Calendar;

/**
 * Wraps the platform dialog built by SpinnerDatePickerDialogBuilder. On "set" the listener gets
 * the year, the zero-based month and the day, exactly as the platform picker reports them.
 */
public class DatePickerDialog {

    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final android.app.DatePickerDialog dialog;

    DatePickerDialog(Context context, int theme, final OnDateSetListener callback, Calendar start,
                     Calendar minDate, Calendar maxDate) {
        dialog = new android.app.DatePickerDialog(context, theme,
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(android.widget.DatePicker view, int year, int month, int dayOfMonth) {
                        if (callback != null) {
                            callback.onDateSet(new DatePicker(), year, month, dayOfMonth);
                        }
                    }
                },
                start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        if (minDate != null) {
            dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
        }
        if (maxDate != null) {
            dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        }
    }

    public void show() {
        dialog.show();
    }
}
