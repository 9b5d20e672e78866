/*
 * Hands out request codes from a single thread-safe counter shared by the whole process.
 */
package com.mivorio.dev453956.app976468;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. A PendingIntent that matches an earlier one under the same
 * request code keeps the earlier extras, so each one gets its own code.
 */
public final class RequestCodes {

    private static final AtomicInteger counter = new AtomicInteger();

    private RequestCodes() {
    }

    /** A code no earlier call in this process returned. */
    public static int next() {
        // The first call returns 1; after 2^31-1 calls the counter wraps to negative values.
        return counter.incrementAndGet();
    }
}
