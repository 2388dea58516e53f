/*
 * Guice provider that creates the SQS queue service once, in its constructor, from the injected
 * AWS access and secret keys through SQSUtils. Every get call returns that same instance.
 */
package com.landelix.core.providers;

import com.landelix.config.AwsAccessKey;
import com.landelix.config.AwsSecretKey;
import com.landelix.core.util.SQSUtils;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.xerox.amazonws.sqs2.QueueService;

@Singleton
public class QueueServiceProvider implements Provider<QueueService> {
    private QueueService queueService;

    @Inject
    public QueueServiceProvider(@AwsAccessKey String awsAccessKey, @AwsSecretKey String awsSecretKey) {
        queueService = SQSUtils.getService(awsAccessKey, awsSecretKey);
    }

    public QueueService get() {
        return queueService;
    }
}
