package com.sendbird.android;

/**
 * What a gap check asks the server about a message window: the unsynced stretch before the
 * synced one (prevStartTs to prevEndTs, with prevCacheCount cached messages before prevEndTs) and
 * the one after it (nextStartTs to nextEndTs, Long.MAX_VALUE for an open end, with nextCacheCount
 * cached messages after nextStartTs).
 */
final class GapCheckParams {
    final String channelUrl;
    final BaseChannel.ChannelType channelType;
    final long prevStartTs;
    final long prevEndTs;
    final int prevCacheCount;
    final long nextStartTs;
    final long nextEndTs;
    final int nextCacheCount;

    /**
     * No argument is checked. A start after its end, or a negative count, is passed on as given.
     */
    GapCheckParams(String channelUrl, BaseChannel.ChannelType channelType, long prevStartTs, long prevEndTs,
                   int prevCacheCount, long nextStartTs, long nextEndTs, int nextCacheCount) {
        this.channelUrl = channelUrl;
        this.channelType = channelType;
        this.prevStartTs = prevStartTs;
        this.prevEndTs = prevEndTs;
        this.prevCacheCount = prevCacheCount;
        this.nextStartTs = nextStartTs;
        this.nextEndTs = nextEndTs;
        this.nextCacheCount = nextCacheCount;
    }
}
