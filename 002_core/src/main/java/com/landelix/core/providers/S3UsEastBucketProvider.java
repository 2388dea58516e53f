/*
 * Guice provider for the S3 bucket whose name is bound under S3UsEastBucket; lookup and creation
 * come from AbstractS3BucketProvider.
 */
package com.landelix.core.providers;

import com.landelix.config.S3UsEastBucket;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class S3UsEastBucketProvider extends AbstractS3BucketProvider {
    @Inject
    public S3UsEastBucketProvider(@S3UsEastBucket String bucketName) {
        super(bucketName);
    }
}
