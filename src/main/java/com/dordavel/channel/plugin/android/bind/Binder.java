package com.dordavel.channel.plugin.android.bind;

import com.dordavel.channel.plugin.android.base.DisposableView;

import rx.Subscription;

/**
 * One running subscription, e.g. a selector's binding to a store. Whoever it is bound to unbinds
 * it when its own life ends.
 */
public class Binder {

    private final Subscription subscription;

    public Binder(Subscription subscription) {
        this.subscription = subscription;
    }

    public void bind(DisposableView view) {
        view.addBinder(this);
    }

    public void unbind() {
        subscription.unsubscribe();
    }
}
