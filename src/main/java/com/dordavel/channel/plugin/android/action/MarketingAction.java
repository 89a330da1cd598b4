package com.dordavel.channel.plugin.android.action;

import com.dordavel.channel.plugin.android.global.Api;
import com.dordavel.channel.plugin.android.model.rest.Marketing;

/**
 * Reports how the user met a marketing message: that its popup was seen, and each click in it.
 * A message sent for no marketing reports nothing.
 */
public class MarketingAction {

    public static void sendViewEvent(Marketing marketing) {
        // With no marketing there is no type or id to send, so nothing is reported.
        if (marketing != null) {
            Api.sendMarketingView(marketing.getType(), marketing.getId()).call();
        }
    }

    /**
     * url is the link clicked, or null for a click on no link.
     */
    public static void sendClickEvent(Marketing marketing, String url) {
        if (marketing != null) {
            // The url goes through unchanged, null included.
            Api.sendMarketingClick(marketing.getType(), marketing.getId(), url).call();
        }
    }
}
