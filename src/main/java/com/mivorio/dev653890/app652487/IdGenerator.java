/*
 * One process-wide counter: the first call returns 1 and each later call a higher number, even
 * with concurrent callers.
 */
package com.mivorio.dev653890.app652487;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, a new one on every call, so no two PendingIntents share one. */
final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
