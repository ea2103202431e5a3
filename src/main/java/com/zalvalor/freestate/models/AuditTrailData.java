package com.zalvalor.freestate.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of patient/hcpaudit.
 */
public class AuditTrailData {

    /**
     * A short title of what the HCP did.
     */
    @SerializedName("action")
    @Expose
    private String action;
    @SerializedName("description")
    @Expose
    private String description;
    /**
     * Seconds since the epoch.
     */
    @SerializedName("created_at")
    @Expose
    private String createdAt;

    public String getAction() {
        return action;
    }

    public String getDescription() {
        return description;
    }

    public String getCreatedAt() {
        return createdAt;
    }

}
