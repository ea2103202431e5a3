// Stand-in for the spinnerdatepicker library's DatePicker: the view argument of
// DatePickerDialog.OnDateSetListener; the picking itself is done by Android's dialog; see README.
package com.tsongkha.spinnerdatepicker;

/**
 * Passed to OnDateSetListener.onDateSet. The app reads the date from the listener's arguments,
 * never from this object, so it carries nothing.
 */
public class DatePicker {

    DatePicker() {
    }
}
