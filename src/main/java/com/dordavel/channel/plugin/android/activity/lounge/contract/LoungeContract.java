/*
 * Splits the lounge screen in two: the View receives chat rows, read state, media fetch states,
 * Instagram media, preview state, language, progress and a connect uri, while the Presenter is
 * asked for lounge and media fetches, reading all chats, leaving a chat and connecting.
 */
package com.dordavel.channel.plugin.android.activity.lounge.contract;

import com.dordavel.channel.plugin.android.activity.common.userchat.model.ChatItem;
import com.dordavel.channel.plugin.android.activity.lounge.enumerate.PreviewState;
import com.dordavel.channel.plugin.android.enumerate.FetchState;
import com.dordavel.channel.plugin.android.open.option.Language;

import io.channel.plugin.android.model.api.LoungeMedia;

import java.util.List;

public interface LoungeContract {

    /**
     * The lounge screen, told what to show.
     */
    interface View {
        void onReadStateChange(boolean isAllRead);

        /**
         * Rows arrive as ChatItem; the only implementation here, UserChatItem, also carries a name
         * and an unread count.
         */
        void onChatsChange(List<ChatItem> chats);

        void onLoungeMediaStateChange(String type, FetchState state);

        void onFetchLoungeMediaInstagram(List<LoungeMedia> media);

        void onPreviewStateChange(PreviewState state);

        void onLanguageChange(Language language);

        void showProgress(String message);

        void hideProgress();

        void onConnectFetch(String uri);
    }

    /**
     * What the lounge screen asks for; init() once it is shown, release() when it goes.
     */
    interface Presenter {
        void init();

        void fetchLoungeData();

        void fetchLoungeMediaData(String type);

        void readAllChats();

        void leaveChat(ChatItem item);

        void fetchConnect(String openFrom);

        void release();
    }
}
