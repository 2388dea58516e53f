package com.landelix.core.util;

import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.security.AWSCredentials;

public class S3Utils {
    /**
     * A REST client for S3; its endpoint and other settings come from jets3t.properties on the
     * classpath, where one is given.
     */
    public static RestS3Service getS3Service(String awsAccessKey, String awsSecretKey) {
        // Each call builds a new client, so a caller that wants one shared instance must keep it.
        return new RestS3Service(new AWSCredentials(awsAccessKey, awsSecretKey));
    }
}
