package com.dordavel.channel.plugin.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dordavel.channel.plugin.android.enumerate.LinkType;

/**
 * Opens what a link names in the app that handles it: a mail to an address, the dialer with a
 * number, or a web address. Nothing happens when no app handles it.
 */
public class Executor {

    public static void openEmail(Context context, String address) {
        // ACTION_SENDTO with a mailto: URI offers only apps that send mail.
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }

    public static void openCall(Context context, String number) {
        // fromParts encodes the number, so characters such as # stay part of it.
        start(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }

    public static void executeLinkAction(Context context, String link, LinkType linkType) {
        if (link != null && linkType == LinkType.URL) {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK, or Android throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app on the device handles this kind of link.
        }
    }
}
