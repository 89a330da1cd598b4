package com.dordavel.channel.plugin.android.store;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * A state cell: holds one value, and hands the current value and then every change to each
 * observer.
 */
public class State<T> {

    private final BehaviorSubject<T> subject;

    public State(T initialValue) {
        // BehaviorSubject replays the latest value to each new observer. That is how selectors
        // deliver the current value at once.
        subject = BehaviorSubject.create(initialValue);
    }

    public T get() {
        return subject.getValue();
    }

    public void set(T value) {
        // An equal value still notifies observers. Selectors drop repeats with
        // distinctUntilChanged where needed.
        subject.onNext(value);
    }

    public Observable<T> observable() {
        return subject.asObservable();
    }
}
