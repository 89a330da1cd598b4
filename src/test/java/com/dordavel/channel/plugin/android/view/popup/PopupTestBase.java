/*
 * Before each test, starts a new PluginServer, creates a channel, a user and a user chat on it,
 * and points Api at that server with the user's session token. It then builds an activity and
 * resets the global stores so values from an earlier test do not carry over. After each test the
 * server is closed. Subclasses build popups with hosted, feed them messages from message, and poll
 * for server effects with await. chatId is filled during setup and message reads it, so message
 * only works after setUpPopup has run.
 */
package com.dordavel.channel.plugin.android.view.popup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dordavel.channel.plugin.android.global.Api;
import com.dordavel.channel.plugin.android.model.rest.Message;
import com.dordavel.channel.plugin.android.open.option.Language;
import com.dordavel.channel.plugin.android.store.ChannelStore;
import com.dordavel.channel.plugin.android.store.PopupStore;
import com.dordavel.channel.plugin.android.store.ProfileStore;
import com.dordavel.channel.plugin.android.store.SettingsStore;
import com.dordavel.channel.plugin.android.util.ResUtils;
import com.google.gson.Gson;

import io.channel.plugin.android.model.entity.ProfileEntity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.function.BooleanSupplier;

import pluginserver.PluginServer;

/**
 * What the popup tests share: an activity hosting the popup, the stand-in plug-in server the
 * popup's events go to, a known sender, and messages written as JSON with single quotes.
 */
public abstract class PopupTestBase {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own server.
     */
    protected final PluginServer server = new PluginServer();
    protected Activity activity;
    protected String chatId;

    @Before
    public void setUpPopup() throws Exception {
        server.start();
        String channelId = server.createChannel("Moon Bakery", null);
        Api.setApiHost(server.getApiHost());
        // The session token ties API calls to user-1, the user the popup tests look for in events
        // and closes.
        Api.setSessionToken(server.createUser(channelId, "user-1"));
        chatId = server.addUserChat("user-1", "Cake order");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResUtils.setContext(activity);
        SettingsStore.get().language.set(Language.ENGLISH);
        // These stores are reached through static get() and so outlive a single test; resetting
        // them keeps one test's values out of the next.
        SettingsStore.get().bubbleOptionState.set(null);
        ChannelStore.get().channelState.set(null);
        PopupStore.get().popupMessage.set(null);
        // Registers manager m-1 as a known profile, matching the personType and personId that
        // message writes into every message.
        ProfileStore.get().profiles.set(List.of(new ProfileEntity("manager", "m-1", "Dana")));
    }

    @After
    public void tearDownPopup() throws Exception {
        server.close();
    }

    /** The popup in the activity, as the host adds it. */
    protected <V extends View> V hosted(V popup) {
        FrameLayout host = new FrameLayout(activity);
        // Full parent width and wrapped height, the layout the popup gets from its host.
        host.addView(popup, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(host);
        return popup;
    }

    protected Message message(String json) {
        // Wraps the fragment in a fixed envelope, then turns every single quote into a double
        // quote before Gson parses it, so a fragment cannot hold a literal apostrophe. For example
        // 'blocks':[] becomes message msg-1 in the setup chat, sent by manager m-1 for campaign
        // c-1.
        return new Gson().fromJson(("{'id':'msg-1','chatId':'" + chatId + "','personType':'manager','personId':'m-1',"
                + "'marketing':{'type':'campaign','id':'c-1'}," + json + "}").replace('\'', '"'), Message.class);
    }

    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms each, about five seconds, idling the main looper each
        // round so posted callbacks can make the condition true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the loop, so a condition met on the last pass still passes;
        // otherwise the test fails with a timeout message.
        assertTrue("timed out", done.getAsBoolean());
    }

    protected static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
