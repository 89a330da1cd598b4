package com.dordavel.channel.plugin.android.bind;

import com.dordavel.channel.plugin.android.base.AbstractPresenter;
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
        // The subscription is shared: bound to several owners, it ends when the first owner ends.
        view.addBinder(this);
    }

    public void bind(AbstractPresenter<?> presenter) {
        presenter.bind(this);
    }

    public void bind(AbstractPresenter<?> presenter, BindAction action) {
        // Replaces, and unbinds, whatever the presenter had bound under action.
        presenter.bind(action, this);
    }

    public void unbind() {
        subscription.unsubscribe();
    }

    /**
     * True once it is unbound, or once what it runs has finished (a request that was answered or
     * failed).
     */
    public boolean isUnbound() {
        return subscription.isUnsubscribed();
    }
}
