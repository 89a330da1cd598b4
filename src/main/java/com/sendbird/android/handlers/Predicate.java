/*
 * Declares a one-method yes-or-no test on a value of type T.
 */
package com.sendbird.android.handlers;

public interface Predicate<T> {
    boolean predicate(T t);
}
