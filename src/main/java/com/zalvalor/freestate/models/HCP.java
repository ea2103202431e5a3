/*
 * Plain data holder for a care provider record, with its provider type in a nested Type and a
 * Specialty inner class. Two checks read its string fields: isAvailable compares availability
 * ignoring case, and isFacilityAccount compares hcp_type_id to a fixed code. Fields are public and
 * mutable, so callers may change them after construction.
 */
package com.zalvalor.freestate.models;

import java.util.ArrayList;

public class HCP {
    public String availability;
    public String cell_phone;
    public String created_at;
    public String email;
    public String healthcare_facility_id;
    public String id;
    public boolean is_primary;
    public String name;
    public String npi_number;
    public String practice_name;
    public String timezone;
    public Type type;
    /**
     * The constructor does not assign this, so it stays null, and isFacilityAccount stays false,
     * until a caller sets it directly.
     */
    public String hcp_type_id;
    public String updated_at;

    public HCP(String availability, String cell_phone, String created_at, String email, String healthcare_facility_id, String id, boolean is_primary, String name, String npi_number, String practice_name, String timezone, HCP.Type type, String updated_at, ArrayList<Specialty> specialties) {
        this.availability = availability;
        this.cell_phone = cell_phone;
        this.created_at = created_at;
        this.email = email;
        this.healthcare_facility_id = healthcare_facility_id;
        this.id = id;
        this.is_primary = is_primary;
        this.name = name;
        this.npi_number = npi_number;
        this.practice_name = practice_name;
        this.timezone = timezone;
        this.type = type;
        this.updated_at = updated_at;
    }
    public boolean isFacilityAccount() {
        // Null-safe and ignores case; any value other than exactly "1000" gives false.
        return hcp_type_id != null && hcp_type_id.equalsIgnoreCase("1000");
    }
    public boolean isAvailable() {
        // Null or empty both count as unavailable rather than throwing.
        if(availability == null || availability.isEmpty()){
            return false;
        }
        // Exact match ignoring case: "AVAILABLE" passes, but "available " with a trailing space
        // fails.
        return availability.equalsIgnoreCase("available");
    }



    public static final class Type {
        public long active;
        public String dea_license_required;
        public String id;
        public String name;
        public String npi_required;
        public String state_license_required;

        public Type(long active, String dea_license_required, String id, String name, String npi_required, String state_license_required) {
            this.active = active;
            this.dea_license_required = dea_license_required;
            this.id = id;
            this.name = name;
            this.npi_required = npi_required;
            this.state_license_required = state_license_required;
        }
    }
    /**
     * Non-static inner class, so creating one needs an enclosing HCP instance; its fields stay
     * null until set.
     */
    public class Specialty {

            private String id;
            private String name;

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

    }
}
