package com.landelix.core.util;

import com.xerox.amazonws.common.AWSQueryConnection;

import java.lang.reflect.Method;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;

public class AWSUtils {
    /**
     * Applies the JVM's proxy settings (http.proxyHost and the like) to the connection and hands
     * the same connection back.
     */
    public static <T extends AWSQueryConnection> T configure(T connection) {
        connection.useSystemProxy();
        useHostObjectForVirtualHost(connection);
        return connection;
    }

    /**
     * typica was built on httpclient 4.0 and sets the virtual host as a String, while the
     * httpclient 4.5 on the classpath reads it as an HttpHost and fails every request; this puts
     * the same host there in the form 4.5 reads. The client is reached through typica's own
     * lazily built getHttpClient().
     */
    private static void useHostObjectForVirtualHost(AWSQueryConnection connection) {
        try {
            // getDeclaredMethod finds only a method declared on AWSQueryConnection itself; if
            // typica renames or moves it, configure throws the IllegalStateException below.
            Method getHttpClient = AWSQueryConnection.class.getDeclaredMethod("getHttpClient");
            getHttpClient.setAccessible(true);
            HttpClient client = (HttpClient) getHttpClient.invoke(connection);
            // The scheme follows isSecure, so an https connection keeps an https virtual host.
            client.getParams().setParameter(ClientPNames.VIRTUAL_HOST,
                    new HttpHost(connection.getServer(), connection.getPort(), connection.isSecure() ? "https" : "http"));
        } catch (Exception e) {
            // Any reflection or cast failure stops here rather than leaving a connection whose
            // requests would all fail.
            throw new IllegalStateException("Unable to configure the AWS connection's HTTP client", e);
        }
    }
}
