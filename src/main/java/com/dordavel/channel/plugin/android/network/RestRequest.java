package com.dordavel.channel.plugin.android.network;

import com.dordavel.channel.plugin.android.bind.Binder;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.observers.Subscribers;

/**
 * A request to the plug-in's API, answered with a T. onError and onComplete set what runs when it
 * ends: onError after a failure, onComplete after a success or a failure. call and run start it;
 * the Binder they return cancels it, and after that none of its callbacks runs.
 */
public class RestRequest<T> {

    private final Observable<T> answer;
    /**
     * Both default to doing nothing, so a request started without onError or onComplete runs no
     * extra action.
     */
    private Action1<Throwable> errorAction = Actions.empty();
    private Action0 completeAction = Actions.empty();

    public RestRequest(Observable<T> answer) {
        this.answer = answer;
    }

    public RestRequest<T> onError(Action1<Throwable> action) {
        // A second call replaces the first action. The last one set before starting is the one
        // used.
        errorAction = action;
        return this;
    }

    public RestRequest<T> onComplete(Action0 action) {
        completeAction = action;
        return this;
    }

    public Binder call() {
        return call(Actions.empty());
    }

    public Binder call(Action1<T> action) {
        // The empty error action takes the failure, so it is not rethrown as an unhandled error.
        return start(Subscribers.create(action, Actions.empty()));
    }

    public Binder run(RestSubscriber<T> subscriber) {
        return start(subscriber);
    }

    private Binder start(Subscriber<T> subscriber) {
        // doOnError comes before doAfterTerminate, so on a failure onError runs before onComplete.
        // The actions are read here, at start.
        return new Binder(answer
            .doOnError(errorAction)
            .doAfterTerminate(completeAction)
            .subscribe(subscriber));
    }
}
