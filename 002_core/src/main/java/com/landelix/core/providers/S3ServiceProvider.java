/*
 * Guice provider that stores the injected AWS access and secret keys and builds the S3Service
 * through S3Utils on the first get call. Later calls return the cached instance, so the keys are
 * used to build it only once.
 */
package com.landelix.core.providers;

import com.landelix.config.AwsAccessKey;
import com.landelix.config.AwsSecretKey;
import com.landelix.core.util.S3Utils;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import org.jets3t.service.S3Service;

@Singleton
public class S3ServiceProvider implements Provider<S3Service> {
    private S3Service s3;
    private String awsAccessKey;
    private String awsSecretKey;

    @Inject
    public S3ServiceProvider(@AwsAccessKey String awsAccessKey, @AwsSecretKey String awsSecretKey) {
        this.awsAccessKey = awsAccessKey;
        this.awsSecretKey = awsSecretKey;
    }

    public S3Service get() {
        if (s3 == null) {
            s3 = S3Utils.getS3Service(awsAccessKey, awsSecretKey);
        }
        return s3;
    }
}
