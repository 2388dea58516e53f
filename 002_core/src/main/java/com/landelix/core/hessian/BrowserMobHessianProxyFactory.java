/*
 * Extends the Hessian client proxy factory so that each connection it opens gets its own read and
 * connect timeouts, in milliseconds as URLConnection expects. The one-argument constructor uses
 * the same value for both timeouts.
 */
package com.landelix.core.hessian;

import com.caucho.hessian.client.HessianProxyFactory;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class BrowserMobHessianProxyFactory extends HessianProxyFactory {
    private long readTimeout;
    private long connectionTimeout;

    public BrowserMobHessianProxyFactory(long readTimeout, long connectionTimeout) {
        this.readTimeout = readTimeout;
        this.connectionTimeout = connectionTimeout;
    }

    public BrowserMobHessianProxyFactory(long readTimeout) {
        this(readTimeout, readTimeout);
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        URLConnection conn = super.openConnection(url);
        // A value of zero or less skips the setter and leaves the connection's default timeout in
        // place.
        if (readTimeout > 0)
            conn.setReadTimeout((int) readTimeout);
        if (connectionTimeout > 0)
            conn.setConnectTimeout((int) connectionTimeout);
        return conn;
    }
}
