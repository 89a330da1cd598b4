package com.dordavel.channel.plugin.android.base;

import com.dordavel.channel.plugin.android.bind.BindAction;
import com.dordavel.channel.plugin.android.bind.Binder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A presenter that owns the Binders bound to it until release(). A Binder bound under a
 * BindAction replaces and cancels the one bound under it before, and counts as running until it
 * finishes or is unbound.
 */
public abstract class AbstractPresenter<V> {

    protected final V view;

    private final List<Binder> binders = new ArrayList<>();
    private final Map<BindAction, Binder> actionBinders = new EnumMap<>(BindAction.class);

    public AbstractPresenter(V view) {
        this.view = view;
    }

    public void bind(Binder binder) {
        // Drops binders that finished on their own before adding, so many short requests don't
        // grow the list.
        binders.removeIf(Binder::isUnbound);
        binders.add(binder);
    }

    public void bind(BindAction action, Binder binder) {
        // The earlier binder under this action is unbound first, so its answer can no longer
        // arrive after the new one starts.
        unbind(action);
        actionBinders.put(action, binder);
    }

    public boolean isRunning(BindAction action) {
        Binder binder = actionBinders.get(action);
        // A finished binder stays in the map until replaced, so presence alone does not mean
        // running.
        return binder != null && !binder.isUnbound();
    }

    public void unbind(BindAction action) {
        Binder binder = actionBinders.remove(action);
        if (binder != null) {
            binder.unbind();
        }
    }

    /**
     * After release the presenter holds nothing. A binder bound later is kept until the next
     * release.
     */
    public void release() {
        for (Binder binder : binders) {
            binder.unbind();
        }
        binders.clear();
        for (Binder binder : actionBinders.values()) {
            binder.unbind();
        }
        actionBinders.clear();
    }
}
