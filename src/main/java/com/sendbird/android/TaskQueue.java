package com.sendbird.android;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

final class TaskQueue {
    /**
     * Only static helpers; never instantiated.
     */
    private TaskQueue() {
    }

    /**
     * An already-done future holding null, handed back where a disabled worker takes no task.
     */
    static <T> Future<T> dummyFuture() {
        // Already done, so get() returns null at once.
        return CompletableFuture.completedFuture(null);
    }
}
