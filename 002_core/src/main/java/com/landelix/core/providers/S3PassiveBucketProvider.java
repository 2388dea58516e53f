/*
 * Provides the S3 bucket named after the environment, so "prod" gives "browsermob-prod-passive".
 */
package com.landelix.core.providers;

import com.landelix.config.Environment;
import com.google.inject.Inject;

public class S3PassiveBucketProvider extends AbstractS3BucketProvider {
    @Inject
    public S3PassiveBucketProvider(@Environment String environment) {
        super("browsermob-" + environment + "-passive");
    }
}
