package com.sendbird.android;

/**
 * A task run with a target that is known not to be null.
 */
interface NonNullRunnable<T> {
    /**
     * runOnUIThreadIfNotNull calls this only with a non-null target.
     */
    void run(T listener);
}
