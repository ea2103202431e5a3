/*
 * Plain data holder for a care provider record like HCP, but it also keeps a list of specialties
 * reachable through a getter and setter. Provider type details live in the nested Type, and each
 * specialty is a Specialty inner instance. Fields are public and mutable, and construction does no
 * validation.
 */
package com.zalvalor.freestate.models;

import java.util.ArrayList;

public class HCPModel {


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
    public String updated_at;

    /**
     * Holds the very list passed to the constructor or setter, not a copy, so later changes to
     * that list show here and a null stays null.
     */
    private ArrayList<Specialty> specialties ;

    public ArrayList<Specialty> getSpecialties()
    {
        return specialties;
    }
    public void setSpecialties(ArrayList<Specialty> ss)
    {
         specialties=ss;
    }
    public HCPModel(String availability, String cell_phone, String created_at, String email, String healthcare_facility_id, String id, boolean is_primary, String name, String npi_number, String practice_name, String timezone, Type type, String updated_at, ArrayList<Specialty> specialties) {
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
        this.specialties=specialties;

    }

    /**
     * Static nested class, so it can be built without an HCPModel; its required fields are
     * strings, not booleans.
     */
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
     * Non-static inner class: a Specialty needs an enclosing HCPModel instance, as in model.new
     * Specialty(), before its id and name can be set.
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
