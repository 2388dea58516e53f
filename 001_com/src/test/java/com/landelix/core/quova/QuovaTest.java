/*
 * Runs the Quova stub server on port 80 with one key and secret, and checks that looking up an
 * address in its range file fills every Response field, while an address in no range, a wrong
 * secret and a stopped server each give an empty Response instead of an exception.
 */
package com.landelix.core.quova;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import stubs.QuovaServer;

/**
 * Runs the Quova stand-in from stubs/ on port 80; the test JVM maps api.quova.com to it.
 */
public class QuovaTest {
    /**
     * The text of a Response with nothing set; failed lookups must print the same, so they return
     * an empty Response rather than null.
     */
    private static final String EMPTY = new Response().toString();

    @Test
    public void lookupFillsTheResponseAndFailuresLeaveItEmpty() throws Exception {
        QuovaServer server = new QuovaServer(80, "../stubs/quova-ranges.csv", Collections.singletonMap("key", "secret"));
        server.start();
        try {
            // The expected text fixes the toString formats of Response, Network and Location
            // together, so a change to any one shows up here.
            assertEquals("Response{ip=203.0.113.10, mapped=true, network=Network{organization=Documentation Networks, "
                    + "carrier=doc carrier, asn=64498}, location=Location{continent=NORTH_AMERICA, country=united states, "
                    + "countryCode=us, state=texas, stateCode=tx, postalCode=75201, timezone=-6, areaCode=214}}",
                    new Quova("key", "secret").lookup("203.0.113.10").toString());
            assertEquals("an address in no range", EMPTY, new Quova("key", "secret").lookup("10.1.2.3").toString());
            assertEquals("a wrong secret", EMPTY, new Quova("key", "wrong").lookup("203.0.113.10").toString());
        } finally {
            server.stop();
        }
        // Runs after stop, so nothing listens and the lookup must still return empty.
        assertEquals("nothing listening", EMPTY, new Quova("key", "secret").lookup("203.0.113.10").toString());
    }
}
