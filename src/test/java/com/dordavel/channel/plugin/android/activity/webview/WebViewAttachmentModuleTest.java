/*
 * These tests check how WebViewAttachmentModule turns a file input's accept types into a content
 * chooser and hands the result back. answers records every value passed to the callback, so the
 * tests can count answers and check each one.
 */
package com.dordavel.channel.plugin.android.activity.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewAttachmentModuleTest {

    private final WebViewAttachmentModule module = new WebViewAttachmentModule();
    private final List<Uri[]> answers = new ArrayList<>();
    private final Uri picked = Uri.parse("content://media/images/7");

    @Before
    public void setUp() {
        // Registers png in Robolectric's MimeTypeMap so ".png" maps to image/png.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
    }

    private String[] mimeTypes(String... acceptTypes) {
        // Returns the MIME types the chooser intent carries in EXTRA_MIME_TYPES.
        return module.getIntentChooser(answers::add, acceptTypes).getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
    }

    @Test
    public void turnsAcceptTypesIntoAChooserAndHandsThePickBack() {
        Intent intent = module.getIntentChooser(answers::add, new String[] {".png"});
        assertEquals(Intent.ACTION_GET_CONTENT, intent.getAction());
        assertEquals("*/*", intent.getType());

        // Request code 4000 with RESULT_OK and a data uri answers with a one-element array of that
        // uri.
        module.handleResult(4000, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, answers.get(0));
        // Answered once: a late second result reaches no one.
        module.handleResult(4000, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, answers.size());
    }

    @Test
    public void mapsExtensionsKeepsMimeTypesAndFallsBackToAnyType() {
        assertArrayEquals(new String[] {"image/png", "video/*"}, mimeTypes(".png", "video/*", ".nosuchext", ""));
        assertArrayEquals(new String[] {"*/*"}, mimeTypes(".nosuchext"));
        assertArrayEquals(new String[] {"*/*"}, mimeTypes());
    }

    @Test
    public void anythingButAPickForRequest4000AnswersNull() {
        Intent pick = new Intent().setData(picked);
        // Each chooser here is answered null once: by the wrong request code, a cancel, missing
        // data, and a newer chooser. The last chooser stays pending, which makes 4 answers.
        module.getIntentChooser(answers::add, new String[0]);
        module.handleResult(4001, Activity.RESULT_OK, pick);
        module.getIntentChooser(answers::add, new String[0]);
        module.handleResult(4000, Activity.RESULT_CANCELED, pick);
        module.getIntentChooser(answers::add, new String[0]);
        module.handleResult(4000, Activity.RESULT_OK, null);
        // A new pick answers the pending one with null.
        module.getIntentChooser(answers::add, new String[0]);
        module.getIntentChooser(answers::add, new String[0]);

        assertEquals(4, answers.size());
        for (Uri[] answer : answers) {
            assertNull(answer);
        }
    }
}
