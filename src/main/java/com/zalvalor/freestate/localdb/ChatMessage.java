package com.zalvalor.freestate.localdb;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

/**
 * A chat message saved while offline. ChatActivity serialises each row with Gson and reads it
 * back as models.ChatMessage, so the JSON keys match that class. timeformatted and
 * hourformatted are added later by ChatActivity.sortArray.
 */
@Entity(tableName = "chat_message")
public class ChatMessage {

    /**
     * 0 on insert lets Room pick the next id.
     */
    @PrimaryKey(autoGenerate = true)
    @SerializedName("id")
    private long id;
    @SerializedName("value")
    private String value;
    /**
     * 0 until the message is sent, which shows the resend and delete buttons.
     */
    @SerializedName("active")
    private int active;
    @ColumnInfo(name = "file_id")
    @SerializedName("file_id")
    private String fileId;
    @ColumnInfo(name = "file_type")
    @SerializedName("file_type")
    private String fileType;
    /**
     * The room channel name, e.g. "room:42".
     */
    @SerializedName("room")
    private String room;
    /**
     * Seconds since the epoch.
     */
    @SerializedName("timestamp")
    private String timestamp;
    @SerializedName("type")
    private String type;
    @ColumnInfo(name = "user_id")
    @SerializedName("user_id")
    private String userId;
    @ColumnInfo(name = "user_name")
    @SerializedName("user_name")
    private String userName;
    @ColumnInfo(name = "user_type")
    @SerializedName("user_type")
    private String userType;

    public ChatMessage(long id, String value, int active, String fileId, String fileType, String room,
                       String timestamp, String type, String userId, String userName, String userType) {
        this.id = id;
        this.value = value;
        this.active = active;
        this.fileId = fileId;
        this.fileType = fileType;
        this.room = room;
        this.timestamp = timestamp;
        this.type = type;
        this.userId = userId;
        this.userName = userName;
        this.userType = userType;
    }

    public long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public int getActive() {
        return active;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFileType() {
        return fileType;
    }

    public String getRoom() {
        return room;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserType() {
        return userType;
    }

}
