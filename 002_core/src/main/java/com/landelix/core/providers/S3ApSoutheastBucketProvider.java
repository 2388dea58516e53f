/*
 * Guice provider for the S3 bucket whose name is bound under S3ApSoutheastBucket; lookup and
 * creation come from AbstractS3BucketProvider.
 */
package com.landelix.core.providers;

import com.landelix.config.S3ApSoutheastBucket;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class S3ApSoutheastBucketProvider extends AbstractS3BucketProvider {
    @Inject
    public S3ApSoutheastBucketProvider(@S3ApSoutheastBucket String bucketName) {
        super(bucketName);
    }
}
