/*
 * Drives the lounge screen: it loads the lounge section types for the current channel, fetches
 * media for each type it handles and reports a fetch state per type to the view. It also marks all
 * chats read, leaves a user chat and fetches a connect URI. Requests are bound to this presenter
 * under BindAction keys. readAllChats uses its key as a duplicate guard, and fetchLoungeData uses
 * the media key to drop an older media request. The two chat binders sit outside those bindings
 * and are unbound in release.
 */
package com.dordavel.channel.plugin.android.activity.lounge;

import com.dordavel.channel.plugin.android.action.LoungeAction;
import com.dordavel.channel.plugin.android.activity.chats.binder.ChatsBinder;
import com.dordavel.channel.plugin.android.activity.chats.binder.ChatsReadBinder;
import com.dordavel.channel.plugin.android.activity.common.userchat.model.ChatItem;
import com.dordavel.channel.plugin.android.activity.common.userchat.model.UserChatItem;
import com.dordavel.channel.plugin.android.activity.lounge.contract.LoungeContract;
import com.dordavel.channel.plugin.android.activity.lounge.enumerate.PreviewState;
import com.dordavel.channel.plugin.android.base.AbstractPresenter;
import com.dordavel.channel.plugin.android.bind.BindAction;
import com.dordavel.channel.plugin.android.enumerate.FetchState;
import com.dordavel.channel.plugin.android.enumerate.SocketStatus;
import com.dordavel.channel.plugin.android.global.Api;
import com.dordavel.channel.plugin.android.network.RestSubscriber;
import com.dordavel.channel.plugin.android.selector.LoungeSelector;
import com.dordavel.channel.plugin.android.selector.SettingsSelector;
import com.dordavel.channel.plugin.android.store.ChannelStore;
import com.dordavel.channel.plugin.android.store.SocketStore;
import com.dordavel.channel.plugin.android.store.UserChatStore;
import com.dordavel.channel.plugin.android.util.ResUtils;

import io.channel.plugin.android.model.api.Channel;

import java.util.Collections;

public class LoungePresenter extends AbstractPresenter<LoungeContract.View>
implements LoungeContract.Presenter {

    private String topActivityName;

    /**
     * The lambda reads view each time a read state arrives, while the method reference below
     * captures view once, when the field is initialised after super(view) returns.
     */
    private ChatsReadBinder chatsReadBinder = new ChatsReadBinder(state -> {
        view.onReadStateChange(state);
    });

    private ChatsBinder chatsBinder = new ChatsBinder(3, view::onChatsChange);

    public LoungePresenter(LoungeContract.View view, String name) {
        super(view);
        this.topActivityName = name;
    }

    @Override
    public void fetchLoungeData() {
        Channel parentChannel = ChannelStore.get().channelState.get();

        // Runs even when parentChannel is null, so a refetch without a channel still drops the
        // previous media binding and requests nothing new.
        resetLounge();

        if (parentChannel != null) {
            LoungeAction.fetchLounge(parentChannel.getId(), topActivityName, list -> {
                // A null or empty type list requests no media; each listed type goes through
                // fetchLoungeMediaData, which ignores all but instagram.
                if (list != null && !list.isEmpty()) {
                    for (String type : list) {
                        fetchLoungeMediaData(type);
                    }
                }
            })
            .bind(this, BindAction.FETCH_LOUNGE);
        }
    }

    @Override
    public void fetchLoungeMediaData(String type) {
        Channel parentChannel = ChannelStore.get().channelState.get();

        if (parentChannel != null) {
            if ("instagram".equals(type)) {
                // The view sees LOADING first, then FAILED on error, or COMPLETE or EMPTY
                // depending on whether the returned media list has items; any type other than
                // instagram gets no state change at all.
                view.onLoungeMediaStateChange(type, FetchState.LOADING);
                Api.getLoungeMedia(parentChannel.getId(), Collections.singletonList(type))
                    .onError(e -> {
                        view.onLoungeMediaStateChange(type, FetchState.FAILED);
                    })
                    .call(repo -> {
                        // COMPLETE is reported before the media list is handed over, so the view
                        // switches state before it receives the items.
                        if (!repo.getLoungeMedia().isEmpty()) {
                            view.onLoungeMediaStateChange(type, FetchState.COMPLETE);
                            view.onFetchLoungeMediaInstagram(repo.getLoungeMedia());
                        } else {
                            view.onLoungeMediaStateChange(type, FetchState.EMPTY);
                        }
                    })
                    .bind(this, BindAction.GET_LOUNGE_MEDIA_INSTAGRAM);
            }
        }
    }

    @Override
    public void readAllChats() {
        // The READ_CHATS binding doubles as an in-flight guard: a second call while that request
        // is still running does nothing.
        if (!isRunning(BindAction.READ_CHATS)) {
            // Both binders are flagged before the request starts and cleared together in
            // onComplete, so they share one reading flag for the duration of the call.
            setReading(true);

            Api.readAll()
                .onComplete(() -> setReading(false))
                .call()
                .bind(this, BindAction.READ_CHATS);
        }
    }

    private void setReading(boolean isReading) {
        chatsBinder.setReading(isReading);
        chatsReadBinder.setReading(isReading);
    }

    @Override
    public void init() {
        // When the socket is not READY the view is told FAILED up front; the preview selector
        // bound next then drives later preview states.
        if (SocketStore.get().socketState.get() != SocketStatus.READY) {
            view.onPreviewStateChange(PreviewState.FAILED);
        }
        bind(LoungeSelector.bindPreviewState(state -> view.onPreviewStateChange(state)));

        SettingsSelector.bindLanguage(l -> view.onLanguageChange(l)).bind(this);

        // Each fetch event from the selector reruns fetchLoungeData, including its reset of the
        // media binding.
        LoungeSelector.bindFetchEvent(this::fetchLoungeData).bind(this);
    }

    @Override
    public void leaveChat(ChatItem item) {
        // Only UserChatItem entries with a non-null id are left; other items are ignored without
        // feedback.
        if (item instanceof UserChatItem) {
            String sessionId = item.getId();
            if (sessionId != null) {
                view.showProgress(ResUtils.getString("ch.chat.delete_progress"));
                Api.leaveUserChat(sessionId)
                    .run(new RestSubscriber<Void>() {
                        @Override
                        public void onCompleted() {
                            view.hideProgress();
                        }
                        @Override
                        public void onNext(Void aVoid) {
                            // The session leaves the local store only after the server call emits;
                            // the progress indicator is hidden separately in onCompleted.
                            UserChatStore.get().sessions.removeByKey(sessionId);
                        }
                    })
                    .bind(this);
            }
        }
    }

    @Override
    public void fetchConnect(String openFrom) {
        Api.getMessengerConnect2(openFrom)
            .call(res -> {
                // A response without a URI is dropped and the view is not notified.
                if (res.getUri() != null) {
                    view.onConnectFetch(res.getUri());
                }
            })
            .bind(this);
    }

    private void resetLounge() {
        unbind(BindAction.GET_LOUNGE_MEDIA_INSTAGRAM);
    }

    @Override
    public void release() {
        super.release();
        chatsReadBinder.unbind();
        chatsBinder.unbind();
    }

}
