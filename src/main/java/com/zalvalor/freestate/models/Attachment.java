package com.zalvalor.freestate.models;

/**
 * A file slot on a screen: the patient avatar or a chat image. After an upload the file path
 * holds the server's file id.
 */
public class Attachment {

    public enum Type {
        AVATAR, CHAT
    }

    private Type type;
    private String fileTitle;
    private String fileSubtitle;
    /**
     * Both stay null until an upload sets them.
     */
    private String fileName;
    private String filePath;
    private boolean hasAttachment;
    private boolean uploading;

    public Attachment() {
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setFileTitle(String fileTitle) {
        this.fileTitle = fileTitle;
    }

    public void setFileSubtitle(String fileSubtitle) {
        this.fileSubtitle = fileSubtitle;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setHasAttachment(boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

}
