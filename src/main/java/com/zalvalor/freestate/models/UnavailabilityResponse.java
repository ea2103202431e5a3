/*
 * Gson maps the unavailability body onto this wrapper and its nested Data. No field holds the
 * top-level "result" key, so it is dropped, and getData() or the list is null when its key is
 * missing.
 */
package com.zalvalor.freestate.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The body of hcp/unavailable: {"result": ..., "data": {"hcp_availability": [...]}}.
 */
public class UnavailabilityResponse {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("hcp_availability")
        @Expose
        private List<UnavailabilityData> hcpAvailability;

        public List<UnavailabilityData> getHcpAvailability() {
            return hcpAvailability;
        }

    }

}
