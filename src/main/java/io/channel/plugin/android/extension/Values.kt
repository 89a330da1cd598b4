package io.channel.plugin.android.extension

/**
 * a when the condition holds, else b.
 */
fun <T> ifTrue(condition: Boolean, a: T, b: T): T = if (condition) a else b

/**
 * The value, or other when the value is null.
 */
fun <T> orElse(value: T?, other: T): T = value ?: other
