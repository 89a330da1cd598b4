/*
 * Displays text and hint given as keys, read from the ch_tv_textKey and ch_tv_hintKey attributes
 * or passed to setTextKey, and resolved through ResUtils for a language. While attached to a
 * window it subscribes to language changes through SettingsSelector and re-resolves both keys on
 * each change; detaching unbinds the subscription. Setting literal text clears the text key, so a
 * later language change cannot overwrite that text. When isHtml is set, resolved text passes
 * through Utils.getHtmlFormattedText.
 */
package com.dordavel.channel.plugin.android.view.textview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.dordavel.channel.plugin.android.R;
import com.dordavel.channel.plugin.android.bind.Binder;
import com.dordavel.channel.plugin.android.open.option.Language;
import com.dordavel.channel.plugin.android.selector.SettingsSelector;
import com.dordavel.channel.plugin.android.store.SettingsStore;
import com.dordavel.channel.plugin.android.util.ResUtils;
import com.dordavel.channel.plugin.android.util.Utils;

public class CHTextView extends AppCompatTextView {
    /**
     * A null key means the view holds literal text, and language changes leave it untouched.
     */
    private String textKey;
    private String hintTextKey;
    private boolean isHtml;

    private Context context;
    private Binder binder;

    public CHTextView(Context context) {
        super(context);
        init(context, null);
    }

    public CHTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CHTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;

        if (attrs != null) {
            // The TypedArray is recycled in finally so it is released even if reading an attribute
            // throws.
            TypedArray array = getContext().obtainStyledAttributes(
                    attrs,
                    R.styleable.CHTextView
            );

            try {
                this.textKey = array.getString(R.styleable.CHTextView_ch_tv_textKey);
                this.hintTextKey = array.getString(R.styleable.CHTextView_ch_tv_hintKey);
                this.isHtml = array.getBoolean(R.styleable.CHTextView_ch_tv_isHtml, false);
            } finally {
                array.recycle();
            }
        }

        // The layout editor never attaches a binder, so the key is resolved once here with a null
        // language to give the preview some text.
        if (isInEditMode()) {
            String text = ResUtils.getString(context, null, this.textKey);
            super.setText(text);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            // The binder is kept so onDetachedFromWindow can unbind it; a view that is attached
            // again subscribes again.
            this.binder = SettingsSelector.bindLanguage(language -> {
                if (this.textKey != null) {
                    setTextKey(language, this.textKey);
                }
                if (this.context != null && this.hintTextKey != null) {
                    setHint(ResUtils.getString(context, this.hintTextKey));
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (this.binder != null) {
            this.binder.unbind();
            this.binder = null;
        }
        super.onDetachedFromWindow();
    }

    public void setText(String text) {
        // Clearing the key stops the language listener from replacing this literal text.
        this.textKey = null;
        super.setText(text);
    }

    public void setText(Spanned text) {
        this.textKey = null;
        super.setText(text);
    }

    /**
     * Stores the key for later language changes and resolves it right away against the current
     * language in SettingsStore.
     */
    public void setTextKey(String textKey) {
        this.textKey = textKey;
        setTextKey(SettingsStore.get().language.get(), textKey);
    }

    private void setTextKey(Language language, String textKey) {
        if (textKey != null) {
            setContent(ResUtils.getString(context, language, textKey));
        }
    }

    private void setContent(String content) {
        // Null content skips HTML formatting and goes straight to super.setText.
        if (this.isHtml && null != content) {
            super.setText(Utils.getHtmlFormattedText(content));
        } else {
            super.setText(content);
        }
    }
}
