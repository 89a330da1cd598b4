package com.sendbird.android;

/**
 * What a channel changelogs pager hands on: with includeEmpty false, the updated channels that
 * have no message are left out (the server's changelogs take no filter).
 */
public final class GroupChannelChangeLogsParams {
    final boolean includeEmpty;

    private GroupChannelChangeLogsParams(boolean includeEmpty) {
        this.includeEmpty = includeEmpty;
    }

    static GroupChannelChangeLogsParams from(GroupChannelListQuery query) {
        return new GroupChannelChangeLogsParams(query.isIncludeEmpty());
    }

    static GroupChannelChangeLogsParams createGroupChannelChangeLogsParamsWithoutFilter() {
        // True: no channel is left out, matching a query left at its default includeEmpty of true.
        return new GroupChannelChangeLogsParams(true);
    }
}
