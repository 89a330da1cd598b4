/*
 * Checks that CHTextView fills its text and hint from string keys given as XML attributes, in the
 * language held in SettingsStore. The attached helper builds the view from a Robolectric attribute
 * set and makes it the activity's content view, because the tests expect language changes to apply
 * only while the view is attached. Setup resets the language to English so each test starts from
 * the same state.
 */
package com.dordavel.channel.plugin.android.view.textview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.dordavel.channel.plugin.android.R;
import com.dordavel.channel.plugin.android.open.option.Language;
import com.dordavel.channel.plugin.android.store.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class CHTextViewTest {

    private Activity activity;

    @Before
    public void setUp() {
        SettingsStore.get().language.set(Language.ENGLISH);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The hint attribute is added only when a key is given, so a null hintKey leaves the view with
     * no hint key; isHtml is passed as the text true or false.
     */
    private CHTextView attached(String textKey, String hintKey, boolean isHtml) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ch_tv_textKey, textKey)
                .addAttribute(R.attr.ch_tv_isHtml, String.valueOf(isHtml));
        if (hintKey != null) {
            attrs.addAttribute(R.attr.ch_tv_hintKey, hintKey);
        }
        CHTextView view = new CHTextView(activity, attrs.build());
        activity.setContentView(view);
        return view;
    }

    @Test
    public void showsTheKeysTextAndHintInTheCurrentLanguage() {
        // The language is set before the view exists, so the Korean strings must come from the
        // first lookup rather than from a change.
        SettingsStore.get().language.set(Language.KOREAN);
        CHTextView view = attached("ch.settings.edit", "ch.settings.follow_up.email", false);

        assertEquals("수정", view.getText().toString());
        assertEquals("이메일", view.getHint().toString());
    }

    @Test
    public void followsEachLanguageChangeOnlyWhileAttached() {
        CHTextView view = attached("ch.settings.edit", "ch.settings.follow_up.email", false);
        assertEquals("Edit", view.getText().toString());

        SettingsStore.get().language.set(Language.KOREAN);
        assertEquals("수정", view.getText().toString());
        assertEquals("이메일", view.getHint().toString());

        // Replacing the content view detaches the text view, so the later switch to English is
        // expected to leave the Korean text in place.
        activity.setContentView(new android.view.View(activity));
        SettingsStore.get().language.set(Language.ENGLISH);
        assertEquals("수정", view.getText().toString());
    }

    @Test
    public void textSetDirectlyIsNotReplacedOnALanguageChange() {
        CHTextView view = attached("ch.settings.edit", null, false);
        // Text set directly is expected to stop the key from driving the text, while a key set
        // afterwards resumes lookup in the current language.
        view.setText("Moon Bakery");

        SettingsStore.get().language.set(Language.KOREAN);
        assertEquals("Moon Bakery", view.getText().toString());

        view.setTextKey("ch.error.refresh");
        assertEquals("새로고침", view.getText().toString());
    }

    @Test
    public void htmlIsRenderedOnlyWhenDeclared() {
        CHTextView html = attached("ch.settings.follow_up_contact_description", null, true);
        Spanned spanned = (Spanned) html.getText();
        // With isHtml the markup is parsed rather than shown, leaving two StyleSpan spans for the
        // string's bold parts.
        assertFalse(spanned.toString().contains("<b>"));
        assertEquals(2, spanned.getSpans(0, spanned.length(), StyleSpan.class).length);

        CHTextView plain = attached("ch.settings.follow_up_contact_description", null, false);
        // Without isHtml the same string keeps its tags as literal text.
        assertTrue(plain.getText().toString().contains("<b>email</b>"));
    }
}
