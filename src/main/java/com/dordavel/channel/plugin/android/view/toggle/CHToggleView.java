/*
 * Keeps a checked flag on a label, flips it on each click and feeds it into the drawable state so
 * the end selector drawable shows the checked or unchecked look.
 */
package com.dordavel.channel.plugin.android.view.toggle;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import com.dordavel.channel.plugin.android.R;
import com.dordavel.channel.plugin.android.view.textview.CHTextView;

/**
 * A settings switch: its label follows the language like any CHTextView, and a click flips the
 * switch drawn at its end.
 */
public class CHToggleView extends CHTextView implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean checked;

    public CHToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ch_selector_toggle, 0);
    }

    @Override
    public boolean performClick() {
        // The flag flips before super.performClick, so click listeners already read the new state.
        toggle();
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Makes the view rebuild its drawable state through onCreateDrawableState, so the selector
        // redraws at once.
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is asked for so mergeDrawableStates has room to add state_checked without
        // overflowing the array.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
