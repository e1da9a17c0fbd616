/*
 * Hands out request codes from one process-wide atomic counter, so calls from different threads
 * get distinct values; the first call returns 1.
 */
package com.mivorio.dev614087.app987769;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call, so an intent that differs only in
 * its extras does not replace an earlier one.
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
