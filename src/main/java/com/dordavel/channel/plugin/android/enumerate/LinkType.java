package com.dordavel.channel.plugin.android.enumerate;

/**
 * What a link opens: URL, a web address opened by whatever app views it.
 */
public enum LinkType {
    /**
     * Executor.executeLinkAction opens a link only when its type is this one.
     */
    URL
}
