/*
 * Fetches a group channel's message change logs page by page on a single background thread and
 * hands each page to a handler on the UI thread. A request starts from the source's token or, when
 * that is empty, from the source's default timestamp. It then follows server tokens until no more
 * pages remain. The future yields the last token seen.
 */
package com.sendbird.android;

import android.text.TextUtils;

import com.sendbird.android.handlers.MessageChangeLogsHandler;
import com.sendbird.android.handlers.TokenDataSource;
import com.sendbird.android.log.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

class MessageChangeLogsPager {

    private final MessageChangeLogsParams params;
    private final BaseChannel channel;
    /**
     * With one worker thread, requests run one at a time in the order they were submitted.
     */
    private final CancelableExecutorService changeLogsWorker = new CancelableExecutorService(Executors.newSingleThreadExecutor());

    public MessageChangeLogsPager(BaseChannel channel) {

        this.channel = channel;
        // All requests from this pager share these unfiltered params for the payload and
        // reply-type filters.
        params = MessageChangeLogsParams.createMessageChangeLogsParamsWithoutFilter();

    }

    public Future<String> request(final TokenDataSource source, final MessageChangeLogsHandler handler) {

        // Once the worker is not enabled, no work is queued and the caller gets a placeholder
        // future.
        if (!changeLogsWorker.isEnabled()) return TaskQueue.dummyFuture();

        return changeLogsWorker.submit(new Callable<String>() {
            @Override
            public String call() {
                // Holds the token so that each fetch can move it forward inside the anonymous
                // callable.
                AtomicReference<String> token = new AtomicReference<>(source.getToken());
                MessageChangeLogsResult result = null;

                try {
                    if (channel instanceof GroupChannel) {
                        if (TextUtils.isEmpty(token.get())) {
                            // No token yet: start from the default timestamp
                            Logger.d("++ changelogs token=%s", token.get());
                            long ts = source.getDefaultTimestamp();
                            Logger.d("++ changelogs default timestamp=%s", ts);

                            result = channel.getMessageChangeLogsBlocking(null, ts, params.getMessagePayloadFilter(), params.getReplyTypeFilter(), true);
                            // The server token replaces the missing one, whether the source
                            // returned null or an empty token.
                            token.set(result.getToken());

                            // Copied to a final local because the inner runnable needs it while
                            // result is reassigned later.
                            final MessageChangeLogsResult finalResult = result;
                            SendBird.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (handler != null) {
                                        handler.onResult(finalResult.getUpdatedMessages(), finalResult.getDeletedMessageIds(), finalResult.getToken());
                                    }
                                }
                            });
                        }
                        // Each page is delivered before the next fetch, so the handler sees pages
                        // in server order.
                        while (token.get() != null) {
                            result = channel.getMessageChangeLogsBlocking(token.get(), null, params.getMessagePayloadFilter(), params.getReplyTypeFilter(), true);
                            // A null token ends the loop. For example, if a page has hasMore
                            // false, its token is not followed, although the handler still
                            // receives it.
                            token.set(result.hasMore() ? result.getToken() : null);
                            final MessageChangeLogsResult finalPageResult = result;
                            SendBird.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (handler != null) {
                                        handler.onResult(finalPageResult.getUpdatedMessages(), finalPageResult.getDeletedMessageIds(), finalPageResult.getToken());
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // On a failure the pages fetched so far stay delivered, and the loop stops.
                    Logger.w(e);
                }

                // For a non-group channel, or when the first fetch fails, no result exists and the
                // future yields null.
                return result != null ? result.getToken() : null;

            }
        });

    }

    public void dispose() {
        Logger.d("dispose");
        // Shuts down the worker that request submits to.
        changeLogsWorker.shutdown();
    }

}
