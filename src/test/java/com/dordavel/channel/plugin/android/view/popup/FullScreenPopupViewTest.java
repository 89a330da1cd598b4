/*
 * Drives a FullScreenPopupView hosted in a Robolectric activity with messages built from
 * single-quoted JSON fragments, then checks what it shows and what it reports to the server. Each
 * test calls show, which builds a new popup, puts it in the activity and hands it a message. The
 * small helpers then read the pager, counter, volume button and icon from that current popup.
 * Paging sets the pager item without animation and idles the main looper, so work posted by the
 * page change runs before the next assertion. Server-side effects arrive later, so they are
 * checked through await rather than read at once.
 */
package com.dordavel.channel.plugin.android.view.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.dordavel.channel.plugin.android.R;
import com.dordavel.channel.plugin.android.store.PopupStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import pluginserver.PluginServer.MarketingEvent;

@RunWith(RobolectricTestRunner.class)
public class FullScreenPopupViewTest extends PopupTestBase {

    /**
     * Two file entries in the message's JSON shape. Tests derive more images from IMAGE by
     * replacing its id and file name, so every derived image keeps the 1200 by 800 size.
     */
    private static final String IMAGE = "{'id':'f1','type':'image','url':'https://moon.example/1.png','width':1200,'height':800}";
    private static final String VIDEO = "{'id':'f2','type':'video','url':'https://moon.example/2.mp4','width':1920,'height':1080}";

    /**
     * Reassigned by every show call and read by the helpers, so the helpers always inspect the
     * most recently shown popup.
     */
    private FullScreenPopupView popup;

    /**
     * Each call hosts a new popup, so a second show in one test replaces the earlier popup in the
     * activity instead of reusing it.
     */
    private FullScreenPopupView show(String json) {
        popup = hosted(new FullScreenPopupView(activity));
        popup.show(message(json));
        return popup;
    }

    private void page(int position) {
        ((ViewPager2) popup.findViewById(R.id.ch_viewPopUpMedia)).setCurrentItem(position, false);
        // Idling runs whatever the page change posted to the main looper, so the counter and
        // volume button reflect the new page before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String counter() {
        return ((TextView) popup.findViewById(R.id.ch_textPopUpImageMultiple)).getText().toString();
    }

    private boolean volumeButton() {
        return shown(popup.findViewById(R.id.ch_buttonPopUpVolume));
    }

    private int volumeIcon() {
        // Reads the resource id the shown drawable was created from, so assertions can compare it
        // with R.drawable constants.
        return shadowOf(((ImageView) popup.findViewById(R.id.ch_imagePopUpVolume)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pagesThroughThePreviewableFilesWithACounter() {
        // Three images with distinct ids and urls. The counter is expected to read page index plus
        // one over the file count: index 1 of 3 gives 2/3.
        show("'files':[" + IMAGE + "," + IMAGE.replace("f1", "f3").replace("1.png", "3.png") + ","
                + IMAGE.replace("f1", "f4").replace("1.png", "4.png") + "]");
        // The multiple-images indicator is expected whenever more than one file can be previewed.
        assertTrue(shown(popup.findViewById(R.id.ch_imagePopUpImageMultiple)));
        assertEquals("1/3", counter());
        page(1);
        assertEquals("2/3", counter());
        page(2);
        assertEquals("3/3", counter());
        assertEquals(3, ((ViewPager2) popup.findViewById(R.id.ch_viewPopUpMedia)).getAdapter().getItemCount());
    }

    @Test
    public void theVolumeButtonShowsForAVideoOrAYouTubePageAndToggles() throws Exception {
        // The video sorts ahead of the image, so it is the first page.
        show("'files':[" + IMAGE + "," + VIDEO + "]");
        assertTrue(volumeButton());
        // The first click is expected to show the volume-up icon and the second the volume-off
        // icon, so the popup starts muted.
        popup.findViewById(R.id.ch_buttonPopUpVolume).performClick();
        assertEquals(R.drawable.ch_icon_volume_up_filled, volumeIcon());
        popup.findViewById(R.id.ch_buttonPopUpVolume).performClick();
        assertEquals(R.drawable.ch_icon_volume_off_filled, volumeIcon());
        page(1);
        // Page 1 is the image, which has no sound, so the button is expected to hide.
        assertFalse(volumeButton());
        // The test expects one view event and two click events, none with a url. Sorting makes the
        // check independent of the order in which they reach the server.
        await(() -> server.marketingEvents().size() == 3);
        assertEquals(List.of("click null", "click null", "view null"),
                server.marketingEvents().stream().map(e -> e.event() + " " + e.url()).sorted().toList());

        // A web page whose url is a YouTube link is expected to get the volume button like a
        // video; the next web page, from another host, is expected not to.
        show("'webPage':{'url':'https://youtu.be/M7lc1UVf-VE','publisher':'YouTube','previewUrl':'p.png','width':1280,'height':720}");
        assertTrue(volumeButton());
        show("'webPage':{'url':'https://moon.example','publisher':'Moon','previewUrl':'p.png','width':1280,'height':720}");
        assertFalse(volumeButton());
    }

    @Test
    public void exactlyOneCloseButtonShowsTheLabelOneForMedia() throws Exception {
        // With media present, only the labelled close button is expected; without media, only the
        // plain one.
        show("'blocks':[{'value':'Hi'}],'files':[" + IMAGE + "]");
        assertTrue(shown(popup.findViewById(R.id.ch_buttonPopUpLabelClose)));
        assertFalse(shown(popup.findViewById(R.id.ch_buttonPopUpClose)));
        // Puts a message in PopupStore so the click can be seen to clear it.
        PopupStore.get().popupMessage.set(message("'blocks':[]"));
        popup.findViewById(R.id.ch_buttonPopUpLabelClose).performClick();
        assertNull(PopupStore.get().popupMessage.get());

        show("'blocks':[{'value':'Hi'}]");
        assertFalse(shown(popup.findViewById(R.id.ch_buttonPopUpLabelClose)));
        assertTrue(shown(popup.findViewById(R.id.ch_buttonPopUpClose)));
        popup.findViewById(R.id.ch_buttonPopUpClose).performClick();
        // Two closes are expected at the server, one from each close-button click in this test.
        await(() -> server.popupCloses("user-1").size() == 2);
    }

    @Test
    public void showingSendsTheViewEvent() throws Exception {
        show("'blocks':[{'value':'Hi'}]");
        // The view event reaches the server asynchronously, so the test waits for the first event
        // before reading its fields.
        await(() -> !server.marketingEvents().isEmpty());
        MarketingEvent event = server.marketingEvents().get(0);
        // marketingType and marketingId come from the marketing object that message adds to every
        // message; userId comes from the session user created in setup.
        assertEquals(Arrays.asList("user-1", "campaign", "c-1", "view", null),
                Arrays.asList(event.userId(), event.marketingType(), event.marketingId(), event.event(), event.url()));
    }

    @Test
    public void textGetsEightLinesOrFourBesideMediaAndAPreviewAloneFillsThePopup() {
        TextView text = show("'blocks':[{'value':'Hi'}]").findViewById(R.id.ch_viewPopUpMessage);
        // Text alone may run to eight lines; beside media it is limited to four.
        assertEquals(8, text.getMaxLines());
        text = show("'blocks':[{'value':'Hi'}],'files':[" + IMAGE + "]").findViewById(R.id.ch_viewPopUpMessage);
        assertEquals(4, text.getMaxLines());
        // The pager's ratio is expected to fix height from width using the file's own width and
        // height, so IMAGE gives 1200:800.
        assertEquals("H, 1200:800", ((ConstraintLayout.LayoutParams) popup.findViewById(R.id.ch_viewPopUpMedia).getLayoutParams()).dimensionRatio);

        show("'files':[" + IMAGE + "]");
        // With files and no blocks, both the profile area and the content area are expected to
        // hide so the preview fills the popup.
        assertFalse(shown(popup.findViewById(R.id.ch_layoutPopupProfileContentLayout)));
        assertFalse(shown(popup.findViewById(R.id.ch_layoutPopupContentLayout)));
    }
}
