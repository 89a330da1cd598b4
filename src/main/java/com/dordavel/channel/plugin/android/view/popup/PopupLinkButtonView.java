package com.dordavel.channel.plugin.android.view.popup;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;

import com.dordavel.channel.plugin.android.R;
import com.dordavel.channel.plugin.android.enumerate.ButtonColor;

/**
 * A link button under a popup's message, in the message's colour for it or the default one.
 */
public class PopupLinkButtonView extends AppCompatTextView {

    public PopupLinkButtonView(Context context) {
        super(context);
        // getDimensionPixelSize rounds to whole pixels, as setPadding needs, and gives at least 1
        // for any nonzero size.
        int padding = getResources().getDimensionPixelSize(R.dimen.ch_popup_padding);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundResource(R.drawable.ch_shape_button);
    }

    /**
     * A null colour leaves the button's default.
     */
    public void setPopupButtonColor(ButtonColor color) {
        // The tint recolours ch_shape_button and keeps its shape. A null tint list removes an
        // earlier tint, so a reused button goes back to the drawable's own colour.
        ViewCompat.setBackgroundTintList(this, color != null ? ColorStateList.valueOf(color.getColor()) : null);
    }
}
