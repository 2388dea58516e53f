/*
 * Guice provider for the S3 bucket whose name is bound under S3ApNortheastBucket; lookup and
 * creation come from AbstractS3BucketProvider.
 */
package com.landelix.core.providers;

import com.landelix.config.S3ApNortheastBucket;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class S3ApNortheastBucketProvider extends AbstractS3BucketProvider {
    @Inject
    public S3ApNortheastBucketProvider(@S3ApNortheastBucket String bucketName) {
        super(bucketName);
    }
}
