package com.zalvalor.freestate.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One record of hcp/unavailable.
 */
public class UnavailabilityData {

    @SerializedName("id")
    @Expose
    private String id;
    /**
     * The HCP suggested to patients while this one is unavailable.
     */
    @SerializedName("available_hcp_id")
    @Expose
    private String availableHcpId;
    @SerializedName("available_hcp_name")
    @Expose
    private String availableHcpName;
    /**
     * Seconds since the epoch, as a string.
     */
    @SerializedName("start_date")
    @Expose
    private String startDate;
    /**
     * Seconds since the epoch, as a string.
     */
    @SerializedName("end_date")
    @Expose
    private String endDate;
    @SerializedName("reason")
    @Expose
    private String reason;

    public String getId() {
        return id;
    }

    public String getAvailableHcpId() {
        return availableHcpId;
    }

    public String getAvailableHcpName() {
        return availableHcpName;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getReason() {
        return reason;
    }

}
