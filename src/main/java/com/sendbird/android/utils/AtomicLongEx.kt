package com.sendbird.android.utils

import java.util.concurrent.atomic.AtomicLong

/**
 * An AtomicLong whose conditional updates are single atomic steps, so concurrent workers can only
 * move a bound the way each call asks.
 */
class AtomicLongEx(private val initialValue: Long) {
    private val value = AtomicLong(initialValue)

    fun get(): Long = value.get()

    fun set(newValue: Long) = value.set(newValue)

    fun setIfSmaller(newValue: Long) {
        // updateAndGet may run the lambda more than once under contention, so it must have no side
        // effects.
        value.updateAndGet { if (newValue < it) newValue else it }
    }

    fun setIfBigger(newValue: Long) {
        value.updateAndGet { if (newValue > it) newValue else it }
    }

    /**
     * Takes the value while the initial value is still held, and afterwards only a smaller one.
     */
    fun setIfSmallerOrHasInitialValue(newValue: Long) {
        // For example, with initial 0: 50 is taken, then 60 is refused and 40 is taken. After
        // set(0), any value is taken again.
        value.updateAndGet { if (it == initialValue || newValue < it) newValue else it }
    }
}
