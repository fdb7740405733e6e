package com.mivorio.dev653868.app1073537;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes for pending intents, so that an earlier one is never reused.
 */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        // Atomic, so calls from several threads never get the same code. Counting starts at 1
        // again in each process.
        return NEXT.getAndIncrement();
    }
}
