package com.zalvalor.freestate.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SharedVideoData {


    /**
     * Boxed Integer: a missing "active" key leaves null, and unboxing that to int throws
     * NullPointerException.
     */
    @SerializedName("active")
    @Expose
    private Integer active;
    /**
     * Times stay as the raw strings from JSON; any parsing or formatting is up to the caller.
     */
    @SerializedName("end_time")
    @Expose
    private String endTime;
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("notes")
    @Expose
    private String notes;
    @SerializedName("receiver_hcp_id")
    @Expose
    private String receiverHcpId;
    /**
     * Sender and receiver are HCP ids kept as strings, matching the String id in HCP.
     */
    @SerializedName("sender_hcp_id")
    @Expose
    private String senderHcpId;
    @SerializedName("start_time")
    @Expose
    private String startTime;
    @SerializedName("timestamp")
    @Expose
    private String timestamp;
    @SerializedName("video_session_id")
    @Expose
    private String videoSessionId;
    /**
     * Keys absent from the JSON leave their fields null; nothing here supplies defaults.
     */
    @SerializedName("sender_hcp_name")
    @Expose
    private String senderHcpName;

    /**
     *
     * @return
     * The active
     */
    public Integer getActive() {
        return active;
    }

    /**
     *
     * @param active
     * The active
     */
    public void setActive(Integer active) {
        this.active = active;
    }

    /**
     *
     * @return
     * The endTime
     */
    public String getEndTime() {
        return endTime;
    }

    /**
     *
     * @param endTime
     * The end_time
     */
    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     *
     * @return
     * The id
     */
    public String getId() {
        return id;
    }

    /**
     *
     * @param id
     * The id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     *
     * @return
     * The notes
     */
    public String getNotes() {
        return notes;
    }

    /**
     *
     * @param notes
     * The notes
     */
    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     *
     * @return
     * The receiverHcpId
     */
    public String getReceiverHcpId() {
        return receiverHcpId;
    }

    /**
     *
     * @param receiverHcpId
     * The receiver_hcp_id
     */
    public void setReceiverHcpId(String receiverHcpId) {
        this.receiverHcpId = receiverHcpId;
    }

    /**
     *
     * @return
     * The senderHcpId
     */
    public String getSenderHcpId() {
        return senderHcpId;
    }

    /**
     *
     * @param senderHcpId
     * The sender_hcp_id
     */
    public void setSenderHcpId(String senderHcpId) {
        this.senderHcpId = senderHcpId;
    }

    /**
     *
     * @return
     * The startTime
     */
    public String getStartTime() {
        return startTime;
    }

    /**
     *
     * @param startTime
     * The start_time
     */
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /**
     *
     * @return
     * The timestamp
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     *
     * @param timestamp
     * The timestamp
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     *
     * @return
     * The videoSessionId
     */
    public String getVideoSessionId() {
        return videoSessionId;
    }

    /**
     *
     * @param videoSessionId
     * The video_session_id
     */
    public void setVideoSessionId(String videoSessionId) {
        this.videoSessionId = videoSessionId;
    }

    /**
     *
     * @return
     * The senderHcpName
     */
    public String getSenderHcpName() {
        return senderHcpName;
    }

    /**
     *
     * @param senderHcpName
     * The sender_hcp_name
     */
    public void setSenderHcpName(String senderHcpName) {
        this.senderHcpName = senderHcpName;
    }

}
