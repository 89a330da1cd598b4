/*
 * Bubble-style popup that fills the base popup's hooks with a single PopupMediaView, whose aspect
 * is set through a constraint dimension ratio. It hides the avatar when media is sized, adds a
 * file row after the base show for messages without blocks or without previewable files, and uses
 * the web page title or URL as the text when the message has no blocks. Both line-limit hooks
 * return 1 when the primary file is not previewable and 2 otherwise.
 */
package com.dordavel.channel.plugin.android.view.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dordavel.channel.plugin.android.R;
import com.dordavel.channel.plugin.android.model.entity.Previewable;
import com.dordavel.channel.plugin.android.model.rest.File;
import com.dordavel.channel.plugin.android.model.rest.Message;
import com.dordavel.channel.plugin.android.model.rest.WebPage;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

import io.channel.plugin.android.view.video.PopupMediaView;

import java.util.List;
import java.util.Locale;

import kotlin.Unit;

public class BubblePopupView extends BasePopupView {

    /**
     * Assigned in init during the base constructor; having no initializer keeps that assignment
     * from being overwritten when this class's field initializers run.
     */
    private PopupMediaView popupMediaView;

    public BubblePopupView(Context context) {
        super(context);
    }

    public BubblePopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubblePopupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ch_plugin_view_push_bubble;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        popupMediaView = root.findViewById(R.id.ch_popUpMedia);
    }

    @Override
    protected void setMediaSize(Previewable previewable) {
        // Media and avatar are not shown together in this layout; the avatar returns on the next
        // bindProfileData.
        avatarPopup.setVisibility(View.GONE);

        // Zero height leaves the previous ratio in place. Portrait ratios become 1:1, anything
        // wider than 16:9 is capped at 16:9, and others keep their exact size, so 800x600 (ratio
        // 1.33) becomes "800:600".
        if(previewable.getHeight() != 0) {
            float ratio = previewable.getWidth() / ((float) previewable.getHeight());

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) viewPopUpMedia.getLayoutParams();
            if(ratio < 1.0f) {
                layoutParams.dimensionRatio = "1:1";
            } else if(ratio > 1.77777778f) {
                layoutParams.dimensionRatio = "16:9";
            } else {
                layoutParams.dimensionRatio = String.format(Locale.ENGLISH, "%d:%d", previewable.getWidth(), previewable.getHeight());
            }
        }
    }

    @Override
    protected void setAttachment(Message message, List<File> previewableFiles) {
        File firstFile = previewableFiles.get(0);
        // Only an image or video first file is bound; any other previewable type resets the media
        // view.
        if(firstFile.isVideo() || firstFile.isImage()) {
            setMedia(message, firstFile);
        } else {
            setMedia(message, null);
        }
    }

    @Override
    protected void setWebPage(Message message, WebPage webPage) {
        if(webPage != null) {
            setMedia(message, webPage);
        } else {
            setMedia(message, null);
        }

        // Only a null block list triggers this fallback text, limited to 2 lines; it shows the
        // title, or the URL when the title is null.
        if(item != null && item.getBlocks() == null && webPage != null) {
            viewPopupMessage.setVisibility(View.VISIBLE);
            viewPopupMessage.setMaxLines(2);
            if(webPage.getTitle() != null) {
                viewPopupMessage.setText(webPage.getTitle());
            } else if (webPage.getUrl() != null) {
                viewPopupMessage.setText(webPage.getUrl());
            }
        }
    }

    private void setMedia(Message message, Previewable previewable) {
        if(previewable != null) {
            // A tap on the media routes to onClickPopup, so it reports the chat and hides like a
            // tap on the popup body.
            popupMediaView.bind(message.getId(), previewable, true, false, true, () -> {
                onClickPopup();
                return Unit.INSTANCE;
            });
        } else {
            popupMediaView.reset();
        }
    }

    @Override
    public void show(Message message) {
        super.show(message);

        // Unlike the base binding, all files are used here, so the row shows the first file after
        // sorting and the total file count.
        List<File> files = Stream.ofNullable(message.getFiles()).sorted(fileComparator).toList();
        if(files != null && !files.isEmpty()) {
            if(message.getBlocks() == null || !message.containsPreviewableFile()) {
                viewFileRow.setVisibility(View.VISIBLE);
                viewFileRow.setFile(files.get(0), files.size());
            }
        }
    }

    @Override
    protected int getDefaultTextMaxLine() {
        // Yields 1 when the shown message's primary file exists and is not previewable, otherwise
        // 2, including when no message is shown.
        return Optional.ofNullable(item)
                .map(Message::getPrimaryFile)
                .filter(file -> !file.isPreviewable())
                .map(file -> 1)
                .orElse(2);
    }

    @Override
    public void resetView() {
        super.resetView();
        // Also runs at the start of every show, so the previous message's media is cleared before
        // new content is bound.
        popupMediaView.reset();
    }

    @Override
    protected int getAttachmentTextMaxLine() {
        return getDefaultTextMaxLine();
    }
}
