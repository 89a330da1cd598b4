package com.sendbird.android;

/**
 * What SendBird.stopLocalCachingJobs clears.
 */
enum ClearCache {
    /**
     * The stored rows only; the memory caches are kept.
     */
    DB_ONLY
}
