/*
 * Inflates a subclass-chosen layout into a popup that stays hidden until show binds a message's
 * sender, time, text blocks, one media preview and link buttons, then makes it visible and may
 * play an alert. Subclasses supply the layout id, media sizing, attachment and web page binding,
 * and text line limits, while this class decides which of those hooks runs. The message on screen
 * is held in item, which the click handlers read to report the chat id or a marketing click, and
 * which resetView clears. Tapping the body, the close button or a link button ends by hiding the
 * popup; only the close and link buttons also clear the popup store's message and call
 * UserAction.closePopUp.
 */
package com.dordavel.channel.plugin.android.view.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordavel.channel.plugin.android.R;
import com.dordavel.channel.plugin.android.action.MarketingAction;
import com.dordavel.channel.plugin.android.action.UserAction;
import com.dordavel.channel.plugin.android.enumerate.ButtonColor;
import com.dordavel.channel.plugin.android.enumerate.LinkType;
import com.dordavel.channel.plugin.android.global.PrefSupervisor;
import com.dordavel.channel.plugin.android.model.entity.Previewable;
import com.dordavel.channel.plugin.android.model.rest.Button;
import com.dordavel.channel.plugin.android.model.rest.File;
import com.dordavel.channel.plugin.android.model.rest.Message;
import com.dordavel.channel.plugin.android.model.rest.WebPage;
import com.dordavel.channel.plugin.android.selector.ProfileSelector;
import com.dordavel.channel.plugin.android.store.PopupStore;
import com.dordavel.channel.plugin.android.util.AlarmCenter;
import com.dordavel.channel.plugin.android.util.CompareUtils;
import com.dordavel.channel.plugin.android.util.Executor;
import com.dordavel.channel.plugin.android.util.ResUtils;
import com.dordavel.channel.plugin.android.util.TimeUtils;
import com.dordavel.channel.plugin.android.util.UriUtils;
import com.dordavel.channel.plugin.android.view.layout.AvatarLayout;
import com.dordavel.channel.plugin.android.view.layout.message.TextMessageView;
import com.dordavel.channel.plugin.android.view.listener.OnPopupClickListener;
import com.dordavel.channel.plugin.android.view.textview.FileRowTextView;
import com.annimon.stream.Stream;

import io.channel.plugin.android.model.entity.ProfileEntity;

import java.util.Comparator;
import java.util.List;

public abstract class BasePopupView extends LinearLayout {

    protected Context context;

    protected View itemRoot;
    protected AvatarLayout avatarPopup;
    protected TextView textPopupName;
    protected TextView textPopupTime;
    protected TextMessageView viewPopupMessage;
    protected View layoutContent;

    protected View layoutProfile;
    protected FileRowTextView viewFileRow;
    protected View viewPopUpMedia;
    protected View imagePopUpImageMultiple;
    protected View buttonPopupClose;
    protected OnPopupClickListener onPopupClickListener;
    protected LinearLayout layoutLinkButton;
    protected View root;
    /**
     * Message currently on screen; null before the first show and after any reset, so every
     * handler that reads it checks for null first.
     */
    protected Message item;

    public BasePopupView(Context context) {
        super(context);
        init(context);
    }
    public BasePopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BasePopupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * getLayoutId is called from init during the base constructor, before any subclass field
     * initializers run, so an override must not depend on subclass instance state.
     */
    protected abstract int getLayoutId();
    protected abstract void setMediaSize(Previewable previewable);
    protected abstract void setAttachment(Message message, List<File> previewableFiles);
    protected abstract void setWebPage(Message message, WebPage webPage);
    protected abstract int getAttachmentTextMaxLine();
    protected abstract int getDefaultTextMaxLine();

    /**
     * Runs from every constructor, so the layout must contain every id looked up here; the close
     * and body click listeners are attached right away.
     */
    protected void init(Context context) {
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns this view itself, so root is the whole popup and
        // setting it GONE hides the widget entirely.
        root = inflater.inflate(getLayoutId(),this, true);
        root.setVisibility(View.GONE);

        itemRoot = root.findViewById(R.id.ch_rootPopUp);
        itemRoot.setOnClickListener(view -> onClickPopup());

        avatarPopup = root.findViewById(R.id.ch_avatarPopUp);
        textPopupName = root.findViewById(R.id.ch_textPopUpName);
        textPopupTime = root.findViewById(R.id.ch_textPopUpTime);
        viewPopupMessage = root.findViewById(R.id.ch_viewPopUpMessage);
        layoutContent = root.findViewById(R.id.ch_layoutPopupContentLayout);

        layoutProfile = root.findViewById(R.id.ch_layoutPopupProfileContentLayout);
        viewFileRow = root.findViewById(R.id.ch_textPopUpFileName);
        viewPopUpMedia = root.findViewById(R.id.ch_viewPopUpMedia);
        imagePopUpImageMultiple = root.findViewById(R.id.ch_imagePopUpImageMultiple);

        buttonPopupClose = root.findViewById(R.id.ch_buttonPopUpClose);
        // Clears the store's message before notifying the close action; the view is not reset
        // here.
        buttonPopupClose.setOnClickListener(view -> {
            PopupStore.get().popupMessage.set(null);
            UserAction.closePopUp();
        });

        layoutLinkButton = root.findViewById(R.id.ch_layoutPopUpLinkButtons);
    }

    /**
     * The avatar is made visible on every bind because BubblePopupView's setMediaSize hides it
     * when a media preview is shown; a missing profile shows the unknown-name text.
     */
    protected void bindProfileData(String personType, String personId) {
        ProfileEntity profile = ProfileSelector.getProfile(personType, personId);
        avatarPopup.setVisibility(View.VISIBLE);
        avatarPopup.set(profile);
        textPopupName.setText(profile != null ? profile.getName() : ResUtils.getUnknown());
    }

    public void setPopupClickListener(OnPopupClickListener onPopupClickListener) {
        this.onPopupClickListener = onPopupClickListener;
    }

    public void show(Message message) {
        // Resetting first removes the previous message's link buttons and text, and item is set
        // before binding because subclass hooks such as getDefaultTextMaxLine read it.
        resetView();

        item = message;

        bindProfileData(message.getPersonType(), message.getPersonId());
        bindContent(message);

        if(PrefSupervisor.isEnabledPopupAlarm(context)) {
            AlarmCenter.alarm(context);
        }
        root.setVisibility(View.VISIBLE);
    }

    protected void bindContent(Message message) {
        // Every optional part starts hidden and is turned back on only when the message has that
        // kind of content.
        viewFileRow.setVisibility(View.GONE);
        viewPopupMessage.setVisibility(View.GONE);
        viewPopUpMedia.setVisibility(View.GONE);
        imagePopUpImageMultiple.setVisibility(View.GONE);
        layoutLinkButton.setVisibility(View.GONE);

        textPopupTime.setText(TimeUtils.getTime(message.getCreatedAt()));

        if(message.getBlocks() != null && !message.getBlocks().isEmpty()) {
            viewPopupMessage.setVisibility(View.VISIBLE);
            // Text gets the default line limit only when there is neither a previewable file nor a
            // web page; otherwise it gets the attachment limit to leave room for media.
            if(!message.containsPreviewableFile() && message.getWebPage() == null) {
                viewPopupMessage.setMaxLines(getDefaultTextMaxLine());
            } else {
                viewPopupMessage.setMaxLines(getAttachmentTextMaxLine());
            }
            viewPopupMessage.setBlocks(message.getBlocks());
        }

        // A null file list yields an empty list; sorting with fileComparator puts videos first, so
        // bindPreviewableMedia sizes the preview from a video when one exists.
        List<File> previewableFiles = Stream.ofNullable(message.getFiles())
                .filter(File::isPreviewable)
                .sorted(fileComparator)
                .toList();

        // A web page takes precedence over files, so at most one media preview is bound per
        // message.
        if(message.getWebPage() != null) {
            bindWebPage(message, message.getWebPage());
        } else if(!previewableFiles.isEmpty()) {
            bindPreviewableMedia(message, previewableFiles);
        }

        List<Button> buttons = message.getButtons();
        if(buttons != null && buttons.size() > 0) {
            Stream.of(buttons).forEach(button -> {
                PopupLinkButtonView linkButton = new PopupLinkButtonView(getContext());
                linkButton.setText(button.getTitle());

                if(button.getColorVariant() != null) {
                    linkButton.setPopupButtonColor(ButtonColor.fromString(button.getColorVariant()));
                }
                linkButton.setOnClickListener(view -> onClickLinkButton(button.getUrl()));

                // If adding with weighted LayoutParams throws, the button is still added using the
                // layout's default params.
                try {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.weight = 1;
                    layoutLinkButton.addView(linkButton, lp);
                } catch (Exception e) {
                    layoutLinkButton.addView(linkButton);
                }
            });
            layoutLinkButton.setVisibility(View.VISIBLE);
        }
    }

    private void bindPreviewableMedia(Message message, List<File> previewableFiles) {
        // Only the first sorted file drives the media size; the multiple-items indicator appears
        // when two or more previewable files exist.
        setMediaSize(previewableFiles.get(0));

        if(previewableFiles.size() > 1) {
            imagePopUpImageMultiple.setVisibility(View.VISIBLE);
        }

        viewPopUpMedia.setVisibility(View.VISIBLE);
        setAttachment(message, previewableFiles);
    }

    private void bindWebPage(Message message, WebPage webPage) {
        // A web page without a preview URL leaves the media area hidden.
        if(webPage.getPreviewUrl() != null) {
            setMediaSize(webPage);
            viewPopUpMedia.setVisibility(View.VISIBLE);
            setWebPage(message, webPage);
        }
    }

    private void hide() {
        resetView();
    }

    public void resetView() {
        item = null;
        root.setVisibility(View.GONE);

        if(viewPopupMessage != null) {
            viewPopupMessage.setText("");
        }

        if(layoutLinkButton != null) {
            layoutLinkButton.removeAllViews();
        }
    }

    /**
     * Reports the chat id only when an item with a chat id is shown and a listener is set, but
     * hides the popup in every case.
     */
    protected void onClickPopup() {
        if(item != null && item.getChatId() != null) {
            if (onPopupClickListener != null) {
                onPopupClickListener.onPopupClick(item.getChatId());
            }
        }
        hide();
    }

    /**
     * The mailto: and tel: prefixes are stripped before opening, so "tel:0123" dials "0123"; a
     * marketing click is sent only when the context and the item's marketing data are present.
     */
    private void onClickLinkButton(String link) {
        if(context != null) {
            if(UriUtils.isMailToUri(link)) {
                Executor.openEmail(context, link.substring("mailto:".length()));
            } else if (UriUtils.isTelUri(link)) {
                Executor.openCall(context, link.substring("tel:".length()));
            } else {
                Executor.executeLinkAction(context, link, LinkType.URL);
            }

            if (item != null && item.getMarketing() != null) {
                MarketingAction.sendClickEvent(item.getMarketing(), link);
            }
        }

        // Whether or not a link was opened, the store's message is cleared and the popup is closed
        // and hidden.
        PopupStore.get().popupMessage.set(null);
        UserAction.closePopUp();
        hide();
    }

    /**
     * Two images or two videos compare equal; a video sorts before any non-video; any other pair
     * is ordered by id. For an image and a video, the first two checks fail and file1.isVideo
     * returns 1, placing the video first.
     */
    protected Comparator<File> fileComparator = (file, file1) -> {
        if((file.isImage() && file1.isImage()) || (file.isVideo() && file1.isVideo())) {
            return 0;
        } else if(file.isVideo()) {
            return -1;
        } else if(file1.isVideo()) {
            return 1;
        } else {
            return CompareUtils.compare(file.getId(), file1.getId());
        }
    };
}
