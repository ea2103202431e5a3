/*
 * Serializable holder for one reading: systolic, diastolic and pulse values as ints, plus a source
 * label, a boxed timestamp and a reading name, each with a plain getter and setter.
 */
package com.zalvalor.freestate.helpers;

import java.io.Serializable;

public class BluetoothInputData implements Serializable {

    private int sysValue;
    private int diaValue;
    private int pulseValue;
    private String source;
    /**
     * A boxed Long, so it stays null until set, whereas the int fields default to 0.
     */
    private Long date;
    private String readingName;

    public int getSysValue() {
        return sysValue;
    }

    public void setSysValue(int sysValue) {
        this.sysValue = sysValue;
    }

    public int getDiaValue() {
        return diaValue;
    }

    public void setDiaValue(int diaValue) {
        this.diaValue = diaValue;
    }

    public int getPulseValue() {
        return pulseValue;
    }

    public void setPulseValue(int pulseValue) {
        this.pulseValue = pulseValue;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public String getReadingName() {
        return readingName;
    }

    public void setReadingName(String readingName) {
        this.readingName = readingName;
    }
}
