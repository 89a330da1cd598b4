package com.dordavel.channel.plugin.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dordavel.channel.plugin.android.activity.common.userchat.model.ChatItem;
import com.dordavel.channel.plugin.android.activity.common.userchat.model.UserChatItem;
import com.dordavel.channel.plugin.android.activity.lounge.LoungePresenter;
import com.dordavel.channel.plugin.android.activity.lounge.contract.LoungeContract;
import com.dordavel.channel.plugin.android.activity.lounge.enumerate.PreviewState;
import com.dordavel.channel.plugin.android.activity.webview.WebViewAttachmentModule;
import com.dordavel.channel.plugin.android.bind.BindAction;
import com.dordavel.channel.plugin.android.databinding.ChPluginActivitySettingsBinding;
import com.dordavel.channel.plugin.android.databinding.ChPluginLayoutLoadWrapperBinding;
import com.dordavel.channel.plugin.android.enumerate.FetchState;
import com.dordavel.channel.plugin.android.enumerate.LoadState;
import com.dordavel.channel.plugin.android.enumerate.SocketStatus;
import com.dordavel.channel.plugin.android.global.Api;
import com.dordavel.channel.plugin.android.open.option.Language;
import com.dordavel.channel.plugin.android.store.ChannelStore;
import com.dordavel.channel.plugin.android.store.SettingsStore;
import com.dordavel.channel.plugin.android.store.SocketStore;
import com.dordavel.channel.plugin.android.util.ResUtils;
import com.dordavel.channel.plugin.android.view.youtube.player.YouTubePlayer;
import com.dordavel.channel.plugin.android.view.youtube.player.YouTubePlayerBridge;
import com.dordavel.channel.plugin.android.view.youtube.player.listener.YouTubePlayerListener;
import com.dordavel.channel.plugin.android.view.youtube.player.views.WebViewYouTubePlayer;

import io.channel.plugin.android.model.api.Channel;
import io.channel.plugin.android.model.api.LoungeMedia;
import io.channel.plugin.android.view.ChLoadWrapperLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import pluginserver.PluginServer;
import pluginserver.PluginServer.Media;

/**
 * Does the caller's part for the plug-in's views: an activity shows the settings screen, a web
 * view screen asks for a file, a screen plays a video, and the lounge screen drives its presenter.
 * Run: mvn -q test -Dtest=PluginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

  @Test
  public void run() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    // The settings screen, for a channel in the store.
    ChannelStore.get().channelState.set(new Channel("ch-1", "Moon Bakery", "https://moon-bakery.example"));
    ChPluginActivitySettingsBinding settings = ChPluginActivitySettingsBinding.inflate(activity.getLayoutInflater());
    activity.setContentView(settings.getRoot());
    printSettings(settings);
    SettingsStore.get().language.set(Language.KOREAN);
    System.out.println("-- language set to KOREAN");
    printSettings(settings);
    ChannelStore.get().channelState.set(new Channel("ch-1", "Moon Bakery Seoul", ""));
    System.out.println("-- channel renamed, homepage removed");
    printHeader(settings);
    SettingsStore.get().language.set(Language.ENGLISH);
    settings.chSwitchSettingsTranslation.performClick();
    System.out.println("translation switch after a click: " + settings.chSwitchSettingsTranslation.isChecked());

    // The settings screen's load wrapper through its states; the screen hands in an empty view.
    ChLoadWrapperLayout wrapper = settings.chLoadWrapperSettings;
    TextView emptyView = new TextView(activity);
    emptyView.setText("No settings yet");
    wrapper.setEmptyView(emptyView, new FrameLayout.LayoutParams(-1, -1));
    wrapper.setOnErrorRefreshClickListener(() -> {
      System.out.println("refresh clicked: loading again");
      wrapper.setLoadState(LoadState.LOADING);
      return Unit.INSTANCE;
    });
    for (LoadState state : new LoadState[] {LoadState.LOADING, LoadState.ERROR, LoadState.EMPTY, LoadState.IDLE}) {
      wrapper.setLoadState(state);
      printWrapper(wrapper);
      if (state == LoadState.ERROR) {
        View refresh = wrapper.getBinding().chErrorLoadWrapperDefault.findViewById(R.id.ch_buttonErrorRefresh);
        System.out.println("error view shows: " + text(refresh));
        refresh.performClick();
        printWrapper(wrapper);
      }
    }

    // A web page's file input: the device knows these file extensions.
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    WebViewAttachmentModule attachments = new WebViewAttachmentModule();
    Intent chooser = attachments.getIntentChooser(
        uris -> System.out.println("picked: " + Arrays.toString(uris)),
        new String[] {".png", ".pdf", "video/*", ".unknown"});
    System.out.println("chooser: " + chooser.getAction() + " type " + chooser.getType() + " mime types "
        + Arrays.toString(chooser.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
    attachments.handleResult(4000, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/7")));
    attachments.getIntentChooser(uris -> System.out.println("picked: " + Arrays.toString(uris)), new String[0]);
    attachments.handleResult(4000, Activity.RESULT_CANCELED, null);

    // The video player. The page's script does not run here, so the example calls the bridge
    // as the page does once its player is ready and when the player starts playing.
    WebViewYouTubePlayer player = new WebViewYouTubePlayer(activity);
    player.addListener(new YouTubePlayerListener() {
      @Override
      public void onStateChange(YouTubePlayer youTubePlayer, String state) {
        System.out.println("player state: " + state);
      }

      @Override
      public void onError(YouTubePlayer youTubePlayer, String error) {
        System.out.println("player error: " + error);
      }
    });
    player.initialize(ready -> System.out.println("player ready"), null);
    String page = shadowOf(player).getLastLoadDataWithBaseURL().data;
    System.out.println("player page loaded from " + shadowOf(player).getLastLoadDataWithBaseURL().baseUrl
        + ", playerVars " + page.substring(page.indexOf("playerVars:"), page.indexOf('}', page.indexOf("playerVars:")) + 1));
    YouTubePlayerBridge bridge = (YouTubePlayerBridge) shadowOf(player).getJavascriptInterface("YouTubePlayerBridge");
    bridge.sendYouTubeIFrameAPIReady();
    shadowOf(Looper.getMainLooper()).idle();
    player.loadVideo("M7lc1UVf-VE", 30f);
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("page call: " + shadowOf(player).getLastLoadedUrl());
    player.setVolume(40);
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("page call: " + shadowOf(player).getLastLoadedUrl());
    bridge.sendStateChange("PLAYING");
    shadowOf(Looper.getMainLooper()).idle();
    // A harmless mistake the player checks for: a volume out of range.
    try {
      player.setVolume(150);
    } catch (IllegalArgumentException e) {
      System.out.println("setVolume(150) refused: " + e.getMessage());
    }

    // The lounge, for a channel on the stand-in plug-in server with two user chats (one with a
    // message unread) and Instagram media. The host points the plug-in at the server and hands in
    // its context; the socket's part is played by setting its state in the store.
    try (PluginServer server = new PluginServer()) {
      server.start();
      String channelId = server.createChannel("Moon Bakery", "https://moon-bakery.example");
      Api.setApiHost(server.getApiHost());
      Api.setSessionToken(server.createUser(channelId, "user-1"));
      ResUtils.setContext(activity);
      String order = server.addUserChat("user-1", "Cake order");
      server.addUserChat("user-1", "Opening hours");
      server.receiveMessage(order);
      server.setLoungeMedia(channelId, "instagram",
          new Media("https://instagram.example/p/1", "https://instagram.example/p/1.jpg", "Fresh croissants"),
          new Media("https://instagram.example/p/2", "https://instagram.example/p/2.jpg", "Our new cake"));
      server.connectMessenger(channelId, "https://messenger.example/moon-bakery");
      ChannelStore.get().channelState.set(new Channel(channelId, "Moon Bakery", "https://moon-bakery.example"));
      SocketStore.get().socketState.set(SocketStatus.CONNECTING);

      System.out.println("-- lounge presenter, then init while the socket connects");
      PrintingLoungeView view = new PrintingLoungeView();
      LoungePresenter lounge = new LoungePresenter(view, "MainActivity");
      lounge.init();
      System.out.println("-- socket ready: a fetch event fetches the lounge");
      SocketStore.get().socketState.set(SocketStatus.READY);
      settle(() -> view.lines.contains("media instagram: COMPLETE"));
      System.out.println("-- read all");
      lounge.readAllChats();
      settle(() -> !lounge.isRunning(BindAction.READ_CHATS));
      System.out.println("-- leave " + ((UserChatItem) view.chats.get(0)).getName());
      lounge.leaveChat(view.chats.get(0));
      settle(() -> view.lines.contains("hideProgress"));
      System.out.println("-- connect");
      lounge.fetchConnect("lounge");
      settle(() -> view.lines.stream().anyMatch(line -> line.startsWith("connect")));
      // A harmless mistake the presenter checks for: the channel lists Instagram with no media.
      System.out.println("-- lounge fetch with an empty Instagram list");
      server.setLoungeMedia(channelId, "instagram");
      lounge.fetchLoungeData();
      settle(() -> view.lines.contains("media instagram: EMPTY"));
      lounge.release();
      System.out.println("-- released, then the language set to KOREAN: no callback follows");
      SettingsStore.get().language.set(Language.KOREAN);
    }
  }

  /** Runs what the plug-in posts to the main thread until done holds (or 5 s have passed). */
  private static void settle(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** The lounge screen's part: prints each callback. */
  private static class PrintingLoungeView implements LoungeContract.View {
    final List<String> lines = new ArrayList<>();
    List<ChatItem> chats;

    private void print(String line) {
      lines.add(line);
      System.out.println(line);
    }

    @Override
    public void onReadStateChange(boolean isAllRead) {
      print("all read: " + isAllRead);
    }

    @Override
    public void onChatsChange(List<ChatItem> items) {
      chats = items;
      List<String> shown = new ArrayList<>();
      for (ChatItem item : items) {
        shown.add(((UserChatItem) item).getName() + " (" + ((UserChatItem) item).getUnread() + " unread)");
      }
      print("chats: " + shown);
    }

    @Override
    public void onLoungeMediaStateChange(String type, FetchState state) {
      print("media " + type + ": " + state);
    }

    @Override
    public void onFetchLoungeMediaInstagram(List<LoungeMedia> media) {
      for (LoungeMedia item : media) {
        print("instagram: \"" + item.getCaption() + "\" " + item.getUrl() + " thumbnail " + item.getThumbnailUrl());
      }
    }

    @Override
    public void onPreviewStateChange(PreviewState state) {
      print("preview: " + state);
    }

    @Override
    public void onLanguageChange(Language language) {
      print("language: " + language);
    }

    @Override
    public void showProgress(String message) {
      print("showProgress: " + message);
    }

    @Override
    public void hideProgress() {
      print("hideProgress");
    }

    @Override
    public void onConnectFetch(String uri) {
      print("connect: " + uri);
    }
  }

  private static void printSettings(ChPluginActivitySettingsBinding settings) {
    printHeader(settings);
    for (TextView view : new TextView[] {settings.chTextSettingsLanguage, settings.chSwitchSettingsTranslation,
        settings.chSwitchSettingsSoundVibrate, settings.chSwitchSettingsEmailSubscribe,
        settings.chSwitchSettingsTextingSubscribe, settings.chLayoutSettingsFollowUpContactSettingsHeader,
        settings.chLayoutSettingsFollowUpContactSettingsDescription, settings.chContactEntrySettingsFollowUpName,
        settings.chContactEntrySettingsFollowUpEmail, settings.chContactEntrySettingsFollowUpMobileNumber,
        settings.chButtonSettingsEditFollowUpContact, settings.chTextSettingsVersion}) {
      System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + text(view));
    }
  }

  private static void printHeader(ChPluginActivitySettingsBinding settings) {
    View header = settings.chViewSettingsHeader;
    TextView url = header.findViewById(R.id.ch_textSettingsChannelUrl);
    FrameLayout avatar = header.findViewById(R.id.ch_avatarSettingsChannel);
    System.out.println("header: name " + text(header.findViewById(R.id.ch_textSettingsChannelName))
        + ", url " + (url.getVisibility() == View.VISIBLE ? text(url) : "(hidden)")
        + ", avatar " + text(avatar.getChildAt(0)));
  }

  private static void printWrapper(ChLoadWrapperLayout wrapper) {
    ChPluginLayoutLoadWrapperBinding b = wrapper.getBinding();
    System.out.println("load wrapper " + wrapper.getLoadState() + ": content " + shown(b.chLayoutLoadWrapperContent)
        + ", error " + shown(b.chErrorLoadWrapperDefault) + ", empty " + shown(b.chLayoutLoadWrapperEmpty)
        + ", progress " + shown(b.chProgressLoadWrapperDefault));
  }

  private static String shown(View view) {
    return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
  }

  private static String text(View view) {
    return "\"" + ((TextView) view).getText() + "\"";
  }
}
