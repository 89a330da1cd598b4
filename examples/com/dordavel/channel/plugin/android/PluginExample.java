/*
 * Drives the plug-in's screens inside a Robolectric test and prints what each one shows, so the
 * printed output is the result to read. One test walks five areas in order: the settings binding
 * and its load wrapper, the web-view file chooser, the web-view video player and its script
 * bridge, the lounge presenter against a local PluginServer, and the popups. The store singletons
 * are shared state: the example writes values into them and then reads back what the views and the
 * presenter show, so the order of the writes matters. Work posted to the main looper runs only
 * when the example idles it, and settle repeats that idling until a condition holds.
 */
package com.dordavel.channel.plugin.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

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
import com.dordavel.channel.plugin.android.model.rest.File;
import com.dordavel.channel.plugin.android.model.rest.Message;
import com.dordavel.channel.plugin.android.open.option.Language;
import com.dordavel.channel.plugin.android.store.ChannelStore;
import com.dordavel.channel.plugin.android.store.PopupStore;
import com.dordavel.channel.plugin.android.store.ProfileStore;
import com.dordavel.channel.plugin.android.store.SettingsStore;
import com.dordavel.channel.plugin.android.store.SocketStore;
import com.dordavel.channel.plugin.android.util.ResUtils;
import com.dordavel.channel.plugin.android.view.popup.BubblePopupView;
import com.dordavel.channel.plugin.android.view.popup.FullScreenPopupView;
import com.dordavel.channel.plugin.android.view.youtube.player.YouTubePlayer;
import com.dordavel.channel.plugin.android.view.youtube.player.YouTubePlayerBridge;
import com.dordavel.channel.plugin.android.view.youtube.player.listener.YouTubePlayerListener;
import com.dordavel.channel.plugin.android.view.youtube.player.views.WebViewYouTubePlayer;
import com.annimon.stream.Stream;
import com.google.gson.Gson;

import io.channel.plugin.android.enumerate.BubblePosition;
import io.channel.plugin.android.feature.popup.adapter.FullScreenPopUpListAdapter;
import io.channel.plugin.android.model.api.Channel;
import io.channel.plugin.android.model.api.LoungeMedia;
import io.channel.plugin.android.model.entity.ProfileEntity;
import io.channel.plugin.android.open.option.BubbleOption;
import io.channel.plugin.android.view.ChLoadWrapperLayout;
import io.channel.plugin.android.view.video.PopupMediaView;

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
 * view screen asks for a file, a screen plays a video, the lounge screen drives its presenter, and
 * the in-app popups show messages.
 * Run: mvn -q test -Dtest=PluginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

  /**
   * Runs the areas one after another in the same activity. Store values set by one area stay in
   * place for the next, which is why the channel is set again before the lounge and again before
   * the popups.
   */
  @Test
  public void run() throws Exception {
    // setup() takes the activity through create, start and resume, so layouts can be inflated
    // against it and setContentView attaches them to a live window.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    // The settings screen, for a channel in the store.
    ChannelStore.get().channelState.set(new Channel("ch-1", "Moon Bakery", "https://moon-bakery.example"));
    // Inflates against the activity's inflater and then sets the result as content, so the views
    // are attached and a visibility check through isShown reflects the real hierarchy.
    ChPluginActivitySettingsBinding settings = ChPluginActivitySettingsBinding.inflate(activity.getLayoutInflater());
    activity.setContentView(settings.getRoot());
    // Printed once before and once after the language write, so the two dumps can be compared line
    // by line.
    printSettings(settings);
    SettingsStore.get().language.set(Language.KOREAN);
    System.out.println("-- language set to KOREAN");
    printSettings(settings);
    // An empty homepage string is used here; printHeader prints "(hidden)" for the URL whenever
    // its view is not VISIBLE instead of printing its text.
    ChannelStore.get().channelState.set(new Channel("ch-1", "Moon Bakery Seoul", ""));
    System.out.println("-- channel renamed, homepage removed");
    printHeader(settings);
    SettingsStore.get().language.set(Language.ENGLISH);
    // performClick on a switch flips its checked state, and any listener the screen put on it runs
    // too; the next line prints the state that results.
    settings.chSwitchSettingsTranslation.performClick();
    System.out.println("translation switch after a click: " + settings.chSwitchSettingsTranslation.isChecked());

    // The settings screen's load wrapper through its states; the screen hands in an empty view.
    ChLoadWrapperLayout wrapper = settings.chLoadWrapperSettings;
    // The host supplies the view shown for the EMPTY state. The -1, -1 layout params are
    // MATCH_PARENT in both dimensions.
    TextView emptyView = new TextView(activity);
    emptyView.setText("No settings yet");
    wrapper.setEmptyView(emptyView, new FrameLayout.LayoutParams(-1, -1));
    // The listener is a Kotlin function type, so the Java lambda has to return Unit.INSTANCE. It
    // moves the wrapper back to LOADING itself, so the print after the click shows whether that
    // change reached the four child views.
    wrapper.setOnErrorRefreshClickListener(() -> {
      System.out.println("refresh clicked: loading again");
      wrapper.setLoadState(LoadState.LOADING);
      return Unit.INSTANCE;
    });
    // Visits each state once and ends on IDLE. After every change it prints which of content,
    // error, empty and progress is visible.
    for (LoadState state : new LoadState[] {LoadState.LOADING, LoadState.ERROR, LoadState.EMPTY, LoadState.IDLE}) {
      wrapper.setLoadState(state);
      printWrapper(wrapper);
      if (state == LoadState.ERROR) {
        // The refresh button is looked up inside the default error view, so this step depends on
        // that view containing ch_buttonErrorRefresh.
        View refresh = wrapper.getBinding().chErrorLoadWrapperDefault.findViewById(R.id.ch_buttonErrorRefresh);
        System.out.println("error view shows: " + text(refresh));
        refresh.performClick();
        printWrapper(wrapper);
      }
    }

    // A web page's file input: the device knows these file extensions.
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
    // Only the two registered extensions resolve through the shadow map; ".unknown" is left
    // unregistered, and the chooser's printed MIME types show how it handles each kind of entry.
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    WebViewAttachmentModule attachments = new WebViewAttachmentModule();
    // The accept list mixes dotted extensions, a wildcard MIME type and an extension with no
    // mapping. The callback prints whatever URI array it is given.
    Intent chooser = attachments.getIntentChooser(
        uris -> System.out.println("picked: " + Arrays.toString(uris)),
        new String[] {".png", ".pdf", "video/*", ".unknown"});
    System.out.println("chooser: " + chooser.getAction() + " type " + chooser.getType() + " mime types "
        + Arrays.toString(chooser.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
    // Returns a successful result carrying one content URI for the first chooser. A second chooser
    // with no accepted types is then opened and answered with a cancel and null data.
    attachments.handleResult(4000, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/7")));
    attachments.getIntentChooser(uris -> System.out.println("picked: " + Arrays.toString(uris)), new String[0]);
    attachments.handleResult(4000, Activity.RESULT_CANCELED, null);

    // The video player. The page's script does not run here, so the example calls the bridge
    // as the page does once its player is ready and when the player starts playing.
    WebViewYouTubePlayer player = new WebViewYouTubePlayer(activity);
    // Only the state and error callbacks print, so output appears only for those two events.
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
    // The HTML the player loads with loadDataWithBaseURL is captured by the shadow and read back
    // on the next lines.
    player.initialize(ready -> System.out.println("player ready"), null);
    String page = shadowOf(player).getLastLoadDataWithBaseURL().data;
    System.out.println("player page loaded from " + shadowOf(player).getLastLoadDataWithBaseURL().baseUrl
        + ", playerVars " + page.substring(page.indexOf("playerVars:"), page.indexOf('}', page.indexOf("playerVars:")) + 1));
    // Retrieves the object the player registered under the name "YouTubePlayerBridge" with
    // addJavascriptInterface, so Java can call it the way the page script would.
    YouTubePlayerBridge bridge = (YouTubePlayerBridge) shadowOf(player).getJavascriptInterface("YouTubePlayerBridge");
    bridge.sendYouTubeIFrameAPIReady();
    // The bridge posts its work to the main looper, so the ready callback prints only after this
    // idle.
    shadowOf(Looper.getMainLooper()).idle();
    // Loads the given video starting at 30 seconds. The last URL the WebView loaded shows the
    // script call the player issued for it.
    player.loadVideo("M7lc1UVf-VE", 30f);
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("page call: " + shadowOf(player).getLastLoadedUrl());
    player.setVolume(40);
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("page call: " + shadowOf(player).getLastLoadedUrl());
    // Reports a state change as the page would; the listener's onStateChange prints it after the
    // idle.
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
      // The API host and session token must be set before the presenter is created and fetches.
      // The token belongs to the user that owns the chats added below.
      Api.setApiHost(server.getApiHost());
      Api.setSessionToken(server.createUser(channelId, "user-1"));
      ResUtils.setContext(activity);
      // The id of the first chat is kept: receiveMessage uses it to leave that chat with an unread
      // message, and the popups later use it as every message's chatId.
      String order = server.addUserChat("user-1", "Cake order");
      server.addUserChat("user-1", "Opening hours");
      server.receiveMessage(order);
      server.setLoungeMedia(channelId, "instagram",
          new Media("https://instagram.example/p/1", "https://instagram.example/p/1.jpg", "Fresh croissants"),
          new Media("https://instagram.example/p/2", "https://instagram.example/p/2.jpg", "Our new cake"));
      server.connectMessenger(channelId, "https://messenger.example/moon-bakery");
      ChannelStore.get().channelState.set(new Channel(channelId, "Moon Bakery", "https://moon-bakery.example"));
      // Setting CONNECTING before init means the presenter starts while the socket is not ready,
      // and the switch to READY on a later line is what triggers the fetch.
      SocketStore.get().socketState.set(SocketStatus.CONNECTING);

      System.out.println("-- lounge presenter, then init while the socket connects");
      PrintingLoungeView view = new PrintingLoungeView();
      LoungePresenter lounge = new LoungePresenter(view, "MainActivity");
      lounge.init();
      System.out.println("-- socket ready: a fetch event fetches the lounge");
      SocketStore.get().socketState.set(SocketStatus.READY);
      // Waits until the media line appears, which comes after the lounge fetch has reported back.
      settle(() -> view.lines.contains("media instagram: COMPLETE"));
      System.out.println("-- read all");
      lounge.readAllChats();
      // Waits until the presenter no longer reports the READ_CHATS action as running.
      settle(() -> !lounge.isRunning(BindAction.READ_CHATS));
      // Takes the first item of the latest onChatsChange list. chats stays null until that
      // callback has run at least once.
      System.out.println("-- leave " + ((UserChatItem) view.chats.get(0)).getName());
      lounge.leaveChat(view.chats.get(0));
      settle(() -> view.lines.contains("hideProgress"));
      System.out.println("-- connect");
      lounge.fetchConnect("lounge");
      settle(() -> view.lines.stream().anyMatch(line -> line.startsWith("connect")));
      // A harmless mistake the presenter checks for: the channel lists Instagram with no media.
      System.out.println("-- lounge fetch with an empty Instagram list");
      // Passing no Media arguments leaves the channel with an empty Instagram list.
      server.setLoungeMedia(channelId, "instagram");
      lounge.fetchLoungeData();
      settle(() -> view.lines.contains("media instagram: EMPTY"));
      // After release, the two language writes below should print no "language:" line; the
      // printout shows whether any callback still arrives.
      lounge.release();
      System.out.println("-- released, then the language set to KOREAN: no callback follows");
      SettingsStore.get().language.set(Language.KOREAN);
      SettingsStore.get().language.set(Language.ENGLISH);

      popups(activity, server, channelId, order);
    }
  }

  /**
   * The in-app popups, each added by the host to its screen: the Java and the Kotlin bubble, and
   * the full-screen popup, which shows what the store holds and is reset when a close clears it.
   * The sender is in the profile store; the channel has its own colours.
   */
  private static void popups(Activity activity, PluginServer server, String channelId, String chatId) throws Exception {
    // The sender profile matches the personType "manager" and personId "m-1" in every message head
    // below, so the popups can show a name for the sender.
    ProfileStore.get().profiles.set(List.of(new ProfileEntity("manager", "m-1", "Dana")));
    // Gives the channel its own two colours and a null homepage for the popups to use.
    ChannelStore.get().channelState.set(new Channel(channelId, "Moon Bakery", null, "#00A86B", "#FFFFFF"));
    // Asks for bubbles at the top with a 24 offset. The text-message step prints the gravity and
    // margin the Kotlin bubble applied.
    SettingsStore.get().bubbleOptionState.set(new BubbleOption(BubblePosition.TOP, 24f));
    FrameLayout screen = new FrameLayout(activity);
    activity.setContentView(screen);
    BubblePopupView javaBubble = new BubblePopupView(activity);
    io.channel.plugin.android.view.popup.BubblePopupView kotlinBubble = new io.channel.plugin.android.view.popup.BubblePopupView(activity);
    FullScreenPopupView fullScreen = new FullScreenPopupView(activity);
    for (View popup : new View[] {javaBubble, kotlinBubble, fullScreen}) {
      // Each popup spans the full width (-1, MATCH_PARENT) and wraps its height (-2,
      // WRAP_CONTENT).
      screen.addView(popup, new FrameLayout.LayoutParams(-1, -2));
    }
    javaBubble.setPopupClickListener(id -> System.out.println("  host opens chat " + id + " (Java bubble)"));
    kotlinBubble.setOnPopupClickListener(id -> System.out.println("  host opens chat " + id + " (Kotlin bubble)"));
    // The full-screen popup follows the store rather than being called directly: a non-null
    // message shows it, and null, which a close writes, resets it.
    PopupStore.get().popupMessage.observable().subscribe(message -> {
      if (message != null) {
        fullScreen.show(message);
      } else {
        fullScreen.resetView();
      }
    });

    String head = "'id':'msg-1','chatId':'" + chatId + "','personType':'manager','personId':'m-1','createdAt':1700000000000,"
        + "'marketing':{'type':'campaign','id':'spring-sale'},";
    // Each row holds a label for the printout and the JSON fields appended after the shared head.
    String[][] messages = {
        {"a text message", "'blocks':[{'value':'Our spring cakes are here.'},{'value':'Order by Friday.'}],"
            + "'buttons':[{'title':'Mail us','url':'mailto:cake@moon.example'},"
            + "{'title':'See the menu','colorVariant':'green','url':'https://moon.example/menu'}]"},
        {"a message with two images", "'blocks':[{'value':'New in the shop'}],'files':["
            + "{'id':'f1','type':'image','url':'https://moon.example/1.png','width':1200,'height':800},"
            + "{'id':'f2','type':'image','url':'https://moon.example/2.png','width':800,'height':1200}]"},
        {"a YouTube web page", "'webPage':{'url':'https://youtu.be/M7lc1UVf-VE','title':'How we bake',"
            + "'publisher':'YouTube','previewUrl':'https://img.example/M7lc1UVf-VE.jpg','width':1280,'height':720}"},
        {"a form", "'form':{'inputs':[{'label':'Which cake?'},{'label':'When?'},{'label':'How many?'}]}"},
        // A harmless mistake the popups check for: a message with no blocks and no files.
        {"a message with no blocks and no files", "'buttons':[]"}};
    for (String[] message : messages) {
      // For example "{'id':'msg-1',…,'blocks':[…]}" becomes "{\"id\":\"msg-1\",…}" before Gson
      // maps it onto Message. A fresh Gson is created for each message.
      Message item = new Gson().fromJson(("{" + head + message[1] + "}").replace('\'', '"'), Message.class);
      System.out.println("-- popups for " + message[0]);
      javaBubble.show(item);
      kotlinBubble.show(item);
      // The same parsed message goes straight to both bubbles, while the full-screen popup
      // receives it through the store subscription.
      PopupStore.get().popupMessage.set(item);
      // The pager takes its new pages on the main thread once their difference is worked out.
      int pages = item.getWebPage() != null ? 1 : (int) Stream.ofNullable(item.getFiles()).filter(File::isPreviewable).count();
      // Waits until the pager's adapter holds the expected number of pages, up to settle's 5 s
      // limit.
      settle(() -> ((FullScreenPopUpListAdapter) ((ViewPager2) fullScreen.findViewById(R.id.ch_viewPopUpMedia)).getAdapter())
          .getCurrentList().size() == pages);
      print("Java bubble", javaBubble);
      print("Kotlin bubble", kotlinBubble);
      print("full screen", fullScreen);
      if (message[0].equals("a text message")) {
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) kotlinBubble.getLayoutParams();
        System.out.println("  Kotlin bubble placed " + (place.gravity == Gravity.TOP ? "at the top, " + place.topMargin
            : "at the bottom, " + place.bottomMargin) + "px from the edge");
        System.out.println("-- click \"See the menu\" in the Kotlin bubble, then the Java bubble itself");
        // Child 1 of the link-button row is the second button, "See the menu". The shadow keeps
        // the intent the click started, and the next line reads it.
        kotlinBubble.getBinding().chLayoutPopUpLinkButtons.getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println("  opened " + intent.getAction() + " " + intent.getData() + "; Kotlin bubble " + state(kotlinBubble));
        // The Java bubble is clicked on its root rather than a link, and its visibility is printed
        // afterwards.
        javaBubble.findViewById(R.id.ch_rootPopUp).performClick();
        System.out.println("  Java bubble " + state(javaBubble));
      } else if (message[0].equals("a message with two images")) {
        System.out.println("-- page to the second image");
        ((ViewPager2) fullScreen.findViewById(R.id.ch_viewPopUpMedia)).setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        print("full screen", fullScreen);
      } else if (message[0].equals("a YouTube web page")) {
        // Two clicks, so both volume states are printed one after the other.
        for (int i = 0; i < 2; i++) {
          System.out.println("-- toggle the volume");
          fullScreen.findViewById(R.id.ch_buttonPopUpVolume).performClick();
          print("full screen", fullScreen);
        }
        System.out.println("-- close it with its label button");
        fullScreen.findViewById(R.id.ch_buttonPopUpLabelClose).performClick();
        // The pending message is read back from the store after the close, showing what the close
        // left there.
        System.out.println("  full screen " + state(fullScreen) + ", pending message " + PopupStore.get().popupMessage.get());
      }
    }
    // Waits until the server's counts of marketing events and popup closes reach the values this
    // run produces, since those reports arrive asynchronously.
    settle(() -> server.marketingEvents().size() == 8 && server.popupCloses("user-1").size() == 2);
    server.marketingEvents().stream()
        .map(event -> "server got marketing " + event.marketingType() + "/" + event.marketingId() + " " + event.event()
            + (event.url() != null ? " " + event.url() : ""))
        .sorted()
        .forEach(System.out::println);
    System.out.println("server got popup closes: " + server.popupCloses("user-1").size());
  }

  private static String state(View popup) {
    return popup.getVisibility() == View.VISIBLE ? "shown" : "hidden";
  }

  /** Prints the parts of the popup that show, with the page it shows for the full-screen one. */
  private static void print(String name, View popup) {
    // The popup is measured at an exact width of 1080 px and at most 1920 px high, then laid out,
    // so the pager's RecyclerView has bound view holders that findViewHolderForAdapterPosition can
    // return.
    popup.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
    popup.layout(0, 0, popup.getMeasuredWidth(), popup.getMeasuredHeight());
    StringBuilder line = new StringBuilder("  " + name + " (" + popup.getMeasuredWidth() + "px wide):");
    // Popups without one of these ids return null from findViewById and simply skip it.
    int[] ids = {R.id.ch_avatarPopUp, R.id.ch_textPopUpName, R.id.ch_textPopUpTime, R.id.ch_viewPopUpMessage, R.id.ch_textPopUpFileName,
        R.id.ch_imagePopUpImageMultiple, R.id.ch_textPopUpImageMultiple, R.id.ch_textBubblePopupFormTitle,
        R.id.ch_textBubblePopupFormDescription, R.id.ch_buttonPopUpClose, R.id.ch_buttonPopUpLabelClose, R.id.ch_buttonBubblePopupFormClose};
    for (int id : ids) {
      View view = popup.findViewById(id);
      if (view != null && view.isShown()) {
        // substring(3) drops the first three characters of the entry name, e.g. "ch_textPopUpName"
        // becomes "textPopUpName".
        String part = popup.getResources().getResourceEntryName(id).substring(3);
        line.append(" ").append(part).append(view instanceof TextView ? "=\"" + ((TextView) view).getText().toString().replace("\n", " / ") + "\"" : "");
        // A TextView's maxLines defaults to Integer.MAX_VALUE, so the count is printed only when a
        // limit below 100 was set.
        if (view instanceof TextView && ((TextView) view).getMaxLines() < 100) {
          line.append(" (").append(((TextView) view).getMaxLines()).append(" lines)");
        }
      }
    }
    View volume = popup.findViewById(R.id.ch_buttonPopUpVolume);
    if (volume != null && volume.isShown()) {
      ImageView icon = popup.findViewById(R.id.ch_imagePopUpVolume);
      // The volume state is read from which drawable resource the icon was created from.
      line.append(shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ch_icon_volume_up_filled ? " volume=on" : " volume=off");
    }
    // Every popup passed in must contain ch_layoutPopUpLinkButtons; if it did not, findViewById
    // would return null here and the next line would throw.
    ViewGroup buttons = popup.findViewById(R.id.ch_layoutPopUpLinkButtons);
    for (int i = 0; i < buttons.getChildCount(); i++) {
      line.append(" link=\"").append(((TextView) buttons.getChildAt(i)).getText()).append("\"");
    }
    View media = popup.findViewById(R.id.ch_viewPopUpMedia);
    if (media instanceof ViewPager2 && media.isShown()) {
      // A ViewPager2's first child is its internal RecyclerView. The page number is printed
      // one-based, so item 1 appears as "page 2 of 2".
      RecyclerView pages = (RecyclerView) ((ViewPager2) media).getChildAt(0);
      int current = ((ViewPager2) media).getCurrentItem();
      line.append(" page ").append(current + 1).append(" of ").append(pages.getAdapter().getItemCount()).append(": ")
          .append(media((PopupMediaView) pages.findViewHolderForAdapterPosition(current).itemView));
    } else if (media != null && media.isShown()) {
      // Popups without a pager show one media view, which is looked up by its own id.
      line.append(" media: ").append(media(popup.findViewById(R.id.ch_popUpMedia)));
    }
    // The whole line is built even for a hidden popup, but only "hidden" is printed for it.
    System.out.println(popup.getVisibility() == View.VISIBLE ? line : "  " + name + ": hidden");
  }

  /** What a media placeholder shows: its kind (by colour), its ratio and its markers. */
  private static String media(PopupMediaView view) {
    View placeholder = view.findViewById(R.id.ch_viewPopupMediaPlaceholder);
    // The placeholder's background colour gives the kind: the video colour or the web-page colour,
    // and any other colour counts as an image.
    int color = ((ColorDrawable) placeholder.getBackground()).getColor();
    String kind = color == ContextCompat.getColor(view.getContext(), R.color.ch_media_video) ? "video"
        : color == ContextCompat.getColor(view.getContext(), R.color.ch_media_web_page) ? "web page" : "image";
    TextView play = view.findViewById(R.id.ch_textPopupMediaPlay);
    // dimensionRatio is the ConstraintLayout ratio string set on the placeholder. The play marker
    // and the sound marker are added only when visible.
    return kind + " placeholder " + ((ConstraintLayout.LayoutParams) placeholder.getLayoutParams()).dimensionRatio
        + (play.isShown() ? " marker=\"" + play.getText() + "\"" : "")
        + (view.findViewById(R.id.ch_imagePopupMediaSound).isShown() ? " sound-on marker" : "");
  }

  /** Runs what the plug-in posts to the main thread until done holds (or 5 s have passed). */
  private static void settle(BooleanSupplier done) throws InterruptedException {
    // 500 rounds of 10 ms give the 5 s cap. The condition is checked before each sleep, so it
    // returns at once if it already holds; a timeout ends silently without failing.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** The lounge screen's part: prints each callback. */
  private static class PrintingLoungeView implements LoungeContract.View {
    /**
     * Kept so settle conditions can look for a callback that has already been printed.
     */
    final List<String> lines = new ArrayList<>();
    /**
     * The latest list from onChatsChange, used later to pick a chat to leave; null until that
     * callback has run.
     */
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
        // Every item is cast to UserChatItem, so any other ChatItem type would throw
        // ClassCastException here.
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
      // Labels each value with its view's resource entry name, so the two dumps line up when
      // compared.
      System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + text(view));
    }
  }

  private static void printHeader(ChPluginActivitySettingsBinding settings) {
    View header = settings.chViewSettingsHeader;
    TextView url = header.findViewById(R.id.ch_textSettingsChannelUrl);
    // The avatar's first child is read as a TextView by text(), so the print fails if the avatar
    // holds some other view there.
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

  /**
   * Casts without a check, so every view passed in must be a TextView.
   */
  private static String text(View view) {
    return "\"" + ((TextView) view).getText() + "\"";
  }
}
