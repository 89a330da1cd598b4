package com.sendbird.android.log;

/**
 * Names the part a line comes from, for Logger.dt.
 */
public enum Tag {
    /**
     * Logger.dt prints it by name, as in ChatLib-AUTO_RESENDER.
     */
    AUTO_RESENDER
}
