package com.dordavel.channel.plugin.android.network;

import rx.Subscriber;

/**
 * Receives a request's answer: onNext on success (with null for an answer without a body), and
 * onCompleted after it. A failed request also ends in onCompleted, so what the caller set up for
 * the request (such as a progress) is undone either way.
 */
public abstract class RestSubscriber<T> extends Subscriber<T> {

    @Override
    public void onError(Throwable e) {
        // The error itself is dropped. Override onError to see it.
        onCompleted();
    }
}
