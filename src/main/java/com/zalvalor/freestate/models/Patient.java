/*
 * Gson fills the private fields from the matching JSON keys of a decoded patient body. The class
 * exposes them through getters only, with no setters, so an instance holds exactly what the server
 * sent. Every field, including the id and the date of birth, is a String, and no field is checked
 * or converted on the way in.
 */
package com.zalvalor.freestate.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "data.patient" object of patient/<id>. Keys absent from the JSON leave their fields null.
 */
public class Patient {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * Kept in the server's format, which may include a country code and spaces, e.g. "+1 410 555
     * 0201".
     */
    @SerializedName("phone")
    @Expose
    private String phone;
    @SerializedName("sex")
    @Expose
    private String sex;
    /**
     * "yyyy-MM-dd".
     */
    @SerializedName("date_of_birth")
    @Expose
    private String dateOfBirth;
    /**
     * A file id, fetched through file/<id>/download.
     */
    @SerializedName("avatar")
    @Expose
    private String avatar;
    @SerializedName("address_line_1")
    @Expose
    private String addressLine1;
    @SerializedName("address_line_2")
    @Expose
    private String addressLine2;
    @SerializedName("city")
    @Expose
    private String city;
    /**
     * A state code, or "na" outside the United States.
     */
    @SerializedName("state")
    @Expose
    private String state;
    @SerializedName("zip")
    @Expose
    private String zip;
    @SerializedName("country")
    @Expose
    private String country;
    /**
     * A time zone id, e.g. "America/New_York".
     */
    @SerializedName("timezone")
    @Expose
    private String timezone;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getSex() {
        return sex;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getCity() {
        return city;
    }

    /**
     * Returns the stored code, e.g. "MD"; showing a name such as "Maryland" is up to the caller.
     */
    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Returns the raw id; any display label is up to the caller.
     */
    public String getTimezone() {
        return timezone;
    }

}
