/*
 * Gson maps the call-log body onto this wrapper; callers reach the calls through
 * getData().getCallHistory(), and either step is null when its key is absent.
 */
package com.zalvalor.freestate.models.calllog;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The body of hcp/calllog: {"data": {"call_history": [...]}}.
 */
public class GetCallLog {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("call_history")
        @Expose
        private List<CallLogData> callHistory;

        public List<CallLogData> getCallHistory() {
            return callHistory;
        }

    }

}
