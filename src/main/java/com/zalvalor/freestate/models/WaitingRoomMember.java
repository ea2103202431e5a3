/*
 * Mutable record for one waiting room entry; the constructor sets the strings to empty and
 * timestamp to 0.0, so none start null.
 */
package com.zalvalor.freestate.models;

public class WaitingRoomMember {
    public WaitingRoomMember() {
        this.userId = "";
        this.message = "";
        this.primaryhcp = "";
        this.name = "";
        this.timestamp  = 0.0;
    }
    public String userId;
    public String primaryhcp;
    public String message;
    public String name;
    public Double timestamp;
}
