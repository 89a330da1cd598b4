/*
 * Takes a channel or a profile, reads its name and puts that name's first character, upper-cased,
 * in a centred white label over the round background; with no name the label is left blank.
 */
package com.dordavel.channel.plugin.android.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dordavel.channel.plugin.android.R;

import io.channel.plugin.android.model.api.Channel;
import io.channel.plugin.android.model.entity.ProfileEntity;

import java.util.Locale;

/**
 * A round avatar that shows the first letter of its owner's name.
 */
public class AvatarLayout extends FrameLayout {

    private final TextView textInitial;

    public AvatarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.ch_shape_avatar);
        textInitial = new TextView(context);
        textInitial.setGravity(Gravity.CENTER);
        textInitial.setTextColor(Color.WHITE);
        // The label fills the whole frame, so its centred gravity puts the letter in the middle of
        // the background.
        addView(textInitial, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void set(Channel channel) {
        setInitial(channel != null ? channel.getName() : null);
    }

    public void set(ProfileEntity profile) {
        setInitial(profile != null ? profile.getName() : null);
    }

    private void setInitial(String name) {
        // A null channel or profile ends here as well, since both set methods pass null then.
        if (name == null || name.isEmpty()) {
            textInitial.setText("");
        } else {
            // offsetByCodePoints takes one whole code point, so an emoji's surrogate pair stays
            // whole; Locale.ROOT keeps the upper-casing the same on every device language.
            textInitial.setText(name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT));
        }
    }
}
