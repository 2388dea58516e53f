/*
 * Tests the S3 and SQS providers through Guice. An injector binds the S3RVER keys, a unique
 * environment and east bucket name, and binds S3Service to S3ServiceProvider. The bucket test
 * checks that the east and passive bucket providers make their buckets and that a second injector
 * finds them rather than making duplicates. The queue test checks that the SQS provider keeps one
 * client built with the bound keys.
 */
package com.landelix.core.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.landelix.config.AwsAccessKey;
import com.landelix.config.AwsSecretKey;
import com.landelix.config.Environment;
import com.landelix.config.S3UsEastBucket;
import com.xerox.amazonws.sqs2.QueueService;

import java.util.ArrayList;
import java.util.List;

import org.jets3t.service.S3Service;
import org.jets3t.service.model.S3Bucket;
import org.junit.Test;

/**
 * S3 is the s3rver stand-in that services.sh starts; jets3t.properties in the test resources
 * points jets3t at it, and s3rver knows the access key S3RVER alone.
 */
public class AwsProvidersTest {
    /**
     * The nanoTime suffixes give each test instance new bucket and environment names, so buckets
     * left by earlier runs don't count in the checks below.
     */
    private final String eastBucket = "landelix-east-" + System.nanoTime();
    private final String environment = "env" + System.nanoTime();

    private Injector injector() {
        return Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bindConstant().annotatedWith(AwsAccessKey.class).to("S3RVER");
                bindConstant().annotatedWith(AwsSecretKey.class).to("S3RVER");
                bindConstant().annotatedWith(Environment.class).to(environment);
                bindConstant().annotatedWith(S3UsEastBucket.class).to(eastBucket);
                bind(S3Service.class).toProvider(S3ServiceProvider.class);
            }
        });
    }

    @Test
    public void bucketProvidersCreateOrFindTheirBuckets() throws Exception {
        Injector injector = injector();
        S3Service s3 = injector.getInstance(S3Service.class);
        assertEquals("S3RVER", s3.getProviderCredentials().getAccessKey());
        assertEquals(eastBucket, injector.getInstance(S3UsEastBucketProvider.class).get().getName());
        // The passive bucket's name comes from the environment: with environment env123 it is
        // browsermob-env123-passive.
        assertEquals("browsermob-" + environment + "-passive", injector.getInstance(S3PassiveBucketProvider.class).get().getName());

        // a second provider finds the bucket the first one made
        S3Bucket again = injector().getInstance(S3UsEastBucketProvider.class).get();
        assertEquals(eastBucket, again.getName());
        List<String> names = new ArrayList<String>();
        for (S3Bucket bucket : s3.listAllBuckets()) {
            names.add(bucket.getName());
        }
        // Exactly one bucket of each name shows that the second lookup found the bucket and did
        // not create another.
        assertEquals(1, names.stream().filter(eastBucket::equals).count());
        assertEquals(1, names.stream().filter(("browsermob-" + environment + "-passive")::equals).count());
    }

    @Test
    public void queueServiceIsBuiltWithTheBoundKeys() {
        QueueServiceProvider provider = injector().getInstance(QueueServiceProvider.class);
        QueueService sqs = provider.get();
        // Two calls returning the same instance show that the provider holds one client.
        assertSame(sqs, provider.get());
        assertEquals("S3RVER", sqs.getAwsAccessKeyId());
        assertEquals("S3RVER", sqs.getSecretAccessKey());
    }
}
