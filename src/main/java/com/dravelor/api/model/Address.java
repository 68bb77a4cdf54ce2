/*
 * Holds a postal address as GenericJson. @Key binds each field to a backend name, with snake_case
 * names such as street_no and zip_code mapped onto camelCase fields. An Address can be created
 * empty and filled through setters, or copied from a raw map by the Map constructor.
 */
package com.dravelor.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.Map;

public class Address extends GenericJson implements Serializable {
    @Key
    private String city;
    @Key
    private String company;
    @Key
    private String country;
    @Key
    private String phone;
    @Key
    private String street;
    @Key("street_no")
    private String streetNumber;
    @Key("zip_code")
    private String zipCode;
    @Key("first_name")
    private String firstName;
    @Key("last_name")
    private String lastName;

    public Address() {

    }

    public Address(Map address) {
        this.company = (String) address.get("company");
        this.firstName = (String) address.get("first_name");
        this.lastName = (String) address.get("last_name");
        this.street = (String) address.get("street");
        this.streetNumber = (String) address.get("street_no");
        this.city = (String) address.get("city");
        this.zipCode = (String) address.get("zip_code");
        // Country is the only field with a fallback: an absent key becomes "DE". A key that is
        // present with a null value still yields null, because containsKey returns true for it.
        this.country = address.containsKey("country") ? (String) address.get("country") : "DE";
        this.phone = (String) address.get("phone");
    }

    public String getCountry() {
        return country;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
