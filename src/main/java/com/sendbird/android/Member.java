package com.sendbird.android;

/**
 * A member of a group channel.
 */
public class Member {
    /**
     * The membership of a user in a group channel; the payload writes it in lower case
     * ("joined", "invited", "none").
     */
    public enum MemberState {
        /**
         * Renaming a constant breaks parsing of the payload's lower-case state.
         */
        NONE,
        INVITED,
        JOINED
    }
}
