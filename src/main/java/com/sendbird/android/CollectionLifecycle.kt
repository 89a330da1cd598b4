/*
 * Lists the lifecycle states of a collection, from creation to disposal.
 */
package com.sendbird.android

enum class CollectionLifecycle {
    CREATED,
    INITIALIZED_CACHE,
    INITIALIZED,
    DISPOSED
}
