/*
 * Holds the place fields a lookup found for one IP. Values come in only through setters and the
 * class has no getters, so toString is the one way they are read; a field never set prints as
 * null.
 */
package com.landelix.core.quova;

/**
 * Where an IP is placed.
 */
public class Location {
    private Continent continent;
    private String country;
    private String countryCode;
    private String state;
    private String stateCode;
    private String postalCode;
    private String timezone;
    private String areaCode;

    public void setContinent(Continent continent) {
        this.continent = continent;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    @Override
    public String toString() {
        // QuovaTest compares this exact text, nested inside Response's, so reordering the fields
        // or changing the separators breaks its expected string.
        return "Location{continent=" + continent + ", country=" + country + ", countryCode=" + countryCode
                + ", state=" + state + ", stateCode=" + stateCode + ", postalCode=" + postalCode
                + ", timezone=" + timezone + ", areaCode=" + areaCode + "}";
    }
}
