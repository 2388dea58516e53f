/*
 * Guice provider for the S3 bucket whose name is bound under S3UsWestBucket; lookup and creation
 * come from AbstractS3BucketProvider.
 */
package com.landelix.core.providers;

import com.landelix.config.S3UsWestBucket;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class S3UsWestBucketProvider extends AbstractS3BucketProvider {
    @Inject
    public S3UsWestBucketProvider(@S3UsWestBucket String bucketName) {
        super(bucketName);
    }
}
