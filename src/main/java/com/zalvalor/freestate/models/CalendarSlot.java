/*
 * Mutable calendar cell holding a date string and two flags, defaulting to empty and unset.
 */
package com.zalvalor.freestate.models;

public class CalendarSlot {
    public String dateAsString;
    public boolean isSelected;
    public boolean isAllItem;

    public CalendarSlot() {
        this.dateAsString = "";
        this.isSelected = false;
        this.isAllItem = false;
    }
}
