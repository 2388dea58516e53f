package com.landelix.core.util;

import java.util.Collections;

import org.junit.rules.ExternalResource;

import stubs.SimpleDbServer;

/**
 * Runs the SimpleDB stand-in from stubs/ on port 443 for one test class; the test JVM maps
 * sdb.amazonaws.com to it and trusts its key.
 */
public class SimpleDbStandIn extends ExternalResource {
    /**
     * The server accepts only this key and secret pair.
     */
    public static final String KEY = "AKIDTEST";
    public static final String SECRET = "test-secret";
    private SimpleDbServer server;

    @Override
    protected void before() throws Exception {
        // The store path is relative, so tests must run from the module's own directory.
        server = new SimpleDbServer(443, "../stubs/sdb.p12", Collections.singletonMap(KEY, SECRET));
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
