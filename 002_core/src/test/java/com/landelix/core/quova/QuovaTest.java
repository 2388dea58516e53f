package com.landelix.core.quova;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import stubs.QuovaServer;

/**
 * Runs the Quova stand-in from stubs/ on port 80; the test JVM maps api.quova.com to it.
 */
public class QuovaTest {
    @Test
    public void lookupFillsTheFieldsUpToTheCountryCode() throws Exception {
        QuovaServer server = new QuovaServer(80, "../stubs/quova-ranges.csv", Collections.singletonMap("key", "secret"));
        server.start();
        try {
            assertEquals("Response{ip=198.51.100.7, mapped=false, network=Network{organization=Sample Hosting, "
                    + "carrier=sample backbone, asn=64497}, location=Location{continent=ASIA, country=japan, "
                    + "countryCode=jp, state=null, stateCode=null, postalCode=null, timezone=null, areaCode=null}}",
                    new Quova("key", "secret").lookup("198.51.100.7").toString());
            assertEquals(new Response().toString(), new Quova("other", "secret").lookup("198.51.100.7").toString());
        } finally {
            server.stop();
        }
    }
}
