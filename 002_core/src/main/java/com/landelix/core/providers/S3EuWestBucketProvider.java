/*
 * Guice provider for the S3 bucket whose name is bound under S3EuWestBucket; lookup and creation
 * come from AbstractS3BucketProvider.
 */
package com.landelix.core.providers;

import com.landelix.config.S3EuWestBucket;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class S3EuWestBucketProvider extends AbstractS3BucketProvider {
    @Inject
    public S3EuWestBucketProvider(@S3EuWestBucket String bucketName) {
        super(bucketName);
    }
}
