package com.zalvalor.freestate.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One chat row as ChatActivity keeps it in JSON. Rows from the server's chat log, rows built from
 * a realtime "message" event and rows from the local database all map onto these keys.
 */
public class ChatMessage {

    /**
     * The server's message id, or the local row id for a message saved while offline.
     */
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("value")
    @Expose
    private String value;
    /**
     * Empty or missing for a text message; a file id makes the row an attachment.
     */
    @SerializedName("file_id")
    @Expose
    private String fileId;
    @SerializedName("file_type")
    @Expose
    private String fileType;
    /**
     * "message" or "file".
     */
    @SerializedName("type")
    @Expose
    private String type;
    /**
     * Day header, "" on every row after the first of its day.
     */
    @SerializedName("timeformatted")
    @Expose
    private String timeformatted;
    @SerializedName("hourformatted")
    @Expose
    private String hourformatted;
    @SerializedName("user_id")
    @Expose
    private String userId;
    @SerializedName("user_name")
    @Expose
    private String userName;
    /**
     * "hcp" or "patient".
     */
    @SerializedName("user_type")
    @Expose
    private String userType;
    /**
     * 1 for a sent message, 0 for one saved locally while offline. A missing key reads as 0.
     */
    @SerializedName("active")
    @Expose
    private int active;
    @SerializedName("room")
    @Expose
    private String room;
    /**
     * Seconds since the epoch.
     */
    @SerializedName("timestamp")
    @Expose
    private String timestamp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTimeformatted() {
        return timeformatted;
    }

    public void setTimeformatted(String timeformatted) {
        this.timeformatted = timeformatted;
    }

    public String getHourformatted() {
        return hourformatted;
    }

    public void setHourformatted(String hourformatted) {
        this.hourformatted = hourformatted;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

}
