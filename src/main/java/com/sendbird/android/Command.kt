/*
 * Holds shared state: a request id seed and one Gson instance.
 */
package com.sendbird.android

import com.google.gson.Gson

/**
 * Starts from the current time in milliseconds when first read.
 */
internal var requestIdSeed = System.currentTimeMillis()

internal val gson = Gson()
