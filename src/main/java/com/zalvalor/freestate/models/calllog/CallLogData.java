package com.zalvalor.freestate.models.calllog;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One call of hcp/calllog.
 */
public class CallLogData {

    @SerializedName("caller_name")
    @Expose
    private String callerName;
    /**
     * The called user, or several names joined by ", ".
     */
    @SerializedName("receiver_name")
    @Expose
    private String receiverName;
    /**
     * Seconds since the epoch.
     */
    @SerializedName("start_time")
    @Expose
    private String startTime;
    /**
     * Length of the call in seconds.
     */
    @SerializedName("duration")
    @Expose
    private String duration;

    public String getCallerName() {
        return callerName;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getDuration() {
        return duration;
    }

}
