package com.sendbird.android.handlers;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.SendBirdException;

import java.util.List;

/**
 * Receives the messages of MessageCollection.initialize: first those of the local cache, then
 * those of the server.
 */
public interface MessageCollectionInitHandler {
    void onCacheResult(List<BaseMessage> cachedList, SendBirdException e);

    /**
     * This comes after onCacheResult, and under CACHE_AND_REPLACE_BY_API its list replaces the
     * cached one.
     */
    void onApiResult(List<BaseMessage> apiResultList, SendBirdException e);
}
