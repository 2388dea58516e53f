/*
 * Guice provider that builds a single queue server connection in its constructor and returns that
 * same instance on each get call. Before connecting, the host string is trimmed, and the
 * environment name is given the prefix that getPrefix returns.
 */
package com.landelix.core.providers;

import com.landelix.core.queue.QueueServerConnection;
import com.landelix.core.queue.SynchronizedConnection;
import com.landelix.core.util.Log;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

@Singleton
public class MQConnectionProvider implements Provider<QueueServerConnection> {
    private static final Log LOG = new Log();

    private QueueServerConnection queueService = null;

    @Inject
    public MQConnectionProvider(@Named("queue.host") String queueHost, @Named("environment") String environment) {
        try {
            // Keeps only the text before the first ';', so "q1;q2" becomes "q1". A host with no
            // semicolon is used unchanged.
            int index = queueHost.indexOf(';');
            if (index != -1) {
                queueHost = queueHost.substring(0, index);
            }
            queueService = new SynchronizedConnection(queueHost);
            // For example, an environment of "prod" is set as "BM.prod".
            queueService.setEnvironment(getPrefix() + environment);
        } catch (Exception e) {
            // Failure is logged and thrown, so no provider stands without a connection.
            throw LOG.severeAndRethrow("Unable to access queue host: " + queueHost, e);
        }

    }

    public QueueServerConnection get() {
        return queueService;
    }

    public static String getPrefix() {
        return "BM.";
    }
}
