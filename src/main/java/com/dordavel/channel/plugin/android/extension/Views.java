package com.dordavel.channel.plugin.android.extension;

import android.view.View;

public class Views {

    /**
     * Shows the view, or takes it out of the layout.
     */
    public static void setVisibility(View view, boolean visible) {
        // GONE, unlike INVISIBLE, also frees the space the view took in the layout.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
