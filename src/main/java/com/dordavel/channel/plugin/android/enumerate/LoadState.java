/*
 * The four states a load can be in: idle, failed, empty, or under way.
 */
package com.dordavel.channel.plugin.android.enumerate;

public enum LoadState {
    IDLE,
    ERROR,
    EMPTY,
    LOADING
}
