/*
 * Serves a Greeter through a HessianSkeleton on a local HttpServer and checks two clients. A proxy
 * from HessianProxyFactoryProvider must call it and get the greeting back. A
 * BrowserMobHessianProxyFactory built with 300 must give up on a call that the service holds for
 * 1.5 seconds.
 */
package com.landelix.core.hessian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caucho.hessian.client.HessianProxyFactory;
import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.server.HessianSkeleton;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class HessianClientTest {
    public interface Greeter {
        String greet(String name);
    }

    public static class SlowGreeter implements Greeter {
        public String greet(String name) {
            // Only the name "slow" is delayed, 1500 ms, far beyond the 300 given to the impatient
            // factory below.
            if (name.equals("slow")) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }
            }
            return "Hello, " + name;
        }
    }

    @Test
    public void proxyCallsTheServiceAndTimesOut() throws Exception {
        final HessianSkeleton skeleton = new HessianSkeleton(new SlowGreeter(), Greeter.class);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/greeter", exchange -> {
            // Length 0 makes the response chunked, so the headers can go out before the skeleton
            // writes a reply of unknown length.
            exchange.sendResponseHeaders(200, 0);
            try {
                skeleton.invoke(new HessianInput(exchange.getRequestBody()), new HessianOutput(exchange.getResponseBody()));
            } catch (Exception e) {
                // An HttpHandler may only throw IOException, so other failures from the skeleton
                // are wrapped.
                throw new IOException(e);
            }
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/greeter";
        try {
            HessianProxyFactory factory = new HessianProxyFactoryProvider().get();
            assertEquals("Hello, Ann", ((Greeter) factory.create(Greeter.class, url)).greet("Ann"));

            // The test expects 300 to be short enough to cut off the 1500 ms call.
            Greeter impatient = (Greeter) new BrowserMobHessianProxyFactory(300).create(Greeter.class, url);
            try {
                impatient.greet("slow");
                fail("the call must time out");
            } catch (RuntimeException e) {
                // The proxy reports the failure as a RuntimeException; only its cause shows that
                // the socket read timed out.
                assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SocketTimeoutException);
            }
        } finally {
            server.stop(0);
        }
    }
}
