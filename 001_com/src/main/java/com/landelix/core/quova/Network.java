/*
 * Holds the organization, carrier and AS number of the network an IP belongs to, filled through
 * setters and printed by toString.
 */
package com.landelix.core.quova;

/**
 * The network an IP belongs to.
 */
public class Network {
    private String organization;
    private String carrier;
    /**
     * asn is a primitive, so an unset value prints as 0 rather than null.
     */
    private int asn;

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setAsn(int asn) {
        this.asn = asn;
    }

    @Override
    public String toString() {
        return "Network{organization=" + organization + ", carrier=" + carrier + ", asn=" + asn + "}";
    }
}
