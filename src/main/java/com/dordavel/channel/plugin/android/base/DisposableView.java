package com.dordavel.channel.plugin.android.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dordavel.channel.plugin.android.bind.Binder;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that owns the Binders bound to it and unbinds them when it leaves the window, so a view
 * that binds again on every attach never piles them up.
 */
public class DisposableView extends FrameLayout {

    private final List<Binder> binders = new ArrayList<>();

    public DisposableView(Context context) {
        super(context);
    }

    public DisposableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisposableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addBinder(Binder binder) {
        // A binder added while the view is detached is kept until the next detach.
        binders.add(binder);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The list is cleared afterwards, so a reattached view starts empty and never unbinds an
        // old binder again.
        for (Binder binder : binders) {
            binder.unbind();
        }
        binders.clear();
        super.onDetachedFromWindow();
    }
}
