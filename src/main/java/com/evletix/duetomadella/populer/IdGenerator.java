/*
 * Hands out increasing ints from one atomic counter shared by all threads.
 */
package com.evletix.duetomadella.populer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one each call. Seeded from the clock so codes are not
 * reused after the process restarts.
 */
final class IdGenerator {
    /**
     * Seconds rather than milliseconds, so the seed fits in an int.
     */
    private static final AtomicInteger next =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    static int nextId() {
        return next.getAndIncrement();
    }
}
