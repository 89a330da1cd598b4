package com.sendbird.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sendbird.android.log.Logger;

import java.util.List;
import java.util.Map;

/**
 * The library's shared state: whether local caching is on and who is connected, and the UI thread
 * that results are handed to. An application calls init once, then connect; the collections come
 * after.
 */
public final class SendBird {
    private static final SendBird INSTANCE = new SendBird();
    /**
     * Both are volatile, so values set on one thread are seen by worker threads, such as
     * MessageSyncManager's.
     */
    private static volatile Context applicationContext;
    private static volatile boolean useLocalCaching;
    /**
     * Set when a user connects; null while nobody is, which counts as logged out.
     */
    static volatile User currentUser;

    final NetworkReceiver networkReceiver = new NetworkReceiver();

    private SendBird() {
    }

    static SendBird getInstance() {
        return INSTANCE;
    }

    /**
     * Points the library at the chat server, its REST API host and its socket host (e.g.
     * "http://host:port" and "ws://host:port"), and keeps the application's context.
     */
    public static void init(Context context, String apiHost, String wsHost) {
        // The application context outlives any activity passed in, so it is the one held.
        applicationContext = context.getApplicationContext();
        // The network receiver and the cache prefs read the context, so it is set before them.
        INSTANCE.networkReceiver.setContext(applicationContext);
        LocalCachePrefs.init(applicationContext);
        APIClient.getInstance().setApiHost(apiHost);
        SocketManager.getInstance().setWsHost(wsHost);
    }

    public interface ConnectHandler {
        void onConnected(User user, SendBirdException e);
    }

    /**
     * Logs the user in and connects the socket, opens the local cache and starts the channel sync
     * and the auto-resend. The handler hears the user, or the error, on the UI thread.
     */
    public static void connect(final String userId, final ConnectHandler handler) {
        // Runs on APIClient's executor, so the calling thread is never blocked.
        APIClient.getInstance().executor.execute(() -> {
            User user = null;
            SendBirdException error = null;
            try {
                user = Connection.connect(applicationContext, userId);
            } catch (SendBirdException e) {
                error = e;
            }
            // Final copies, because the lambda below can only capture variables that are not
            // reassigned.
            final User connectedUser = user;
            final SendBirdException connectError = error;
            // The handler gets the user with a null error, or a null user with the error; with no
            // handler nothing is posted.
            runOnUIThreadIfNotNull(handler, listener -> listener.onConnected(connectedUser, connectError));
        });
    }

    public static boolean isUsingLocalCaching() {
        return useLocalCaching;
    }

    public static void setUseLocalCaching(boolean useLocalCaching) {
        SendBird.useLocalCaching = useLocalCaching;
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    static boolean isLoggedOut() {
        return currentUser == null;
    }

    /**
     * Stops the local cache's work. With DB_ONLY the stored rows are removed and the memory caches
     * kept. A failure while clearing is only logged: this runs when a DB job has already thrown.
     */
    static void stopLocalCachingJobs(ClearCache clearCache) {
        Logger.d(">> SendBird::stopLocalCachingJobs() %s", clearCache);
        if (clearCache == ClearCache.DB_ONLY) {
            try {
                DB.getDB().clear();
            } catch (RuntimeException e) {
                Logger.w(e);
            }
        }
    }

    /**
     * Posts to the main looper. Tasks run one at a time, in the order they were posted.
     */
    static void runOnUIThread(Runnable runnable) {
        // Every Handler here is on the main looper, so posts from separate calls still keep their
        // order.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Posts the task only when there is a target, and hands it the target on the UI thread.
     */
    static <T> void runOnUIThreadIfNotNull(final T target, final NonNullRunnable<T> runnable) {
        // With no target nothing is posted and the task never runs.
        if (target == null) {
            return;
        }
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                runnable.run(target);
            }
        });
    }

    /**
     * Heard on the UI thread: started once per lost socket, then at most one of succeeded or
     * failed; a reconnect that a later connect overtakes ends with neither.
     */
    public interface ConnectionHandler {
        void onReconnectStarted();

        void onReconnectSucceeded();

        void onReconnectFailed();
    }

    /**
     * Receives the channel events of the socket. Only onMessageReceived must be written; the other
     * events are ignored unless overridden.
     */
    public abstract static class ChannelHandler {
        public abstract void onMessageReceived(BaseChannel channel, BaseMessage message);

        public void onMessageDeleted(BaseChannel channel, long msgId) {
        }

        public void onMessageUpdated(BaseChannel channel, BaseMessage message) {
        }

        public void onChannelChanged(BaseChannel channel) {
        }

        public void onUserReceivedInvitation(GroupChannel channel, User invitee, List<User> inviter) {
        }

        public void onDeliveryReceiptUpdated(GroupChannel channel) {
        }

        public void onReadReceiptUpdated(GroupChannel channel) {
        }

        public void onChannelMemberCountChanged(List<GroupChannel> groupChannels) {
        }

        public void onUserMuted(BaseChannel channel, User user) {
        }

        public void onUserUnmuted(BaseChannel channel, User user) {
        }

        public void onChannelFrozen(BaseChannel channel) {
        }

        public void onChannelUnfrozen(BaseChannel channel) {
        }

        public void onChannelHidden(GroupChannel channel) {
        }

        public void onOperatorUpdated(BaseChannel channel) {
        }

        public void onTypingStatusUpdated(GroupChannel channel) {
        }

        public void onUserLeft(GroupChannel channel, User user) {
        }

        public void onUserBanned(BaseChannel channel, User user) {
        }

        public void onUserUnbanned(BaseChannel channel, User user) {
        }

        public void onUserDeclinedInvitation(GroupChannel channel, User invitee, User inviter) {
        }

        public void onUserJoined(GroupChannel channel, User user) {
        }

        public void onChannelDeleted(String channelUrl, BaseChannel.ChannelType channelType) {
        }

        public void onMentionReceived(BaseChannel channel, BaseMessage message) {
        }

        public void onMetaDataCreated(BaseChannel channel, Map<String, String> metaDataMap) {
        }

        public void onMetaDataUpdated(BaseChannel channel, Map<String, String> metaDataMap) {
        }

        public void onMetaDataDeleted(BaseChannel channel, List<String> keys) {
        }

        public void onMetaCountersCreated(BaseChannel channel, Map<String, Integer> metaCounterMap) {
        }

        public void onMetaCountersUpdated(BaseChannel channel, Map<String, Integer> metaCounterMap) {
        }

        public void onMetaCountersDeleted(BaseChannel channel, List<String> keys) {
        }

        public void onReactionUpdated(BaseChannel channel, ReactionEvent reactionEvent) {
        }

        public void onThreadInfoUpdated(BaseChannel channel, ThreadInfoUpdateEvent threadInfoUpdateEvent) {
        }

        public void onPollUpdated(PollUpdateEvent event) {
        }

        public void onPollVoted(PollVoteEvent event) {
        }
    }
}
