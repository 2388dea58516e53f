package com.landelix.core.util;

import com.xerox.amazonws.common.AWSQueryConnection;

public class AWSUtils {
    /**
     * Applies the JVM's proxy settings (http.proxyHost and the like) to the connection and hands
     * the same connection back.
     */
    public static <T extends AWSQueryConnection> T configure(T connection) {
        connection.useSystemProxy();
        return connection;
    }
}
