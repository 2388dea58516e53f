/*
 * Builds an SQS queue client from an access key pair and passes it through AWSUtils.configure
 * before returning it.
 */
package com.landelix.core.util;

import com.xerox.amazonws.sqs2.QueueService;

public class SQSUtils {
    public static QueueService getService(String awsAccessKey, String awsSecretKey) {
        return AWSUtils.configure(new QueueService(awsAccessKey, awsSecretKey));
    }
}
