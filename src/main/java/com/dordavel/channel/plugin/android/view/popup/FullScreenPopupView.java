/*
 * Shows a popup message full screen, with its previewable files or web page in a horizontal
 * ViewPager2 backed by FullScreenPopUpListAdapter, on top of the layout and binding handled by
 * BasePopupView. show registers a page callback and runs onPageChanged(0) for the first page. Each
 * later page selection is posted back into onPageChanged, which updates the "n/total" counter,
 * shows the volume button for a video file or a YouTube web page, and passes the position to the
 * adapter. The volume toggle keeps its state in volumeOn and pushes it to the adapter. resetView
 * undoes all of this so the same view can take the next message.
 */
package com.dordavel.channel.plugin.android.view.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.dordavel.channel.plugin.android.R;
import com.dordavel.channel.plugin.android.action.MarketingAction;
import com.dordavel.channel.plugin.android.action.UserAction;
import com.dordavel.channel.plugin.android.extension.Views;
import com.dordavel.channel.plugin.android.model.entity.Previewable;
import com.dordavel.channel.plugin.android.model.rest.File;
import com.dordavel.channel.plugin.android.model.rest.Message;
import com.dordavel.channel.plugin.android.model.rest.WebPage;
import com.dordavel.channel.plugin.android.store.PopupStore;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

import io.channel.plugin.android.feature.popup.adapter.FullScreenPopUpListAdapter;

import java.util.List;
import java.util.Locale;

import kotlin.Unit;

public class FullScreenPopupView extends BasePopupView {

    private ViewPager2 viewPopUpMedia;

    private AppCompatTextView textImageMultiple;
    private FrameLayout buttonVolume;
    private AppCompatImageView imageVolume;
    private View buttonPopupLabelClose;

    private FullScreenPopUpListAdapter viewPagerAdapter;

    /**
     * Starts muted, flips on each volume button tap and goes back to false in resetView, so each
     * new message opens muted.
     */
    private boolean volumeOn = false;

    /**
     * Stays null until setAttachment runs and again after resetView; onPageChanged uses its size
     * for the counter and its entries to detect video.
     */
    private List<File> previewableFiles;
    /**
     * Only its publisher is read, in onPageChanged, to decide whether the volume button applies.
     */
    private WebPage webPage;

    public FullScreenPopupView(Context context) {
        super(context);
    }

    public FullScreenPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullScreenPopupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ch_plugin_view_push_full_screen;
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        viewPopUpMedia = root.findViewById(R.id.ch_viewPopUpMedia);
        textImageMultiple = root.findViewById(R.id.ch_textPopUpImageMultiple);
        buttonVolume = root.findViewById(R.id.ch_buttonPopUpVolume);
        imageVolume = root.findViewById(R.id.ch_imagePopUpVolume);
        buttonPopupLabelClose = root.findViewById(R.id.ch_buttonPopUpLabelClose);
        // The popup message in PopupStore is cleared before the close action runs, so the stored
        // message is gone when closing starts.
        buttonPopupLabelClose.setOnClickListener(view -> {
            PopupStore.get().popupMessage.set(null);
            UserAction.closePopUp();
        });

        // The adapter takes a Kotlin function, so the lambda must return Unit.INSTANCE after
        // forwarding the tap to onClickPopup.
        viewPagerAdapter = new FullScreenPopUpListAdapter(() -> {
            onClickPopup();
            return Unit.INSTANCE;
        });

        viewPopUpMedia.setOffscreenPageLimit(3); // Cache 3 view

        viewPopUpMedia.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        // The cast relies on the first child of ViewPager2 being its internal RecyclerView;
        // over-scroll glow is turned off and the item animator removed so adapter updates swap
        // pages without animation.
        RecyclerView recyclerView = (RecyclerView) viewPopUpMedia.getChildAt(0);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setItemAnimator(null);

        buttonVolume.setOnClickListener(view -> onClickVolumeButton());
    }

    @Override
    protected void bindContent(Message item) {
        super.bindContent(item);
        // The adapter is attached here on every bind because resetView detaches it with
        // setAdapter(null).
        viewPopUpMedia.setAdapter(viewPagerAdapter);

        // A message that is only a preview, with no blocks, hides the text and profile areas so
        // the media stands alone; resetView makes both visible again.
        if (!item.hasBlocks() && item.hasPreview()) {
            layoutContent.setVisibility(View.GONE);
            layoutProfile.setVisibility(View.GONE);
        }
    }

    @Override
    public void show(Message message) {
        super.show(message);
        MarketingAction.sendViewEvent(message.getMarketing());

        // Stream.ofNullable turns a null file list into an empty one; when files exist but there
        // is no preview, the file row shows the first file after sorting plus the total count.
        List<File> files = Stream.ofNullable(message.getFiles()).sorted(fileComparator).toList();
        if (message.hasFiles() && !message.hasPreview()) {
            viewFileRow.setVisibility(View.VISIBLE);
            viewFileRow.setFile(files.get(0), files.size());
        }

        // Paired with the unregister call in resetView; the direct onPageChanged(0) sets up the
        // counter and volume button for the first page, because no page is selected at this point.
        viewPopUpMedia.registerOnPageChangeCallback(onPageChangeCallback);
        onPageChanged(0);
    }

    @Override
    protected void setAttachment(Message message, List<File> previewableFiles) {
        viewPagerAdapter.setPreviewables(message.getId(), previewableFiles);

        this.previewableFiles = previewableFiles;

        activateCloseLabelButton(true);
        // The counter is written only for more than one item, for example "1/3" for three files.
        int imageCount = viewPagerAdapter.getItemCount();
        if (imageCount > 1) {
            textImageMultiple.setText("1/" + imageCount);
        }
    }

    @Override
    protected void setWebPage(Message item, WebPage webPage) {
        // With media present, the label-style close button replaces the plain one.
        activateCloseLabelButton(true);

        this.webPage = webPage;

        viewPagerAdapter.setWebPage(item.getId(), webPage);
    }

    @Override
    protected void setMediaSize(Previewable previewable) {
        // A zero height returns early so the ratio below never divides by zero, and the previous
        // dimensionRatio stays in place.
        if (previewable.getHeight() == 0) {
            return;
        }

        // Worked cases: 800x1200 gives 0.67, under 1, so "1:1"; 1920x800 gives 2.4, over 16/9 ≈
        // 1.78, so "16:9"; 1200x900 gives 1.33, so "H, 1200:900", where the H tells
        // ConstraintLayout to derive the height. Locale.ENGLISH keeps the digits ASCII.
        float rate = previewable.getWidth() / (float) previewable.getHeight();

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) viewPopUpMedia.getLayoutParams();
        if (rate < 1.0f) {
            layoutParams.dimensionRatio = "1:1";
        } else if (rate > (16.0f / 9.0f)) {
            layoutParams.dimensionRatio = "16:9";
        } else {
            layoutParams.dimensionRatio = String.format(
                    Locale.ENGLISH,
                    "H, %d:%d",
                    previewable.getWidth(),
                    previewable.getHeight()
            );
        }
    }

    /**
     * The counter is 1-based, so position 2 of 5 files shows "3/5". The size check keeps
     * get(position) in range when the pager shows more pages than there are files.
     */
    private void onPageChanged(int position) {
        Optional.ofNullable(previewableFiles)
                .map(List::size)
                .ifPresent(size -> textImageMultiple.setText((position + 1) + "/" + size));

        String publisher = Optional.ofNullable(webPage)
                .map(WebPage::getPublisher)
                .orElse("");

        Views.setVisibility(
                buttonVolume,
                (previewableFiles != null && previewableFiles.size() > position && previewableFiles.get(position).isVideo()) ||
                        publisher.equals("YouTube")
        );

        viewPagerAdapter.changePosition(position);
    }

    /**
     * Each tap sends a marketing click event when the current item has marketing data, then swaps
     * the icon and tells the adapter the new volume state.
     */
    private void onClickVolumeButton() {
        volumeOn = !volumeOn;

        if (item != null && item.getMarketing() != null) {
            MarketingAction.sendClickEvent(item.getMarketing(), null);
        }

        imageVolume.setImageResource(volumeOn ? R.drawable.ch_icon_volume_up_filled : R.drawable.ch_icon_volume_off_filled);
        viewPagerAdapter.changeVolume(volumeOn);
    }

    /**
     * The callback is unregistered before setCurrentItem(0), so moving back to page 0 does not
     * fire onPageChanged on a view that is being cleared; the adapter is detached before it is
     * cleared.
     */
    @Override
    public void resetView() {
        super.resetView();
        layoutProfile.setVisibility(View.VISIBLE);
        layoutContent.setVisibility(View.VISIBLE);
        buttonVolume.setVisibility(View.GONE);

        previewableFiles = null;
        webPage = null;

        volumeOn = false;
        imageVolume.setImageResource(R.drawable.ch_icon_volume_off_filled);

        viewPopUpMedia.unregisterOnPageChangeCallback(onPageChangeCallback);
        viewPopUpMedia.setCurrentItem(0);

        activateCloseLabelButton(false);

        viewPopUpMedia.setAdapter(null);
        viewPagerAdapter.clear();
    }

    /**
     * onPageSelected does not handle the page itself; it posts the work to the pager, so
     * onPageChanged runs later on the main thread.
     */
    private final ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            viewPopUpMedia.post(() -> onPageChanged(position));
        }
    };

    /**
     * Exactly one of the two close buttons is visible at a time: the label button when true, the
     * plain one when false.
     */
    private void activateCloseLabelButton(boolean isLabelType) {
        Views.setVisibility(buttonPopupLabelClose, isLabelType);
        Views.setVisibility(buttonPopupClose, !isLabelType);
    }

    @Override
    protected int getAttachmentTextMaxLine() {
        // With an attachment the text gets 4 lines, half of the 8 used otherwise.
        return 4;
    }

    @Override
    protected int getDefaultTextMaxLine() {
        return 8;
    }
}
