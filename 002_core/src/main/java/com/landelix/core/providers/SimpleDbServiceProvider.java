/*
 * Guice provider that stores the injected AWS access and secret keys and builds the SimpleDB
 * client through SDBUtils on the first get call. Later calls return the cached instance, so the
 * keys are used to build it only once.
 */
package com.landelix.core.providers;

import com.landelix.config.AwsAccessKey;
import com.landelix.config.AwsSecretKey;
import com.landelix.core.util.SDBUtils;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.xerox.amazonws.sdb.SimpleDB;

@Singleton
public class SimpleDbServiceProvider implements Provider<SimpleDB> {
    private SimpleDB db;
    private String awsAccessKey;
    private String awsSecretKey;

    @Inject
    public SimpleDbServiceProvider(@AwsAccessKey String awsAccessKey, @AwsSecretKey String awsSecretKey) {
        this.awsAccessKey = awsAccessKey;
        this.awsSecretKey = awsSecretKey;
    }

    public SimpleDB get() {
        if (db == null) {
            db = SDBUtils.getSDBService(awsAccessKey, awsSecretKey);
        }
        return db;
    }
}
