/*
 * Holds shared string constants: token placeholders, reading-source labels, user-type names, a
 * block of short codes and an intent action. The class keeps no state, and its public constructor
 * does nothing.
 */
package com.zalvalor.freestate.helpers;

public class Constants {

    /**
     * Both token constants hold the same text, so a comparison against either one matches the same
     * stored value.
     */
    public static final String USER_TOKEN = "anonymous";
    public static final String USER_KEY_ANON_TOKEN = "anonymous";

    public static final String SOURCE_BLUETOOTH = "app_ble";
    /**
     * Both labels end in a space that is part of the value, so a comparison with the trimmed text
     * will not match.
     */
    public static final String BLUETOOTH_APP = "Bluetooth (App) ";
    public static final String MANUAL_APP = "Manual (App) ";

    public static final String USER_TYPE_HCP = "HCP";
    public static final String USER_TYPE_PATIENT = "Patient";

    /**
     * Thirty-five codes: seven two-letter prefixes, each followed by a digit from 1 to 5. For
     * example, prefix Fr with digit 3 gives "Fr3".
     */
    public static final String FR_1 = "Fr1";
    public static final String FR_2 = "Fr2";
    public static final String FR_3 = "Fr3";
    public static final String FR_4 = "Fr4";
    public static final String FR_5 = "Fr5";
    public static final String MO_1 = "Mo1";
    public static final String MO_2 = "Mo2";
    public static final String MO_3 = "Mo3";
    public static final String MO_4 = "Mo4";
    public static final String MO_5 = "Mo5";
    public static final String SA_1 = "Sa1";
    public static final String SA_2 = "Sa2";
    public static final String SA_3 = "Sa3";
    public static final String SA_4 = "Sa4";
    public static final String SA_5 = "Sa5";
    public static final String SU_1 = "Su1";
    public static final String SU_2 = "Su2";
    public static final String SU_3 = "Su3";
    public static final String SU_4 = "Su4";
    public static final String SU_5 = "Su5";
    public static final String TH_1 = "Th1";
    public static final String TH_2 = "Th2";
    public static final String TH_3 = "Th3";
    public static final String TH_4 = "Th4";
    public static final String TH_5 = "Th5";
    public static final String TU_1 = "Tu1";
    public static final String TU_2 = "Tu2";
    public static final String TU_3 = "Tu3";
    public static final String TU_4 = "Tu4";
    public static final String TU_5 = "Tu5";
    public static final String WE_1 = "We1";
    public static final String WE_2 = "We2";
    public static final String WE_3 = "We3";
    public static final String WE_4 = "We4";
    public static final String WE_5 = "We5";


    /**
     * The action string also ends with a space, so senders and receivers should both use this
     * constant rather than retype it.
     */
    public static final String INTENT_ACTION = "blood_pressure ";

    public Constants() {

    }

}
