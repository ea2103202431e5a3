/*
 * Formatting helpers that share pattern strings and format in US locale. Each builds a new
 * SimpleDateFormat per call and, on any exception, prints the trace and returns the input as text
 * instead of throwing.
 */
package com.zalvalor.freestate.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GlobalMethods {

    public static String DATE_FORMAT_MMMM_DD_YYYY_AA = "MMMM dd, yyyy hh:mm aa";
    public static String DATE_FORMAT_MM_DD_YYYY_AA = "MM/dd/yyyy hh:mm aa";
    public static String DATE_FORMAT_AA = "HH:mm";


    public static String DATE_FORMAT_YYYY_MM_DD = "yyyy-MM-dd";
    public static String DATE_FORMAT_MM_DD_YYYY = "MM/dd/yyyy";


    public static String DATE_FORMAT_YYYY_MM_DD_HH_AA = "yyyy-MM-dd HH:mm";

    public static String getTimeFormatFromTime(String time, String format) {
        try {
            // Input is epoch seconds, scaled by 1000 to milliseconds: "90" becomes 90000 ms, a
            // minute and a half past the epoch, shown in the default time zone.
            Long timestamp = Long.parseLong(time);
            Date date = new Date(timestamp * 1000L);
            SimpleDateFormat jdf = new SimpleDateFormat(format, Locale.US);
            return jdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return time;
        }
    }



    public static String getTimeFormatFromDate(Date timestamp, String format) {
        try {
            Date date = new Date(timestamp.getTime());
            SimpleDateFormat jdf = new SimpleDateFormat(format, Locale.US);
            jdf.format(date);
            return jdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            // A null Date throws on getTime and yields the string "null".
            return timestamp + "";
        }
    }


    public static String getTimeFormatFromDateFormat(String timestamp,String sourceFormat, String toFormat) {
        try {
            // Text must match sourceFormat; going from DATE_FORMAT_YYYY_MM_DD to
            // DATE_FORMAT_MM_DD_YYYY only reorders fields, and a mismatch returns the input
            // unchanged.
            Date date = new SimpleDateFormat(sourceFormat, Locale.US).parse(timestamp);
            SimpleDateFormat jdf = new SimpleDateFormat(toFormat, Locale.US);
            return jdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return timestamp + "";
        }
    }



}
