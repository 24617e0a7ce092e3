/*
 * Hands out process-wide increasing ints from one shared counter, safe to call from any thread.
 */
package com.mivorio.dev455392.app982378;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationIds {

    private static final AtomicInteger lastId = new AtomicInteger();

    /**
     * A new id on every call, for request codes that must not match earlier ones.
     */
    public static int nextId() {
        // The counter starts at 0, so the first id is 1; after Integer.MAX_VALUE it wraps to
        // negative values.
        return lastId.incrementAndGet();
    }
}
