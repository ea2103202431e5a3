/*
 * Gson maps the audit body onto this wrapper; callers reach the list through
 * getData().getHcpAudit().
 */
package com.zalvalor.freestate.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The body of patient/hcpaudit: {"data": {"hcp_audit": [...]}}.
 */
public class AuditTrailResponse {

    @SerializedName("data")
    @Expose
    private Data data;

    /**
     * Null when the body lacks "data", so check before calling getHcpAudit.
     */
    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("hcp_audit")
        @Expose
        private List<AuditTrailData> hcpAudit;

        public List<AuditTrailData> getHcpAudit() {
            return hcpAudit;
        }

    }

}
