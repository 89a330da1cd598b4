package com.dordavel.channel.plugin.android.bind;

/**
 * The keys a presenter binds its requests under, one running request for each.
 */
public enum BindAction {
    /**
     * Keys live in an EnumMap, so a new constant needs no other change.
     */
    FETCH_LOUNGE,
    GET_LOUNGE_MEDIA_INSTAGRAM,
    READ_CHATS
}
