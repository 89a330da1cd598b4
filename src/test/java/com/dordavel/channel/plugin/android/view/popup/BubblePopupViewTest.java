/*
 * These tests compare two bubble popups: the Kotlin one in io.channel.plugin.android.view.popup,
 * read through its view binding, and this package's BubblePopupView, read through findViewById.
 * Each helper wraps a new popup with hosted, shows a message built from a single-quoted JSON
 * fragment and returns the popup. The tests check the rendered sender, time, text, media
 * placeholder, form prompt, link buttons, placement and clicks, and in some cases the events the
 * plug-in server receives. A fresh popup is made for each message unless a test reshows one on
 * purpose.
 */
package com.dordavel.channel.plugin.android.view.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.dordavel.channel.plugin.android.R;
import com.dordavel.channel.plugin.android.databinding.ChPluginViewPushBubbleBinding;
import com.dordavel.channel.plugin.android.store.ChannelStore;
import com.dordavel.channel.plugin.android.store.PopupStore;
import com.dordavel.channel.plugin.android.store.SettingsStore;

import io.channel.plugin.android.enumerate.BubblePosition;
import io.channel.plugin.android.model.api.Channel;
import io.channel.plugin.android.open.option.BubbleOption;
import io.channel.plugin.android.view.video.PopupMediaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BubblePopupViewTest extends PopupTestBase {

    /**
     * Three link buttons, one each for the mailto, tel and https schemes; only Call sets a colour
     * variant.
     */
    private static final String BUTTONS = "'buttons':[{'title':'Mail','url':'mailto:cake@moon.example'},"
            + "{'title':'Call','colorVariant':'green','url':'tel:0101234'},{'title':'Menu','url':'https://moon.example/menu'}]";

    private io.channel.plugin.android.view.popup.BubblePopupView kotlinBubble(String json) {
        io.channel.plugin.android.view.popup.BubblePopupView popup =
                hosted(new io.channel.plugin.android.view.popup.BubblePopupView(activity));
        popup.show(message(json));
        return popup;
    }

    private BubblePopupView javaBubble(String json) {
        BubblePopupView popup = hosted(new BubblePopupView(activity));
        popup.show(message(json));
        return popup;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * The play marker is visible only for a video bound with its play button shown.
     */
    private static boolean playMarker(PopupMediaView media) {
        return shown(media.findViewById(R.id.ch_textPopupMediaPlay));
    }

    private static int placeholderColor(PopupMediaView media) {
        // PopupMediaView sets a colour resource as the placeholder background, so it is read back
        // as a ColorDrawable.
        return ((ColorDrawable) media.findViewById(R.id.ch_viewPopupMediaPlaceholder).getBackground()).getColor();
    }

    @Test
    public void bothBubblesShowTheSenderTheTimeAndTheText() {
        long createdAt = 1_700_000_000_000L;
        // The expected time is the timestamp formatted as HH:mm in the system zone.
        String time = DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(createdAt).atZone(ZoneId.systemDefault()));
        String json = "'createdAt':" + createdAt + ",'blocks':[{'value':'Your cake is ready.'},{'value':'Pick it up today.'}]";

        // The two text blocks are joined by a newline, and the avatar shows the sender's first
        // letter.
        ChPluginViewPushBubbleBinding b = kotlinBubble(json).getBinding();
        assertEquals("Dana", text(b.chTextPopUpName));
        assertEquals("D", text(b.chAvatarPopUp.getChildAt(0)));
        assertEquals(time, text(b.chTextPopUpTime));
        assertEquals("Your cake is ready.\nPick it up today.", text(b.chViewPopUpMessage));

        // With personId m-9, the Java bubble finds no known sender and shows "Unknown".
        BubblePopupView java = javaBubble(json + ",'personId':'m-9'");
        assertEquals("Unknown", text(java.findViewById(R.id.ch_textPopUpName)));
        assertEquals(time, text(java.findViewById(R.id.ch_textPopUpTime)));
        assertEquals("Your cake is ready.\nPick it up today.", text(java.findViewById(R.id.ch_viewPopUpMessage)));
        assertTrue(shown(java));
    }

    @Test
    public void theKotlinBubbleShowsTheFileRowAndTheImageVideoOrWebPagePreview() {
        // Two plain files show as the first name plus a count of the rest ("menu.pdf +1"), with no
        // media.
        ChPluginViewPushBubbleBinding b = kotlinBubble("'blocks':[{'value':'Menu'}],"
                + "'files':[{'id':'f1','name':'menu.pdf','type':'file'},{'id':'f2','name':'prices.pdf','type':'file'}]").getBinding();
        assertEquals("menu.pdf +1", text(b.chTextPopUpFileName));
        assertFalse(shown(b.chViewPopUpMedia));

        // An image file shows the media with the image colour and hides the avatar. An image has
        // no play marker.
        b = kotlinBubble("'files':[{'id':'f1','type':'image','width':1200,'height':800}]").getBinding();
        assertTrue(shown(b.chViewPopUpMedia));
        assertFalse(shown(b.chAvatarPopUp));
        assertEquals(ContextCompat.getColor(activity, R.color.ch_media_image), placeholderColor(b.chPopUpMedia));
        assertFalse(playMarker(b.chPopUpMedia));

        b = kotlinBubble("'files':[{'id':'f1','type':'video','width':1920,'height':1080}]").getBinding();
        assertTrue(playMarker(b.chPopUpMedia));
        // The video's marker reads "Playing", the text PopupMediaView gives when autoPlay is set.
        assertEquals("Playing", text(b.chPopUpMedia.findViewById(R.id.ch_textPopupMediaPlay)));

        // A web page shows its title as the message text and gets the web page colour.
        b = kotlinBubble("'webPage':{'url':'https://moon.example/blog','title':'Our new cakes',"
                + "'previewUrl':'https://moon.example/cakes.png','width':1200,'height':630}").getBinding();
        assertTrue(shown(b.chViewPopUpMedia));
        assertEquals("Our new cakes", text(b.chViewPopUpMessage));
        assertEquals(ContextCompat.getColor(activity, R.color.ch_media_web_page), placeholderColor(b.chPopUpMedia));
    }

    @Test
    public void linkButtonsRouteBySchemeSendTheirClickAndClose() throws Exception {
        // Each scheme opens its own action: mailto sends, tel dials, https views. Every click also
        // hides the popup.
        String[][] expected = {
                {Intent.ACTION_SENDTO, "mailto:cake@moon.example"},
                {Intent.ACTION_DIAL, "tel:0101234"},
                {Intent.ACTION_VIEW, "https://moon.example/menu"}};
        for (int i = 0; i < expected.length; i++) {
            io.channel.plugin.android.view.popup.BubblePopupView kotlin = kotlinBubble(BUTTONS);
            kotlin.getBinding().chLayoutPopUpLinkButtons.getChildAt(i).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(expected[i][0], intent.getAction());
            assertEquals(expected[i][1], intent.getData().toString());
            assertFalse(shown(kotlin));

            BubblePopupView java = javaBubble(BUTTONS);
            View button = ((android.view.ViewGroup) java.findViewById(R.id.ch_layoutPopUpLinkButtons)).getChildAt(i);
            button.performClick();
            assertEquals(expected[i][1], shadowOf(activity).getNextStartedActivity().getData().toString());
            assertFalse(shown(java));
        }
        // Three buttons on two bubbles make six clicks, and each sends a click event for marketing
        // c-1 and a popup close for user-1. The urls are sorted so arrival order does not matter.
        await(() -> server.marketingEvents().size() == 6 && server.popupCloses("user-1").size() == 6);
        List<String> urls = new ArrayList<>();
        for (pluginserver.PluginServer.MarketingEvent event : server.marketingEvents()) {
            assertEquals("click c-1", event.event() + " " + event.marketingId());
            urls.add(event.url());
        }
        Collections.sort(urls);
        assertEquals(List.of("https://moon.example/menu", "https://moon.example/menu", "mailto:cake@moon.example",
                "mailto:cake@moon.example", "tel:0101234", "tel:0101234"), urls);
    }

    @Test
    public void theFormPromptCountsItsQuestionsInTheChannelsColours() throws Exception {
        // The channel's own colours: green background and black text.
        ChannelStore.get().channelState.set(new Channel("ch-1", "Moon Bakery", null, "#00A86B", "#000000"));
        String inputs = "{'label':'Which cake?'},{'label':'When?'},{'label':'How many?'}";
        // Three inputs give "3 questions", and the title is the first input's label. The card
        // takes the channel colour, and the icon is tinted black with SRC_IN. With text beside the
        // form, the form's own close button stays hidden.
        ChPluginViewPushBubbleBinding b = kotlinBubble("'blocks':[{'value':'Order a cake'}],'form':{'inputs':[" + inputs + "]}")
                .getBinding();
        assertTrue(shown(b.chCardBubbleContents) && shown(b.chLayoutBubbleForms));
        assertEquals("Which cake?", text(b.chTextBubblePopupFormTitle));
        assertEquals("3 questions", text(b.chTextBubblePopupFormDescription));
        assertEquals(Color.parseColor("#00A86B"), b.chCardBubblePopupForm.getCardBackgroundColor().getDefaultColor());
        assertEquals(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN), b.chImageBubblePopupForm.getColorFilter());
        assertFalse(shown(b.chButtonBubblePopupFormClose));

        // A form and nothing else: the prompt shows alone, with its own close button.
        io.channel.plugin.android.view.popup.BubblePopupView popup = kotlinBubble("'form':{'inputs':[{'label':'Which cake?'}]}");
        b = popup.getBinding();
        // A single input gives the singular "1 question".
        assertEquals("1 question", text(b.chTextBubblePopupFormDescription));
        assertFalse(shown(b.chCardBubbleContents));
        assertTrue(shown(b.chButtonBubblePopupFormClose));
        b.chButtonBubblePopupFormClose.performClick();
        assertFalse(shown(popup));
        // The form's close button hides the popup and reports the close to the server.
        await(() -> server.popupCloses("user-1").size() == 1);
    }

    @Test
    public void theKotlinBubbleSitsAtTheTopOrBottomAndIsAtMost520dpWide() {
        // TOP with 30f gives top gravity and a 30 px top margin, since the option's margin is in
        // pixels.
        SettingsStore.get().bubbleOptionState.set(new BubbleOption(BubblePosition.TOP, 30f));
        io.channel.plugin.android.view.popup.BubblePopupView popup = kotlinBubble("'blocks':[{'value':'Hi'}]");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) popup.getLayoutParams();
        assertEquals(Gravity.TOP, params.gravity);
        assertEquals(30, params.topMargin);

        SettingsStore.get().bubbleOptionState.set(new BubbleOption(BubblePosition.BOTTOM, 12f));
        // Reshowing the same popup applies the new option and clears the old top margin to 0.
        popup.show(message("'blocks':[{'value':'Hi'}]"));
        params = (FrameLayout.LayoutParams) popup.getLayoutParams();
        assertEquals(Gravity.BOTTOM, params.gravity);
        assertEquals(12, params.bottomMargin);
        assertEquals(0, params.topMargin);

        float density = activity.getResources().getDisplayMetrics().density;
        // An exact 2000 px width is capped at 520 dp, e.g. 520 px at density 1, while 300 px is
        // below the cap and kept.
        popup.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertEquals(Math.round(520 * density), popup.getMeasuredWidth());
        popup.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertEquals(300, popup.getMeasuredWidth());
    }

    @Test
    public void aClickHandsTheChatIdToTheListenerAndHides() {
        List<String> opened = new ArrayList<>();
        io.channel.plugin.android.view.popup.BubblePopupView kotlin = hosted(new io.channel.plugin.android.view.popup.BubblePopupView(activity));
        // A click on the root hands the message's chat id to the listener and hides the popup, for
        // both bubbles.
        kotlin.setOnPopupClickListener(opened::add);
        kotlin.show(message("'blocks':[{'value':'Hi'}]"));
        kotlin.getBinding().chRootPopUp.performClick();
        assertFalse(shown(kotlin));

        BubblePopupView java = hosted(new BubblePopupView(activity));
        java.setPopupClickListener(opened::add);
        java.show(message("'blocks':[{'value':'Hi'}]"));
        java.findViewById(R.id.ch_rootPopUp).performClick();
        assertFalse(shown(java));
        // The close button reports the close and clears the pending message.
        PopupStore.get().popupMessage.set(message("'blocks':[]"));
        kotlin.show(message("'blocks':[{'value':'Hi'}]"));
        kotlin.getBinding().chButtonPopUpClose.performClick();
        assertNull(PopupStore.get().popupMessage.get());
        // The close button adds nothing to opened, so the list holds only the two root clicks.
        assertEquals(List.of(chatId, chatId), opened);
    }

    @Test
    public void theRatioIsClampedBetweenSquareAndSixteenByNine() {
        // 1200:900 lies between square and 16:9 and is kept as given. 2000:500 is wider than 16:9
        // and is clamped to it. 600:900 is taller than square and becomes 1:1, as does a zero or
        // null side.
        assertEquals("1200:900", io.channel.plugin.android.view.popup.BasePopupView.getRatio(1200, 900));
        assertEquals("16:9", io.channel.plugin.android.view.popup.BasePopupView.getRatio(2000, 500));
        assertEquals("1:1", io.channel.plugin.android.view.popup.BasePopupView.getRatio(600, 900));
        assertEquals("1:1", io.channel.plugin.android.view.popup.BasePopupView.getRatio(600, 0));
        assertEquals("1:1", io.channel.plugin.android.view.popup.BasePopupView.getRatio(null, 900));

        // 3000 by 1000 is wider than 16:9, so the media view gets "16:9".
        View media = javaBubble("'files':[{'id':'f1','type':'image','width':3000,'height':1000}]").findViewById(R.id.ch_viewPopUpMedia);
        assertEquals("16:9", ((ConstraintLayout.LayoutParams) media.getLayoutParams()).dimensionRatio);
        // A zero height keeps the previous ratio.
        BubblePopupView popup = javaBubble("'files':[{'id':'f1','type':'image','width':600,'height':900}]");
        popup.show(message("'files':[{'id':'f1','type':'image','width':600,'height':0}]"));
        assertEquals("1:1", ((ConstraintLayout.LayoutParams) popup.findViewById(R.id.ch_viewPopUpMedia).getLayoutParams()).dimensionRatio);
    }

    @Test
    public void videosComeFirstAndAWebPageBeforeFiles() {
        String image = "{'id':'f1','type':'image','width':800,'height':800}";
        String video = "{'id':'f2','type':'video','width':1920,'height':1080}";
        // With an image and a video, the video is previewed with its play marker, and the multiple
        // marker shows there is more than one file.
        ChPluginViewPushBubbleBinding b = kotlinBubble("'files':[" + image + "," + video + "]").getBinding();
        assertTrue(playMarker(b.chPopUpMedia));
        assertTrue(shown(b.chImagePopUpImageMultiple));

        // A web page is previewed before the video file, and with only one file the multiple
        // marker stays hidden.
        b = kotlinBubble("'files':[" + video + "],'webPage':{'url':'https://moon.example','previewUrl':'p.png','width':1200,'height':630}")
                .getBinding();
        assertEquals(ContextCompat.getColor(activity, R.color.ch_media_web_page), placeholderColor(b.chPopUpMedia));
        assertFalse(shown(b.chImagePopUpImageMultiple));
    }

    @Test
    public void bubbleTextKeepsTwoLinesOrOneBesideANonPreviewableFile() {
        // Text alone keeps two lines, and a file that cannot be previewed cuts it to one line, in
        // both bubbles.
        assertEquals(2, kotlinBubble("'blocks':[{'value':'Hi'}]").getBinding().chViewPopUpMessage.getMaxLines());
        String file = "'blocks':[{'value':'Hi'}],'files':[{'id':'f1','name':'menu.pdf','type':'file'}]";
        assertEquals(1, kotlinBubble(file).getBinding().chViewPopUpMessage.getMaxLines());
        assertEquals(2, ((TextView) javaBubble("'blocks':[{'value':'Hi'}]").findViewById(R.id.ch_viewPopUpMessage)).getMaxLines());
        assertEquals(1, ((TextView) javaBubble(file).findViewById(R.id.ch_viewPopUpMessage)).getMaxLines());
    }
}
