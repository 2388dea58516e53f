/*
 * Guice provider that looks up one S3 bucket by name through an injected S3Service, creates the
 * bucket if it is missing, and caches the result. The service arrives by setter injection, so it
 * must be set before the first get call.
 */
package com.landelix.core.providers;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.model.S3Bucket;

@Singleton
public class AbstractS3BucketProvider implements Provider<S3Bucket> {
    private S3Service s3Service;
    private String bucketName;
    private S3Bucket bucket;

    protected AbstractS3BucketProvider(String bucketName) {
        this.bucketName = bucketName;
    }

    @Inject
    public void setS3Service(S3Service s3Service) {
        this.s3Service = s3Service;
    }

    public S3Bucket get() {
        if (bucket == null) {
            try {
                bucket = s3Service.getBucket(bucketName);
            } catch (S3ServiceException e) {
                throw new RuntimeException("Couldn't get S3 bucket " + bucketName, e);
            }

            // A null result means the lookup found no bucket, so a bucket is created under the
            // same name. A lookup failure ends earlier in a RuntimeException, and a creation
            // failure ends in an IllegalStateException.
            if (bucket == null) {
                try {
                    bucket = s3Service.createBucket(bucketName);
                } catch (S3ServiceException e) {
                    throw new IllegalStateException("Bucket " + bucketName + " was not found and could not be created", e);
                }
            }
        }
        return bucket;
    }
}
