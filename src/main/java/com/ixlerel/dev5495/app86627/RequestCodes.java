/*
 * Hands out increasing request codes from a thread-safe counter; the first call returns 1, and the
 * count starts again in each new process.
 */
package com.ixlerel.dev5495.app86627;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, distinct within the process. */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
