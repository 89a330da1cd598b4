package com.dordavel.channel.plugin.android.selector;

import com.dordavel.channel.plugin.android.activity.lounge.enumerate.PreviewState;
import com.dordavel.channel.plugin.android.bind.Binder;
import com.dordavel.channel.plugin.android.enumerate.SocketStatus;
import com.dordavel.channel.plugin.android.store.SocketStore;

import rx.functions.Action0;
import rx.functions.Action1;

public class LoungeSelector {

    /**
     * Delivers the preview state of the current socket state at once, then of every change: READY
     * while the socket is ready, LOADING while it connects, FAILED otherwise.
     */
    public static Binder bindPreviewState(Action1<PreviewState> action) {
        // Mapped before distinctUntilChanged so the action sees only changes of preview state.
        return new Binder(SocketStore.get().socketState.observable()
            .map(status -> status == SocketStatus.READY ? PreviewState.READY
                : status == SocketStatus.CONNECTING ? PreviewState.LOADING : PreviewState.FAILED)
            .distinctUntilChanged()
            .subscribe(action));
    }

    /**
     * Runs the action each time the socket becomes ready again after the binding, as the lounge
     * may have changed while it was not.
     */
    public static Binder bindFetchEvent(Action0 action) {
        // Repeats are dropped first, then skip(1) drops the state replayed at binding. For
        // example, READY, CONNECTING, READY fires the action once, and being ready at binding
        // fires nothing.
        return new Binder(SocketStore.get().socketState.observable()
            .distinctUntilChanged()
            .skip(1)
            .filter(status -> status == SocketStatus.READY)
            .subscribe(status -> action.call()));
    }
}
