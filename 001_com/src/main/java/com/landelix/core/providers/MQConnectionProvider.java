/*
 * Guice singleton provider that builds one MQConnection when it is constructed and returns that
 * same instance from every get(). The connection's environment is set to the queue prefix and
 * environment name joined by a dot.
 */
package com.landelix.core.providers;

import com.landelix.core.queue.QueueServerConnection;
import com.landelix.core.queue.rabbitmq.MQConnection;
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
    public MQConnectionProvider(@Named("queue.host") String queueHost, @Named("queue.prefix") String prefix, @Named("environment") String environment) {
        try {
            // use only the first host of a ';' separated list
            int index = queueHost.indexOf(';');
            // For example, "h1;h2" becomes "h1"; a string with no ';' is used whole.
            if ( index != -1 ) {
                queueHost = queueHost.substring(0, index);
            }
            queueService = new MQConnection(queueHost);
            // For example, prefix "q" and environment "dev" give "q.dev".
            queueService.setEnvironment(prefix + "." + environment);
        } catch (Exception e) {
            // Construction failures are logged and rethrown, so injection of this provider fails
            // instead of handing out a null connection.
            throw LOG.severeAndRethrow("Unable to access queue host: " + queueHost, e);
        }
    }

    @Override
    public QueueServerConnection get() {
        return queueService;
    }

}
