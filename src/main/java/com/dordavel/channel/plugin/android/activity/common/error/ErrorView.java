/*
 * Inflates the error layout into itself and sends each click of the refresh button to whatever
 * listener is set at that moment, so the listener may be set or replaced after construction.
 */
package com.dordavel.channel.plugin.android.activity.common.error;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.dordavel.channel.plugin.android.R;

/**
 * The default error screen: a message and a refresh button that tells the listener.
 */
public class ErrorView extends LinearLayout {

    /**
     * While null, a click on refresh does nothing.
     */
    private OnErrorRefreshClickListener onErrorRefreshClickListener;

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.ch_plugin_view_error, this, true);
        findViewById(R.id.ch_buttonErrorRefresh).setOnClickListener(view -> {
            if (onErrorRefreshClickListener != null) {
                onErrorRefreshClickListener.onRefreshClick();
            }
        });
    }

    /**
     * The newest listener replaces any earlier one; passing null turns clicks back into no-ops.
     */
    public void setOnErrorRefreshClickListener(OnErrorRefreshClickListener onErrorRefreshClickListener) {
        this.onErrorRefreshClickListener = onErrorRefreshClickListener;
    }
}
