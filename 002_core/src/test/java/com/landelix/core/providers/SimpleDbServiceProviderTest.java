/*
 * Starts a SimpleDB server from the stubs package on port 443 that accepts one key pair.
 * SimpleDbServiceProvider must return the same client on every get, and that client must reach the
 * server. A client with the wrong secret must be refused with SignatureDoesNotMatch.
 */
package com.landelix.core.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.landelix.core.util.SDBUtils;
import com.xerox.amazonws.common.AWSError;
import com.xerox.amazonws.sdb.SDBException;
import com.xerox.amazonws.sdb.SimpleDB;

import java.util.Collections;

import org.junit.Test;

import stubs.SimpleDbServer;

public class SimpleDbServiceProviderTest {
    @Test
    public void clientReachesSimpleDbWithTheBoundKeys() throws Exception {
        // The stub's key store path is relative to the working directory, so the test must run
        // from a module directory next to stubs.
        SimpleDbServer server = new SimpleDbServer(443, "../stubs/sdb.p12", Collections.singletonMap("AKIDCORE", "core-secret"));
        server.start();
        try {
            SimpleDbServiceProvider provider = new SimpleDbServiceProvider("AKIDCORE", "core-secret");
            SimpleDB db = provider.get();
            assertSame(db, provider.get());
            // The domain "core" is fetched or created and must hold no items.
            assertEquals(0, SDBUtils.getOrCreateDomain(db, "core").getMetadata().getItemCount());

            try {
                new SimpleDbServiceProvider("AKIDCORE", "wrong").get().createDomain("other");
                fail("a request signed with the wrong secret must be refused");
            } catch (SDBException e) {
                assertEquals("SignatureDoesNotMatch", ((AWSError) e.getErrors().get(0)).getCode());
            }
        } finally {
            server.stop();
        }
    }
}
