package com.landelix.core.util;

import com.xerox.amazonws.sdb.SDBException;

/**
 * A select that kept timing out on SimpleDB; the cause holds the service's last error.
 */
public class SDBTimeoutException extends SDBException {
    /**
     * The cause is typed SDBException, so the last service error is always chained.
     */
    public SDBTimeoutException(String message, SDBException cause) {
        super(message, cause);
    }
}
