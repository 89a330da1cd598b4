/*
 * A settings header view that inflates its own layout into itself and, once attached to a window,
 * shows the current channel's name, homepage URL and avatar through ChannelSelector bindings tied
 * to this view.
 */
package com.dordavel.channel.plugin.android.activity.settings.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dordavel.channel.plugin.android.R;
import com.dordavel.channel.plugin.android.base.DisposableView;
import com.dordavel.channel.plugin.android.selector.ChannelSelector;
import com.dordavel.channel.plugin.android.view.layout.AvatarLayout;

public class SettingsHeaderView extends DisposableView {

    private TextView textChannelName;
    private TextView textChannelUrl;
    private AvatarLayout avatarChannel;

    public SettingsHeaderView(Context context) {
        super(context);
        init(context);
    }

    public SettingsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SettingsHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor calls this, so the three child references are set whichever constructor
     * builds the view; the layout is attached with this view as its parent.
     */
    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.ch_plugin_view_settings_header, this, true);

        textChannelName = root.findViewById(R.id.ch_textSettingsChannelName);
        textChannelUrl = root.findViewById(R.id.ch_textSettingsChannelUrl);
        avatarChannel = root.findViewById(R.id.ch_avatarSettingsChannel);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Skipped in the layout editor preview, where only the inflated layout is shown.
        if (!isInEditMode()) {
            ChannelSelector.bindChannel(channel -> {
                textChannelUrl.setText(channel.getHomepageUrl());
                // TextUtils.isEmpty covers null too, so a channel without a homepage URL hides the
                // row with GONE instead of leaving blank space.
                textChannelUrl.setVisibility(!TextUtils.isEmpty(channel.getHomepageUrl()) ? VISIBLE : GONE);
                avatarChannel.set(channel);
            }).bind(this);

            ChannelSelector.bindName(name -> textChannelName.setText(name)).bind(this);
        }
    }

}
