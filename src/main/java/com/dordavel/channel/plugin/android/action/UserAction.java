package com.dordavel.channel.plugin.android.action;

import com.dordavel.channel.plugin.android.global.Api;

public class UserAction {

    /**
     * Reports that the user closed the in-app popup.
     */
    public static void closePopUp() {
        // Takes no arguments, so the report names no popup.
        Api.closePopup().call();
    }
}
